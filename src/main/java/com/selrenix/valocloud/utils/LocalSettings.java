/*
 * A static wrapper over the "LOCAL_SETTINGS" shared preferences file that stores boolean flags.
 * The flags cover fingerprint use, mobile data for sync, mobile data for backup, and whether
 * backup is on. init must run before any other method, since each one reads ctx and throws
 * NullPointerException while it is null. Every getter defaults to false when its key is missing.
 */
package com.selrenix.valocloud.utils;

import android.content.Context;

public class LocalSettings {

    private static Context ctx;
    private static final String INI = "LOCAL_SETTINGS";

    private static final String KEY_USE_FINGER_PRINT = "use_finger_print";

    /**
     * These flags live in a separate file from the USE_GSM_INTERNET_* flags in Settings; writing
     * one set does not change the other.
     */
    private static final String KEY_USE_MOBILE_FOR_SYNC = "mobile_for_sync";

    private static final String KEY_USE_MOBILE_FOR_BACKUP = "mobile_for_backup";

    private static final String KEY_BACKUP_TURN_ON = "backup_turn_on";

    public static void init(Context context) {
        ctx = context;
    }

    public static String getDataAsString() {
        // Prints every stored pair through Map.toString, for example "{use_finger_print=true}".
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getAll().toString();
    }

    public static void clearAll() {
        // commit writes to disk before returning, while the setters use apply, which saves in the
        // background.
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void setUseFingerPrint(boolean useFingerPrint) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_FINGER_PRINT, useFingerPrint).apply();
    }

    public static boolean isUseFingerPrint() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getBoolean(KEY_USE_FINGER_PRINT, false);
    }

    public static void setUseMobileInternetForSync(boolean use) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_MOBILE_FOR_SYNC, use).apply();
    }

    public static void setUseMobileInternetForBackup(boolean use) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_MOBILE_FOR_BACKUP, use).apply();
    }

    public static void setTurnBackupOn(boolean turnOn) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putBoolean(KEY_BACKUP_TURN_ON, turnOn).apply();
    }

    public static boolean getTurnBackupOn() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getBoolean(KEY_BACKUP_TURN_ON, false);
    }

    public static boolean getUseMobileInternetForSync() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getBoolean(KEY_USE_MOBILE_FOR_SYNC, false);
    }

    public static boolean getUseMobileInternetForBackup() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getBoolean(KEY_USE_MOBILE_FOR_BACKUP, false);
    }
}
