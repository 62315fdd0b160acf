/*
 * Reads diagnostic reports from a connected meter, checks them against synchronized thresholds and
 * shows one status per category in a severity colour. On start, an initial request profile reads
 * the product type, serial and hour counter. It then either reuses the three stored reports for
 * the same serial or fetches the manual, automatic and fingerprint reports in turn, each in
 * chunks, and saves them once the fingerprint arrives. The big button starts a second profile that
 * re-runs only the manual report, after checking the meter serial against the fingerprint report.
 * Both profiles share the chunk buffer and mode fields with the reply handlers. onReply picks the
 * handler by the show-alerts flag, which is cleared once the initial run ends.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.MessageTextProvider;
import com.obronex.sonoapp.view.BigButton;
import com.google.gson.Gson;

import app.director.bits.Device;
import app.director.bits.ErrorCode;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.director.bits.SonoDeviceConfiguration.PowerSupply;
import app.director.bits.SonoDeviceConfiguration.SensorMode;
import app.crypto.params.ByteCodec;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import app.reader.errors.EnumResult;
import app.meter.log.ReadoutData;
import app.meter.log.ThresholdTable;
import app.crypto.params.Report;
import app.alarm.evaluate.BatteryAlarmEvaluator;
import app.alarm.evaluate.CircuitAlarmEvaluator;
import app.alarm.evaluate.CommAlarmEvaluator;
import app.alarm.evaluate.DiagnosticEvaluator;
import app.alarm.evaluate.FlowAlarmEvaluator;
import app.alarm.evaluate.SignalAlarmEvaluator;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;
import diagnostics.alarms.ThresholdMapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Diagnostic extends UnsyncedDataActivity {
    /**
     * Selects the report that the next data request asks for. The initial run moves from MANUAL to
     * AUTO to FINGERPRINT, and STOPPED makes the initial profile build no further requests.
     */
    private enum DiagnosisMode {
        MANUAL,
        AUTO,
        FINGERPRINT,
        STOPPED
    }

    /**
     * Payload of the command that makes the meter run a fresh diagnosis. Both profiles send it at
     * sequence 1, before any data request.
     */
    private static final byte[] ACTION_REQUEST_DATA = new byte[] { 0x01, (byte) 0xA5 };

    /**
     * Divisor for initial-run progress. It is static, so the 26 set on a re-run stays for later
     * instances in the same process. With 29, sequence 0 gives (0+1)/29*100 = 3 percent.
     */
    private static int progressTotal = 29;

    /**
     * Kept so the serial-mismatch dialog can resend this same initial profile.
     */
    private MeterProfile initialRequestHandler;

    private BigButton bigButton;

    /**
     * Device captured on the first buildRequest call. Together with errorCodeMap it is built only
     * once per activity.
     */
    private Device devicePackage;

    /**
     * Maps each error-code name to its numeric id and is passed to every alarm evaluator.
     */
    private Map<String, Integer> errorCodeMap;

    private DiagnosisMode diagnosisMode = DiagnosisMode.MANUAL;

    /**
     * Filled in showDiagnosis for the report format, meter size and sensor mode. The evaluators
     * read it afterwards, so showDiagnosis must set it before any status is shown.
     */
    private Map<ThresholdKey, Double> thresholdValues = new HashMap<ThresholdKey, Double>();

    /**
     * Next byte to request; after each chunk reply it equals receivedData.length.
     */
    private int dataOffset = 0;

    /**
     * Bytes asked for by the next data request. Each report starts with 4, so the first reply
     * carries the total length; later requests ask for the rest in pieces of at most 200 bytes.
     */
    private int chunkLength = 4;

    /**
     * Total report size read from the first chunk; 0 means not yet known.
     */
    private int totalLength = 0;

    /**
     * Bytes of the report being assembled, including the 4-byte length header. A Report is built
     * from it once its length equals totalLength, and it is then emptied for the next report.
     */
    private byte[] receivedData = new byte[0];

    /**
     * Latest complete reports. manualDiagnosis must be set before showDiagnosis, while the
     * automatic one may stay null.
     */
    private Report manualDiagnosis;

    private Report automaticDiagnosis;

    private Report fingerprintDiagnosis;

    /**
     * Results of the last evaluation, one per category; statusClicked opens details from these.
     */
    private AlarmReport applicationStatus;

    private AlarmReport batteryStatus;

    private AlarmReport communicationStatus;

    private AlarmReport hardwareStatus;

    private AlarmReport softwareStatus;

    private AlarmReport signalStatus;

    private ThresholdTable thresholds;

    /**
     * Serial read in this run; it is saved as the last diagnosis serial after a full read.
     */
    private String serialNumber;

    /**
     * Serial saved after the previous full read. A match is the first condition for reusing stored
     * reports.
     */
    private String storedSerialNumber;

    /**
     * Counter read at sequence 0. Report start times are subtracted from it to get the minutes
     * since each report ran.
     */
    private int hourCounterFactory;

    /**
     * Set once the meter reports product differentiation 1. Without it, the initial profile stops
     * after sequence 0.
     */
    private boolean advancedProduct = false;

    /**
     * Cleared by onManualReply when the meter serial differs from the fingerprint report's code.
     * The manual profile checks it on every sequence after 0.
     */
    private boolean serialMatches = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "onCreate this Activity.");
        setContentView(R.layout.activity_diagnostic_diagnostic);
        // The dialog shows initial-run progress and is dismissed when reports are shown or loading
        // fails.
        showLoadingDialog();
        storedSerialNumber = App.getLastDiagnosisSerialNumber(this);

        thresholds = App.getInstance().getLimits();
        // Without thresholds no category can be evaluated, so no request is sent and the activity
        // closes once the alert is dismissed.
        if (thresholds == null) {
            App.getInstance().getLogger().error(Diagnostic.class.getSimpleName(), "No thresholds synchronized!");
            DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Diagnostic.this.finish();
                }
            };
            DialogHelper.showAlert(this, null, getString(R.string.activity_diagnostic_diagnostic_no_limits_synchronized), listener);
        } else {
            startInitialRequest();
        }
        bigButton = (BigButton) findViewById(R.id.bigButton);
        bigButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while the spinner turns. Progress restarts at 0 because
                // onManualReply computes it again from sequence numbers.
                if (!bigButton.isSpinning()) {
                    bigButton.startSpinner();
                    getLoadingDialog().setProgress(0);
                    requestManualDiagnosis();
                }
            }
        });
    }

    @Override
    protected ProgressDialog createDialog() {
        return DialogHelper.createLoadingDialog(this, true);
    }

    @Override
    public void onReply(Response2 reply) {
        // Replies go to the initial handler while the show-alerts flag is set. The flag is cleared
        // when the initial run ends or fails, and set again by the mismatch dialog before it
        // resends the initial profile.
        if (getShowAlerts()) {
            onInitialReply(reply);
        } else {
            onManualReply(reply);
        }
    }

    private void startInitialRequest() {
        // Sequence 0 reads three parameters. Each later sequence is built from the mode and chunk
        // fields that onInitialReply updated from the previous reply.
        initialRequestHandler = new MeterProfile() {
            @Override
            public byte[] buildRequest(int sequence, Device device) {
                // STOPPED is set after reuse, after the fingerprint arrives or on failure, and
                // ends the exchange.
                if (DiagnosisMode.STOPPED.equals(diagnosisMode)) {
                    return null;
                }
                // Captures the device and builds the code map on the first call only.
                if (devicePackage == null || errorCodeMap == null) {
                    devicePackage = device;
                    errorCodeMap = buildErrorCodeMap(devicePackage);
                }

                switch (sequence) {
                case 0:
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                            ByteUtils.encodeParamVarargs(
                                    PidDefinition.fromKey(MeterParameter.ProductDifferentiation, device),
                                    PidDefinition.fromKey(MeterParameter.SerialNumber, device),
                                    PidDefinition.fromKey(MeterParameter.HourCounterFactory, device)));
                default:
                    // advancedProduct is set only by a valid sequence 0 reply, so an unsupported
                    // meter or a missing parameter gets no further request.
                    if (!advancedProduct) {
                        return null;
                    }
                    // Sequence 1 asks the meter to run a new diagnosis before any report is read.
                    if (sequence == 1) {
                        App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Performing manual diagnostic");
                        return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_ACTION_REQUEST, ACTION_REQUEST_DATA);
                    }
                    // The first packed value selects the report: 0 manual, 1 automatic, 2
                    // fingerprint. Offset and length come from the chunk fields, for example 0 and
                    // 4 for the first request of each report.
                    switch (diagnosisMode) {
                    case MANUAL:
                        App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Iteration; " + sequence + " sending MANUAL_REQUEST");
                        return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_DATA_REQUEST, ByteUtils.packShorts(0, dataOffset, chunkLength));
                    case AUTO:
                        App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Iteration; " + sequence + " sending AUTO_DIAGNOSIS");
                        return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_DATA_REQUEST, ByteUtils.packShorts(1, dataOffset, chunkLength));
                    case FINGERPRINT:
                        App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Iteration; " + sequence + " sending FP_DIAGNOSIS");
                        return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_DATA_REQUEST, ByteUtils.packShorts(2, dataOffset, chunkLength));
                    default:
                        return null;
                    }
                }
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[] { CommandCode.DIAGNOSTIC_ACTION_REQUEST, CommandCode.DIAGNOSTIC_DATA_REQUEST, CommandCode.GET_PIDS };
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        };
        sendRequest(initialRequestHandler, "Diagnostic(initialRequest)");
    }

    /*****
     * MANUAL REQUEST
     *************/

    private void requestManualDiagnosis() {
        // Re-runs only the manual report on the same meter. Sequence 0 reads the serial and
        // sequence 1 triggers a new diagnosis. Later sequences fetch chunks until onManualReply
        // has built the report, and the call after that shows the result and returns null.
        App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Performing manual diagnosis request");

        showLoadingDialog();

        MeterProfile requestHandler = new MeterProfile() {
            @Override
            public byte[] buildRequest(int sequence, Device device) {
                if (sequence == 0) {
                    // Reset here so a mismatch from an earlier run does not block this one.
                    // onManualReply may clear it again from the sequence 0 reply.
                    serialMatches = true;
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                            ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.SerialNumber, device)));
                } else if (!serialMatches) {
                    dismissLoadingDialog();
                    App.getInstance().getLogger().error(Diagnostic.class.getSimpleName(), "Heatmeter is not the same as for the fingerprint!");
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                setShowAlerts(true);
                                diagnosisMode = DiagnosisMode.MANUAL;
                                receivedData = new byte[0];
                                chunkLength = 4;
                                totalLength = 0;
                                dataOffset = 0;
                                manualDiagnosis = null;
                                automaticDiagnosis = null;
                                fingerprintDiagnosis = null;
                                // Lower progress divisor for the re-run; being static, it
                                // persists.
                                progressTotal = 26;
                                sendRequest(initialRequestHandler, "Diagnostic(new initialRequest)");
                                showLoadingDialog();
                                break;

                            case AlertDialog.BUTTON_NEGATIVE:
                                Diagnostic.this.finish();
                                break;
                            }

                        }
                    };
                    new AlertDialog.Builder(Diagnostic.this).setMessage(getString(R.string.activity_diagnostic_diagnostic_incorrect_heatmeter))
                            .setPositiveButton(getString(R.string.yes), listener).setNegativeButton(R.string.no, listener).show();
                    bigButton.clearText();
                    return null;
                }
                if (sequence == 1) {
                    App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Generating request for fresh diagnostic run");

                    // Clears the previous manual report so later sequences keep requesting chunks
                    // until onManualReply sets a new one.
                    receivedData = new byte[0];
                    chunkLength = 4;
                    totalLength = 0;
                    dataOffset = 0;
                    manualDiagnosis = null;

                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_ACTION_REQUEST, ACTION_REQUEST_DATA);
                }
                // manualDiagnosis stays null until the last chunk arrives, so this branch repeats
                // with the offset and length onManualReply set.
                if (manualDiagnosis == null) {
                    App.getInstance().getLogger().debug(Diagnostic.class.getSimpleName(), "Generating request for diagnostic with offset: " + dataOffset + " length: " + chunkLength);
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_DATA_REQUEST, ByteUtils.packShorts(0, dataOffset, chunkLength));
                }
                // Reached on the first call after the report is complete; returning null ends the
                // profile.
                dismissLoadingDialog();
                showDiagnosis();

                return null;
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[] { CommandCode.DIAGNOSTIC_ACTION_REQUEST, CommandCode.DIAGNOSTIC_DATA_REQUEST };
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        };
        sendRequest(requestHandler, "Diagnostic(newRequest)");
    }

    /*****
     * END MANUAL
     *************/

    private void setStatusView(TextView view, AlarmReport report) {
        // Null means the category was not evaluated, for example communication without an
        // automatic report.
        if (report == null) {
            view.setText(getString(R.string.not_available));
            return;
        }
        // Maps the severity to a colour and label. Only OK, ATTENTION and ALARM are handled.
        switch (report.getStatus()) {
        case OK:
            view.setTextColor(getResources().getColor(R.color.ok_color));
            view.setText(getString(R.string.activity_diagnostic_diagnosis_ok_label));
            break;
        case ATTENTION:
            view.setTextColor(getResources().getColor(R.color.attention_color));
            view.setText(getString(R.string.activity_diagnostic_diagnosis_attention_label));
            break;
        case ALARM:
            view.setTextColor(getResources().getColor(R.color.primary_color_light));
            view.setText(getString(R.string.activity_diagnostic_diagnosis_alarm_label));
            break;
        }
    }

    private void showDiagnosis() {
        String resultTypeString = null;

        // Requires manualDiagnosis to be set, since its format type selects the threshold set.
        App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "Getting limits for diagnostic struct: " + manualDiagnosis.getFormatType());
        SonoDeviceConfiguration config = App.getInstance().getConnection();
        SensorMode sm = config.getLowHigh();
        // Sensor mode becomes the text key for the mapper, and any mode other than None and Low
        // maps to High. The first character of the meter size id is also passed.
        resultTypeString = sm.equals(SensorMode.None) ? "None" : sm.equals(SensorMode.Low) ? "Low" : "High";
        thresholdValues = ThresholdMapper.getThresholds(thresholds.getThresholds(), manualDiagnosis.getFormatType(), config.getMeterSize().getID().charAt(0), resultTypeString);

        App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "Setting up layout for diagnostic struct: " + manualDiagnosis.getFormatType());
        // Minutes since the manual report ran. For example, counter 5000 and start 4970 show 30,
        // and a negative difference is logged and shown as 0.
        long minutesAgo = hourCounterFactory - manualDiagnosis.getStartTime();
        if (minutesAgo < 0) {
            App.getInstance().getLogger()
                    .error(Diagnostic.class.getSimpleName(), "Wrong number of minutes, hourCounterFacory: " + hourCounterFactory + " diagnosisHourCounter: " + manualDiagnosis.getStartTime());
            minutesAgo = 0;
        }
        String time = String.format(getString(R.string.activity_diagnostic_diagnostic_minutes_ago), String.valueOf(minutesAgo));
        ((TextView) findViewById(R.id.last_diagnostic_run)).setText(time);

        PowerSupply ps = App.getInstance().getConnection().getPowerSupply();
        // The replacement date is shown only for the two battery power supplies.
        if (ps.equals(PowerSupply.PS1AA) || ps.equals(PowerSupply.PS2AA)) {
            findViewById(R.id.battery_replaced_container).setVisibility(View.VISIBLE);

            // The sum is taken as seconds since the epoch and multiplied by 1000 for Date. For
            // example, maxValue 1,000,000 and duration 10 give 1,036,000 s, formatted as month and
            // year in UTC.
            long replaceEpoch = manualDiagnosis.getMaxValue() + manualDiagnosis.getDurationMinutes() * 3600L;
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date batteryReplaced = new Date(replaceEpoch * 1000);
            ((TextView) findViewById(R.id.battery_replaced)).setText(sdf.format(batteryReplaced));

            // A date already in the past is only logged; the view still shows it.
            if (batteryReplaced.before(new Date())) {
                App.getInstance().getLogger().error(Diagnostic.class.getSimpleName(), "Wrong replace Date, replaceEpoch: " + replaceEpoch + " batteryReplaced: " + batteryReplaced.toString());
            }
        } else {
            findViewById(R.id.battery_replaced_container).setVisibility(View.GONE);
        }

        // Each call reads thresholdValues set above and the three report fields.
        showSignalStatus();
        showApplicationStatus();
        showBatteryStatus();
        showHardwareStatus();
        showSoftwareStatus();
        showCommunicationStatus();
    }

    private void onManualReply(Response2 reply) {
        // Progress over 11 steps: sequence 0 gives 9 percent and sequence 10 gives 100.
        int progress = (int) (((double) (reply.getSequenceNumber() + 1) / (double) 11) * 100d);
        getLoadingDialog().setProgress(progress);
        App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "Get request setting progress: " + progress);

        // Sequence 0 carries the serial. A difference from the fingerprint report's code makes the
        // manual profile's next call show the mismatch dialog instead of a request.
        if (reply.getSequenceNumber() == 0) {
            final MeterValueReader mvr = MeterValueReader.forDevice(reply);
            if (!mvr.readValue(MeterParameter.SerialNumber).getFormatted().equals(fingerprintDiagnosis.getCode())) {
                serialMatches = false;
            }
            return;
        }
        if (reply.getCommandType().equals(CommandCode.DIAGNOSTIC_DATA_REQUEST_REPLY)) {
            // The first chunk of a report holds its total length in its first 4 bytes, read
            // little-endian.
            if (receivedData.length == 0) {
                ByteBuffer bb = ByteBuffer.wrap(reply.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                totalLength = bb.getInt();
            }

            receivedData = ByteCodec.concat(receivedData, reply.getPayload());
            dataOffset = receivedData.length;
            // For example, with a total of 450: after 4 bytes, the next request is 200 at offset
            // 4, then 200 at 204, then 46 at 404, reaching 450.
            chunkLength = Math.min(totalLength - dataOffset, 200);

            // A complete report is saved as the last manual report and queued for upload as a
            // manual readout, and the button shows a checkmark. The manual profile's next call
            // then displays it.
            if (receivedData.length == totalLength) {
                manualDiagnosis = new Report(receivedData);
                App.getInstance().setLastManualDiagnosis(Base64.encodeToString(manualDiagnosis.getRawData(), Base64.DEFAULT));
                uploadDiagnosis(new ReadoutData(manualDiagnosis.getRawData(), true));

                App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(),
                        "Ran new manual diagnostic and loaded manual from heatmeter: "
                                + manualDiagnosis.getSerial() + " created at: " + manualDiagnosis.getMaxValue());
                bigButton.showCheckmarkThenRestore();
            }
        }
    }

    private void onInitialReply(Response2 reply) {
        // For example, with progressTotal 29, sequence 14 gives 15/29*100 = 51 percent.
        int progress = (int) ((reply.getSequenceNumber() + 1d) / progressTotal * 100d);
        getLoadingDialog().setProgress(progress);
        App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "Initial request setting progress: " + progress);

        final MeterValueReader mvr = MeterValueReader.forDevice(reply);

        // Sequence 0 reply decides whether the meter is supported and whether stored reports
        // replace a fresh read. Each early return that leaves the mode unchanged lets the profile
        // go on reading from the meter.
        if (reply.getSequenceNumber() == 0 && reply.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
            // A missing value on the first run leaves advancedProduct false, so the profile sends
            // nothing more.
            if (mvr.readValue(MeterParameter.ProductDifferentiation) == null ||
                    mvr.readValue(MeterParameter.HourCounterFactory) == null ||
                    mvr.readValue(MeterParameter.SerialNumber) == null) {
                return;
            }
            // Checked only until it succeeds; on a re-run advancedProduct is already true.
            if (!advancedProduct) {
                // The formatted value is parsed as an integer. Any value other than 1 closes the
                // activity after the alert.
                if (Integer.valueOf(mvr.readValue(MeterParameter.ProductDifferentiation).getFormatted()).intValue() != 1) {
                    DialogHelper.showAlert(this, null, getString(R.string.activity_diagnostic_diagnostic_not_advanced), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Diagnostic.this.finish();
                        }
                    });
                    return;
                }
                advancedProduct = true;
            }
            // The raw value is parsed as a double and truncated to int.
            hourCounterFactory = Double.valueOf(mvr.readValue(MeterParameter.HourCounterFactory).getRaw()).intValue();
            serialNumber = mvr.readValue(MeterParameter.SerialNumber).getFormatted();
            // A serial that differs from the last full read means stored reports cannot apply, so
            // the run reads from the meter.
            if (serialNumber == null || !serialNumber.equals(storedSerialNumber)) {
                return;
            }

            String storedManual = App.getLastManualDiagnosis(this);
            String storedAuto = App.getLastAutomaticDiagnosis(this);
            String storedFP = App.getLastFingerprintDiagnosis(this);
            // All three stored reports are needed; any missing one forces a fresh read.
            if (storedManual == null || storedAuto == null || storedFP == null) {
                return;
            }

            Report applicationData = new Report(Base64.decode(storedManual, Base64.DEFAULT));
            Report automaticData = new Report(Base64.decode(storedAuto, Base64.DEFAULT));
            Report fingerprintData = new Report(Base64.decode(storedFP, Base64.DEFAULT));

            // Each stored report's code must equal the meter serial.
            if (!applicationData.getCode().equals(serialNumber)
                    || !automaticData.getCode().equals(serialNumber)
                    || !fingerprintData.getCode().equals(serialNumber)) {
                return;
            }
            // Stored diagnoses are reused only if they are less than 60 minutes old
            long minutesAgo = hourCounterFactory - applicationData.getStartTime();
            // For example, counter 5000 and start 4945 give 55, so the reports are reused; start
            // 4940 gives 60 and forces a fresh read.
            if (minutesAgo >= 60) {
                return;
            }
            manualDiagnosis = applicationData;
            App.getInstance().getLogger()
                    .info(Diagnostic.class.getSimpleName(),
                            "Loading manual from internal storage: " + manualDiagnosis.getSerial() + " created at: " + manualDiagnosis.getMaxValue());
            automaticDiagnosis = automaticData;
            App.getInstance().getLogger()
                    .info(Diagnostic.class.getSimpleName(),
                            "Loading automatic from internal storage: " + automaticDiagnosis.getSerial() + " created at: " + automaticDiagnosis.getMaxValue());
            fingerprintDiagnosis = fingerprintData;
            App.getInstance().getLogger()
                    .info(Diagnostic.class.getSimpleName(),
                            "Loading fingerprint from internal storage: " + fingerprintDiagnosis.getSerial() + " created at: " + fingerprintDiagnosis.getMaxValue());
            // STOPPED makes the profile return null for the next sequence, so no new diagnosis is
            // triggered on the meter.
            diagnosisMode = DiagnosisMode.STOPPED;

            showDiagnosis();
            dismissLoadingDialog();
            // Clearing the flag routes later replies, from the manual button, to onManualReply.
            setShowAlerts(false);
            return;
        }
        if (reply.getCommandType().equals(CommandCode.DIAGNOSTIC_DATA_REQUEST_REPLY)) {
            if (receivedData.length == 0) {
                ByteBuffer bb = ByteBuffer.wrap(reply.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                totalLength = bb.getInt();
                App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "Getting diagnosis of length: " + totalLength);

                // A length outside 1..5000 means no usable report of the current kind. A bad
                // manual report aborts, a missing automatic one is skipped by moving to the
                // fingerprint, and a missing fingerprint closes the activity after the alert.
                if (totalLength > 5000 || totalLength < 1) {
                    if (DiagnosisMode.MANUAL.equals(diagnosisMode)) {
                        diagnosisMode = DiagnosisMode.STOPPED;
                        onInvalidPackage();
                    } else if (DiagnosisMode.AUTO.equals(diagnosisMode)) {
                        diagnosisMode = DiagnosisMode.FINGERPRINT;
                        // The buffer is still empty and offset and length are still 0 and 4, so
                        // the next request asks for the fingerprint header.
                        totalLength = 0;
                    } else if (DiagnosisMode.FINGERPRINT.equals(diagnosisMode)) {
                        diagnosisMode = DiagnosisMode.STOPPED;
                        App.getInstance().getLogger().error(Diagnostic.class.getSimpleName(), "No fingerprint diagnosis to be loaded");
                        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Diagnostic.this.finish();
                            }
                        };
                        DialogHelper.showAlert(this, null, getString(R.string.activity_diagnostic_diagnostic_no_fingerprint_diagnosis), listener);
                    }
                    return;
                }
            }

            receivedData = ByteCodec.concat(receivedData, reply.getPayload());
            dataOffset = receivedData.length;
            chunkLength = Math.min(totalLength - dataOffset, 200);

            if (receivedData.length == totalLength) {

                Report tmpReport = new Report(receivedData);

                // The mode advances only after a full report. The manual report must load or the
                // run aborts, and the automatic one moves on even when not loaded. The fingerprint
                // must load; then the reports and serial are saved for reuse and the result is
                // shown.
                switch (diagnosisMode) {
                case MANUAL:
                    if (tmpReport.isLoaded()) {
                        manualDiagnosis = tmpReport;
                        // Manual readouts are queued with true and automatic ones with false; the
                        // fingerprint report is not uploaded.
                        uploadDiagnosis(new ReadoutData(tmpReport.getRawData(), true));
                        App.getInstance().getLogger()
                                .info(Diagnostic.class.getSimpleName(), "Loaded manual from heatmeter: " + manualDiagnosis.getSerial() + " created at: " + manualDiagnosis.getMaxValue());
                        diagnosisMode = DiagnosisMode.AUTO;
                    } else {
                        diagnosisMode = DiagnosisMode.STOPPED;
                        onInvalidPackage();
                        return;
                    }
                    break;
                case AUTO:
                    if (tmpReport.isLoaded()) {
                        automaticDiagnosis = tmpReport;
                        uploadDiagnosis(new ReadoutData(tmpReport.getRawData(), false));
                        App.getInstance().getLogger()
                                .info(Diagnostic.class.getSimpleName(), "Loaded automatic from heatmeter: " + automaticDiagnosis.getSerial() + " created at: " + automaticDiagnosis.getMaxValue());
                    }
                    diagnosisMode = DiagnosisMode.FINGERPRINT;
                    break;
                case FINGERPRINT:
                    if (tmpReport.isLoaded()) {
                        fingerprintDiagnosis = tmpReport;
                        App.getInstance().getLogger()
                                .info(Diagnostic.class.getSimpleName(), "Loaded fingerprint from heatmeter: " + fingerprintDiagnosis.getSerial() + " created at: " + fingerprintDiagnosis.getMaxValue());
                        diagnosisMode = DiagnosisMode.STOPPED;

                        // Only non-null reports are stored; the automatic report may be missing.
                        if (manualDiagnosis != null) {
                            App.getInstance().setLastManualDiagnosis(Base64.encodeToString(manualDiagnosis.getRawData(), Base64.DEFAULT));
                        }
                        if (automaticDiagnosis != null) {
                            App.getInstance().setLastAutomaticDiagnosis(Base64.encodeToString(automaticDiagnosis.getRawData(), Base64.DEFAULT));
                        }
                        if (fingerprintDiagnosis != null) {
                            App.getInstance().setLastFingerprintDiagnosis(Base64.encodeToString(fingerprintDiagnosis.getRawData(), Base64.DEFAULT));
                        }
                        // Saving the serial lets a later start reuse these reports while they are
                        // recent.
                        App.getInstance().setLastDiagnosisSerialNumber(serialNumber);

                        showDiagnosis();
                        dismissLoadingDialog();
                        setShowAlerts(false);
                    } else {
                        onInvalidPackage();
                        return;
                    }
                    break;
                default:
                    break;
                }

                // Reset so the next mode's first request asks for a 4-byte header at offset 0.
                receivedData = new byte[0];
                chunkLength = 4;
                totalLength = 0;
                dataOffset = 0;

            }
        }
    }

    private void uploadDiagnosis(ReadoutData data) {
        // Null readouts are ignored. Others are appended to the stored history, which is saved
        // before the upload sync task starts for the app's serial number.
        if (data == null) {
            return;
        }
        ArrayList<ReadoutData> history = App.getInstance().getDiagnosis();
        if (history == null) {
            history = new ArrayList<ReadoutData>();
        }
        history.add(data);
        App.getInstance().saveDiagnosis(history);
        SyncService.startTask(this, App.getInstance().getSerialNumber(), SyncService.SyncTask.UploadDiagnosises);
    }

    private void showApplicationStatus() {
        TextView applicationStatusLabel = (TextView) findViewById(R.id.application_status_label);
        // Every evaluator gets the same inputs: the code map, the thresholds from showDiagnosis
        // and the three reports in manual, fingerprint, automatic order.
        applicationStatus = new FlowAlarmEvaluator().evaluateFlow(errorCodeMap, thresholdValues, manualDiagnosis, fingerprintDiagnosis, automaticDiagnosis);

        logStatus(applicationStatus, "Application Status");

        setStatusView(applicationStatusLabel, applicationStatus);
    }

    private void showBatteryStatus() {
        // Battery is evaluated only for the two battery supplies. Otherwise the container is
        // hidden and batteryStatus is left as it was.
        PowerSupply ps = App.getInstance().getConnection().getPowerSupply();
        if (ps.equals(PowerSupply.PS1AA) || ps.equals(PowerSupply.PS2AA)) {
            findViewById(R.id.battery_container).setVisibility(View.VISIBLE);
            TextView batteryStatusLabel = (TextView) findViewById(R.id.battery_status_label);
            batteryStatus = new BatteryAlarmEvaluator().evaluateBattery(errorCodeMap, thresholdValues, manualDiagnosis, fingerprintDiagnosis, automaticDiagnosis);
            logStatus(batteryStatus, "Battery Status");
            setStatusView(batteryStatusLabel, batteryStatus);
        } else {
            findViewById(R.id.battery_container).setVisibility(View.GONE);
        }
    }

    private void showCommunicationStatus() {
        TextView communicationStatusLabel = (TextView) findViewById(R.id.communication_status_label);
        // Without an automatic report, communication shows as not available and
        // communicationStatus is left as it was.
        if (automaticDiagnosis == null) {
            setStatusView(communicationStatusLabel, null);
        } else {
            communicationStatus = new CommAlarmEvaluator().evaluateCommunication(errorCodeMap, thresholdValues, manualDiagnosis, fingerprintDiagnosis, automaticDiagnosis);
            logStatus(communicationStatus, "Communication Status");
            setStatusView(communicationStatusLabel, communicationStatus);
        }
    }

    private void showHardwareStatus() {
        TextView hardwareStatusLabel = (TextView) findViewById(R.id.hardware_status_label);
        hardwareStatus = new CircuitAlarmEvaluator().evaluateTemperatureAndClock(errorCodeMap, thresholdValues, manualDiagnosis, fingerprintDiagnosis, automaticDiagnosis);
        logStatus(hardwareStatus, "Hardware Status");
        setStatusView(hardwareStatusLabel, hardwareStatus);
    }

    private void showSignalStatus() {
        TextView TVsignalStatus = (TextView) findViewById(R.id.signal_status_label);
        signalStatus = new SignalAlarmEvaluator().evaluateSignals(errorCodeMap, thresholdValues, manualDiagnosis, fingerprintDiagnosis, automaticDiagnosis);
        logStatus(signalStatus, "Signal Status");
        setStatusView(TVsignalStatus, signalStatus);
    }

    private void showSoftwareStatus() {
        TextView softwareStatusLabel = (TextView) findViewById(R.id.software_status_label);

        softwareStatus = new DiagnosticEvaluator().evaluateDiagnostics(errorCodeMap, thresholdValues,
                manualDiagnosis, fingerprintDiagnosis, automaticDiagnosis);
        logStatus(softwareStatus, "Software Status");
        setStatusView(softwareStatusLabel, softwareStatus);
    }

    private Map<String, Integer> buildErrorCodeMap(Device device) {
        // Copies each error code's id under its name into a new map.
        Map<String, ErrorCode> ecm = device.getErrorCodes();
        Map<String, Integer> errorCodeMap = new HashMap<String, Integer>();
        for (String key : ecm.keySet()) {
            errorCodeMap.put(key, ecm.get(key).id);
        }
        return errorCodeMap;
    }

    private void onInvalidPackage() {
        // Called when a report is missing or fails to load. It clears the show-alerts flag and
        // shows an alert with the cancelable flag false, which closes the activity when dismissed.
        App.getInstance().getLogger().error(Diagnostic.class.getSimpleName(), "Invalid diagnose package");
        dismissLoadingDialog();
        setShowAlerts(false);
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Diagnostic.this.finish();
            }
        };
        DialogHelper.showAlertWithCancelable(this, null, getString(R.string.activity_diagnostic_diagnostic_invalid_diagnose_packages), listener, false);
    }

    private void logStatus(AlarmReport report, String label) {
        // Logs the severity, then each message with its correction proposal ids and texts.
        App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), label + ": " + report.getStatus().name());
        for (AlarmType type : report.getMessages()) {
            App.getInstance().getLogger()
                    .info(Diagnostic.class.getSimpleName(), "ErrorMessage: " + type.name() + " string: " + MessageTextProvider.getDiagnosticMessage(type));
            for (int i : type.getProposalIds()) {
                App.getInstance().getLogger().info(Diagnostic.class.getSimpleName(), "Proposal ID: " + i + " string: " + MessageTextProvider.getCorrectionProposalMessage(i));
            }
        }
    }

    public void advancedSelected(View v) {
        // Passes the three reports, any of which may be null, to Advanced. Because putExtra
        // accepts a Report, Report is Serializable or Parcelable.
        Intent intent = new Intent(this, Advanced.class);
        intent.putExtra("DIAGNOSIS_MANUAL", manualDiagnosis);
        intent.putExtra("DIAGNOSIS_AUTO", automaticDiagnosis);
        intent.putExtra("DIAGNOSIS_FP", fingerprintDiagnosis);
        startActivity(intent);
    }

    public void statusClicked(View v) {
        String title = "";
        AlarmReport report = null;
        // Picks the title and latest report for the tapped container; any other id leaves report
        // null.
        switch (v.getId()) {
        case R.id.communication_container:
            title = getString(R.string.activity_diagnostic_diagnosis_communication_status);
            report = communicationStatus;
            break;
        case R.id.hardware_container:
            title = getString(R.string.activity_diagnostic_diagnosis_hardware_status);
            report = hardwareStatus;
            break;
        case R.id.application_container:
            title = getString(R.string.activity_diagnostic_diagnosis_application_status);
            report = applicationStatus;
            break;
        case R.id.battery_container:
            title = getString(R.string.activity_diagnostic_diagnosis_battery_status);
            report = batteryStatus;
            break;
        case R.id.software_container:
            title = getString(R.string.activity_diagnostic_diagnosis_software_status);
            report = softwareStatus;
            break;
        case R.id.signal_container:
            title = getString(R.string.activity_diagnostic_diagnosis_signal_status);
            report = signalStatus;
            break;
        }
        // Details open only for an evaluated category that is not OK, and the report is sent as
        // Gson JSON.
        if (report != null && !report.getStatus().equals(Severity.OK)) {
            Intent intent = new Intent(this, ShowStatus.class);
            intent.putExtra("DIAGNOSTIC_GROUP_RESULT", new Gson().toJson(report));
            intent.putExtra("DIAGNOSTIC_GROUP_TITLE", title);
            startActivity(intent);
        }
    }

    @Override
    public void onCommError(EnumResult enumResult) {
    }
}
