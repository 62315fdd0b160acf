/*
 * Drives the diagnostic screens end to end under Robolectric against a local backend and the
 * simulated meter, and adds three plain checks of threshold mapping, battery evaluation and log
 * ordering. Each screen test first calls signIn, which sets a free proxy port, starts the backend
 * in a temporary folder, fetches an identity token and waits until limits and firmware have
 * synced. open and tap then walk from a fresh MainMenu through the diagnostic section, pausing
 * each screen they leave. The front field carries the last opened screen into the next open call.
 * Uploads are checked by counting files under the data folder's uploads directory.
 */
package com.obronex.sonoapp.activity.diagnostic;

import static com.obronex.sonoapp.Screens.follow;
import static com.obronex.sonoapp.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.obronex.sonoapp.AppStarter;
import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.service.RetrofitClient;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

import app.alarm.evaluate.BatteryAlarmEvaluator;
import app.crypto.params.Report;
import app.director.bits.MeterParameter;
import app.meter.adapter.DiagnosticLogAdapter.DiagnosticLogEntry;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.PidDefinition;
import app.reader.errors.ErrorCode;
import diagnostics.alarms.AlarmConfig;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;
import diagnostics.alarms.ThresholdMapper;
import firmware.file.FileFirmwareSource;
import meter.reading.Operation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** The diagnostic jobs on the simulated meter, each started from the main menu's diagnostic section. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagnosticJobsTest {
    /**
     * Gives each test a fresh folder for the backend's data, deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set only once signIn has run; stopServer uses null to tell that nothing was started.
     */
    private BackendServer server;
    private File data;
    private App app;
    /**
     * The screen opened last, which the next open call pauses before going back to the menu.
     */
    private Activity front;
    /**
     * The proxy port as it was when the test instance was created, put back by stopServer after
     * signIn has overridden it.
     */
    private final String buildsProxyPort = System.getProperty("http.proxyPort");

    /** Signs in (as CreatePIN does with the token a one-time code gave) and syncs. */
    private void signIn() throws Exception {
        // a port of its own, so that test runs beside this one don't collide with it
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            // The probe socket closes when the try block ends, so the port it was given is free
            // again when the property is read later.
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        }
        data = temp.newFolder("data");
        server = Backend.start(data);
        app = App.getInstance();
        // The identity call runs synchronously, and its token serves both as the selected serial
        // and to start the sync tasks.
        String token = RetrofitClient.getApi().getIdentity("TEST-CODE-1").execute().body();
        app.setLogging(true);
        app.setSelectedSerial(token);
        SyncService.startAllTasks(app, token);
        // Sign-in counts as complete only once the limits have arrived and the firmware directory
        // holds at least one file.
        synced(() -> app.getLimits() != null && FileFirmwareSource.getFirmwareDirectory().list().length > 0, 10000);
    }

    /** Waits for the condition while the services the app starts run. */
    private static void synced(BooleanSupplier condition, long millis) {
        // Each poll first runs the services started so far, so background sync work advances while
        // the condition is awaited; waitFor gives up after millis.
        waitFor(() -> {
            Screens.runStartedServices();
            return condition.getAsBoolean();
        }, millis);
    }

    @After
    public void stopServer() {
        // Only tests that reached signIn changed the proxy port, so only they restore it.
        if (server != null) {
            server.stop();
            System.setProperty("http.proxyPort", buildsProxyPort);
        }
    }

    /** Main menu → diagnostic section → the screen behind the button with the given label. */
    private <T extends Activity> T open(int label, Class<T> type) {
        if (front != null) { // back to the menu: the screen opened before is paused
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(front);
        }
        // A new MainMenu on each call, so every screen is reached by the same path from the menu.
        MainMenu menu = Screens.start(MainMenu.class, new Intent(app, MainMenu.class));
        menu.diagnosticTapped(null);
        // follow picks up the DiagnosticActivity started by the tap, and tap then opens the
        // requested screen from it.
        front = tap(follow(menu, DiagnosticActivity.class), label, type);
        return type.cast(front);
    }

    /** Taps the button with the given label; the screen it opens comes to the front, pausing this one. */
    private static <T extends Activity> T tap(Activity from, int label, Class<T> type) {
        // The button is found by its label's resource text anywhere in the window; if it is
        // absent, the assertion message names the label.
        View button = find(from.getWindow().getDecorView(), from.getString(label));
        assertNotNull(from.getString(label), button);
        button.performClick();
        // Work the click posted to the main looper must run before the started activity can be
        // followed.
        ShadowLooper.idleMainLooper();
        T next = follow(from, type);
        // The old screen is paused only after the new one has been followed, as when it loses the
        // front.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        return next;
    }

    /**
     * Depth-first search, in child order, for the first Button whose text equals text;
     * contentEquals compares only the characters, so styled text still matches. A view that is not
     * a ViewGroup ends the loop at once, and null means no match.
     */
    private static View find(View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The directory is absent before the first upload of that kind, where list() returns null and
     * the count is 0.
     */
    private int uploads(String kind) {
        String[] files = new File(data, "uploads/" + kind).list();
        return files == null ? 0 : files.length;
    }

    private Diagnostic diagnosis() {
        Diagnostic screen = open(R.string.label_diagnostic, Diagnostic.class);
        // getShowAlerts turning false is what this helper takes as the diagnosis having finished.
        waitFor(() -> !screen.getShowAlerts(), 20000);
        return screen;
    }

    @Test
    public void diagnosisIsReadEvaluatedStoredUploadedAndRerun() throws Exception {
        signIn();
        Diagnostic screen = diagnosis();
        // Every status group must have left its placeholder dash.
        int[] groups = {R.id.signal_status_label, R.id.application_status_label, R.id.battery_status_label,
                R.id.hardware_status_label, R.id.software_status_label, R.id.communication_status_label};
        for (int id : groups) {
            assertNotEquals("-", text(screen, id));
        }
        // the meter's enclosure is warmer than the synced limit of 55 °C
        assertEquals(screen.getString(R.string.activity_diagnostic_diagnosis_attention_label), text(screen, R.id.application_status_label));
        assertEquals(screen.getString(R.string.activity_diagnostic_diagnosis_ok_label), text(screen, R.id.signal_status_label));
        // The replacement date must be non-digit text, a space and a year from 2000 to 2099.
        assertTrue(text(screen, R.id.battery_replaced), text(screen, R.id.battery_replaced).matches("\\D+ 20\\d\\d"));
        assertEquals("SSwwaauuyyyy", App.getLastDiagnosisSerialNumber(app));
        assertNotNull(App.getLastFingerprintDiagnosis(app));
        // The wait also runs the started services, which carry out the uploads.
        synced(() -> uploads("diagnostic") == 2, 10000); // the manual and the automatic report

        // Tapping the application group opens its messages.
        screen.findViewById(R.id.application_container).performClick();
        ShowStatus status = follow(screen, ShowStatus.class);
        ListView messages = status.findViewById(R.id.status_list);
        assertTrue(messages.getAdapter().getCount() > 1); // the message and its proposals

        // The big button reruns the diagnosis, which uploads one more report.
        screen.findViewById(R.id.bigButton_button).performClick();
        synced(() -> uploads("diagnostic") == 3, 20000);
    }

    /** Another meter than the diagnosed one: Yes in the wrong-meter dialog loads its diagnosis anew. */
    @Test
    public void anotherMeterIsDiagnosedAnewAfterYes() throws Exception {
        signIn();
        Diagnostic screen = diagnosis();
        // Looks up the serial number PID under the default cipher config for its id and length.
        PidDefinition serial = PidDefinition.fromKey(MeterParameter.SerialNumber, PayloadCipher.createDefaultConfig());
        // Writing another serial, padded to the PID's length, into the cipher's static map of
        // written values makes the next read report a meter other than the one diagnosed.
        ReflectionHelpers.<Map<Integer, byte[]>>getStaticField(PayloadCipher.class, "writtenValues").put(serial.getPid(), ByteUtils.padTo("OTHER0000001".getBytes(), serial.getLength()));
        screen.findViewById(R.id.bigButton_button).performClick();
        // The progress dialog gives way to the wrong-meter dialog once the serial has been read.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the button's click is posted
        // The new meter's diagnosis has loaded once alerts are off and the loading dialog is gone.
        waitFor(() -> !screen.getShowAlerts() && !screen.isLoadingDialogShowing(), 20000);
    }

    @Test
    public void advancedShowsHistogramsRawDataRxSignalAndSnrLive() throws Exception {
        signIn();
        // The Advanced screen is opened from the finished diagnosis screen.
        Advanced advanced = tap(diagnosis(), R.string.label_advanced, Advanced.class);
        advanced.histogramsSelected(null);
        Histogram histogram = follow(advanced, Histogram.class);
        HorizontalBarChart battery = histogram.findViewById(R.id.chart);
        // The battery histogram has 15 bars.
        assertEquals(15, battery.getData().getXValCount());
        AppStarter.show(histogram);

        advanced.rawDataSelected(null);
        RawData raw = follow(advanced, RawData.class);
        ListView rows = raw.findViewById(R.id.data_list);
        assertTrue(rows.getAdapter().getCount() > 30);

        advanced.rxSignalViewSelected(null);
        RXSignal rx = follow(advanced, RXSignal.class);
        LineChart up = rx.findViewById(R.id.chart_rxup);
        // The upstream chart holds two data sets, the first with 256 points.
        assertEquals(2, up.getData().getDataSets().size());
        assertEquals(256, up.getData().getDataSets().get(0).getEntryCount());
        AppStarter.show(rx);

        advanced.snrLiveViewSelected(null);
        SNRLiveView snr = follow(advanced, SNRLiveView.class);
        snr.onError(Operation.resultOf(ErrorCode.INVALID_TELEGRAM)); // before it has sent anything: the alert is shown
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        BigButton start = snr.findViewById(R.id.bigButton);
        // Starts the live run; the BigButton taken above must stop spinning once the run ends.
        snr.findViewById(R.id.bigButton_button).performClick();
        LineChart live = snr.findViewById(R.id.chart);
        // At least three samples must arrive before the clock is advanced.
        waitFor(() -> live.getData().getXValCount() >= 3, 10000);
        // Advancing the main looper's clock by 60 s runs the delayed steps due in that time, so
        // the run finishes.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!start.isSpinning());
        assertEquals(4, live.getData().getDataSets().size());
    }

    @Test
    public void errorStatusShowsAlarmCodeAndMeterAndModuleErrorBits() throws Exception {
        signIn();
        DiagnosticErrorStatusActivity screen = open(R.string.label_error_status, DiagnosticErrorStatusActivity.class);
        // Reading is done once the loading dialog hides.
        waitFor(() -> !screen.getLoadingDialog().isShowing(), 10000);
        assertEquals(screen.getString(R.string.no_errors), text(screen, R.id.activity_diagnostic_error_status_meter_error_code));
        // List entries start with a bullet and a space; trim drops surrounding whitespace so that
        // only the single entry is compared.
        String none = "\u2022 " + screen.getString(R.string.no_errors);
        assertEquals(none, text(screen, R.id.activity_diagnostic_error_status_meter_error_list).trim());
        // read from the module through MODULE_COMMAND and REQUEST_MODULE_RESPONSE
        assertEquals(none, text(screen, R.id.activity_diagnostic_error_status_module_error_list).trim());
    }

    @Test
    public void fieldTestRunsTenTimesThenSavesAndUploads() throws Exception {
        signIn();
        FieldTest screen = open(R.string.label_field_test, FieldTest.class);
        // One tap starts all ten runs, and the upload of the saved result marks the end, which may
        // take up to a minute.
        screen.findViewById(R.id.bigButton_button).performClick();
        synced(() -> uploads("fieldTest") == 1, 60000);
        // The single uploaded file is read as text; splitting on the marker and subtracting one
        // counts its occurrences, one for each record.
        String body = new String(Files.readAllBytes(new File(data, "uploads/fieldTest").listFiles()[0].toPath()));
        assertEquals(10, body.split("0023" + "6C060000").length - 1); // end marker + record length 1644
    }

    @Test
    public void functionTestShowsTheVerdict() throws Exception {
        signIn();
        FunctionTest screen = open(R.string.label_function_test, FunctionTest.class);
        screen.findViewById(R.id.bigButton_button).performClick();
        // The run layout hides once the verdict is in.
        waitFor(() -> screen.findViewById(R.id.runLayout).getVisibility() == View.GONE, 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acceptableFunctionTestText).getVisibility());
        assertFalse("the run button goes with the run", screen.findViewById(R.id.bigButton).isShown());
    }

    @Test
    public void logShowsTheLatestEntriesAndTheCompleteLog() throws Exception {
        signIn();
        Log log = open(R.string.label_log, Log.class);
        ListView list = log.findViewById(R.id.log_list);
        waitFor(() -> list.getAdapter().getCount() > 0, 10000);
        // The short log shows exactly ten of the latest entries.
        assertEquals(10, list.getAdapter().getCount());
        log.findViewById(R.id.complete_log_button).performClick();
        CompleteLog complete = follow(log, CompleteLog.class);
        ListView all = complete.findViewById(R.id.log_list);
        // both logs of the meter end after five entries; the empty entry ends each early
        waitFor(() -> all.getAdapter().getCount() > 0, 20000);
        assertEquals(10, all.getAdapter().getCount());
        // The complete log hides its own complete-log button.
        assertEquals(View.GONE, complete.findViewById(R.id.complete_log_button).getVisibility());
    }

    /** Stored reports of the same meter are reused while the manual one is less than 60 minutes old. */
    @Test
    public void storedReportsAreReusedWithinTheHour() throws Exception {
        signIn();
        diagnosis();
        // The stored manual report is Base64 text, and decoding it gives the raw record.
        byte[] manual = Base64.decode(App.getLastManualDiagnosis(app), Base64.DEFAULT);
        // The buffer wraps the same array, so each putInt below edits manual in place before it is
        // encoded again.
        ByteBuffer counter = ByteBuffer.wrap(manual).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian int at offset 1472 serves as the report's run time; the original is
        // kept in ranAt so that both edits below start from it.
        int ranAt = counter.getInt(1472);

        // 55 below the original stays under the 60-minute limit, so the stored report must be kept
        // unchanged.
        counter.putInt(1472, ranAt - 55);
        String older = Base64.encodeToString(manual, Base64.DEFAULT);
        app.setLastManualDiagnosis(older);
        // Opening the diagnosis screen again decides whether the stored report is reused.
        Diagnostic reused = diagnosis();
        assertEquals(older, App.getLastManualDiagnosis(app));
        assertTrue(text(reused, R.id.last_diagnostic_run).matches(".* 5[56] .*")); // a minute may pass meanwhile

        // 65 below is past the limit, so the next diagnosis reads the meter again and stores a new
        // report.
        counter.putInt(1472, ranAt - 65);
        String tooOld = Base64.encodeToString(manual, Base64.DEFAULT);
        app.setLastManualDiagnosis(tooOld);
        diagnosis();
        assertNotEquals(tooOld, App.getLastManualDiagnosis(app));
    }

    @Test
    public void thresholdsAreThoseOfTheLayoutMeterSizeAndSensorMode() {
        // Going by the expected maps, a config applies when the meter size is among its ints, the
        // char among its chars and the mode among its strings. For size 8, 'C' and "None" only the
        // first matches, giving 3.0, because the second needs 'G' and the third size 5.
        List<AlarmConfig> configs = Arrays.asList(
                new AlarmConfig(ThresholdKey.FlowRateHighAttentionLimit, 3.0, new int[]{7, 8}, new char[]{'C'}, new String[]{"None", "Low"}),
                new AlarmConfig(ThresholdKey.FlowRateHighAttentionLimit, 6.0, new int[]{8}, new char[]{'G'}, new String[]{"None"}),
                new AlarmConfig(ThresholdKey.EnclosureTemperatureHighAttention, 55.0, new int[]{5}, new char[]{'C'}, new String[]{"None"}),
                new AlarmConfig(ThresholdKey.FlowRateHighAttentionLimit, 2.5, new int[]{8}, new char[]{'C'}, new String[]{"Low"}));
        Map<ThresholdKey, Double> expected = new HashMap<>();
        expected.put(ThresholdKey.FlowRateHighAttentionLimit, 3.0);
        assertEquals(expected, ThresholdMapper.getThresholds(configs, 8, 'C', "None"));
        expected.put(ThresholdKey.FlowRateHighAttentionLimit, 2.5); // the later config wins
        // With "Low" both the first and the fourth config match, and the fourth's 2.5 replaces the
        // first's 3.0.
        assertEquals(expected, ThresholdMapper.getThresholds(configs, 8, 'C', "Low"));
        // No config lists "High", so no thresholds apply.
        assertEquals(Collections.emptyMap(), ThresholdMapper.getThresholds(configs, 8, 'C', "High"));
    }

    /** A group keeps its most severe finding: an attention found after an alarm does not lower it. */
    @Test
    public void aGroupTakesItsMostSevereFinding() {
        // A zeroed, little-endian buffer the size of one record, with only three fields set.
        ByteBuffer record = ByteBuffer.allocate(1644).order(ByteOrder.LITTLE_ENDIAN);
        record.putShort(4, (short) 8);
        record.putLong(1464, 1L << 4); // error bit 4
        record.putShort(1616, (short) 2900); // battery at 2900 mV
        Report report = new Report(record.array());
        // 2900 mV is below this 3100 limit, so the voltage check finds an attention.
        Map<ThresholdKey, Double> limits = new HashMap<>();
        limits.put(ThresholdKey.BatteryVoltageLevelAttentionLimit, 3100.0);
        Map<String, Integer> bits = new HashMap<>();
        // Names bit 4, the bit set above, as the battery low alarm.
        bits.put("BatteryLowAlarm", 4);

        // With the bit mapped, the alarm and the voltage attention are both listed, the alarm
        // first, and the status stays ALARM.
        AlarmReport alarm = new BatteryAlarmEvaluator().evaluateBattery(bits, limits, report, report, null);
        assertEquals(Severity.ALARM, alarm.getStatus());
        assertEquals(Arrays.asList(AlarmType.BatteryLowAlarm, AlarmType.BatteryVoltageLowAttention), alarm.getMessages());
        // Without the bit map only the voltage attention is left.
        AlarmReport attention = new BatteryAlarmEvaluator().evaluateBattery(new HashMap<>(), limits, report, report, null);
        assertEquals(Severity.ATTENTION, attention.getStatus());
    }

    /** Error and change entries are shown together, the newest first. */
    @Test
    public void logEntriesAreShownNewestFirst() {
        List<DiagnosticLogEntry> entries = new ArrayList<>();
        for (long minute : new long[]{1, 3, 2}) {
            // Minutes 1, 3 and 2 become dates 60000 ms apart, and each minute is also the
            // top-right text; only minute 3 gets false as the last argument, so entries with both
            // flag values are sorted together.
            entries.add(new DiagnosticLogEntry("", "" + minute, "", null, null, new Date(minute * 60000), minute != 3));
        }
        // The entries' natural order puts the newest first, giving 3, 2, 1.
        Collections.sort(entries);
        assertEquals("3", entries.get(0).getTopRightText());
        assertEquals("2", entries.get(1).getTopRightText());
        assertEquals("1", entries.get(2).getTopRightText());
    }
}
