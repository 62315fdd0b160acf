/*
 * Drives pairing with a one-time code and leaves the network call, the success step and the demo
 * to subclasses. On creation it forwards a device the controller can already connect to the login
 * screen, unless BYPASS_IS_PAIRED came in the extras. As the user types, the input is regrouped
 * into threes joined by a dash. Pairing strips the dashes again, sends the code through
 * requestIdentity and passes the response body to onPaired. An empty code, a non-success response
 * or a network failure clears the input and shows a toast.
 */
package com.obronex.sonoapp.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.meter.MeterController;
import h.a.b.callback.Logger;
import com.obronex.sonoapp.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pairs the app by means of a one-time code.
 */
public abstract class OneTimeCodeBase extends Activity {
    /**
     * Set in onCreate; after that the text watcher, pairWithCode and showPairingFailed all use it.
     */
    private EditText oneTimeCodeInput = null;
    /**
     * Used only for display: it is inserted every three characters and removed before the code is
     * sent.
     */
    private String separator = "-";
    /**
     * True when the screen is started from forgot-PIN. It stops the forward to login and changes
     * back handling in OneTimeCode.
     */
    protected boolean bypassPaired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeterController.getInstance().getLogger().info("OneTimeCodeAbstract", "onCreate this Activity.");
        setContentView(R.layout.activity_one_time_code);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            bypassPaired = bundle.getBoolean("BYPASS_IS_PAIRED", false);
        }

        // go to login instead, unless started with BYPASS_IS_PAIRED
        if (MeterController.getController().tryConnect(this)) {
            // The return skips all the view setup below once the activity is finishing.
            if (!bypassPaired) {
                startActivity(loginIntent(this));
                finish();
                return;
            }
        }

        oneTimeCodeInput = (EditText) findViewById(R.id.oneTimeCodeText);
        oneTimeCodeInput.addTextChangedListener(new TextWatcher() {

            // Chops the input into pieces of size characters, and the last piece may be shorter.
            // An empty input gives an empty list.
            private List<String> split(String input, int size) {
                List<String> parts = new ArrayList<>();

                final int len = input.length();
                for (int i = 0; i < len; i += size) {
                    parts.add(input.substring(i, Math.min(len, i + size)));
                }

                return parts;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while the text is rewritten, because setText would
                // otherwise call it again in a loop.
                oneTimeCodeInput.removeTextChangedListener(this);
                String current = oneTimeCodeInput.getText().toString();
                current = current.replace(separator, "");

                // For example, typing g after abc-def gives abcdefg, which splits into abc, def
                // and g and is rejoined as abc-def-g.
                List<String> parts = split(current, 3);
                String result = "";
                for (int i = 0; i < parts.size(); i++) {
                    result += parts.get(i);
                    if (i < parts.size() - 1) {
                        result += separator;
                    }
                }

                oneTimeCodeInput.setText(result);
                oneTimeCodeInput.setSelection(result.length());
                oneTimeCodeInput.addTextChangedListener(this);
            }
        });

        findViewById(R.id.pairButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pairWithCode();
            }
        });

        findViewById(R.id.demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDemo(OneTimeCodeBase.this);
            }
        });

        if (isDemoAllowed()) {
            findViewById(R.id.demo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.demo).setVisibility(View.GONE);
        }

    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected abstract Call<String> requestIdentity(final String oneTimeCode);

    protected abstract Intent loginIntent(Context context);

    protected abstract void openDemo(OneTimeCodeBase oneTimeCode);

    protected abstract boolean isDemoAllowed();

    private void requestPairing(final String oneTimeCode) {
        // enqueue runs the call asynchronously and reports to exactly one of the two callbacks.
        requestIdentity(oneTimeCode).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Logger logger = MeterController.getInstance().getLogger();
                if (response.isSuccessful()) {
                    logger.debug("OneTimeCodeAbstract", "Received identity from oneTimeCode");
                    final String token = response.body();
                    // The body string is used as the token.
                    onPaired(token);
                } else {
                    showPairingFailed();
                    logger.debug("OneTimeCodeAbstract", "Received non successful response on GET onetimecode");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showPairingFailed();
                MeterController.getInstance().getLogger().debug("OneTimeCodeAbstract", "Failed to contact server about onetimecode");
            }
        });

    }

    protected abstract void onPaired(String token);

    private void pairWithCode() {
        // Logging on the controller is switched off before pairing; CreatePIN switches logging on
        // through App after saving the PIN.
        MeterController.getController().setLogging(false);
        String oneTimeCode = oneTimeCodeInput.getText().toString().replace(separator, "");
        // The check happens after the dashes are stripped, so input made only of dashes also
        // counts as empty.
        if (!oneTimeCode.equals("")) {
            hideKeyboard();

            requestPairing(oneTimeCode);
        } else {
            showPairingFailed();
        }
    }

    private void showPairingFailed() {
        // Clearing the input also triggers the text watcher, which leaves the empty text as it is.
        oneTimeCodeInput.setText("");
        Toast.makeText(this, R.string.activity_login_flow_one_time_code_unable_to_pair_message, Toast.LENGTH_SHORT).show();
    }
}
