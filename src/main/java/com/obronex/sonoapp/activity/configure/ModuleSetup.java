/*
 * Loads an attached module's settings into a page built by ModulePage, then writes edits back or
 * forces a module update. The first request's buildRequest creates moduleHandler from the
 * inherited mapping. If no page fits the module, an alert is shown and the activity finishes when
 * it is dismissed. onReply routes each reply by state: the initial load while getShowAlerts() is
 * true, the end of a force update in UPDATE mode, a full save while getAllowBack() is true, and
 * otherwise a single item. The configure methods ignore their View argument and only pass a
 * SetupItem to moduleHandler.setCallback.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.ActionHelper;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import meter.reading.MeterProfile;

public class ModuleSetup extends UnsyncedDataActivity {

    /**
     * Records which button started the current request; onReply checks for UPDATE to close the
     * loading dialog on the force-update reply.
     */
    public enum SaveMode {
        SAVE,
        UPDATE
    }

    /**
     * Keys handed to moduleHandler.setCallback by the configure methods below.
     */
    public enum SetupItem {
        CHECK_INSTALLATION,
        ADDRESS,
        BAUD_RATE,
        RADIO,
        WIRELESS_MODE,
        AES,
        DIANOSTICS,
        SENDING_INTERVAL,
        TELEGRAM,
        /**
         * Pulse module
         */
        PULSE_OUT_CONFIGURATION_DEFAULT,
        PULSE_OUT_UPDATE_INTERVAL,
        PULSE_OUT_FREQUENCY,
        PULSE_OUT_ONE_TYPE,
        PULSE_OUT_TWO_TYPE,
        PULSE_OUT_ONE_OUTPUT_UNIT,
        PULSE_OUT_TWO_OUTPUT_UNIT,
        PULSE_OUT_ONE_OUTPUT_ENABLE,
        PULSE_OUT_TWO_OUTPUT_ENABLE,
        CONFIGURE_MODULE,
        DETAILS
    }

    /**
     * Null until the first request's buildRequest creates it; it stays null when ModulePage has no
     * page for the module.
     */
    private ModulePage moduleHandler;

    private TextView moduleNameView;
    private LayoutInflater inflater;
    private View contentView;
    private BigButton saveButton;

    /**
     * Each button sets this before it sends anything, so it always matches the latest request.
     */
    private SaveMode saveMode = SaveMode.SAVE;

    /**
     * A spinning button means a save was in flight, so only the button is reset. Otherwise the
     * error came during the load or a force update, and the loading dialog is closed.
     */
    @Override
    public void onCommError(EnumResult result) {
        if (saveButton.isSpinning()) {
            // stop rotating
            saveButton.restoreOriginalText();
        } else {
            if (getShowAlerts()) {
                // the alert is shown by the base class; acknowledging it closes the screen
                setWarningShown();
            }
            dismissLoadingDialog();
        }
    }

    @Override
    public void onReply(Response2 reply) {

        // This flag marks the initial load. It is cleared once the handler accepts a reply, so
        // later replies fall through to the other branches.
        if (getShowAlerts()) {
            if (reply.getSequenceNumber() == 0) {
                if (moduleHandler != null) {
                    // The module page is inflated into contentView only when the first reply
                    // arrives.
                    moduleHandler.createView(inflater, (ViewGroup) contentView);
                    moduleNameView.setText(moduleHandler.getPageCount());
                }
            }

            // Once acceptsReply returns true, the load counts as complete: the dialog closes,
            // alerts are turned off and the handler is notified.
            if (moduleHandler.acceptsReply(reply.getSequenceNumber(), reply)) {
                dismissLoadingDialog();
                setShowAlerts(false);
                moduleHandler.onDialogDismissed();
            }
        } else if ((saveMode == SaveMode.UPDATE) && (reply.getSequenceNumber() == 1)) {
            dismissLoadingDialog();
        } else if (getAllowBack()) {
            // The flag is cleared on the first accepted reply, so the checkmark and vibration
            // happen once per save.
            if (moduleHandler.acceptsReply(reply.getSequenceNumber(), reply)) {
                setAllowBack(false);
                moduleHandler.refresh();
                moduleHandler.onDialogDismissed();
                saveButton.showCheckmarkThenRestore();
                VibrationHelper.vibrate2();
            }
        } else {
            // refresh single item
            moduleHandler.handleReply(reply.getSequenceNumber(), reply);

            // only refresh for supported PIDs
            if (moduleHandler.isSupportedPid(reply.getSequenceNumber())) {
                moduleHandler.refresh();

                saveButton.showCheckmarkThenRestore();
                VibrationHelper.vibrate2();
            }
        }
    }

    public BigButton getBigButton() {
        return saveButton;
    }

    public void setButtonEnabled(final boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    /**
     * Each configure method only selects which SetupItem moduleHandler will edit; none of them
     * sends a request.
     */
    public void configureModuleAddress(final View view) {
        moduleHandler.setCallback(SetupItem.ADDRESS);
    }

    public void configureModuleAesEncryption(final View view) {
        moduleHandler.setCallback(SetupItem.AES);
    }

    public void configureModuleBaudRate(final View view) {
        moduleHandler.setCallback(SetupItem.BAUD_RATE);
    }

    public void configureModuleConfiguration(final View view) {
        moduleHandler.setCallback(SetupItem.CONFIGURE_MODULE);
    }

    public void configureModuleDiagnostic(final View view) {
        moduleHandler.setCallback(SetupItem.DIANOSTICS);
    }

    public void configureModuleRadio(final View view) {
        moduleHandler.setCallback(SetupItem.RADIO);
    }

    public void configureModuleSendingInterval(final View view) {
        moduleHandler.setCallback(SetupItem.SENDING_INTERVAL);
    }

    public void configureModuleTelegram(final View view) {
        moduleHandler.setCallback(SetupItem.TELEGRAM);
    }

    public void configureModuleWirelessModes(final View view) {
        moduleHandler.setCallback(SetupItem.WIRELESS_MODE);
    }

    public void configureNBIoTDetails(final View view) {
        moduleHandler.setCallback(SetupItem.DETAILS);
    }

    public void configurePulseOneType(final View view) {
        moduleHandler.setCallback(SetupItem.PULSE_OUT_ONE_TYPE);
    }

    public void configurePulseOneUnit(final View view) {
        moduleHandler.setCallback(SetupItem.PULSE_OUT_ONE_OUTPUT_UNIT);
    }

    public void configurePulseOutCheckInstallation(final View view) {
        moduleHandler.setCallback(SetupItem.CHECK_INSTALLATION);
    }

    public void configurePulseOutFrequency(final View view) {
        moduleHandler.setCallback(SetupItem.PULSE_OUT_FREQUENCY);
    }

    public void configurePulseOutUpdateInterval(final View view) {
        moduleHandler.setCallback(SetupItem.PULSE_OUT_UPDATE_INTERVAL);
    }

    public void configurePulseTwoType(final View view) {
        moduleHandler.setCallback(SetupItem.PULSE_OUT_TWO_TYPE);
    }

    public void configurePulseTwoUnit(final View view) {
        moduleHandler.setCallback(SetupItem.PULSE_OUT_TWO_OUTPUT_UNIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().log("ModuleSetup", "onCreate this Activity.");
        setContentView(R.layout.activity_configure_module_setup);

        // keep the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The inflater comes from the base context and is used in onReply to build the module page
        // inside contentView.
        inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = findViewById(R.id.module_setup_content);
        moduleNameView = findViewById(R.id.module_name);

        saveButton = (BigButton) findViewById(R.id.bigButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the guard, so it hides even when the tap is
                // ignored.
                ActionHelper.hideKeyboard(ModuleSetup.this, null);

                // Taps are ignored while a save is spinning or the button is disabled, which keeps
                // one save in flight at a time.
                if (!saveButton.isSpinning() && saveButton.isEnabled()) {
                    saveMode = SaveMode.SAVE;
                    saveButton.startSpinner();
                    // The handler supplies the whole request for the save as a MeterProfile built
                    // from its current state.
                    MeterProfile currentState = moduleHandler.getState();
                    sendRequest(currentState, "(setRequest)");
                }
            }
        });

        saveButton.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!saveButton.isSpinning() && saveButton.isEnabled()) {
                    saveMode = SaveMode.UPDATE;
                    // A force update uses the loading dialog instead of the spinner, so a
                    // communication error reaches the else branch of onCommError.
                    showLoadingDialog();
                    // Step 0 wraps a MODULE_FORCE_UPDATE_REQUEST frame, with its first byte
                    // stripped, inside a MODULE_COMMAND. Step 1 fetches the module's response,
                    // which onReply uses to close the dialog.
                    MeterProfile updateRequest = new MeterProfile() {
                        @Override
                        public byte[] buildRequest(int sequenceNumber, Device device) {
                            if (sequenceNumber == 0) {
                                return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                                        ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.MODULE_FORCE_UPDATE_REQUEST))
                                );
                            } else if (sequenceNumber == 1) {
                                return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
                            }
                            return null;
                        }

                        @Override
                        public CommandCode[] getRecords() {
                            return new CommandCode[]{
                                    CommandCode.MODULE_COMMAND,
                                    CommandCode.REQUEST_MODULE_RESPONSE
                            };
                        }

                        @Override
                        public MeterParameter[] getFields() {
                            return new MeterParameter[0];
                        }

                        @Override
                        public CommandCode[] getOptionalRecords() {
                            return new CommandCode[] {CommandCode.MODULE_FORCE_UPDATE_REQUEST};
                        }

                        @Override
                        public MeterParameter[] getOptionalFields() {
                            return new MeterParameter[0];
                        }
                    };
                    sendRequest(updateRequest, "ModuleSetup(updateModuleRequest)");
                }
            }
        });

        // Closed by onReply once the handler accepts the load, or by onCommError on failure.
        showLoadingDialog();

        sendRequest(new MeterProfile() {

            @Override
            public byte[] buildRequest(final int sequenceNumber, Device device) {
                // The handler is created on the first step, because it needs the inherited
                // mapping; later steps reuse it.
                if (moduleHandler == null) {
                    moduleHandler = ModulePage.createModule(ModuleSetup.this, mapping);
                    // if module is not supported
                    if (moduleHandler == null) {
                        DialogHelper.showAlert(ModuleSetup.this, null, getString(R.string.error_unknown_module), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                        // No frame is built for an unsupported module; the alert's dismiss
                        // listener closes the screen.
                        return null;
                    }
                }
                // Every step of the load is delegated to the handler with its step number, the
                // device and the mapping.
                return moduleHandler.buildRequest(sequenceNumber, device, mapping);
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{
                        CommandCode.MODULE_COMMAND,
                        CommandCode.REQUEST_MODULE_RESPONSE,
                        CommandCode.GET_PID
                };
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }

            @Override
            public CommandCode[] getOptionalRecords() {
                return new CommandCode[] {CommandCode.GET_PIDS};
            }

            @Override
            public MeterParameter[] getOptionalFields() {
                return new MeterParameter[0];
            }
        }, "ModuleSetup(getRequest)");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // moduleHandler is still null before the first request has built it, hence the check.
        if (moduleHandler != null) {
            moduleHandler.onDialogDismissed();
        }
    }

    @Override
    public void onAlertAcknowledged(ErrorCode code) {
        // After an alert, the activity closes only if the initial load failed.
        if (isWarningShown()) {
            finish();
        }
    }

    @Override
    public void sendRequest(MeterProfile state, String tag) {
        super.sendRequest(state, tag);
    }
}
