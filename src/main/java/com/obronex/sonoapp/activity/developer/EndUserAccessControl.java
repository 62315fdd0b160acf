/*
 * Sends one end-user access-control command to the meter when the big button is tapped, and
 * reports the outcome on that button. The request goes out through sendRequest from the base
 * classes. The result arrives through the onReply or onCommError overrides, and a reply also
 * closes the screen.
 */
package com.obronex.sonoapp.activity.developer;

import android.os.Bundle;
import android.view.View;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.reader.command.SingleCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

public class EndUserAccessControl extends UnsyncedDataActivity {
    private BigButton accessButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("EndUserAccessControl", "onCreate this Activity.");
        setContentView(R.layout.activity_developer_end_user_access_control);

        accessButton = (BigButton) findViewById(R.id.bigButton);
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A spinning button means a request is in flight, so repeat taps are dropped
                // instead of sending the command again.
                if (accessButton.isSpinning()) {
                    return;
                }
                accessButton.startSpinner();

                SingleCommand setRequest = new SingleCommand() {
                    @Override
                    public boolean acceptsError(ErrorCode theError) {
                        // Returns false for the two tamper alert codes; every other code uses the
                        // default SingleCommand rule.
                        if (theError.equals(ErrorCode.ONGOING_TAMPER_ALERT)) return false;
                        if (theError.equals(ErrorCode.TAMPER_ALERT)) return false;
                        return super.acceptsError(theError);
                    }


                    @Override
                    public byte[] buildRequest(Device dev) {
                        // The frame holds only the command code, with no payload; the device
                        // argument is not used.
                        return ByteUtils.buildCommandFrame(CommandCode.ACCESS_CONTROL_END_USER);
                    }

                    @Override
                    public CommandCode[] getRecords() {
                        // Lists the same code the request sends; getFields is empty, so no meter
                        // fields are declared.
                        return new CommandCode[]{ CommandCode.ACCESS_CONTROL_END_USER };
                    }

                    @Override
                    public MeterParameter[] getFields() {
                        return new MeterParameter[0];
                    }
                };
                sendRequest(setRequest, "EndUserAccessControl(setRequest)");

            }
        });
    }

    /**
     * Called on a communication failure; shows failure text and leaves the screen open.
     */
    @Override
    public void onCommError(EnumResult error) {
        accessButton.showFailureText();
    }

    @Override
    public void onReply(Response2 reply) {
        // Starts the checkmark and finishes the activity straight away.
        accessButton.showCheckmarkThenRestore();
        finish();
    }
}
