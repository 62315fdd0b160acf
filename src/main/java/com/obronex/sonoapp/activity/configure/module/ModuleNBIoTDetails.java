/*
 * Runs and shows an NB-IoT module status check on the connected meter. Pressing update clears the
 * cached status, starts the button spinner and sends `requestHandler`, whose frames come from
 * `buildRequest` by index. `onReply` takes the nested reply, parses an
 * `NB_IOT_STATUS_INFORMATION_REPLY` payload into the static `nbIotStatus` and redraws through
 * `updateDisplay`. That method fills every field either from `nbIotStatus` or with "N/A". Because
 * the status is static, a later instance of the screen shows the last result straight away.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.log.ModuleStatus;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Presents details about the NB-IoT module installed in the connected meter.
 */
public class ModuleNBIoTDetails extends UnsyncedDataActivity {

    /**
     * Shared by every instance; `onCreate` sets `RoundingMode.UP` on it, so values round away from
     * zero to two decimals, e.g. 3.601 gives "3.61" and -85.001 gives "-85.01".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Null means no status has been read yet or it was cleared by the update button; otherwise it
     * holds the last parsed reply, kept across activity instances.
     */
    public static ModuleStatus nbIotStatus;
    private ProgressBar signalLevelBar;
    private BigButton updateButton;

    /**
     * Profile handed to `sendRequest`: it lists no required records, and the two optional record
     * codes match the two frames built by `buildRequest`.
     */
    static final MeterProfile requestHandler = new MeterProfile() {
        @Override
        public byte[] buildRequest(int index, Device device) {
            return ModuleNBIoTDetails.buildRequest(index);
        }

        @Override
        public CommandCode[] getRecords() {
            return new CommandCode[0];
        }

        @Override
        public CommandCode[] getOptionalRecords() {
            return new CommandCode[] { CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE };
        }

        @Override
        public MeterParameter[] getFields() {
            return new MeterParameter[0];
        }
    };

