/*
 * Lets the user retry a sync and waits for its result broadcast. The receiver listens for
 * "syncServiceEvent" on the local broadcast manager from onCreate until onDestroy. The retry
 * button shows a loading dialog, sets waitingForSync and calls retrySync.
 */
package com.obronex.sonoapp.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.meter.MeterController;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.DialogAndWarningActivity;

public abstract class RetryConnectBase extends DialogAndWarningActivity {
    private static final String tag = RetryConnectBase.class.getSimpleName();

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first broadcast after a retry tap is handled; earlier or repeated ones are
            // ignored.
            if (!waitingForSync) return;
            waitingForSync = false;

            final boolean success = intent.getBooleanExtra("syncServiceResult", false);
            MeterController.getInstance().getLogger().debug(tag, "Got message: " + success);

            dismissLoadingDialog();
            // On failure the dialog closes and the screen stays, so the user can tap retry again.
            if (success) {
                onRetrySucceeded();
            }
        }
    };

    /**
     * Set by each retry tap and cleared by the first matching broadcast.
     */
    private boolean waitingForSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retry_connect);

        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("syncServiceEvent"));

        ((Button) findViewById(R.id.retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog();
                waitingForSync = true;
                retrySync(RetryConnectBase.this, MeterController.getController().getSerialNumber());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    protected abstract void onRetrySucceeded();

    protected abstract void retrySync(Context context, String serialNumber);
}
