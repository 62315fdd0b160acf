/*
 * Shows a dialog that edits an on/off encryption setting and its key text, next to a read-only
 * serial number. The switch controls the key input: when it is off, the input is disabled and a
 * gray overlay covers it. OK is enabled when the switch is off, or when the key is empty or
 * exactly 32 characters. OK writes both the switch state and the key text, even when the switch is
 * off.
 */
package com.obronex.sonoapp.activity.configure.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.activity.configure.module.WirelessMbusSetup.OnOffSetting;

public class AesEncryptionDialog {

    public void show(Context context, DialogInterface.OnDismissListener dismissListener,
                     final ModuleSetting<OnOffSetting> aesEncryptionSetting,
                     final ModuleSetting<String> aesKeySetting,
                     String serialNumber) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_aes_encryption);
        final View overlay = dialog.findViewById(R.id.overlay_gray);

        final SwitchCompat encryptionSwitch = dialog.findViewById(R.id.encryption_switch);
        encryptionSwitch.setChecked(aesEncryptionSetting.getValue() == OnOffSetting.ON);

        final TextView okButton = dialog.findViewById(R.id.ok_button);

        final TextView serialNumberText = dialog.findViewById(R.id.serial_number_text);
        serialNumberText.setText(serialNumber);

        final EditText keyInput = dialog.findViewById(R.id.aes_key_input);
        keyInput.setText(aesKeySetting.getValue());

        // The watcher is added after the initial setText, so it runs only on edits. It checks
        // length alone, which is enough because the input can only be edited while the switch is
        // on.
        keyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean enabled = s.length() == 32 || s.length() == 0;
                okButton.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This sets the same state the switch listener sets, because setChecked above ran before
        // that listener existed and so did not trigger it.
        if (!encryptionSwitch.isChecked()) {
            keyInput.setEnabled(false);
            overlay.setVisibility(View.VISIBLE);
        } else {
            keyInput.setEnabled(true);
            overlay.setVisibility(View.GONE);
        }

        encryptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                overlay.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                keyInput.setEnabled(isChecked);
                boolean validKey = keyInput.getText().length() == 32 || keyInput.getText().length() == 0;
                // Turning the switch off always enables OK. Turning it on enables OK only for a
                // valid key, so a 31-character key with the switch on leaves OK disabled.
                okButton.setEnabled(!isChecked || (isChecked && validKey));
            }
        });

        // Initial OK state, computed with the same rule, since no listener has fired yet.
        boolean validKey = keyInput.getText().length() == 32 || keyInput.getText().length() == 0;
        okButton.setEnabled(!encryptionSwitch.isChecked() || (encryptionSwitch.isChecked() && validKey));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aesEncryptionSetting.setValue(encryptionSwitch.isChecked() ? OnOffSetting.ON : OnOffSetting.OFF);
                aesKeySetting.setValue(keyInput.getText().toString());
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

}
