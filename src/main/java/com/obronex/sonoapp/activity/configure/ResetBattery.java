/*
 * Sends a single BATTERY_ACTIVATE frame when the button is tapped and closes the screen once a
 * reply arrives. The button's spinning state acts as the screen's only state: onReply and
 * onCommError act only while it spins, so anything arriving at other times is ignored. The command
 * refuses both tamper alert codes on top of the base error rule.
 */
package com.obronex.sonoapp.activity.configure;

import android.os.Bundle;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.reader.command.SingleCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;

public class ResetBattery extends UnsyncedDataActivity {
    private BigButton resetButton;

    @Override public void onCommError(EnumResult error) {
        // On failure the original text is restored, so the button can be tapped again.
        if (resetButton.isSpinning()) {
            resetButton.restoreOriginalText();
        }
    }

    @Override public void onReply(Response2 response) {
        // Any reply while spinning counts as success. The checkmark starts, the phone vibrates,
        // and the activity finishes straight away.
        if (resetButton.isSpinning()) {
            resetButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
            finish();
        }
    }

    /**
     * Acknowledging an alert needs no action on this screen.
     */
    @Override public void onAlertAcknowledged(ErrorCode errorCode) {

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().log("ResetBattery","onCreate this Activity.");
        setContentView(R.layout.activity_configure_reset_battery);

        resetButton = (BigButton) findViewById(R.id.bigButton);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps are ignored while spinning, so only one reset command is in flight at a
                // time.
                if (resetButton.isSpinning()) {
                    return;
                }

                resetButton.startSpinner();

                SingleCommand setRequest = new SingleCommand() {
                    @Override public CommandCode[] getRecords() {
                        return new CommandCode[] {CommandCode.BATTERY_ACTIVATE};
                    }
                    // Both tamper codes are refused before deferring to SingleCommand. Any other
                    // code is accepted only if the base rule accepts it.
                    @Override public boolean acceptsError(ErrorCode errorCode) {
                        return !errorCode.equals(ErrorCode.ONGOING_TAMPER_ALERT)
                                && !errorCode.equals(ErrorCode.TAMPER_ALERT)
                                && super.acceptsError(errorCode);
                    }

                    @Override public byte[] buildRequest(Device params) {
                        return ByteUtils.buildCommandFrame(CommandCode.BATTERY_ACTIVATE);
                    }

                    @Override public MeterParameter[] getFields() {
                        return new MeterParameter[0];
                    }
                };
                sendRequest(setRequest, "ResetBattery(setRequest)");
            }
        });
    }
}
