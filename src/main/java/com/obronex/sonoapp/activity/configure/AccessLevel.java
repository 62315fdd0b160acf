/*
 * Shows whether the connected meter is at installation or end-user access and lets the user move
 * it to end-user. onCreate sends a read of TamperStatus and InstallationSetupMode; onReply takes
 * the first reply carrying InstallationSetupMode to set the radio buttons, the tamper flag and the
 * description. The confirm button then sends a two-step profile, a tamper reset followed by the
 * end-user access command, and the reply to the second step clears the tamper flag. The fields
 * accessLevel, tamperDetected and supplyReturnConfigurable are shared by every handler and drive
 * both the button state and the description text.
 */
package com.obronex.sonoapp.activity.configure;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import app.reader.command.PidListCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;

public class AccessLevel extends UnsyncedDataActivity {

    private BigButton confirmButton;
    private boolean supplyReturnConfigurable;
    private boolean tamperDetected;
    private app.director.bits.AccessLevel accessLevel;

    /**
     * Stores the level first so updateDescription and the click guards see it, then clears both
     * radios and turns one back on; a level matching neither case leaves both off.
     */
    private void updateRadioButtons(app.director.bits.AccessLevel level) {
        accessLevel = level;
        ImageView installation = (ImageView) findViewById(R.id.configure_access_level_installation_checkbox);
        ImageView endUser = (ImageView) findViewById(R.id.configure_access_level_end_user_checkbox);

        installation.setImageResource(R.drawable.btn_radio_off);
        endUser.setImageResource(R.drawable.btn_radio_off);

        switch (accessLevel) {
            case END_USER:
                endUser.setImageResource(R.drawable.btn_radio_on);
                break;
            case INSTALLATION:
                installation.setImageResource(R.drawable.btn_radio_on);
                break;
        }

    }

    /**
     * The description picks one case in priority order: an open enclosure wins over the current
     * level, and only installation access can show the supply/return note.
     */
    private void updateDescription() {
        // Enable the button only if  we are not tampered AND we are installation access.
        confirmButton.setEnabled(!tamperDetected && accessLevel == app.director.bits.AccessLevel.INSTALLATION);
        TextView description = (TextView) findViewById(R.id.activity_configure_access_level_description);
        if (tamperDetected) {
            description.setText(R.string.activity_configure_access_level_enclosure_open);
        } else if (accessLevel == app.director.bits.AccessLevel.END_USER) {
            description.setText(R.string.activity_configure_access_level_currently_end_user);
        } else {
            if (supplyReturnConfigurable) {
                description.setText(R.string.activity_configure_access_level_supply_return_configurable);
            } else {
                description.setText("");
            }
        }
    }

    /**
     * A spinning button means the set sequence failed, so only the button is reset; otherwise the
     * initial read failed, and marking the warning shown makes onAlertAcknowledged close the
     * screen.
     */
    @Override
    public void onCommError(EnumResult error) {
        if (confirmButton.isSpinning()) {
            confirmButton.restoreOriginalText();
        } else {
            dismissLoadingDialog();
            setWarningShown();
        }
    }

    @Override
    public void onReply(Response2 message) {

        // Only while the show-alerts flag is still set is a PID reply treated as the initial read;
        // the flag is cleared below, so later replies take the else branch.
        if (getShowAlerts() && message.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
            MeterValueReader reader = MeterValueReader.forDevice(message);
            if (reader.readValue(MeterParameter.InstallationSetupMode) != null) {
                updateRadioButtons(message.getOriginator());
                // The formatted value must be an integer string, for example "1" gives true and
                // "0" gives false; any other text makes Integer.valueOf throw.
                supplyReturnConfigurable = Integer.valueOf(reader.readValue(MeterParameter.InstallationSetupMode).getFormatted()) != 0;
                tamperDetected = message.getLongValue(MeterParameter.TamperStatus) != 0;
                updateDescription();
                dismissLoadingDialog();
                setShowAlerts(false);
            }
        } else {
            // Step 0 of the set profile is the tamper reset, so sequence number 1 is the end-user
            // command.
            if (message.getSequenceNumber() == 1)  {
                // This was the reply for the AccessControl - We are now end-user and no longer tamper protected.
                tamperDetected = false;
                confirmButton.showCheckmarkThenRestore();
                VibrationHelper.vibrate2();
                updateDescription();
            }
        }
    }

