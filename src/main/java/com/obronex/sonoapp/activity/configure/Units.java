/*
 * Lets the user pick the energy unit and flow-rate unit stored in the meter. onCreate shows a
 * loading dialog and sends a read of both unit pids. onReply fills the two fields and the radio
 * images from the read reply. The selection handlers change the fields, and the big button writes
 * four pids: both units plus decimal counts derived from the chosen units and the meter size.
 * Communication errors either reset the spinning button during a write or flag a warning during
 * the first read. onAlertAcknowledged closes the activity in that second case.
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

import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;
import app.director.bits.MeterParameter;
import app.reader.command.PidListCommand;
import app.reader.command.SetPidCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.director.bits.PidValue;
import meter.reading.MeterValueReader;

/**
 * Provides the user with an opportunity to select the Units in which the Meter stores data.
 */
public class Units extends UnsyncedDataActivity {

    /**
     * Static and shared; onClick also reads its device info to adjust the decimal counts for the
     * meter size.
     */
    private static final PidListCommand unitsPidList = new PidListCommand(MeterParameter.EnergyUnit, MeterParameter.FlowRateUnit);
    private BigButton bigButton;
    private EnergyUnit energyUnit;
    private FlowRateUnit flowRateUnit;

    private void updateRadioButtons() {
        // Enabled once units are known, so the first read reply is what makes the write button
        // usable.
        bigButton.setEnabled(true);
        ImageView kwhCheckBox  = findViewById(R.id.configure_units_kwh_checkbox);
        ImageView mwhCheckBox  = findViewById(R.id.configure_units_mwh_checkbox);
        ImageView calCheckBox = findViewById(R.id.configure_units_gj_checkbox);
        ImageView gcalCheckBox = findViewById(R.id.configure_units_gcal_checkbox);
        ImageView m3Checkbox = findViewById(R.id.configure_units_m3h_checkbox);
        ImageView lCheckBox = findViewById(R.id.configure_units_lh_checkbox);

        // Every image is reset first so only the units currently selected end up shown as on; a
        // unit with no case, such as the initial J, leaves its whole group off.
        kwhCheckBox.setImageResource(R.drawable.btn_radio_off);
        mwhCheckBox.setImageResource(R.drawable.btn_radio_off);
        calCheckBox.setImageResource(R.drawable.btn_radio_off);
        gcalCheckBox.setImageResource(R.drawable.btn_radio_off);
        m3Checkbox.setImageResource(R.drawable.btn_radio_off);
        lCheckBox.setImageResource(R.drawable.btn_radio_off);

        switch (energyUnit) {
            case KWH:
                kwhCheckBox.setImageResource(R.drawable.btn_radio_on);
                break;
            case MWH:
                mwhCheckBox.setImageResource(R.drawable.btn_radio_on);
                break;
            case GJ:
                calCheckBox.setImageResource(R.drawable.btn_radio_on);
                break;
            case GCAL:
                gcalCheckBox.setImageResource(R.drawable.btn_radio_on);
                break;
        }
        switch (flowRateUnit) {
            case CUBIC_METRES_PER_HOUR:
                m3Checkbox.setImageResource(R.drawable.btn_radio_on);
                break;
            case LITRE_PER_HOURS:
                lCheckBox.setImageResource(R.drawable.btn_radio_on);
                break;
        }
    }

    @Override
    public void onCommError(EnumResult result) {
        // A spinning button means a write was in progress; otherwise the failure happened during
        // the first read, so the loading dialog is replaced by a warning.
        if(bigButton.isSpinning()) {
            bigButton.restoreOriginalText();
        } else {
            dismissLoadingDialog();
            setWarningShown();
        }
    }

    @Override
    public void onReply(Response2 response) {
        // getShowAlerts gates this branch to the first read; it is cleared once both units arrive,
        // so later GET replies are ignored. If either value is missing, the loading dialog stays
        // open.
        if(getShowAlerts() && response.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
            MeterValueReader reader = MeterValueReader.forDevice(response);
            if(reader.readValue(MeterParameter.EnergyUnit) != null && reader.readValue(MeterParameter.FlowRateUnit)  != null) {
                    energyUnit = EnergyUnit.byString(reader.readValue(MeterParameter.EnergyUnit).getFormatted());
                    flowRateUnit = FlowRateUnit.byString(reader.readValue(MeterParameter.FlowRateUnit).getFormatted());
                    updateRadioButtons();
                    dismissLoadingDialog();
                    setShowAlerts(false);
            }
        } else if (4 == response.getSequenceNumber() + 1 && response.getCommandType().equals(CommandCode.SET_PID_REPLY)) {
            // four parameters are written; only the last reply confirms the write
            bigButton.showCheckmarkThenRestore();
            // Reached only for the reply with sequence number 3, so the user gets the checkmark
            // and vibration once per write.
            VibrationHelper.vibrate2();
        }
    }

