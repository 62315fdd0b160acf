/*
 * Reads two pairs of meter value and pulse value from a module and shows them in four editable
 * fields. It writes edited pairs back when the button is tapped. onCreate sends an eight-step read
 * profile in which each even step wraps a GET_PID query in a MODULE_COMMAND, and the following odd
 * step fetches the module's response, which onReply decodes into a field by sequence number. While
 * getShowAlerts() is true, replies are treated as part of that read; after step 7 it is set to
 * false, so later replies come from the four-step write, where only step 3 reacts. Meter values
 * are scaled by 1,000,000 in both directions.
 */
package com.obronex.sonoapp.activity.configure;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.ActionHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.crypto.params.ByteCodec;
import app.reader.errors.EnumResult;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.math.BigInteger;
import java.util.Arrays;

public class ModuleSetupEditPulse extends UnsyncedDataActivity {

    /**
     * Filled by onReply during the read, then re-read twice per tap: once by the tap handler's
     * validation and again by the write profile when each frame is built.
     */
    private EditText pulseValueOneEdit;
    private EditText meterValueOneEdit;
    private EditText pulseValueTwoEdit;
    private EditText meterValueTwoEdit;

    private BigButton setupButton;

    /**
     * GET_PID payloads for read steps 0, 2, 4 and 6; the replies to steps 1 and 3 fill the two
     * meter values and those to steps 5 and 7 the two pulse values.
     */
    private byte[] pidQueryOne = new byte[]{0x18, 0x30, 0x34, 0x01};
    private byte[] pidQueryTwo = new byte[]{0x19, 0x30, 0x34, 0x01};
    private byte[] pidQueryThree = new byte[]{0x01, 0x30, 0x24, 0x29};
    private byte[] pidQueryFour = new byte[]{0x02, 0x30, 0x24, 0x29};

    @Override
    public void onCommError(EnumResult result) {
        // A failure only closes the loading dialog; fields keep whatever values were decoded
        // before it.
        dismissLoadingDialog();
    }

