package com.obronex.sonoapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.NotificationHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Shows the missing-sync notification only when a sync is missing; the intent action is not
        // checked.
        if (App.getInstance().isMissingSync()) {
            NotificationHelper.showMissingSyncNotification(context);
        }
    }
}
