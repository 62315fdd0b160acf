/*
 * Shared base of the PIN login screen: a four-box number pad whose pinIndex stays between 0 and 4,
 * plus time checks against the controller's uptime value. On each creation the layout is set, and
 * a pairing older than a year is disconnected. isRetryRequired lets subclasses demand a reconnect
 * after two weeks. Only pinIndex is saved with the instance state.
 */
package com.obronex.sonoapp.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.meter.MeterController;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.SonoBaseActivity;

public abstract class LoginPinBase extends SonoBaseActivity {

    /**
     * Count of filled boxes and index of the next one; subclasses read it to check that four
     * digits were entered.
     */
    protected int pinIndex = 0;

    private void resetIfExpired() {
        // disconnect after one year
        long uptime = MeterController.getController().getUptime();

        // An uptime of 0 or less is skipped. Otherwise it is read as a millisecond timestamp, and
        // one year is 31,536,000,000 ms past it.
        if (uptime > 0L) {
            long then = uptime + 365L * 24L * 3600L * 1000L;
            long now = System.currentTimeMillis();
            if (now > then) {
                MeterController.getController().disconnect();
            }
        }
    }

    /**
     * Indices outside 0 to 3 give null, so a fifth digit or a delete at index 0 does nothing.
     */
    private EditText pinBoxAt(int i) {
        switch (i) {
            case 0:
                return (EditText) findViewById(R.id.enter_pin_number1);
            case 1:
                return (EditText) findViewById(R.id.enter_pin_number2);
            case 2:
                return (EditText) findViewById(R.id.enter_pin_number3);
            case 3:
                return (EditText) findViewById(R.id.enter_pin_number4);
            default:
                return null;
        }
    }

    /**
     * Static, and also used by CreatePIN, which is not a subclass.
     */
    public static void startAndFinish(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.finish();
    }

    private void clampIndex() {
        pinIndex = Math.max(pinIndex, 0);
        pinIndex = Math.min(pinIndex, 4);
    }

    private void appendDigit(String digit) {
        EditText i = pinBoxAt(pinIndex);
        if (i != null) {
            i.setText(digit);
            pinIndex++;
            clampIndex();
        }
    }

    public void deleteTapped(View view) {
        EditText i = pinBoxAt(pinIndex - 1);
        if (i != null) {
            i.setText("");
            pinIndex--;
            clampIndex();
        }
    }

    protected abstract Intent forgotPinIntent(Context context);

    public void forgotPINCodeClicked(View view) {
        startActivity(forgotPinIntent(this));
        finish();
    }

    protected void clearPin() {
        // These four calls need the login layout to be in place, since pinBoxAt looks the boxes up
        // in it.
        pinBoxAt(0).setText("");
        pinBoxAt(1).setText("");
        pinBoxAt(2).setText("");
        pinBoxAt(3).setText("");
        pinIndex = 0;
        clampIndex();
    }

    protected boolean isRetryRequired() {
        // require a reconnect after two weeks
        long uptime = MeterController.getController().getUptime();

        if (uptime > 0L) {
            // Fourteen days is 1,209,600,000 ms. With an uptime of 0 or less, no retry is ever
            // required.
            long then = uptime + 14L * 24L * 3600L * 1000L;
            long now = System.currentTimeMillis();
            if (now > then) {
                return true;
            }
        }

        return false;
    }

    public void numPadTapped(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            Integer i = Integer.valueOf(tag.toString());
            if (i != null) {
                appendDigit(String.valueOf(i));
            }
        }
    }

    public abstract void okTapped(View view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs after setContentView, on every creation of the activity.
        resetIfExpired();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.pinIndex = savedInstanceState.getInt("PIN_INDEX_KEY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("PIN_INDEX_KEY", pinIndex);
        super.onSaveInstanceState(outState);
    }

}