    /**
     * Ignored while a request is in flight, while the button is disabled, or when the level is
     * already end-user.
     */
    public void configureAccessLevelEndUserSelected(View v) {
        if (confirmButton.isSpinning() || !confirmButton.isEnabled() || accessLevel == app.director.bits.AccessLevel.END_USER) {
            return;
        }
        updateRadioButtons(app.director.bits.AccessLevel.END_USER);
    }

    public void configureAccessLevelInstallationSelected(View v) {
        if (confirmButton.isSpinning() || !confirmButton.isEnabled() ||accessLevel == app.director.bits.AccessLevel.INSTALLATION) {
            return;
        }
        updateRadioButtons(app.director.bits.AccessLevel.INSTALLATION);
    }

    @Override
    protected void onCreate(Bundle inputState) {
        super.onCreate(inputState);

        App.getInstance().getLogger().log("AccessLevel","onCreate this Activity.");

        setContentView(R.layout.activity_configure_access_level);

        confirmButton = (BigButton) findViewById(R.id.bigButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmButton.isSpinning() || !confirmButton.isEnabled()) {
                    return;
                }

                // Only a pending switch to end-user is sent; any other selection makes the click
                // do nothing.
                if (accessLevel != app.director.bits.AccessLevel.END_USER) {
                    return;
                }

                confirmButton.startSpinner();

                // Steps are numbered from 0: step 0 builds the tamper reset, step 1 the end-user
                // command, and null for any later number ends the sequence.
                final MeterProfile setRequest = new MeterProfile() {

                    @Override
                    public byte[] buildRequest(int sequenceNumber, Device device) {
                        if (sequenceNumber == 0) {
                            return ByteUtils.buildCommandFrame(CommandCode.TAMPER_RESET);
                        }
                        if (sequenceNumber == 1) {
                            return ByteUtils.buildCommandFrame(CommandCode.ACCESS_CONTROL_END_USER);
                        }
                        return null;
                    }

                    @Override
                    public CommandCode[] getRecords() {
                        return new CommandCode[]{CommandCode.ACCESS_CONTROL_END_USER, CommandCode.TAMPER_RESET};
                    }

                    @Override
                    public boolean acceptsError(ErrorCode ec) {
                        // Tamper alerts are refused here, and every other error code is left to
                        // the base rule; the read request below uses the same rule.
                        return !ec.equals(ErrorCode.ONGOING_TAMPER_ALERT) && ! ec.equals(ErrorCode.TAMPER_ALERT) && super.acceptsError(ec);
                    }

                    @Override
                    public MeterParameter[] getFields() {
                        return new MeterParameter[]{};
                    }
                };
                sendRequest(setRequest, "AccessLevel(setRequest)");

            }
        });

        showLoadingDialog();
        // Shows the loading dialog first because only a successful reply or a communication error
        // dismisses it.
        sendRequest(new PidListCommand(MeterParameter.TamperStatus, MeterParameter.InstallationSetupMode) {
            @Override
            public boolean acceptsError(ErrorCode ec) {
                return  !ec.equals(ErrorCode.ONGOING_TAMPER_ALERT) && ! ec.equals(ErrorCode.TAMPER_ALERT) && super.acceptsError(ec);
            }
        }, "AccessLevel(getRequest)");

    }

    @Override
    public void onAlertAcknowledged(ErrorCode ec) {
        if (isWarningShown()) {
            finish();
        }
    }
}
