/*
 * Starts EternalService with the application context after boot completes or when the user unlocks
 * the device, but only when BackupStatusController.getSwitchImages() returns 1; any other action
 * or switch value does nothing.
 */
package com.selrenix.valocloud.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.debug.MyLog;

public class StartServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "StartServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            MyLog.d(TAG, "ACTION_BOOT_COMPLETED");
            // Both branches use the same check, so the service start is gated the same way for
            // boot and for unlock.
            if (BackupStatusController.getSwitchImages() == 1)
                EternalService.startSelf(context.getApplicationContext());
        }

        if (action.equals(Intent.ACTION_USER_PRESENT)) {
            MyLog.d(TAG, "ACTION_USER_PRESENT");
            if (BackupStatusController.getSwitchImages() == 1)
                EternalService.startSelf(context.getApplicationContext());
        }
    }
}
