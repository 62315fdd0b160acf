/*
 * Runs a firmware sync for one intent at a time on the IntentService worker thread. onHandleIntent
 * reads the authentication token, runs the subclass's runSync, and then reports retryNeeded to
 * MeterController as a missing sync. Subclasses supply the HTTP call; fetchFirmwares executes it,
 * saves each returned firmware and ends in onSyncFinished. scheduleRetry broadcasts a failed
 * result, flags a retry and sets an alarm that restarts the service with the remembered intent.
 */
package com.obronex.sonoapp.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.meter.MeterController;
import app.director.bits.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public abstract class FirmwareSyncService extends IntentService {

    protected static final String EXTRA_AUTHENTICATION_TOKEN = "EXTRA_AUTHENTICATION_TOKEN";
    /**
     * Static, so it outlives a single service instance: startSync stores it and scheduleAlarm
     * reuses it, so a retry carries the same token and the same concrete class.
     */
    private static Intent lastIntent;

    protected String authToken;

    /**
     * Set only by fetchFirmwares: true after a successful response, false after an HTTP error.
     */
    protected boolean lastSyncSucceeded = false;
    protected boolean retryNeeded;

    public FirmwareSyncService() {
        super("SyncServiceAbstract");
    }

    public FirmwareSyncService(String name) {
        super(name);
    }

    protected abstract void runSync();

    protected abstract Call<List<Device>> requestFirmwares(String authenticationToken, long metaVersion);

    protected abstract void onSyncFinished();

    protected abstract void onHttpError(int responseCode);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset for each intent so that an earlier run's retry flag is not reported again;
        // scheduleRetry sets it during runSync.
        retryNeeded = false;
        authToken = intent.getStringExtra(EXTRA_AUTHENTICATION_TOKEN);
        // Without a token nothing runs, and setMissingSync below receives false.
        if (authToken != null) {
            runSync();
        }
        // Runs even when no token was given, so the missing-sync state always reflects this
        // intent.
        MeterController.getController().setMissingSync(retryNeeded);
    }

    protected void broadcastResult(boolean result) {
        MeterController.getController().getLogger().info("SyncServiceAbstract", "Broadcasting message: " + result);
        Intent intent = new Intent("syncServiceEvent");
        intent.putExtra("syncServiceResult", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void startSync(Context context, String token) {
        // getClass() makes the intent target the concrete subclass rather than this abstract
        // class.
        lastIntent = new Intent(context, getClass());
        lastIntent.putExtra(EXTRA_AUTHENTICATION_TOKEN, token);
        context.startService(lastIntent);
    }

    protected void deleteRecursively(File fileOrDirectory) {
        // Children go first because File.delete removes a directory only when it is empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    private void scheduleAlarm(long delayMs) {
        // If startSync was never called in this process, a new intent is built from this
        // instance's token.
        if (lastIntent == null) {
            lastIntent = new Intent(this, getClass());
            lastIntent.putExtra(EXTRA_AUTHENTICATION_TOKEN, authToken);
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The wakeup alarm counts from elapsed time since boot. A later call with an equal
        // PendingIntent replaces the earlier alarm instead of adding a second one.
        am.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                PendingIntent.getService(this, 0, lastIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    protected void scheduleRetry() {
        broadcastResult(false);

        // The boolean from MeterController.initialize picks the delay: true gives 15 minutes
        // (900000 ms), and false gives one hour (3600000 ms).
        boolean midnight = MeterController.initialize(this);
        retryNeeded = true;

        if (midnight) {
            long quarterOfAnHour = 15 * 60 * 1000;
            scheduleAlarm(quarterOfAnHour);
        } else {
            long oneHour = 60 * 60 * 1000;
            scheduleAlarm(oneHour);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void fetchFirmwares(long metaVersion) throws IOException {
        // execute() blocks until the response arrives. An IOException from it propagates, which
        // leaves lastSyncSucceeded unchanged and skips onSyncFinished.
        Response<List<Device>> response = requestFirmwares(authToken, metaVersion).execute();
        boolean isMeterListUpdated = false;
        if (response.isSuccessful()) {
            MeterController.getController().getLogger().info("SyncServiceAbstract", "Received updated list of firmwares");

            // reset() runs once per successful response, before the first saveFirmware.
            MeterController.getController().reset();
            List<Device> firmwares = response.body();
            for (Device firmware : firmwares) {
                String message = "onResponse firmware: " + firmware.getId();
                try {
                    MeterController.getController().saveFirmware(firmware);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A FileNotFoundException does not stop the loop; the remaining firmwares are
                    // still saved, and the newest modified time is reset afterwards.
                    isMeterListUpdated = true;
                }
            }
            lastSyncSucceeded = true;
        } else {
            MeterController.getController().getLogger().info("SyncServiceAbstract", "Received non successful response on GET firmwares");
            onHttpError(response.code());
            lastSyncSucceeded = false;
            // An HTTP error also resets the newest modified time after onHttpError has seen the
            // code.
            isMeterListUpdated = true;
        }
        if (isMeterListUpdated) {
            MeterController.getController().resetNewestFirmwareModifiedTime();
        }
        // Reached after both a successful response and an HTTP error.
        onSyncFinished();
    }


}
