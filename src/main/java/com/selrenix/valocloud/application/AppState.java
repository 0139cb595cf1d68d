/*
 * Holds static, process-wide connection state and the user's choices about mobile data, and works
 * out from them whether backup, sync or any network use may go ahead; no access is synchronized.
 */
package com.selrenix.valocloud.application;

public class AppState {
    public final static byte CONN_TYPE_NO_INTERNET = 0;
    public final static byte CONN_TYPE_MOBILE = 1;
    public final static byte CONN_TYPE_WIFI = 2;
    public final static byte CONN_TYPE_OTHER = 3;

    /**
     * Starts at 0, which is CONN_TYPE_NO_INTERNET, until setConnectionType is called.
     */
    private static byte connectionType;
    /**
     * By default backup may use mobile data and sync may not.
     */
    private static boolean canUseGsmForBackup = true;
    private static boolean canUseGsmForSync = false;
    private static boolean needExtraBackup;

    public static boolean isNeedExtraBackup() {
        return needExtraBackup;
    }

    public static void setNeedExtraBackup(boolean needExtraBackup) {
        AppState.needExtraBackup = needExtraBackup;
    }

    public static byte getConnectionType() {
        return connectionType;
    }

    public static void setConnectionType(byte connectionType) {
        AppState.connectionType = connectionType;
    }

    public static boolean isCanUseGsmForBackup() {
        return canUseGsmForBackup;
    }

    public static void setCanUseGsmForBackup(boolean canUseGsmForBackup) {
        AppState.canUseGsmForBackup = canUseGsmForBackup;
    }

    public static boolean isCanUseGsmForSync() {
        return canUseGsmForSync;
    }

    public static void setCanUseGsmForSync(boolean canUseGsmForSync) {
        AppState.canUseGsmForSync = canUseGsmForSync;
    }

    public static boolean isAccessToInternetForBackup(){
        // CONN_TYPE_OTHER is never allowed here, so with OTHER this gives false while
        // isAccessToInternet gives true; MOBILE counts only when canUseGsmForBackup is set.
        return connectionType == CONN_TYPE_WIFI
                || (connectionType == CONN_TYPE_MOBILE && canUseGsmForBackup);
    }

    public static boolean isAccessToInternetForSync(){
        return connectionType == CONN_TYPE_WIFI
                || (connectionType == CONN_TYPE_MOBILE && canUseGsmForSync);
    }

    public static boolean isAccessToInternet(){
        // Any type but 0 counts, OTHER included.
        return connectionType != CONN_TYPE_NO_INTERNET;
    }
}
