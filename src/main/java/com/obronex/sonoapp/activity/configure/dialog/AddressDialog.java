/*
 * Shows a dialog for editing up to three address settings, each passed as a ModuleSetting that may
 * be null. A null setting hides its field and the dividers next to it, and validation and saving
 * skip it. One TextWatcher is shared by all three inputs. On each edit it rechecks every shown
 * field and enables OK only when all of them pass. OK copies each shown field's text into its
 * setting and dismisses; the settings are written nowhere else, so closing the dialog another way
 * leaves them unchanged.
 */
package com.obronex.sonoapp.activity.configure.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;

public class AddressDialog {

    /**
     * These views are fields because the watcher and the OK listener created in show read them;
     * each call to show replaces them with the views of the new dialog.
     */
    private EditText primaryAddressInput;
    private EditText secondaryAddressInput;
    private EditText cttAddressInput;
    private TextView okButton;

    public void show(Context context, DialogInterface.OnDismissListener dismissListener,
                     final ModuleSetting<String> primaryAddressSetting,
                     final ModuleSetting<String> secondaryAddressSetting,
                     final ModuleSetting<String> cttAddressSetting) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_address);

        primaryAddressInput = dialog.findViewById(R.id.dialog_primary_address);
        boolean showPrimary = primaryAddressSetting != null;
        dialog.findViewById(R.id.primary_address_field).setVisibility(showPrimary ? View.VISIBLE : View.GONE);

        secondaryAddressInput = dialog.findViewById(R.id.dialog_secondary_address);
        boolean showSecondary = secondaryAddressSetting != null;
        dialog.findViewById(R.id.secondary_address_field).setVisibility(showSecondary ? View.VISIBLE : View.GONE);

        cttAddressInput = dialog.findViewById(R.id.dialog_cjt_address);
        boolean showCtt = cttAddressSetting != null;
        dialog.findViewById(R.id.ctt_address_field).setVisibility(showCtt ? View.VISIBLE : View.GONE);

        // The text is filled in before the watcher is attached, so these calls run no validation;
        // that matters because okButton is only looked up further down.
        if (showPrimary) {
            primaryAddressInput.setText(primaryAddressSetting.getValue());
        }
        if (showSecondary) {
            secondaryAddressInput.setText(secondaryAddressSetting.getValue());
        }
        if (showCtt) {
            cttAddressInput.setText(cttAddressSetting.getValue());
        }

        // A divider shows only when both fields it separates are shown, so with only primary and
        // ctt shown, neither divider appears.
        dialog.findViewById(R.id.divider_primary_secondary_address).setVisibility(showPrimary && showSecondary ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.divider_secondary_ctt_address).setVisibility(showSecondary && showCtt ? View.VISIBLE : View.GONE);

        TextWatcher inputListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // enabled starts true and each shown field can only turn it false, so with all
                // three settings null OK stays enabled.
                boolean enabled = true;
                try {
                    if (primaryAddressSetting != null) {
                        String text = primaryAddressInput.getText().toString();
                        int length = text.length();
                        // Integer.valueOf throws NumberFormatException on empty, non-numeric or
                        // out-of-int text, and the catch below turns that into a disabled button.
                        // The value must then lie in 1 to 250: "250" passes, while "0" and "251"
                        // fail.
                        int value = Integer.valueOf(text);
                        enabled = length >= 1 && value > 0 && value < 251;
                    }
                    if (secondaryAddressSetting != null) {
                        int length = secondaryAddressInput.getText().toString().length();
                        // Only the length is checked: the secondary address must be exactly 8
                        // characters, so 7 or 9 disable OK.
                        enabled = enabled && length == 8;
                    }
                    if (cttAddressSetting != null) {
                        int length = cttAddressInput.getText().toString().length();
                        // The ctt address must be exactly 14 characters long.
                        enabled = enabled && length == 14;
                    }
                } catch (NumberFormatException e) {
                    enabled = false;
                }

                okButton.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Because all three inputs share one watcher, an edit in any field revalidates the whole
        // form.
        primaryAddressInput.addTextChangedListener(inputListener);
        secondaryAddressInput.addTextChangedListener(inputListener);
        cttAddressInput.addTextChangedListener(inputListener);

        okButton = dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryAddressSetting != null) {
                    primaryAddressSetting.setValue(primaryAddressInput.getText().toString());
                }
                if (secondaryAddressSetting != null) {
                    secondaryAddressSetting.setValue(secondaryAddressInput.getText().toString());
                }
                if (cttAddressSetting != null) {
                    cttAddressSetting.setValue(cttAddressInput.getText().toString());
                }
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

}
