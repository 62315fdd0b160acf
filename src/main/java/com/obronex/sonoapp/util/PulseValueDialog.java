/*
 * Offers a single choice of pulse values (1, 10, 20, 50, 100 or a typed custom value) and returns
 * the choice as a string. onCreate maps the initial string onto an option. Every click goes
 * through one listener that sets selectedValue and redraws the radio images through
 * updateSelection. submit() turns the selection into text, passes it to the listener and dismisses
 * the dialog. The custom field takes focus and shows the soft keyboard only while OTHER is
 * selected.
 */
package com.obronex.sonoapp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.sonoapp.R;

/**
 *  A simple Dialog representing the body of the "Set pulse value" button.
 *
 *  It allows the user to choose both a specific value from the factory's
 *  suggestion list or define a custom one.
 */
public class PulseValueDialog extends Dialog {

    /**
     *  The enum represents the possible, factory-defined
     *  pulse values and an OTHER option to let the user
     *  choose a custom pulse value.
     *
     *  See {@link com.obronex.sonoapp.util.PulseValueDialog#otherValueInput}
     */
    private enum PulseValue {
        VALUE_1,
        VALUE_10,
        VALUE_20,
        VALUE_50,
        VALUE_100,
        /**
         * OTHER stores no number; its value is read from otherValueInput when the dialog is
         * submitted.
         */
        OTHER
    }

    /**
     * Taken from the activity in the constructor; the views it acts on exist only after onCreate.
     */
    private final InputMethodManager inputMethodManager;
    private ImageView checkbox1, checkbox10, checkbox20, checkbox50, checkbox100, checkboxOther;
    private EditText otherValueInput;

    /**
     * Raw caller string, which may be null, a decimal or any other text; it is read only once in
     * onCreate.
     */
    private final String initialValue;
    /**
     * Null until onCreate assigns it; updateSelection and getSelectedValueString both handle null.
     */
    private PulseValue selectedValue;
    /**
     * May be null, in which case submit only dismisses the dialog.
     */
    private final ValueSelectionListener listener;

    public PulseValueDialog(Activity activity, String initialValue, ValueSelectionListener listener) {
        super(activity);

        this.inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.initialValue = initialValue;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pulse_value_dialog);

        // attach the click listener to all options
        final View value1Container = findViewById(R.id.configure_pulse_1_container);
        final View value10Container = findViewById(R.id.configure_pulse_10_container);
        final View value20Container = findViewById(R.id.configure_pulse_20_container);
        final View value50Container = findViewById(R.id.configure_pulse_50_container);
        final View value100Container = findViewById(R.id.configure_pulse_100_container);
        final View otherContainer = findViewById(R.id.configure_pulse_other_container);
        // This view has the same id as otherValueInput, so tapping the edit field itself also
        // selects OTHER.
        final View customValueView = findViewById(R.id.configure_pulse_other_value);
        final View okButton = findViewById(R.id.configure_pulse_dialog_ok_button);

        value1Container.setOnClickListener(optionClickListener);
        value10Container.setOnClickListener(optionClickListener);
        value20Container.setOnClickListener(optionClickListener);
        value50Container.setOnClickListener(optionClickListener);
        value100Container.setOnClickListener(optionClickListener);
        otherContainer.setOnClickListener(optionClickListener);
        customValueView.setOnClickListener(optionClickListener);
        // The OK button shares the option listener; its case calls submit().
        okButton.setOnClickListener(optionClickListener);

        checkbox1 = (ImageView)findViewById(R.id.configure_pulse_1_checkbox);
        checkbox10 = (ImageView)findViewById(R.id.configure_pulse_10_checkbox);
        checkbox20 = (ImageView)findViewById(R.id.configure_pulse_20_checkbox);
        checkbox50 = (ImageView)findViewById(R.id.configure_pulse_50_checkbox);
        checkbox100 = (ImageView)findViewById(R.id.configure_pulse_100_checkbox);
        checkboxOther = (ImageView)findViewById(R.id.configure_pulse_other_checkbox);