    public void configureUnitsGcalSelected(View ignored) {
        // Selection is locked while a write is spinning, so the values being written cannot change
        // mid-request.
        if (bigButton.isSpinning()) return;
        energyUnit = EnergyUnit.GCAL;
        updateRadioButtons();
    }

    public void configureUnitsGjSelected(View ignored) {
        if (bigButton.isSpinning()) return;
        energyUnit = EnergyUnit.GJ;
        updateRadioButtons();
    }

    public void configureUnitsKwhSelected(View ignored) {
        if (bigButton.isSpinning()) return;
        energyUnit = EnergyUnit.KWH;
        updateRadioButtons();
    }

    public void configureUnitsLhSelected(View ignored) {
        if (bigButton.isSpinning()) return;
        flowRateUnit = FlowRateUnit.LITRE_PER_HOURS;
        updateRadioButtons();
    }

    public void configureUnitsM3hSelected(View ignored) {
        if (bigButton.isSpinning()) return;
        flowRateUnit = FlowRateUnit.CUBIC_METRES_PER_HOUR;
        updateRadioButtons();
    }

    public void configureUnitsMwhSelected(View ignored) {
        if (bigButton.isSpinning()) return;
        energyUnit = EnergyUnit.MWH;
        updateRadioButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("Units", "onCreate this Activity.");

        setContentView(R.layout.activity_configure_units);

        // Placeholder energy unit until the read reply replaces it.
        energyUnit = EnergyUnit.J;
        bigButton = findViewById(R.id.bigButton);
        bigButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!bigButton.isSpinning()) {
                    bigButton.startSpinner();

                    // Energy decimals are "0" for KWH and "3" otherwise; on a meter whose size
                    // reports isqp6_0, GJ uses "2" instead.
                    String energyDecimals = EnergyUnit.KWH.equals(energyUnit) ? "0" : "3";

                    if (unitsPidList.getDeviceInfo() != null && unitsPidList.getDeviceInfo().getMeterSize() != null && unitsPidList.getDeviceInfo().getMeterSize().isqp6_0()
                            && EnergyUnit.GJ.equals(energyUnit)){
                                energyDecimals = "2";
                    }

                    // Flow decimals are "1" for l/h and "4" for other units; an isqp6_0 meter
                    // overrides this with "3" for m³/h and "0" for l/h. For example, l/h on such a
                    // meter sends "0".
                    String flowDecimals = FlowRateUnit.LITRE_PER_HOURS.equals(flowRateUnit) ? "1" : "4";

                    if (unitsPidList.getDeviceInfo() != null && unitsPidList.getDeviceInfo().getMeterSize() != null && unitsPidList.getDeviceInfo().getMeterSize().isqp6_0()) {
                                    if (FlowRateUnit.CUBIC_METRES_PER_HOUR.equals(flowRateUnit)) {
                                        flowDecimals = "3";
                                    } else if (FlowRateUnit.LITRE_PER_HOURS.equals(flowRateUnit)) {
                                            flowDecimals = "0";
                                    } else {
                                        flowDecimals = "4";
                                    }
                        }
                    // Unit values are sent as the string of each enum's getValue. The order of the
                    // four PidValues matters because onReply treats the reply with sequence number
                    // 3, the FlowRateDecimals write, as confirmation.
                    final SetPidCommand request = new SetPidCommand(new PidValue(MeterParameter.EnergyUnit, String.valueOf(energyUnit.getValue())),
                            new PidValue(MeterParameter.EnergyDecimals, energyDecimals),
                            new PidValue(MeterParameter.FlowRateUnit, String.valueOf(flowRateUnit.getValue())),
                            new PidValue(MeterParameter.FlowRateDecimals, flowDecimals));
                    sendRequest(request, "Units(setRequest)");
                }
            }
        });

        // The dialog stays up until onReply receives both units or onCommError reports a failed
        // read.
        showLoadingDialog();
        sendRequest(unitsPidList, "Units(getRequest)");
    }

    @Override
    public void onAlertAcknowledged(ErrorCode error) {
        // Only a warning from a failed first read closes the activity; failed writes just restore
        // the button.
        if(isWarningShown()) finish();
    }
}
