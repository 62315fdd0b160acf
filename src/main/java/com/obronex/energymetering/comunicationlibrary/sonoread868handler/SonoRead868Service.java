/*
 * Runs one poll per start request. Each request carries the handler inside a bundle, and
 * onHandleIntent unpacks it on the IntentService worker thread and calls pollDevice. Requests come
 * from the handler's initialize, its timeout and buffer-full paths, setPolling and the repeating
 * alarm.
 */
package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class SonoRead868Service extends IntentService {
    private SonoRead868Handler telegramHandler;

    private boolean running = true;
    public SonoRead868Service(){
        super("SonoRead868Service");
    }
    /**
     * onHandleIntent runs off the main thread, so the toast is posted to the main looper.
     */
    protected void showToast(final String message) {
        // Create a new Handler
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SonoRead868Service.this.getApplicationContext(),message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // onHandleIntent skips polling while this is false; onStartCommand sets it back to true on
        // each new start.
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        android.os.Bundle bundle = intent.getBundleExtra("bundle");
        telegramHandler = (SonoRead868Handler) bundle.getParcelable("mSonoRead868Handler");
        if(telegramHandler == null || !running){
            showToast("no object to request data");
            return;
        }
        telegramHandler.pollDevice();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        return super.onStartCommand(intent, flags, startId);
    }
}