    /**
     * Index 0 gives a `MODULE_COMMAND` frame carrying the status request as its payload, index 1
     * gives a plain `REQUEST_MODULE_RESPONSE` frame, and any other index gives null.
     */
    static byte[] buildRequest(int index) {
        byte[] nestedCommandFrame;

        switch (index) {
            case 0:
                // The status request frame loses its first byte before it is embedded as the
                // payload of the outer module command.
                nestedCommandFrame = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.NB_IOT_STATUS_INFORMATION_REQUEST));
                return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, nestedCommandFrame);

            case 1:
                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on the static format each time a screen is created, which affects all users of it.
        decimalFormat.setRoundingMode(RoundingMode.UP);

        setContentView(R.layout.activity_module_nbio_details);

        signalLevelBar = findViewById(R.id.config_nbiot_signal_level);

        updateButton = findViewById(R.id.bigButton);
        updateButton.setText(getString(R.string.bigbutton_update));
        updateButton.setOriginalText(getString(R.string.bigbutton_update));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the status first makes `updateDisplay` show "N/A" and an empty signal
                // bar while the new request is pending.
                nbIotStatus = null;
                updateDisplay();

                updateButton.startSpinner();

                sendRequest(requestHandler, "ModuleNBIoTDetails(getModuleRequest)");
            }
        });

        // Shows the status kept from an earlier instance, if any, before the user asks for an
        // update.
        updateDisplay();
    }

    @Override
    public void onReply(final Response2 reply) {

        // Only nested replies are handled; a reply without a nested frame, or with an unrecognised
        // command, leaves the display untouched.
        final Response2 nestedReply = reply.getNested();
        if (nestedReply == null) {
            return;
        }

        final CommandCode cmd = nestedReply.getCommandType();
        if (cmd == null) {
            return;
        }

        String logmsg = "Received Command: " + cmd;

        switch (cmd) {
            case NB_IOT_STATUS_INFORMATION_REPLY:
                // Replaces the shared status with one parsed from the nested payload.
                ModuleNBIoTDetails.nbIotStatus = new ModuleStatus(nestedReply.getPayload());

                logmsg = "handleCmdStatusInformationReply: " + ModuleNBIoTDetails.nbIotStatus.toString();

                updateDisplay();

                // The checkmark and vibration only follow a reply that arrives while the spinner
                // runs after a button press.
                if (updateButton.isSpinning()) {
                    updateButton.showCheckmarkThenRestore();
                    VibrationHelper.vibrate2();
                }
                break;

        }
    }

    /**
     * Returns how far the RSSI lies above -110, which is used as the signal bar level; a weaker
     * signal gives 0. For example, -85 gives 25.
     */
    private int rssiToCsq(final int rssi) {
        final int base = -110;
        return Math.max(0, rssi - base);
    }

    /**
     * Maps each error state to its string resource; the default falls through to the no-error
     * text. A null argument throws `NullPointerException` at the switch.
     */
    private int errorStatusText(ModuleStatus.ErrorStatus errorStatus) {
        switch (errorStatus) {
            case NoSimCard:
                return R.string.activity_configure_module_nbiot_details_error_status_no_sim_card;
            case NoNetwork:
                return R.string.activity_configure_module_nbiot_details_error_status_no_network;
            case NoResponceFromCloud:
                return R.string.activity_configure_module_nbiot_details_error_status_no_cloud_response;
            case NotRegisteredInCloud:
                return R.string.activity_configure_module_nbiot_details_error_status_not_registered_in_cloud;
            default:
            case NoError:
                return R.string.activity_configure_module_nbiot_details_error_status_no_error;
        }
    }

    /**
     * Same mapping for the update state; values not listed fall back to the not-available text.
     */
    private int statusText(ModuleStatus.UpdateStatus status) {
        switch (status) {
            case UpdateInProgress:
                return R.string.activity_configure_module_nbiot_details_status_update_in_progress;
            case Completed:
                return R.string.activity_configure_module_nbiot_details_status_completed;
            default:
            case StatusNotAvailable:
                return R.string.activity_configure_module_nbiot_details_status_not_available;
        }
    }

    /**
     * The error text and signal bar are only rewritten when the status is `Completed` or absent.
     * For any other state they keep what they showed before, while the five value fields go back
     * to "N/A".
     */
    private void updateDisplay() {
        String batteryVoltage = "N/A";
        String txPower = "N/A";
        String snr = "N/A";
        String ecl = "N/A";
        String csq = "N/A";

        if (ModuleNBIoTDetails.nbIotStatus != null) {
            final ModuleStatus.UpdateStatus status = ModuleNBIoTDetails.nbIotStatus.getStatus();
            ((TextView) findViewById(R.id.nbiot_details_status)).setText(statusText(status));

            if (status == ModuleStatus.UpdateStatus.Completed) {
                final ModuleStatus.ErrorStatus errorStatus = ModuleNBIoTDetails.nbIotStatus.getErrorStatus();
                ((TextView) findViewById(R.id.nbiot_details_error_status)).setText(errorStatusText(errorStatus));

                // Measurements are shown for no error and for both cloud errors, but not for
                // `NoSimCard` or `NoNetwork`, where the values stay "N/A".
                if (errorStatus == ModuleStatus.ErrorStatus.NoError ||
                    errorStatus == ModuleStatus.ErrorStatus.NoResponceFromCloud ||
                    errorStatus == ModuleStatus.ErrorStatus.NotRegisteredInCloud) {
                    // The raw value is divided by 1000 before formatting, e.g. 3605 gives 3.605,
                    // shown as "3.61" because of `RoundingMode.UP`.
                    final float batteryVoltageNumeric = (float)ModuleNBIoTDetails.nbIotStatus.getBatteryVoltage() / 1000.0f;
                    batteryVoltage = decimalFormat.format(batteryVoltageNumeric);
                    txPower = decimalFormat.format(ModuleNBIoTDetails.nbIotStatus.getAvgTxPower());
                    snr = decimalFormat.format(ModuleNBIoTDetails.nbIotStatus.getAvgSnr());
                    ecl = decimalFormat.format(ModuleNBIoTDetails.nbIotStatus.getAvgEcl());
                    // The CSQ field shows the formatted average RSSI itself, not the bar level
                    // derived below.
                    csq = decimalFormat.format(ModuleNBIoTDetails.nbIotStatus.getAvgRssi());

                    // Rounds the average RSSI to an int and turns it into a bar level, e.g. -84.6
                    // rounds to -85, and `rssiToCsq` gives 25.
                    int level = Math.round(ModuleNBIoTDetails.nbIotStatus.getAvgRssi().floatValue());
                    level = rssiToCsq(level);
                    signalLevelBar.setProgress(level);

                    // The alert shows on every redraw with poor quality, including the one in
                    // `onCreate` when a cached status exists; dismissing it does nothing further.
                    if (ModuleNBIoTDetails.nbIotStatus.hasPoorSignalQuality()) {
                        DialogHelper.showAlert(this,
                                getString(R.string.activity_configure_module_nbiot_details_error_status_low_antenna_signal_header),
                                getString(R.string.activity_configure_module_nbiot_details_error_status_low_antenna_signal),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                    }
                }
            }
        } else {
            ((TextView) findViewById(R.id.nbiot_details_status)).setText("N/A");
            ((TextView) findViewById(R.id.nbiot_details_error_status)).setText("N/A");
            // With no status the bar is reset so that no old level stays visible.
            signalLevelBar.setProgress(0);
        }

        ((TextView) findViewById(R.id.nbiot_details_battery_voltage_value)).setText(batteryVoltage);
        ((TextView) findViewById(R.id.nbiot_details_avg_tx_power_value)).setText(txPower);
        ((TextView) findViewById(R.id.nbiot_details_avg_snr_value)).setText(snr);
        ((TextView) findViewById(R.id.nbiot_details_avg_ecl_value)).setText(ecl);
        ((TextView) findViewById(R.id.nbiot_details_avg_csq_value)).setText(csq);
    }
}
