/*
 * Posts a vibrating, maximum-priority notification titled "debug msg" with the given text, which
 * disappears when tapped.
 */
package com.selrenix.valocloud.debug;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.selrenix.valocloud.R;

public class NotificationMessenger {
    /**
     * Every message uses this one ID, so a new message replaces the visible one instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 112233;

    public static void message(Context context, String message) {
        Notification n  = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon_backup_progress)
                .setContentTitle("debug msg")
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentText(message)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, n);
    }
}
