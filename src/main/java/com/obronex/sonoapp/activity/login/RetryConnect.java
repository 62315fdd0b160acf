/*
 * Concrete retry screen. A retry restarts all sync tasks for the serial number, and a successful
 * sync opens the main menu on a cleared stack and closes this screen.
 */
package com.obronex.sonoapp.activity.login;

import android.content.Context;
import android.content.Intent;

import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.service.SyncService;

public class RetryConnect extends RetryConnectBase {
    @Override
    protected void onRetrySucceeded() {
        final Intent intent = new Intent(this, MainMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void retrySync(Context context, String serialNumber) {
        SyncService.startAllTasks(context, serialNumber);
    }
}
