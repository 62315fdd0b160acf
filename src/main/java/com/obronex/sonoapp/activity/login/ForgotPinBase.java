/*
 * Cancel and back both return to the login screen and finish this one. Sending a PIN code opens
 * the one-time-code screen with BYPASS_IS_PAIRED set.
 */
package com.obronex.sonoapp.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.meter.MeterController;
import com.obronex.sonoapp.R;

/**
 * Leads from the PIN login back to pairing with a one-time code.
 */
public abstract class ForgotPinBase extends Activity {
    public void cancelTapped(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        startActivity(loginIntent(this));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeterController.getInstance().getLogger().info("ForgotPINAbstract", "onCreate this Activity.");
        setContentView(R.layout.activity_forgotpin);
    }

    public void sendPinCodeTapped(View view) {
        final Intent i = oneTimeCodeIntent(this);
        // Without this flag, OneTimeCodeBase would send a device that can already connect straight
        // back to login.
        i.putExtra("BYPASS_IS_PAIRED", true);
        startActivity(i);
        finish();
    }

    protected abstract Intent loginIntent(Context context);

    protected abstract Intent oneTimeCodeIntent(Context context);
}
