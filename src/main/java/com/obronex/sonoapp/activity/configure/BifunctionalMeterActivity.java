/*
 * Reads and sets the supply temperature limit that switches a bifunctional meter between heating
 * and cooling. A NumberPicker offers "always heating", the values 5 to 95 and "always cooling";
 * the meter stores these as floats, with 0 for always heating and 96 for always cooling. onCreate
 * fills the picker and sends a GET_PID request, which shows an error and closes the screen when
 * the connection is not a bifunctional product. The first matching reply selects the stored value,
 * and the confirm button sends a SET_PID whose reply shows the checkmark.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import app.reader.command.SingleCommand;
import app.reader.errors.ErrorCode;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BifunctionalMeterActivity extends UnsyncedDataActivity {

    private NumberPicker thetaHcPicker;
    /**
     * Holds 93 entries: index 0 is always heating, indexes 1 to 91 hold "5" to "95" (index i shows
     * i + 4), and index 92 is always cooling. The picker's range and both conversions rely on this
     * layout.
     */
    private final List<String> options = new ArrayList<String>();

    private BigButton confirmButton;

    public BifunctionalMeterActivity() {
        // Strings come from the application instance, which is available in the constructor before
        // the activity itself is set up.
        options.add(App.getInstance().getResources().getString(R.string.activity_configure_bifunctional_meter_always_heating));
        for (int i = 5; i <= 95; i++) {
            options.add(String.valueOf(i));
        }
        options.add(App.getInstance().getResources().getString(R.string.activity_configure_bifunctional_meter_always_cooling));
    }

    /**
     * Reflection sets the private mSelectionDivider field to a theta_hc colored drawable; it stops
     * at the first field with that name, and on failure only the stack trace is printed and the
     * default divider is kept.
     */
    private void applyDividerColor() {
        for (Field pf : NumberPicker.class.getDeclaredFields()) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.theta_hc));
                    pf.set(thetaHcPicker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private final SingleCommand pidRequest = new SingleCommand() {
        @Override
        public CommandCode[] getRecords() {
            return new CommandCode[]{CommandCode.GET_PID};
        }

        @Override
        public boolean acceptsError(ErrorCode ec) {
            // Tamper alerts are refused here, and every other error code is left to the base rule.
            return !ec.equals(ErrorCode.ONGOING_TAMPER_ALERT) && ! ec.equals(ErrorCode.TAMPER_ALERT) && super.acceptsError(ec) ;        }

        @Override
        public byte[] buildRequest(Device connectedDevice) {
            SonoDeviceConfiguration sdc = App.getInstance().getConnection();
            // A missing connection, a missing product type or any product other than Bifunctional
            // ends with a dismissable alert that closes the screen; runOnUiThread keeps the dialog
            // work on the UI thread.
            if ((null == sdc) || (null == sdc.getProductType()) || ( ! sdc.getProductType().equals(SonoDeviceConfiguration.ProductType.Bifunctional) )) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        DialogHelper.showAlertWithCancelable(BifunctionalMeterActivity.this, null,
                                getString(R.string.error_message_feature_not_supported), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        BifunctionalMeterActivity.this.finish();
                                    }
                                }, false);
                    }
                });
                return null;
            } else {
                // Builds a GET_PID frame whose payload is the PID definition of the limit
                // parameter for the connected device.
                return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                        ByteUtils.pidToBytes(
                                PidDefinition.fromKey(MeterParameter.TemperatureSupplyLimitBiFunctional, connectedDevice)
                        )
                );
            }
        }

        @Override
        public MeterParameter[] getFields() {
            return new MeterParameter[]{};
        }
    };

    @Override
    public void onReply(Response2 message) {
        MeterValueReader reader = MeterValueReader.forDevice(message);

        // Only the first GET_PID reply carrying the limit while the show-alerts flag is set fills
        // the picker; later replies that contain the parameter are treated as set confirmations.
        if (getShowAlerts() &&
                message.getCommandType().equals(CommandCode.GET_PID_REPLY)) {
            if (reader.readValue(MeterParameter.TemperatureSupplyLimitBiFunctional) != null) {
                setShowAlerts(false);
                dismissLoadingDialog();

                // Reads payload bytes 4 to 7 as a little-endian float and drops the fraction, so
                // 42.7 becomes 42.
                int temp = (int) ByteBuffer.wrap(Arrays.copyOfRange(reader.getDevice().getPayload(), 4, 8)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                int current = 0;
                if (temp == 0) {
                    current = 0;
                } else if (temp == 96) {
                    current = options.size() - 1;
                } else {
                    // Looks up the matching text entry, for example 20 gives index 16; a value
                    // outside 5 to 95, apart from 0 and 96, gives -1.
                    current = options.indexOf(String.valueOf(temp));
                }
                thetaHcPicker.setValue(current);
            }
        } else if (message.containsParam(MeterParameter.TemperatureSupplyLimitBiFunctional)) {
            confirmButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
        }
    }

    @Override
    protected void onCreate(Bundle inputState) {
        super.onCreate(inputState);

        setContentView(R.layout.activity_configure_bifunctional_meter);

        thetaHcPicker = (NumberPicker) findViewById(R.id.thetaHcValues);
        // The range of 0 to options.size() - 1 makes the picker value an index into options.
        thetaHcPicker.setMinValue(0);
        thetaHcPicker.setMaxValue(options.size() - 1);
        thetaHcPicker.setDisplayedValues(options.toArray(new String[0]));
        // Blocking descendant focus keeps the soft keyboard from opening for the picker's text
        // field.
        thetaHcPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        thetaHcPicker.setWrapSelectorWheel(false);
        applyDividerColor();

        confirmButton = (BigButton) findViewById(R.id.bigButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmButton.isSpinning() || !confirmButton.isEnabled()) {
                    return;
                }

                confirmButton.startSpinner();
                MeterProfile setRequest = new MeterProfile() {
                    @Override
                    public byte[] buildRequest(int sequenceNumber, Device device) {
                        if (sequenceNumber == 0) {
                            // Converts the index back to the meter's float: index 0 gives 0.0, the
                            // last index gives 96.0, and any other index parses its text, so index
                            // 16 gives 20.0.
                            int index = thetaHcPicker.getValue() == -1 ? 0 : thetaHcPicker.getValue();

                            float value = (index == 0) ? 0.0f :
                                    (index == options.size() - 1 ? 96.0f : Float.valueOf(options.get(index)));

                            // The float is written as four little-endian bytes, the same order the
                            // reply is read with.
                            byte[] payload = ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.TemperatureSupplyLimitBiFunctional,
                                    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array(), device));
                            return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, payload);
                        }
                        // Only step 0 is used, so this profile sends a single SET_PID.
                        return null;
                    }

                    @Override
                    public CommandCode[] getRecords() {
                        return new CommandCode[]{CommandCode.SET_PID};
                    }

                    @Override
                    public MeterParameter[] getFields() {
                        return new MeterParameter[]{MeterParameter.TemperatureSupplyLimitBiFunctional};
                    }
                };

                sendRequest(setRequest, "BifunctionalMeterActivity(setRequest)");
            }
        });

        // Only the first matching reply dismisses the loading dialog; the unsupported-product path
        // dismisses it before showing its alert.
        showLoadingDialog();
        sendRequest(pidRequest, "BifunctionalMeterActivity(getRequest)");
    }
}