        otherValueInput = (EditText)findViewById(R.id.configure_pulse_other_value);
        // Pressing DONE on the keyboard submits exactly as the OK button does.
        otherValueInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        otherValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                // Other editor actions are left to the default handling.
                return false;
            }
        });

        selectedValue = null;
        // NOTE: should probably change selectedValue to not null and make it
        //       OTHER by default. Then remove the else if case and instead
        //       just check if "initialValue" != null when updating the UI
        if (initialValue != null) {
            try {
                final int factor = 1000;
                // Multiplying by 1000 and truncating to int compares values to three decimals.
                // "10" and "10.0" both give 10000 and select VALUE_10. "10.0004" gives 10000.4,
                // which truncates to 10000 and also selects VALUE_10. "10.5" gives 10500, which
                // matches no case.
                int initialValuePulse = (int)(Double.valueOf(initialValue) * factor);
                    switch (initialValuePulse) {
                        case 1000:
                            selectedValue = PulseValue.VALUE_1;
                            break;
                        case 10000:
                            selectedValue = PulseValue.VALUE_10;
                            break;
                        case 20000:
                            selectedValue = PulseValue.VALUE_20;
                            break;
                        case 50000:
                            selectedValue = PulseValue.VALUE_50;
                            break;
                        case 100000:
                            selectedValue = PulseValue.VALUE_100;
                            break;
                    }
            } catch (NumberFormatException e) {
                // Leave selected value as null
            }
            // Text that does not parse, or parses to a value that is not a preset, is kept
            // verbatim in the custom field with OTHER selected; "abc" and "7.5" both end up here.
            if (selectedValue == null) {
                otherValueInput.setText(initialValue);
                selectedValue = PulseValue.OTHER;
            }
        } else {
            // With no initial value, the empty custom field starts selected.
            selectedValue = PulseValue.OTHER;
        }

        // Draws the initial radio state and opens the keyboard if OTHER was chosen.
        updateSelection();
    }

    /**
     * This field initializer runs before onCreate, so the listener already exists when onCreate
     * attaches it.
     */
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.configure_pulse_1_container: {
                    selectedValue = PulseValue.VALUE_1;
                    break;
                }
                case R.id.configure_pulse_10_container: {
                    selectedValue = PulseValue.VALUE_10;
                    break;
                }
                case R.id.configure_pulse_20_container: {
                    selectedValue = PulseValue.VALUE_20;
                    break;
                }
                case R.id.configure_pulse_50_container: {
                    selectedValue = PulseValue.VALUE_50;
                    break;
                }
                case R.id.configure_pulse_100_container: {
                    selectedValue = PulseValue.VALUE_100;
                    break;
                }
                case R.id.configure_pulse_other_container:
                // Both the OTHER row and the edit field select OTHER.
                case R.id.configure_pulse_other_value: {
                    selectedValue = PulseValue.OTHER;
                    break;
                }
                case R.id.configure_pulse_dialog_ok_button:
                    submit();
                    break;
            }

            updateSelection();
        }
    };

    private void updateSelection() {
        // All six images are switched off first, so exactly one shows as on afterwards.
        checkbox1.setImageResource(R.drawable.btn_radio_off);
        checkbox10.setImageResource(R.drawable.btn_radio_off);
        checkbox20.setImageResource(R.drawable.btn_radio_off);
        checkbox50.setImageResource(R.drawable.btn_radio_off);
        checkbox100.setImageResource(R.drawable.btn_radio_off);
        checkboxOther.setImageResource(R.drawable.btn_radio_off);

        ImageView checkboxToSelect = null;
        if (selectedValue != null) {
            switch (selectedValue) {
                case VALUE_1:
                    checkboxToSelect = checkbox1;
                    break;
                case VALUE_10:
                    checkboxToSelect = checkbox10;
                    break;
                case VALUE_20:
                    checkboxToSelect = checkbox20;
                    break;
                case VALUE_50:
                    checkboxToSelect = checkbox50;
                    break;
                case VALUE_100:
                    checkboxToSelect = checkbox100;
                    break;
                case OTHER:
                    checkboxToSelect = checkboxOther;
                    break;
            }
            if (checkboxToSelect == null) return;
            checkboxToSelect.setImageResource(R.drawable.btn_radio_on);
        }

        // When selectedValue is null this is false, so the field is locked and the keyboard is
        // hidden.
        final boolean isOtherSelected = (selectedValue == PulseValue.OTHER);
        // Making the field unfocusable keeps typing out of it unless OTHER is chosen.
        otherValueInput.setFocusable(isOtherSelected);
        otherValueInput.setFocusableInTouchMode(isOtherSelected);
        otherValueInput.setCursorVisible(isOtherSelected); // No "bar cursor" when disabled ;)

        if (isOtherSelected) {
            // Focus is requested before showSoftInput so that the keyboard attaches to this field.
            otherValueInput.requestFocus();
            inputMethodManager.showSoftInput(otherValueInput, 0);
        } else {
            hideKeyboard();
        }
    }

    private boolean hideKeyboard() {
        return inputMethodManager.hideSoftInputFromWindow(otherValueInput.getWindowToken(), 0);
    }

    /**
     * Presets map to whole-number strings. OTHER returns the typed text as it is, which may be
     * empty.
     */
    private String getSelectedValueString() {
        if (selectedValue != null) {
            switch (selectedValue) {
                case VALUE_1:
                    return "1";
                case VALUE_10:
                    return "10";
                case VALUE_20:
                    return "20";
                case VALUE_50:
                    return "50";
                case VALUE_100:
                    return "100";
                case OTHER:
                    return otherValueInput.getText().toString();
            }
        }
        // Reached only when nothing is selected.
        return "";
    }

    private void submit() {
        // The keyboard is hidden before dismiss, while the field's window token is still valid.
        hideKeyboard();

        if (listener != null) {
            listener.onValueSelected(getSelectedValueString());
        }
        dismiss();
    }

    /**
     * Receives the selection as text; for OTHER this is whatever the user typed.
     */
    public interface ValueSelectionListener {
        void onValueSelected(String value);
    }
}
