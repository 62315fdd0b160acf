/*
 * Concrete pairing screen. It fetches the token for a one-time code through the Retrofit API,
 * shows the workspace URL and allows the demo. On success it shows a confirmation and then moves
 * to CreatePIN with the token. Pressing back after arriving from forgot-PIN returns to ForgotPIN
 * while a PIN is still stored.
 */
package com.obronex.sonoapp.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.activity.demo.Demo;
import com.obronex.sonoapp.service.RetrofitClient;
import com.obronex.sonoapp.util.App;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

/**
 * Pairs the app by means of a one-time code.
 */
public class OneTimeCode extends OneTimeCodeBase {
    /**
     * Static, so one scheduler thread serves every instance of this activity; its only use is to
     * delay the move to CreatePIN.
     */
    private final static ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    protected Intent loginIntent(Context context) {
        return new Intent(context, Login.class);
    }

    @Override
    protected Call<String> requestIdentity(String oneTimeCode) {
        return RetrofitClient.getApi()
                .getIdentity(oneTimeCode);
    }

    @Override
    protected void openDemo(OneTimeCodeBase oneTimeCode) {
        oneTimeCode.startActivity(new Intent(oneTimeCode, Demo.class));
    }

    @Override
    protected void onPaired(final String token) {
        findViewById(com.obronex.sonoapp.R.id.pairing_input_group).setVisibility(View.GONE);
        findViewById(com.obronex.sonoapp.R.id.pairing_input_button_group).setVisibility(View.GONE);
        findViewById(com.obronex.sonoapp.R.id.pairing_succesful_group).setVisibility(View.VISIBLE);
        // The Runnable runs on the scheduler's thread two seconds later, and the success group
        // stays visible until then. The token travels to CreatePIN as the "token" extra that
        // CreatePinBase reads.
        scheduler.schedule(
                new Runnable() {
                    public void run() {
                        final Intent createPIN = new Intent(OneTimeCode.this, CreatePIN.class);
                        createPIN.putExtra("token", token);
                        createPIN.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(createPIN);
                        finish();
                    }
                }, 2, TimeUnit.SECONDS);
    }

    @Override
    public void onBackPressed() {
        // when started from forgot PIN, go back there if a PIN is stored
        if (bypassPaired) {
            // With no stored token there is no PIN to forget, so the default back behaviour
            // applies.
            if (App.getEncryptedToken(this) == null) {
                super.onBackPressed();
                return;
            }

            startActivity(new Intent(this, ForgotPIN.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView url = (TextView) findViewById(com.obronex.sonoapp.R.id.server_url_text);
        // The base onCreate has already set the layout, so this view exists here.
        url.setText(App.getInstance().getSonoWorkspaceUrl());
    }

    @Override
    protected boolean isDemoAllowed() {
        return true;
    }
}
