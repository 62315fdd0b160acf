/*
 * Shows a dialog for a tariff limit: an on/off switch, a read-only label for the limit source, and
 * a text value that can only be edited while the switch is on. OK writes the switch state and the
 * value text to their settings. Cancel writes both settings' original values back. The limit
 * source setting is only displayed and is never written here.
 */
package com.obronex.sonoapp.activity.configure.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;

import app.meter.log.LimitSource;

public class TariffLimitDialog {

    public void show(Context context, DialogInterface.OnDismissListener dismissListener,
                     final ModuleSetting<Boolean> enabledSetting,
                     final ModuleSetting<LimitSource.LimitSourceType> limitSource,
                     final ModuleSetting<String> valueSetting) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tariff_limit);

        final SwitchCompat enableSwitch = dialog.findViewById(R.id.enable_switch);
        final TextView sourceText = dialog.findViewById(R.id.txt_limit_source);
        final EditText valueInput = dialog.findViewById(R.id.limit_value_input);

        enableSwitch.setChecked(enabledSetting.getValue());
        sourceText.setText(limitSource.getValue().getLocalizedName());
        valueInput.setText(valueSetting.getValue());
        // The input's starting enabled state comes from the stored value, because setChecked above
        // ran before the listener below existed.
        valueInput.setEnabled(enabledSetting.getValue());

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                valueInput.setEnabled(isChecked);
            }
        });

        TextView okButton = dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enabledSetting.setValue(enableSwitch.isChecked());
                // The value is stored as the raw text typed, which may be empty.
                valueSetting.setValue(valueInput.getText().toString());
                dialog.dismiss();
            }
        });

        final TextView cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel writes getOriginalValue into both settings instead of leaving their
                // current values in place.
                enabledSetting.setValue(enabledSetting.getOriginalValue());
                valueSetting.setValue(valueSetting.getOriginalValue());
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

}
