/*
 * Lists diagnostic readings side by side for three reports: manual, automatic, and fingerprint
 * (the factory column in addRow). onCreate reads the reports from the intent. fillRows then turns
 * each chosen getter into one row, holding a label and three strings, through addRow. The finished
 * rows list is handed to a DiagnosticDataAdapter for the list view. Only the automatic report may
 * be missing; its column then shows the not-available text in every row. Most values are printed
 * with String.valueOf, one row in hex and one as a UTC date.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

import app.crypto.params.ByteCodec;
import app.crypto.params.Report;
import app.meter.adapter.DiagnosticDataAdapter;
import app.meter.adapter.DiagnosticDataAdapter.RawDataItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Its state is the three reports and the row list, all set up during onCreate.
 */
public class RawData extends Activity {

    /**
     * Filled by fillRows and then passed to the adapter. Rows are only appended, so a second
     * fillRows call would list every reading twice.
     */
    private ArrayList<RawDataItem> rows = new ArrayList<RawDataItem>();

    /**
     * Null when the intent carries no automatic report; every row checks it before calling a
     * getter.
     */
    private Report autoDiagnosis;
    /**
     * The fingerprint and manual reports are read in every row without a check, so both extras
     * must be present.
     */
    private Report fingerprintDiagnosis;
    private Report manualDiagnosis;

    /**
     * Resolves the label resource to text and appends one row. The argument order is manual,
     * automatic, then factory value, and this order fixes the column each value appears in.
     */
    private void addRow(int label, String vManual, String vAuto, String vFactory) {
        rows.add(new RawDataItem(getString(label), vManual, vAuto, vFactory));
    }

