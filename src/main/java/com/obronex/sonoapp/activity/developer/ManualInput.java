/*
 * Developer console for sending a hand-built frame to the meter and showing the raw reply. A
 * spinner picks one of three modes: read a PID, write a PID with data, or send a custom command
 * with optional hex data; its listener shows only the inputs that mode uses. On tap, the run
 * button builds the frame once to check it, then hands sendRequest a SingleCommand whose
 * buildRequest rebuilds the frame from the same fields. onReply builds it a third time to print it
 * next to the reply bytes.
 */
package com.obronex.sonoapp.activity.developer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.reader.command.SingleCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

public class ManualInput extends UnsyncedDataActivity {
    private Spinner commandSpinner;
    private TextView pidInput, dataInput, customCommandInput;
    private TextView outputView;
    private BigButton runButton;
    private View customCommandLabel, pidLabel, dataLabel, outputLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("ManualInput", "onCreate this Activity.");
        setContentView(R.layout.activity_developer_manual_input);

        commandSpinner = (Spinner) findViewById(R.id.command_spinner);
        dataInput = (TextView) findViewById(R.id.data);
        customCommandLabel = findViewById(R.id.custom_command_label);
        customCommandInput = (TextView) findViewById(R.id.custom_command);
        pidLabel = findViewById(R.id.pid_label);
        pidInput = (TextView) findViewById(R.id.pid);
        outputView = (TextView) findViewById(R.id.output);
        outputLabel = findViewById(R.id.output_label);
        dataLabel = findViewById(R.id.data_label);

        commandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 2 shows the custom command field and hides the PID field, and position
                // 0 hides the data field. For example, position 1 shows PID and data and hides the
                // custom command.
                customCommandLabel.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                customCommandInput.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                pidLabel.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                pidInput.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                dataInput.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                dataLabel.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Hides the command and PID inputs only; the data field keeps whatever visibility
                // it last had.
                customCommandLabel.setVisibility(View.GONE);
                customCommandInput.setVisibility(View.GONE);
                pidLabel.setVisibility(View.GONE);
                pidInput.setVisibility(View.GONE);
            }

        });

        runButton = (BigButton) findViewById(R.id.bigButton);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is in flight.
                if (runButton.isSpinning()) {
                    return;
                }

                // A null frame means the spinner position matched no mode, so nothing is sent and
                // the button never spins.
                if (buildRequest() == null) {
                    return;     // do not start anything
                }

                runButton.startSpinner();

                SingleCommand setRequest = new SingleCommand() {
                    @Override
                    public boolean acceptsError(ErrorCode theError) {
                        // Tamper alert codes return false; all other codes use the SingleCommand
                        // default.
                        if (theError.equals(ErrorCode.ONGOING_TAMPER_ALERT)) return false;
                        if (theError.equals(ErrorCode.TAMPER_ALERT)) return false;
                        return super.acceptsError(theError);
                    }


                    @Override
                    public byte[] buildRequest(Device dev) {
                        // Reads the input fields each time it is called instead of reusing the
                        // frame checked on tap.
                        return ManualInput.this.buildRequest();
                    }

                    @Override
                    public CommandCode[] getRecords() {
                        // No records or fields are declared; the reply is only printed raw in
                        // onReply.
                        return new CommandCode[0];
                    }

                    @Override
                    public MeterParameter[] getFields() {
                        return new MeterParameter[0];
                    }
                };
                sendRequest(setRequest, "ManualInput(setRequest)");

            }
        });
    }

    /**
     * Maps the spinner position to a frame. In both PID modes the PID text is prefixed with "0x"
     * and given length 4 and the SerialNumber parameter, so the user types hex digits only. Mode 1
     * encodes the data text through PidPayload.prepare for that definition. In mode 2, blank or
     * whitespace-only data gives an empty frame for the command string; otherwise the data is
     * parsed as hex. Any other position returns null.
     */
    private byte[] buildRequest() {
        int position = commandSpinner.getSelectedItemPosition();
        String pidString = pidInput.getText().toString();
        String dataString = dataInput.getText().toString();
        String commandString = customCommandInput.getText().toString();

        if (position == 0) {
            return ByteUtils.buildCommandFrameWithPayload(
                    CommandCode.GET_PID,
                    ByteUtils.pidToBytes(
                            new PidDefinition("0x" + pidString, 4,
                                              MeterParameter.SerialNumber))
            );
        }
        else  if (1 == position) {
            MeterParameter pm = MeterParameter.SerialNumber;
            PidDefinition def = new PidDefinition("0x" + pidString, 4, pm);
            return ByteUtils.buildCommandFrameWithPayload(
                    CommandCode.SET_PID,
                    ByteUtils.encodeRecord(PidPayload.prepare(def, pm, dataString))
            );
        }
        else if (2 == position) {
            if (dataString.trim().length() > 0) {
                return ByteUtils.buildFrameWithPayload(commandString, ByteUtils.hexToBytes(dataString));
            }
            else {
                return ByteUtils.buildEmptyFrame(commandString);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Hides the output so an earlier reply is not left on screen beside the failure text.
     */
    @Override
    public void onCommError(EnumResult error) {
        runButton.showFailureText();
        outputLabel.setVisibility(View.GONE);
        outputView.setVisibility(View.GONE);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onReply(Response2 reply) {
        // The request line is rebuilt from the fields at reply time. The reply is then split into
        // header, length, payload and checksum, each printed as hex on its own tabbed line.
        String ret = "request:\n\t" + ByteUtils.toHex(buildRequest()) + "\n";
        ret += "------\n";
        ret += "response:\n\t" + ByteUtils.toHex(reply.getRawFrame()) + "\n";
        ret += " - reply:\n\t" + ByteUtils.toHex(reply.getHeader()) + "\n";
        ret += " - length:\n\t" + ByteUtils.toHex(reply.getLengthBytes()) + "\n";
        ret += " - data:\n\t" + ByteUtils.toHex(reply.getPayload()) + "\n";
        ret += " - crc:\n\t" + ByteUtils.toHex(reply.getChecksum());
        outputView.setText(ret);
        outputLabel.setVisibility(View.VISIBLE);
        outputView.setVisibility(View.VISIBLE);

        // Resets the button text to the run label, ready for another tap.
        runButton.clearText();
        runButton.setText(getString(R.string.bigbutton_run));
    }


}