    @Override
    public void onReply(Response2 response) {

        if (getShowAlerts()) {
            // Replies to the wrapped commands carry no value to show, so they return before the
            // step-7 check below.
            if (CommandCode.MODULE_COMMAND_REPLY.equals(
                    response.getCommandType())) {
                return;
            }


            if (CommandCode.REQUEST_MODULE_RESPONSE_REPLY.equals(
                    response.getCommandType())) {

                MeterValueReader reader = MeterValueReader.forDevice(response);

                // Every decoded value starts at offset 8 of this payload.
                byte bytes[] = reader.getDevice().getPayload();

                if (response.getSequenceNumber() == 1) {
                    // Bytes 8 to 15 as an unsigned 64-bit number, then integer division by
                    // 1,000,000, which drops any remainder: a stored 12500000 shows as "12".
                    BigInteger meterValueOne = ByteCodec.readUInt64(Arrays.copyOfRange(bytes, 8, 16));
                    meterValueOneEdit.setText(String.valueOf(meterValueOne.divide(new BigInteger("1000000"))));
                }

                if (response.getSequenceNumber() == 3) {
                    BigInteger meterValueTwo = ByteCodec.readUInt64(Arrays.copyOfRange(bytes, 8, 16));
                    meterValueTwoEdit.setText(String.valueOf(meterValueTwo.divide(new BigInteger("1000000"))));
                }

                if (response.getSequenceNumber() == 5) {
                    // Bytes 8 to 11 as an unsigned 32-bit number, shown unscaled.
                    Long pulseValueOne = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, 8, 12));
                    pulseValueOneEdit.setText(String.valueOf(pulseValueOne));
                }

                if (response.getSequenceNumber() == 7) {
                    Long pulseValueTwo = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, 8, 12));
                    pulseValueTwoEdit.setText(String.valueOf(pulseValueTwo));
                }


            }


            // Reply 7 is the last read step, whatever its command type. Setting showAlerts to
            // false sends every later reply to the else branch, where it is handled as write
            // progress.
            if (response.getSequenceNumber() == 7) {
                dismissLoadingDialog();
                setShowAlerts(false);
                return;
            }
        } else {
            //only jump in if the last message comes in
            if (response.getSequenceNumber() == 3) {
                // Reply 3 belongs to the second write pair, so the checkmark appears only once
                // both pairs have been sent.
                setupButton.showCheckmarkThenRestore();
            }
            return;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().log("ModuleSetupEditPulse", "onCreate this Activity.");
        setContentView(R.layout.activity_configure_module_setup_edit_pulse);

        // Keeps the keyboard closed when the screen opens, even though the first view is an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        pulseValueOneEdit = (EditText) findViewById(R.id.pulse_value_one_value);
        meterValueOneEdit = (EditText) findViewById(R.id.meter_value_one_value);
        pulseValueTwoEdit = (EditText) findViewById(R.id.pulse_value_two_value);
        meterValueTwoEdit = (EditText) findViewById(R.id.meter_value_two_value);


        // Read profile: even steps query a PID through MODULE_COMMAND, odd steps request the
        // module's response, and any step other than 0 to 7 yields null.
        MeterProfile getRequest = new MeterProfile() {
            @Override
            public byte[] buildRequest(int sequenceNumber, Device device) {
                if (sequenceNumber == 0) {

                    // The GET_PID frame is passed through ByteUtils.stripFirstByte and the result
                    // becomes the payload of a MODULE_COMMAND frame. Steps 2, 4, 6 and both write
                    // steps repeat this pattern.
                    byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                            pidQueryOne);
                    byte[] con = ByteUtils.stripFirstByte(request);
                    byte[] res = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                            con);
                    return res;
                }
                // Each odd step fetches the module's answer to the command sent in the step before
                // it; onReply matches these replies by the same sequence number.
                if (sequenceNumber == 1) {
                    return ByteUtils.buildCommandFrame(
                            CommandCode.REQUEST_MODULE_RESPONSE);
                }
                if (sequenceNumber == 2) {
                    byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                            pidQueryTwo);
                    byte[] con = ByteUtils.stripFirstByte(request);
                    byte[] res = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                            con);
                    return res;
                }
                if (sequenceNumber == 3) {
                    return ByteUtils.buildCommandFrame(
                            CommandCode.REQUEST_MODULE_RESPONSE);
                }

                if (sequenceNumber == 4) {
                    byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                            pidQueryThree);
                    byte[] con = ByteUtils.stripFirstByte(request);
                    byte[] res = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                            con);
                    return res;
                }
                if (sequenceNumber == 5) {
                    return ByteUtils.buildCommandFrame(
                            CommandCode.REQUEST_MODULE_RESPONSE);
                }
                if (sequenceNumber == 6) {
                    byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                            pidQueryFour);
                    byte[] con = ByteUtils.stripFirstByte(request);
                    byte[] res = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                            con);
                    return res;
                }
                if (sequenceNumber == 7) {
                    return ByteUtils.buildCommandFrame(
                            CommandCode.REQUEST_MODULE_RESPONSE);
                }

                return null;
            }

                @Override public CommandCode[] getRecords() {
                    return new CommandCode[] {
                            CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE,
                            CommandCode.GET_PID
                    };
                }

                @Override public MeterParameter[] getFields() {
                    return new MeterParameter[] {
                    };
                }
            };

            // The dialog stays up until reply 7 arrives or onCommError runs.
            showLoadingDialog();
            sendRequest(getRequest, "ModuleSetupEditPulse(getRequest)");

            setupButton = (BigButton) findViewById(R.id.bigButton);

            setupButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The keyboard is hidden before any check, so a refused tap still closes it.
                    ActionHelper.hideKeyboard(ModuleSetupEditPulse.this, null);
                    if (setupButton.isSpinning() || !setupButton.isEnabled()) {
                        return;
                    }
                    // Parsing here only validates the input and its results are discarded. A blank
                    // or decimal entry makes the tap do nothing, and a negative entry such as "-3"
                    // passes. Long.parseLong also refuses pulse text outside the long range, while
                    // BigInteger accepts a meter value of any size.
                    try {
                        new BigInteger(meterValueOneEdit.getText().toString());
                        new BigInteger(meterValueTwoEdit.getText().toString());
                        Long.parseLong(pulseValueOneEdit.getText().toString());
                        Long.parseLong(pulseValueTwoEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // The spinner starts only after validation, so a refused tap leaves the button
                    // idle and clickable.
                    setupButton.startSpinner();

                    // Write profile: step 0 writes pair one, step 2 writes pair two, and each odd
                    // step fetches the module's response. onReply reacts only to reply 3.
                    MeterProfile setRequest = new MeterProfile() {
                        @Override
                        public byte[] buildRequest(int sequenceNumber, Device device) {
                            if (sequenceNumber == 0) {
                                // The field text is read when the frame is built; the tap has
                                // already refused empty or decimal input such as "" or "1.5".
                                // "12" is sent as the string "12000000", encoded into 8 bytes,
                                // followed by the pulse text encoded into 4 bytes.
                                byte[] meter_value_one = ByteCodec.concat(ByteCodec
                                                .stringToLeBytes(
                                                        new BigInteger(meterValueOneEdit.getText().toString()).multiply(new BigInteger("1000000")).toString(),
                                                        8),
                                        ByteCodec.stringToLeBytes(pulseValueOneEdit.getText().toString(), 4));

                                // The payload is selector byte 0x01 followed by the 8-byte meter
                                // part and the 4-byte pulse part, 13 bytes in all.
                                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN,
                                        ByteCodec.concat(new byte[] {
                                                0x01
                                        }, meter_value_one));
                                return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                                        ByteUtils.stripFirstByte(request));
                            }
                            if (sequenceNumber == 1) {
                                return ByteUtils.buildCommandFrame(
                                        CommandCode.REQUEST_MODULE_RESPONSE);
                            }
                            if (sequenceNumber == 2) {
                                // This builds the same 12-byte body as step 0, but from the second
                                // pair of fields.
                                byte[] meter_value_two = ByteCodec.concat(ByteCodec
                                                .stringToLeBytes(
                                                        new BigInteger(meterValueTwoEdit.getText().toString()).multiply(new BigInteger("1000000")).toString(),
                                                        8),
                                        ByteCodec.stringToLeBytes(pulseValueTwoEdit.getText().toString(), 4));
                                // Selector 0x02 marks the second pair; everything else matches
                                // step 0.
                                byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN,
                                        ByteCodec.concat(new byte[] {
                                                0x02
                                        }, meter_value_two));
                                return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                                        ByteUtils.stripFirstByte(request));
                            }
                            if (sequenceNumber == 3) {
                                return ByteUtils.buildCommandFrame(
                                        CommandCode.REQUEST_MODULE_RESPONSE);
                            }

                            return null;
                        }

                        @Override public CommandCode[] getRecords() {
                            return new CommandCode[] {
                                    CommandCode.SET_PID,
                                    CommandCode.MODULE_COMMAND,
                                    CommandCode.REQUEST_MODULE_RESPONSE,
                                    CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN
                            };
                        }

                        @Override public MeterParameter[] getFields() {
                            return new MeterParameter[] {
                            };
                        }
                    };

                    sendRequest(setRequest, "ModuleSetupEditPulse(setRequest edit pulse)");
                }
            });
        }
    }