    /**
     * Builds the rows in display order. Each row reads the manual and fingerprint reports
     * directly, and puts the not-available text in the automatic column when that report is null.
     */
    private void fillRows() {

        // # Serial no.

        final SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Forces UTC so the date row reads the same on any device; without it SimpleDateFormat
        // would use the device's default zone. That row multiplies getMaxValue by 1000L, treating
        // it as seconds since the epoch and converting to milliseconds. The long operand keeps the
        // product in long arithmetic, so a large seconds value cannot overflow int. A value of
        // 3600 therefore prints a time of 01:00.
        dtf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The serial row shows getCode strings unchanged. The following error-bits row is the one
        // that formats getSerial through ByteCodec.bigIntToHex instead of String.valueOf.
        addRow(R.string.activity_diagnostic_advanced_rawdata_serialnumber,
                manualDiagnosis.getCode(), autoDiagnosis == null ? getString(R.string.not_available) : autoDiagnosis.getCode(),
                fingerprintDiagnosis.getCode());

        // # Error bits

        addRow(R.string.activity_diagnostic_advanced_rawdata_errorbits,
                ByteCodec.bigIntToHex(manualDiagnosis.getSerial()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        ByteCodec.bigIntToHex(autoDiagnosis.getSerial()),
                ByteCodec.bigIntToHex(fingerprintDiagnosis.getSerial()));

        // # Hour counter at factory

        addRow(R.string.activity_diagnostic_advanced_rawdata_hourcounterfactory,
                String.valueOf(manualDiagnosis.getStartTime()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getStartTime()),
                String.valueOf(fingerprintDiagnosis.getStartTime()));

        // # Actual date/Time

        addRow(R.string.activity_diagnostic_advanced_rawdata_actualdatetime,
                dtf.format(new Date(manualDiagnosis.getMaxValue() * 1000L)),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        dtf.format(new Date(autoDiagnosis.getMaxValue() * 1000L)),
                dtf.format(new Date(fingerprintDiagnosis.getMaxValue() * 1000L)));

        // # Battery remaining life
        addRow(R.string.activity_diagnostic_advanced_rawdata_batteryramaininglife,
                String.valueOf(manualDiagnosis.getDurationMinutes()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getDurationMinutes()),
                String.valueOf(fingerprintDiagnosis.getDurationMinutes()));

        // # Task history

        addRow(R.string.activity_diagnostic_advanced_rawdata_taskhistory,
                String.valueOf(manualDiagnosis.getStartOffset()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getStartOffset()),
                String.valueOf(fingerprintDiagnosis.getStartOffset()));

        // # IRQ History

        addRow(R.string.activity_diagnostic_advanced_rawdata_irqhistory,
                String.valueOf(manualDiagnosis.getEndOffset()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getEndOffset()),
                String.valueOf(fingerprintDiagnosis.getEndOffset()));

        // # Flow measurement counts

        addRow(R.string.activity_diagnostic_advanced_rawdata_flowmeasurementcount_ok,
                String.valueOf(manualDiagnosis.getSpanValue()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getSpanValue()),
                String.valueOf(fingerprintDiagnosis.getSpanValue()));

        // Flow measurement counts continue with getMinValue here and getRecordCount next.
        // String.valueOf prints them in plain Java decimal form, with no units, padding or
        // rounding applied.
        addRow(R.string.activity_diagnostic_advanced_rawdata_flowmeasurementcount_lowlevelfail,
                String.valueOf(manualDiagnosis.getMinValue()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getMinValue()),
                String.valueOf(fingerprintDiagnosis.getMinValue()));

        // After this row come the communication byte counters, the getRatioD to getRatioR
        // readings, the getTallyS to getTallyY counters and two level getters. Each follows the
        // same null check on the automatic report, so adding a row means repeating that pattern.
        addRow(R.string.activity_diagnostic_advanced_rawdata_flowmeasurementcount_abort,
                String.valueOf(manualDiagnosis.getRecordCount()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getRecordCount()),
                String.valueOf(fingerprintDiagnosis.getRecordCount()));

        // # Module communication total bytes counter

        addRow(R.string.activity_diagnostic_advanced_rawdata_modulecommtotalbytescounter,
                String.valueOf(manualDiagnosis.getStatA()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getStatA()),
                String.valueOf(fingerprintDiagnosis.getStatA()));

        // # IR communication total bytes counter

        addRow(R.string.activity_diagnostic_advanced_rawdata_ircommtotalbytescounter,
                String.valueOf(manualDiagnosis.getStatB()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getStatB()),
                String.valueOf(fingerprintDiagnosis.getStatB()));

        // # Wired communication total bytes counter

        addRow(R.string.activity_diagnostic_advanced_rawdata_wiredcommtotalbytescounter,
                String.valueOf(manualDiagnosis.getStatC()),
                autoDiagnosis == null ? getString(R.string.not_available) :
                        String.valueOf(autoDiagnosis.getStatC()),
                String.valueOf(fingerprintDiagnosis.getStatC()));

        // # Zx0DeltaTfiltered

        addRow(R.string.activity_diagnostic_advanced_rawdata_zx0deltatfiltered,
                String.valueOf(manualDiagnosis.getRatioD()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioD()),
                String.valueOf(fingerprintDiagnosis.getRatioD()));

        // # Speed of sound

        addRow(R.string.activity_diagnostic_advanced_rawdata_speedofsound,
                String.valueOf(manualDiagnosis.getRatioE()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioE()),
                String.valueOf(fingerprintDiagnosis.getRatioE()));

        // # Flowrate filtered

        addRow(R.string.activity_diagnostic_advanced_rawdata_flowratefiltered,
                String.valueOf(manualDiagnosis.getRatioF()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioF()),
                String.valueOf(fingerprintDiagnosis.getRatioF()));

        // # Temperature supply

        addRow(R.string.activity_diagnostic_advanced_rawdata_temperaturesupply,
                String.valueOf(manualDiagnosis.getRatioG()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioG()),
                String.valueOf(fingerprintDiagnosis.getRatioG()));

        // # Temperature return

        addRow(R.string.activity_diagnostic_advanced_rawdata_temperaturereturn,
                String.valueOf(manualDiagnosis.getRatioH()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioH()),
                String.valueOf(fingerprintDiagnosis.getRatioH()));

        // # Temperature enclosure

        addRow(R.string.activity_diagnostic_advanced_rawdata_temperatureenclosure,
                String.valueOf(manualDiagnosis.getRatioI()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioI()),
                String.valueOf(fingerprintDiagnosis.getRatioI()));

        // # Tclk

        addRow(R.string.activity_diagnostic_advanced_rawdata_tclk,
                String.valueOf(manualDiagnosis.getRatioJ()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioJ()),
                String.valueOf(fingerprintDiagnosis.getRatioJ()));

        // # Zx0Dsa0

        addRow(R.string.activity_diagnostic_advanced_rawdata_zx0dsa0,
                String.valueOf(manualDiagnosis.getRatioK()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioK()),
                String.valueOf(fingerprintDiagnosis.getRatioK()));

        // # Zx0Dsa1

        addRow(R.string.activity_diagnostic_advanced_rawdata_zx0dsa1,
                String.valueOf(manualDiagnosis.getRatioL()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioL()),
                String.valueOf(fingerprintDiagnosis.getRatioL()));

        // # Adc2Corscalea0

        addRow(R.string.activity_diagnostic_advanced_rawdata_adctorscalea0,
                String.valueOf(manualDiagnosis.getRatioM()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioM()),
                String.valueOf(fingerprintDiagnosis.getRatioM()));

        // # Adc2Corscalea1

        addRow(R.string.activity_diagnostic_advanced_rawdata_adctorscalea1,
                String.valueOf(manualDiagnosis.getRatioN()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioN()),
                String.valueOf(fingerprintDiagnosis.getRatioN()));

        // # TriggerPointAA

        addRow(R.string.activity_diagnostic_advanced_rawdata_triggerpoaa,
                String.valueOf(manualDiagnosis.getRatioO()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioO()),
                String.valueOf(fingerprintDiagnosis.getRatioO()));

        // # TriggerPointDSWP

        addRow(R.string.activity_diagnostic_advanced_rawdata_triggerdswp,
                String.valueOf(manualDiagnosis.getRatioP()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioP()),
                String.valueOf(fingerprintDiagnosis.getRatioP()));

        // # SnRatio

        addRow(R.string.activity_diagnostic_advanced_rawdata_snratio,
                String.valueOf(manualDiagnosis.getRatioQ()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioQ()),
                String.valueOf(fingerprintDiagnosis.getRatioQ()));

        // # NoiseLevel

        addRow(R.string.activity_diagnostic_advanced_rawdata_noiselevel,
                String.valueOf(manualDiagnosis.getRatioR()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getRatioR()),
                String.valueOf(fingerprintDiagnosis.getRatioR()));

        // # Battery voltage mV

        addRow(R.string.activity_diagnostic_advanced_rawdata_batteryvoltagemv,
                String.valueOf(manualDiagnosis.getTallyS()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyS()),
                String.valueOf(fingerprintDiagnosis.getTallyS()));

        // # System reset count

        addRow(R.string.activity_diagnostic_advanced_rawdata_systemresetcount,
                String.valueOf(manualDiagnosis.getTallyT()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyT()),
                String.valueOf(fingerprintDiagnosis.getTallyT()));

        // # System brownout reset count

        addRow(R.string.activity_diagnostic_advanced_rawdata_systembrownoutresetcount,
                String.valueOf(manualDiagnosis.getTallyU()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyU()),
                String.valueOf(fingerprintDiagnosis.getTallyU()));

        // # System watchdog reset count

        addRow(R.string.activity_diagnostic_advanced_rawdata_systemwatchdogresetcount,
                String.valueOf(manualDiagnosis.getTallyV()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyV()),
                String.valueOf(fingerprintDiagnosis.getTallyV()));

        // # RxSampleStartCnt

        addRow(R.string.activity_diagnostic_advanced_rawdata_rxsamplestartcnt,
                String.valueOf(manualDiagnosis.getTallyW()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyW()),
                String.valueOf(fingerprintDiagnosis.getTallyW()));

        // # RxVirtualGroundLevel

        addRow(R.string.activity_diagnostic_advanced_rawdata_rxvirtualgroundlevel,
                String.valueOf(manualDiagnosis.getTallyX()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyX()),
                String.valueOf(fingerprintDiagnosis.getTallyX()));

        // # Humid sensor reading

        addRow(R.string.activity_diagnostic_advanced_rawdata_humidsensorreading,
                String.valueOf(manualDiagnosis.getTallyY()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getTallyY()),
                String.valueOf(fingerprintDiagnosis.getTallyY()));

        // # Flow sensor installation

        addRow(R.string.activity_diagnostic_advanced_rawdata_flowsensorinstallation,
                String.valueOf(manualDiagnosis.getLevelZ()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getLevelZ()),
                String.valueOf(fingerprintDiagnosis.getLevelZ()));

        // # Module connection status

        addRow(R.string.activity_diagnostic_advanced_rawdata_moduleconnectionstatus,
                String.valueOf(manualDiagnosis.getLevelA0()),
                autoDiagnosis == null ? getString(R.string.not_available) : String.valueOf(autoDiagnosis.getLevelA0()),
                String.valueOf(fingerprintDiagnosis.getLevelA0()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("RawData", "onCreate this Activity.");

        // The layout must be set before findViewById below, or the list lookup would find nothing.
        setContentView(R.layout.activity_diagnostic_rawdata);

        // getSerializableExtra returns null for an absent key. Only this automatic report is
        // tolerated as null later on.
        autoDiagnosis = (Report) getIntent().getSerializableExtra("DIAGNOSIS_AUTO");
        fingerprintDiagnosis = (Report) getIntent().getSerializableExtra("DIAGNOSIS_FP");
        manualDiagnosis = (Report) getIntent().getSerializableExtra("DIAGNOSIS_MANUAL");

        // The rows are filled before the adapter exists, so the list holds every row on its first
        // display.
        fillRows();

        ListView view = (ListView) findViewById(R.id.data_list);
        // The adapter receives the rows list built above, and the list view reads its items
        // through it.
        BaseAdapter adapter = new DiagnosticDataAdapter(this, rows);
        view.setAdapter(adapter);
        // Tells the list view to refresh from the adapter's current rows.
        adapter.notifyDataSetChanged();

    }
}
