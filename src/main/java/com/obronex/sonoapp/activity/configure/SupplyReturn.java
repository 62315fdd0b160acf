/*
 * Reads the flow sensor installation and the installation setup mode, shows the installation as
 * one of two radio choices, and writes the chosen direction on tap. onCreate sends a
 * PidListCommand for both parameters under a loading dialog. While getShowAlerts() is true, a
 * GET_PIDS_REPLY sets the radios and may disable the button; alerts are then turned off, so later
 * replies count as write confirmations. supplyReturnType is shared by the selection handlers and
 * by the write frame, which reads it when the frame is built.
 */
package com.obronex.sonoapp.activity.configure;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.log.FlowDirection;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.reader.command.PidListCommand;
import app.reader.command.SingleCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import meter.reading.MeterValueReader;

public class SupplyReturn extends UnsyncedDataActivity {
    private BigButton supplyReturnButton;
    /**
     * Null until the read reply or a tap sets it.
     */
    private FlowDirection supplyReturnType;

    private void selectSupplyReturn(FlowDirection type) {
        // The reminder appears only when an existing choice is replaced. If the reply first
        // selects SUPPLY, no reminder shows; a later tap on return then reveals it.
        if (supplyReturnType != null) {
            findViewById(R.id.activity_configure_main_supply_return_reminder).setVisibility(
                    View.VISIBLE);
        }

        // Both radios are cleared first and the switch turns one back on, so a value other than
        // SUPPLY or RETURN leaves both off.
        supplyReturnType = type;
        ((ImageView) findViewById(R.id.configure_supply_return_supply_checkbox)).setImageResource(
                R.drawable.btn_radio_off);
        ((ImageView) findViewById(R.id.configure_supply_return_return_checkbox)).setImageResource(
                R.drawable.btn_radio_off);

        switch (supplyReturnType) {
            case SUPPLY:
                ((ImageView) findViewById(R.id.configure_supply_return_supply_checkbox))
                        .setImageResource(R.drawable.btn_radio_on);
                break;

            case RETURN:
                ((ImageView) findViewById(R.id.configure_supply_return_return_checkbox))
                        .setImageResource(R.drawable.btn_radio_on);
                break;
        }
    }

    @Override public void onCommError(EnumResult error) {
        // A spinning button means the write failed, so only its text is restored. Otherwise the
        // read failed: the dialog closes and the warning flag is set, so onAlertAcknowledged will
        // finish the screen.
        if (supplyReturnButton.isSpinning()) {
            supplyReturnButton.restoreOriginalText();
        } else {
            dismissLoadingDialog();
            setWarningShown();
        }
    }

    @Override public void onReply(Response2 response) {
        if (getShowAlerts()
                && response.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
            MeterValueReader reader = MeterValueReader.forDevice(response);
            // If either value is missing, the method returns with the dialog still shown and
            // showAlerts still true, so a later complete reply can finish the read.
            if (reader.readValue(MeterParameter.FlowSensorInstallation) == null
                    || reader.readValue(MeterParameter.InstallationSetupMode) == null) {
                return;
            }

            // This selection is made programmatically from the formatted installation string.
            // Because supplyReturnType is still null at this point, it does not trigger the
            // reminder.
            selectSupplyReturn(FlowDirection.byString(
                    reader.readValue(MeterParameter.FlowSensorInstallation).getFormatted()));

            // installation setup mode 0: disable the button and show the error
            if (Integer.valueOf(reader.readValue(MeterParameter.InstallationSetupMode).getFormatted())
                    == 0) {
                supplyReturnButton.setEnabled(false);
                findViewById(R.id.installation_setup_mode_error).setVisibility(View.VISIBLE);
            }

            // The dialog closes and alerts turn off only after both values have been handled.
            dismissLoadingDialog();
            setShowAlerts(false);

        } else {
            // Any reply that is not a read reply taken while alerts are on is treated as a
            // successful write.
            supplyReturnButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
        }
    }

    @Override public void onAlertAcknowledged(ErrorCode errorCode) {
        // The screen closes only after a failed read, marked by setWarningShown in onCommError;
        // other acknowledged alerts leave it open.
        if (isWarningShown()) {
            finish();
        }
    }

    /**
     * Selection is locked while a write spins, and choosing the option already selected changes
     * nothing.
     */
    public void configureSupplyReturnReturnSelected(View view) {
        if (supplyReturnButton.isSpinning()) {
            return;
        }

        if (supplyReturnType != FlowDirection.RETURN) {
            selectSupplyReturn(FlowDirection.RETURN);
        }
    }

    public void configureSupplyReturnSupplySelected(View view) {
        if (supplyReturnButton.isSpinning()) {
            return;
        }

        if (supplyReturnType != FlowDirection.SUPPLY) {
            selectSupplyReturn(FlowDirection.SUPPLY);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().log("SupplyReturn", "onCreate this Activity.");
        setContentView(R.layout.activity_configure_supply_return);

        supplyReturnButton = (BigButton) findViewById(R.id.bigButton);

        supplyReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (supplyReturnButton.isSpinning() || !supplyReturnButton.isEnabled()) {
                    return;
                }

                supplyReturnButton.startSpinner();

                SingleCommand setRequest = new SingleCommand() {
                    @Override public CommandCode[] getRecords() {
                        return new CommandCode[] {CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION};
                    }

                    // A direction whose getValue() is 1 sends 0x01; any other value sends 0x00.
                    @Override public byte[] buildRequest(Device params) {
                        return ByteUtils.buildCommandFrameWithPayload(
                                CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION,
                                supplyReturnType.getValue() == 1
                                        ? new byte[] {0x01}
                                        : new byte[] {0x00});
                    }

                    @Override public MeterParameter[] getFields() {
                        return new MeterParameter[0];
                    }
                };
                sendRequest(setRequest, "SupplyReturn(setRequest)");
            }
        });

        // The read is sent after the button listener is attached; the dialog stays up until a
        // complete reply or an error.
        showLoadingDialog();
        sendRequest(new PidListCommand(MeterParameter.FlowSensorInstallation, MeterParameter.InstallationSetupMode), "SupplyReturn(getRequest)");
    }
}
