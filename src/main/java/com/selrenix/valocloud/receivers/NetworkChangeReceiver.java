/*
 * Keeps a network-type code stored in AppState current and restarts a stalled backup when usable
 * connectivity appears. A connectivity broadcast calls currentConnectionChanged, which maps the
 * active network to 0 (none), 1 (mobile), 2 (Wi-Fi) or 3 (other). It stores the code only if it
 * differs from the stored one and, when backup is on, then calls restartBackup. restartBackup
 * schedules a restart 10 seconds later only when the status is a connection error or
 * internet-forbidden and the network is Wi-Fi, or mobile with cellular backup allowed.
 */
package com.selrenix.valocloud.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.debug.MyLog;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String TAG = "NetworkStatus";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            MyLog.d(TAG, "onReceive CONNECTIVITY_ACTION");
            // currentConnectionChanged calls restartBackup itself when backup is on and
            // the type changed.
            NetworkChangeReceiver.currentConnectionChanged(context);
        }
    }

    /**
     * Reads the type that currentConnectionChanged has just stored, so it must run after
     * AppState.setConnectionType. Example: status STATUS_CONNECTION_ERROR on type 1 with GSM
     * backup disallowed leaves the backup untouched.
     */
    private static void restartBackup(Context context) {
        byte curType = AppState.getConnectionType();
        MyLog.d(TAG, " restartBackup backup Status = " + BackupStatusController.getStatusString());

        // 7 = connection error, 9 = use of internet forbidden
        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_CONNECTION_ERROR ||
                BackupStatusController.getStatus() == BackupStatusController.STATUS_USE_INTERNET_FORBIDDEN) {
            MyLog.d(TAG, "  backupStatus == STATUS_CONNECTION_ERROR || STATUS_USE_INTERNET_FORBIDDEN");
            // 2 = WIFI, 1 = cellular
            if ((curType == 2) || (curType == 1 && AppState.isCanUseGsmForBackup())) {
                MyLog.d(TAG, "    Network state OK!  Restarting backup (in 10 sec)...");
                BackupController.restartBackupWithDelay(context, 10);
            }
        }
    }

    public static boolean currentConnectionChanged(Context context) {
        byte curType = AppState.getConnectionType();
        // Stays 0 when there is no active network, which connectionTypeString reports as "No
        // internet".
        byte newType = 0;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                newType = 2;
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                newType = 1;
            else
                newType = 3;
        }
        MyLog.d(TAG, "currentConnectionChanged curType = " + connectionTypeString(curType) + " newType = " + connectionTypeString(newType));
        // Only a change of type does any work; a repeated broadcast for the same network returns
        // false with no side effects.
        if (newType != curType) {
            AppState.setConnectionType(newType);
            MyLog.d(TAG, " => return TRUE");
            if (BackupStatusController.isBackupTurnOn())
                NetworkChangeReceiver.restartBackup(context);
            return true;
        }
        MyLog.d(TAG, " => return FALSE");
        return false;
    }

    public static String connectionTypeString(byte type) {
        switch (type) {
            case 2:
                return "WIFI";
            case 1:
                return "GPRS/3G/LTE";
            case 3:
                return "OTHER";
            case 0:
                return "No internet";
        }
        // Any byte outside 0 to 3 falls through to this label.
        return "Unknown";
    }
}
