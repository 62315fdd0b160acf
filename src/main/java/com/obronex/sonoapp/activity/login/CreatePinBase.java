/*
 * Collects a four-digit PIN twice on one number pad and hands it to the subclass, together with
 * the token from the launching Intent. A single pinIndex runs from 0 to 8 across eight boxes: 0 to
 * 3 fill the first entry and 4 to 7 the second. Crossing between 3 and 4 swaps which layout is
 * shown. OK proceeds only at 8 and only when both entries are equal; savePin then runs on the
 * thread-pool executor. The index and token are saved and restored with the instance state, so a
 * recreated activity resumes at the same box.
 */
package com.obronex.sonoapp.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.meter.MeterController;
import com.obronex.sonoapp.R;

public abstract class CreatePinBase extends Activity {

    /**
     * Number of boxes filled so far, kept between 0 and 8. It is also the index of the next box to
     * fill.
     */
    private int pinIndex = 0;

    /**
     * Read from the "token" extra in onCreate and restored from saved state; it is passed
     * unchanged to savePin.
     */
    private String token;

    /**
     * Any index outside 0 to 7 gives null. That makes appendDigit ignore a ninth digit and
     * deleteTapped ignore a delete at index 0.
     */
    private EditText pinBoxAt(int i) {
        switch (i) {
            case 0:
                return (EditText) findViewById(R.id.create_pin_first_time_number1);
            case 1:
                return (EditText) findViewById(R.id.create_pin_first_time_number2);
            case 2:
                return (EditText) findViewById(R.id.create_pin_first_time_number3);
            case 3:
                return (EditText) findViewById(R.id.create_pin_first_time_number4);
            case 4:
                return (EditText) findViewById(R.id.create_pin_second_time_number1);
            case 5:
                return (EditText) findViewById(R.id.create_pin_second_time_number2);
            case 6:
                return (EditText) findViewById(R.id.create_pin_second_time_number3);
            case 7:
                return (EditText) findViewById(R.id.create_pin_second_time_number4);
            default:
                return null;
        }
    }

    private void appendDigit(String digit) {
        EditText i = pinBoxAt(pinIndex);
        if (i != null) {
            i.setText(digit);
            // The post-increment keeps the old index, so typing the fourth digit calls
            // updatePinLayout(3, 4) and shows the second entry.
            int previous = pinIndex++;
            updatePinLayout(previous, pinIndex);
        }
    }

    /**
     * Only the 3-to-4 and 4-to-3 transitions change the layout; the clamp then holds pinIndex
     * within 0 to 8.
     */
    private void updatePinLayout(Integer oldPinIndex, Integer newPinIndex) {
        if (oldPinIndex == 3 && newPinIndex == 4) {
            findViewById(R.id.create_pin_first_time_layout).setVisibility(View.GONE);
            findViewById(R.id.create_pin_second_time_layout).setVisibility(View.VISIBLE);
        } else if (oldPinIndex == 4 && newPinIndex == 3) {
            findViewById(R.id.create_pin_first_time_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.create_pin_second_time_layout).setVisibility(View.GONE);
        }
        pinIndex = Math.max(pinIndex, 0);
        pinIndex = Math.min(pinIndex, 8);
    }

    public void deleteTapped(View view) {
        // Clears the box before the current index. For example, at index 4 it clears box 3, and
        // updatePinLayout(4, 3) brings back the first entry.
        EditText i = pinBoxAt(pinIndex - 1);
        if (i != null) {
            i.setText("");
            int previous = pinIndex--;
            updatePinLayout(previous, pinIndex);
        }
    }

    public void numPadTapped(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            // The tapped key's tag carries its digit; passing it through Integer turns it into a
            // plain decimal string.
            Integer i = Integer.valueOf(tag.toString());
            if (i != null) {
                appendDigit(String.valueOf(i));
            }
        }
    }

    public void okTapped(View view) {
        // All eight boxes must be filled before the two entries are compared.
        if (pinIndex != 8) {
            Toast.makeText(this, R.string.activity_login_flow_create_pin_type_twice_message, Toast.LENGTH_SHORT).show();
            return;
        }
        String pinFirstTime1 = ((TextView) findViewById(R.id.create_pin_first_time_number1)).getText().toString();
        String pinFirstTime2 = ((TextView) findViewById(R.id.create_pin_first_time_number2)).getText().toString();
        String pinFirstTime3 = ((TextView) findViewById(R.id.create_pin_first_time_number3)).getText().toString();
        String pinFirstTime4 = ((TextView) findViewById(R.id.create_pin_first_time_number4)).getText().toString();

        String pinSecondTime1 = ((TextView) findViewById(R.id.create_pin_second_time_number1)).getText().toString();
        String pinSecondTime2 = ((TextView) findViewById(R.id.create_pin_second_time_number2)).getText().toString();
        String pinSecondTime3 = ((TextView) findViewById(R.id.create_pin_second_time_number3)).getText().toString();
        String pinSecondTime4 = ((TextView) findViewById(R.id.create_pin_second_time_number4)).getText().toString();

        final String pin = pinFirstTime1 + pinFirstTime2 + pinFirstTime3 + pinFirstTime4;
        final String pinCode = pinSecondTime1 + pinSecondTime2 + pinSecondTime3 + pinSecondTime4;

        if (pin.equals(pinCode)) {
            AsyncTask<Void, Void, Void> savePin = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    savePin(pin, token);
                    return null;
                }
            };

            // savePin runs on a pool thread, not the main thread, so subclass implementations must
            // allow for that.
            savePin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, R.string.activity_login_flow_create_pin_codes_not_matching_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeterController.getInstance().getLogger().info("CreatePINAbstract", "onCreate this Activity.");
        setContentView(R.layout.activity_createpin);

        final Intent i = this.getIntent();
        token = i.getStringExtra("token");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.pinIndex = savedInstanceState.getInt("PIN_INDEX_KEY");
        this.token = savedInstanceState.getString("TOKEN_KEY");
        // An index of 4 or more means the second entry was active, so the layout switch is
        // replayed. updatePinLayout also clamps the restored index.
        if (this.pinIndex >= 4) {
            updatePinLayout(3, 4);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("PIN_INDEX_KEY", pinIndex);
        outState.putString("TOKEN_KEY", token);
        super.onSaveInstanceState(outState);
    }

    protected abstract void savePin(final String pin, final String token);
}
