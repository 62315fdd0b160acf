/*
 * Tests two pulse-out module outputs, each used either as a pulse output (Heat or Cool in the
 * intent extras) or as a valve. On start, the profile's `buildRequest` at index 0 fills
 * `pendingCommands` with frame pairs: a `MODULE_COMMAND` carrying a nested request, followed by a
 * `REQUEST_MODULE_RESPONSE`. There is one pulse-test pair if either output is a pulse output, plus
 * one valve-control pair per valve output. Each module reply in `onReply` drops the head of the
 * queue, later indexes return the new head, and the checkmark appears once the queue is empty.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.RangeInputFilter;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.log.PulseOutputType;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Provides test functionality for installation of pulse output module
 */
public class ModulePulseOutInstallationCheck extends UnsyncedDataActivity {

    private BigButton startButton;

    private EditText pulseOneCountEdit;
    private EditText pulseTwoCountEdit;
    private LinearLayout pulseOneLayout;
    private LinearLayout pulseTwoLayout;
    private LinearLayout pulseOneValveLayout;
    private LinearLayout pulseTwoValveLayout;
    private LinearLayout pulseOnePulseLayout;
    private LinearLayout pulseTwoPulseLayout;
    private RadioButton pulseOneValveClosed;
    private RadioButton pulseTwoValveClosed;

    /**
     * Both default to pulse, which stays in force unless both output types arrive in the extras.
     */
    private boolean pulseOneIsPulse = true;
    private boolean pulseTwoIsPulse = true;

    /**
     * Queue shared by `buildRequest` and `onReply`: the head is the frame to send next, and it is
     * rebuilt from scratch at index 0.
     */
    private List<byte[]> pendingCommands = new ArrayList<>();

    @Override
    public void onReply(final Response2 reply) {
        // Each module-command or module-response reply consumes the head frame, so the next
        // `buildRequest` call returns the following one.
        if (reply.getCommandType().equals(CommandCode.MODULE_COMMAND_REPLY) || reply.getCommandType().equals(CommandCode.REQUEST_MODULE_RESPONSE_REPLY)) {
            pendingCommands.remove(0);
        }

        // Checked on every reply, so any reply arriving after the queue has emptied also shows the
        // checkmark.
        if (pendingCommands.isEmpty()) {
            startButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         App.getInstance().getLogger().log("PulseOutInstallationCheck", "onCreate this Activity.");

        setContentView(R.layout.activity_configure_module_pulse_out_installation_check);

        this.pulseOneLayout = findViewById(R.id.pulse_one);
        this.pulseTwoLayout = findViewById(R.id.pulse_two);
        this.pulseOneValveLayout = findViewById(R.id.pulse_one_type_valve);
        this.pulseTwoValveLayout = findViewById(R.id.pulse_two_type_valve);
        this.pulseOnePulseLayout = findViewById(R.id.pulse_one_type_pulse);
        this.pulseTwoPulseLayout = findViewById(R.id.pulse_two_type_pulse);
        this.pulseOneValveClosed = findViewById(R.id.pulse_one_valve_close);
        this.pulseTwoValveClosed = findViewById(R.id.pulse_two_valve_close);
        this.pulseOneCountEdit = (EditText)findViewById(R.id.pulse_one_pulses);
        this.pulseTwoCountEdit = (EditText)findViewById(R.id.pulse_two_pulses);
        this.startButton = (BigButton)findViewById(R.id.bigButton);

        // The counts are cast to `byte` below, so 0 to 255 each fit one byte, e.g. 200 is stored
        // as -56 (0xC8).
        this.pulseOneCountEdit.setFilters(new InputFilter[]{new RangeInputFilter(0, 255)});
        this.pulseTwoCountEdit.setFilters(new InputFilter[]{new RangeInputFilter(0, 255)});

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks while a test is running or the button is disabled.
                if(!startButton.isSpinning() && startButton.isEnabled()) {

                    startButton.startSpinner();

                    MeterProfile setRequest = new MeterProfile() {
                        @Override
                        public byte[] buildRequest(int index, Device meter) {
                            byte[] nestedCommandFrame;

                            if (index == 0) {
                                pendingCommands.clear();

                                // A single pulse test covers both outputs with the payload {count
                                // one, count two}, and an empty field sends 0. A valve output
                                // still contributes the count from its hidden field, so with
                                // output two as a valve and default text the payload is {1, 2}.
                                if(pulseOneIsPulse || pulseTwoIsPulse) {

                                    byte[] pulseArray = new byte[2];

                                    pulseArray[0] = pulseOneCountEdit.getText().toString().isEmpty() ? 0 : (byte)Integer.parseInt(pulseOneCountEdit.getText().toString());
                                    pulseArray[1] = pulseTwoCountEdit.getText().toString().isEmpty() ? 0 : (byte)Integer.parseInt(pulseTwoCountEdit.getText().toString());

                                    nestedCommandFrame = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_OUT_TEST_REQUEST, pulseArray));

                                    pendingCommands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, nestedCommandFrame));

                                    pendingCommands.add(ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE));
                                }

                                if(!pulseOneIsPulse) {
                                    // The payload is the output number (1 here, 2 below) and then
                                    // 0 when the closed radio button is checked, otherwise 1.
                                    byte[] pulseArrayV = new byte[2];
                                    pulseArrayV[0] = 1;
                                    pulseArrayV[1] = (byte)(pulseOneValveClosed.isChecked() ? 0 : 1);

                                    nestedCommandFrame = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.VALVE_CONTROL_REQUEST, pulseArrayV));

