/*
 * Checks an entered four-digit PIN against the token stored by CreatePIN. A background task
 * decrypts the stored text with the PIN. When the result carries the "VALID:" marker, the rest
 * becomes the selected serial and sync starts. The activity waits for that result, then opens
 * RetryConnect if isRetryRequired says so, or the main menu otherwise. A wrong PIN clears the
 * boxes.
 */
package com.obronex.sonoapp.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.service.AesCrypto;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;

public class Login extends LoginPinBase {
    @Override
    protected Intent forgotPinIntent(Context context) {
        return new Intent(context, ForgotPIN.class);
    }

    @Override
    public void okTapped(View view) {
        // pinIndex reaches 4 only after all four boxes are filled.
        if (pinIndex != 4) {
            Toast.makeText(this, com.obronex.sonoapp.R.string.activity_login_flow_login_missing_pincode_message, Toast.LENGTH_SHORT).show();
            return;
        }
        final String pin =
                ((TextView) findViewById(com.obronex.sonoapp.R.id.enter_pin_number1)).getText().toString() +
                        ((TextView) findViewById(com.obronex.sonoapp.R.id.enter_pin_number2)).getText().toString() +
                        ((TextView) findViewById(com.obronex.sonoapp.R.id.enter_pin_number3)).getText().toString() +
                        ((TextView) findViewById(com.obronex.sonoapp.R.id.enter_pin_number4)).getText().toString();

        //try to decrypt the stored token with the entered PIN-code
        try {
            AsyncTask<Void, Void, Boolean> pinCheck = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // This is null when no PIN has been created, which counts as a failed check.
                    final String encryptedText = App.getEncryptedToken(Login.this);

                    if (encryptedText != null) {
                        try {
                            // Any exception here is caught below and counts as a failed check, as
                            // does a result without the marker.
                            final String option = AesCrypto.decrypt(pin, encryptedText);

                            if (option.contains("VALID:")) {
                                // Drops the six characters of "VALID:" to leave the token that
                                // CreatePIN encrypted.
                                final String option2 = option.substring(6);
                                App.getInstance().setSelectedSerial(option2);

                                SyncService.startAllTasks(Login.this, option2);
                                return true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }
            };

            // get() waits on this thread for the background result, so the code below sees the
            // outcome directly.
            if (pinCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get()) {
                if (isRetryRequired()) {
                    final Intent retryActivity = new Intent(this, RetryConnect.class);
                    retryActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Unlike the main-menu branch, this one does not finish Login, so Login stays
                    // on the back stack.
                    startActivity(retryActivity);
                } else {
                    final Intent mainMenu = new Intent(this, MainMenu.class);
                    mainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startAndFinish(this, mainMenu);
                }
            } else {
                Toast.makeText(this, com.obronex.sonoapp.R.string.activity_login_flow_login_incorrect_pincode_message, Toast.LENGTH_LONG).show();
                // Resets all four boxes and pinIndex so the next attempt starts at the first box.
                clearPin();

            }

        } catch (Exception e) {
            // Reached when get() fails, for example when it is interrupted or the task throws; the
            // user sees a generic error.
            e.printStackTrace();
            Toast.makeText(this, com.obronex.sonoapp.R.string.activity_login_flow_login_unknown_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("Login", "onCreate this Activity.");
        setContentView(R.layout.activity_login);
    }
}
