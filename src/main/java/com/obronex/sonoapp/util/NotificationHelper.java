/*
 * Posts and clears this app's notifications: the missing-sync notice opens OneTimeCode when
 * tapped, and cancelNotifications removes every notification the app has posted.
 */
package com.obronex.sonoapp.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.login.OneTimeCode;

public class NotificationHelper {

    public static void cancelNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static void showMissingSyncNotification(Context context) {
        Intent intent = new Intent(context, OneTimeCode.class);
        // NEW_TASK is required when an activity is started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notifi = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.sync_missing_notification_message))
                .setSmallIcon(R.drawable.ic_stat_action_backup)
                .setContentIntent(pIntent)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the fixed ID 0 means that a repeated call replaces the same notification instead
        // of stacking a new one.
        manager.notify(0, notifi);
    }
}