                                    pendingCommands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, nestedCommandFrame));

                                    pendingCommands.add(ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE));
                                }

                                if(!pulseTwoIsPulse) {
                                    byte[] pulseArrayV = new byte[2];
                                    pulseArrayV[0] = 2;
                                    pulseArrayV[1] = (byte)(pulseTwoValveClosed.isChecked() ? 0 : 1);

                                    nestedCommandFrame = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.VALVE_CONTROL_REQUEST, pulseArrayV));

                                    pendingCommands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, nestedCommandFrame));

                                    pendingCommands.add(ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE));
                                }

                                // Either the pulse pair or, when both outputs are valves, two
                                // valve pairs were added, so the queue holds at least two frames
                                // here.
                                return pendingCommands.get(0);
                            } else if (index > 0) {
                                if(!pendingCommands.isEmpty()) {
                                    return pendingCommands.get(0);
                                }
                            }
                            return null;
                        }

                        @Override
                        public CommandCode[] getRecords() {
                            return new CommandCode[] { CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE };
                        }

                        @Override
                        public CommandCode[] getOptionalRecords() {
                            // Lists only the nested request codes the current output types will
                            // send; the set keeps a single `VALVE_CONTROL_REQUEST` when both
                            // outputs are valves.
                            HashSet<CommandCode> commands = new HashSet<>();

                            if(pulseOneIsPulse || pulseTwoIsPulse) {
                                commands.add(CommandCode.PULSE_OUT_TEST_REQUEST);
                            }

                            if(!pulseOneIsPulse || !pulseTwoIsPulse) {
                                commands.add(CommandCode.VALVE_CONTROL_REQUEST);
                            }

                            return commands.toArray(new CommandCode[0]);

                        }

                        @Override
                        public MeterParameter[] getFields() {
                            return new MeterParameter[0];
                        }
                    };

                    sendRequest(setRequest, "PulseOutInstallationCheck(setRequest)");
                }
            }
        });

        // Default counts, also used for an output whose pulse fields are hidden because it is a
        // valve.
        pulseOneCountEdit.setText("1");
        pulseTwoCountEdit.setText("2");

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Both types must be present to change the defaults; if either is missing, both
            // outputs stay pulse outputs.
            PulseOutputType pulseOneType = (PulseOutputType)extras.getSerializable("PulseOneType");
            PulseOutputType pulseTwoType = (PulseOutputType)extras.getSerializable("PulseTwoType");

            if(pulseOneType != null && pulseTwoType != null) {
                // Heat and cool outputs are pulse outputs, all other types are valves
                pulseOneIsPulse = pulseOneType.equals(PulseOutputType.Heat) || pulseOneType.equals(PulseOutputType.Cool);
                pulseTwoIsPulse = pulseTwoType.equals(PulseOutputType.Heat) || pulseTwoType.equals(PulseOutputType.Cool);
            }
        }

        // Each output shows either its valve controls or its pulse-count controls, never both.
        this.pulseOneValveLayout.setVisibility(pulseOneIsPulse ? View.GONE : View.VISIBLE);
        this.pulseOnePulseLayout.setVisibility(pulseOneIsPulse ? View.VISIBLE : View.GONE);

        this.pulseTwoValveLayout.setVisibility(pulseTwoIsPulse ? View.GONE : View.VISIBLE);
        this.pulseTwoPulseLayout.setVisibility(pulseTwoIsPulse ? View.VISIBLE : View.GONE);

        this.pulseOneLayout.setVisibility(View.VISIBLE);
        this.pulseTwoLayout.setVisibility(View.VISIBLE);

        startButton.requestFocus();
    }
}
