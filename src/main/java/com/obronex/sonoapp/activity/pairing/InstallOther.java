/*
 * Lets the user enter the type and serial number of a device paired by hand, then opens the
 * Success screen with them. The old energy, unit and volume strings arrive as extras from
 * PairingActivity and are passed on unchanged; they stay null when the launch intent has no
 * extras. A text watcher on each input keeps the confirm button enabled only while both inputs are
 * non-empty. Confirming starts Success, returns RESULT_OK and finishes, which makes
 * PairingActivity clear its old values.
 */
package com.obronex.sonoapp.activity.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

public class InstallOther extends Activity {

    @SuppressWarnings("FieldCanBeLocal")
    private EditText serialNumberEdit;

    @SuppressWarnings("FieldCanBeLocal")
    private EditText typeEdit;

    @SuppressWarnings("FieldCanBeLocal")
    private BigButton confirmButton;

    /**
     * Old meter values forwarded from PairingActivity. Each is null when that extra was not sent,
     * which happens when PairingActivity's old values panel was hidden.
     */
    private String oldEnergy;
    private String oldEnergyUnit;
    private String oldVolume;

    /**
     * Builds the Success intent from the current input text plus the forwarded old values, using
     * the same extra keys PairingActivity uses.
     */
    private void openSuccess() {
        Intent intent = new Intent(this, Success.class);
        intent.putExtra("serialNumber", serialNumberEdit.getText().toString());
        intent.putExtra("type", typeEdit.getText().toString());

        // Pass on the old values received from the pairing screen.
        intent.putExtra("EXTRA_OLD_ENERGY", oldEnergy);
        intent.putExtra("EXTRA_OLD_ENERGY_UNIT", oldEnergyUnit);
        intent.putExtra("EXTRA_OLD_VOLUME", oldVolume);

        startActivity(intent);
    }

    /**
     * Both inputs must hold at least one character; whitespace alone counts as filled.
     */
    private void updateConfirmButton() {
        if (typeEdit.getText().toString().length() > 0 && serialNumberEdit.getText().toString().length() > 0) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Finds both inputs and attaches their watchers. It must run before updateConfirmButton, which
     * reads typeEdit and serialNumberEdit.
     */
    private void bindTextWatchers() {
        typeEdit = (EditText) findViewById(R.id.activity_pairing_other_device_type_value);
        typeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConfirmButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        serialNumberEdit = (EditText) findViewById(R.id.activity_pairing_other_device_serial_number_value);
        serialNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConfirmButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("InstallOther", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_other_device);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            oldEnergy = extras.getString("EXTRA_OLD_ENERGY");
            oldEnergyUnit = extras.getString("EXTRA_OLD_ENERGY_UNIT");
            oldVolume = extras.getString("EXTRA_OLD_VOLUME");
        }

        bindTextWatchers();

        confirmButton = (BigButton) findViewById(R.id.bigButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the non-empty checks directly instead of reading isEnabled, and ignores
                // clicks while the button spins.
                if (!confirmButton.isSpinning() && typeEdit.getText().toString().length() > 0 && serialNumberEdit.getText().toString().length() > 0) {
                    openSuccess();

                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        // Sets the initial disabled state after confirmButton is found, since the watchers react
        // only to later edits.
        updateConfirmButton();
    }
}
