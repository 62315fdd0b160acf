/*
 * Each test starts a fresh backend in its own temporary folder and records the result flag of
 * every syncServiceEvent broadcast. It then triggers SyncService through the login screens,
 * startTask or startAllTasks, and calls Screens.runStartedServices so the started service
 * executes. Assertions read the backend's requests.log, through requests and paths, to see which
 * calls were made and in what order, and inspect files, preferences and Realm for what the sync
 * stored or wiped. paired sets up a token without the UI and deletes the request log, so log
 * indices count only later requests; logIn builds on it through the PIN screen.
 */
package com.obronex.sonoapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.meter.log.AccountingLog;
import app.meter.log.AccountingLogItem;
import app.meter.log.AddressRecord;
import app.meter.log.DailyLog;
import app.meter.log.DeviceSerials;
import app.meter.log.MeterReading;
import app.meter.log.ReadoutData;
import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.activity.login.Login;
import com.obronex.sonoapp.activity.login.OneTimeCode;
import com.obronex.sonoapp.util.App;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubs.backend.BackendServer;

/** The sync jobs: the app starts SyncService, which runs as Android runs it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * The two project ids the backend lists; the login sync stores 2 addresses for the first and 4
     * for the second.
     */
    private static final String FIRST_PROJECT = "7d2f4a10-3c1e-4b8a-9f21-5e6c0a1b2c3d";
    private static final String SECOND_PROJECT = "3f8a5b60-2d4c-4e1f-8a7b-6c5d4e3f2a10";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Not final: one test replaces it with a new server on the same port, and another sets it to
     * null after stopping it.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Results in arrival order, so tests can assert the exact sequence, e.g. [true, false].
     */
    private final List<Boolean> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Backend.start(temp.newFolder("data"));
        // The receiver is registered with LocalBroadcastManager, so it sees only in-process
        // broadcasts with the action syncServiceEvent; a missing extra counts as false.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getBooleanExtra("syncServiceResult", false));
            }
        }, new IntentFilter("syncServiceEvent"));
    }

    @After
    public void tearDown() {
        // The null check covers the test that stops the server itself and clears the field, so it
        // is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loginRunsTheFullSync() throws Exception {
        // something stored for every upload
        MeterReading pairing = new MeterReading();
        pairing.setSerialNumber("12345678");
        App.getInstance().savePairings(new MeterReading[] {pairing});
        App.getInstance().saveFieldTests(Arrays.asList("field test"));
        App.getInstance().saveDiagnosis(new ArrayList<>(Arrays.asList(new ReadoutData(new byte[] {1, 2, 3}, true))));
        AccountingLog accounting = new AccountingLog();
        accounting.setSerialNumber("12345678");
        accounting.setLogVersionID(2);
        accounting.addItem(new AccountingLogItem(10.5f, 2.25f, 3.5f, 1.75f, 11, 12, 5, 6, 1700000000L, "kWh", 1));
        App.getInstance().saveAccountingLogs(new ArrayList<>(Arrays.asList(accounting)));
        App.getInstance().getDataManager().createRoute("Route 1", new ArrayList<>());
        App.getInstance().getDataManager().finishRoute();
        DailyLog daily = new DailyLog();
        daily.setSerialNumber("12345678");
        App.getInstance().saveDailyLogs(new ArrayList<>(Arrays.asList(daily)));
        App.getInstance().savePulseSerials(new ArrayList<>(Arrays.asList(new DeviceSerials("12345678", "111", "222"))));
        // Logging in starts the full sync, and the next line runs the started service.
        logIn();
        Screens.runStartedServices();

        // the 12 tasks, each once, in SyncTask order: downloads first, then uploads
        assertEquals(Arrays.asList("GET /rest/app/firmwares", "GET /rest/app/project", "GET /rest/app/project/" + FIRST_PROJECT,
                "GET /rest/app/project/" + SECOND_PROJECT, "GET /rest/app/limits", "GET /rest/app/walkbyroutes",
                "GET /rest/app/configuration/nbiot", "POST /rest/app/installation", "POST /rest/app/fieldTest",
                "POST /rest/app/diagnostic", "POST /rest/app/accounting_v2/12345678", "POST /rest/app/walkbyroute/results",
                "POST /rest/app/daily/12345678", "POST /rest/app/pulse/12345678"), paths());
        // the loop's result, then the one the retry always sends
        assertEquals(Arrays.asList(true, false), broadcasts);
        // A stored time above zero shows that the sync recorded its success; the retry test shows
        // -1 when no sync has succeeded.
        assertTrue(App.getInstance().getLastSynchronisedTime() > 0);
        assertEquals(2, App.getInstance().getProjects().length);
        assertEquals(2, Realm.getDefaultInstance().where(AddressRecord.class).equalTo("projectUUID", FIRST_PROJECT).count());
        assertEquals(4, Realm.getDefaultInstance().where(AddressRecord.class).equalTo("projectUUID", SECOND_PROJECT).count());
        // After the uploads, the queued pulse serials, field tests and routes are cleared from
        // local storage.
        assertTrue(App.getInstance().getPulseSerials().isEmpty());
        assertTrue(App.getInstance().getFieldTests().isEmpty());
        assertTrue(App.getInstance().getDataManager().getRoutes().isEmpty());
    }

    @Test
    public void downloadsTheFirmwaresIntoFilesFirmwares() throws Exception {
        String token = paired();
        // Runs only the firmware download, so the log holds that one request.
        SyncService.startTask(app, token, SyncService.SyncTask.DownloadFirmware);
        Screens.runStartedServices();
        // The file is named after the firmware's major version, 137, which the stored JSON also
        // holds.
        File firmware = new File(app.getFilesDir(), "firmwares/firmware_137");
        JsonObject stored = JsonParser.parseString(new String(Files.readAllBytes(firmware.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(137, stored.get("majorVersion").getAsInt());

        // the next sync asks only for firmwares newer than the newest one stored
        SyncService.startTask(app, token, SyncService.SyncTask.DownloadFirmware);
        Screens.runStartedServices();
        // Index 1 is the second run's request, because paired deleted the log. The request line is
        // the failure message.
        assertTrue(requests().get(1), requests().get(1).endsWith("last_modified=" + stored.get("modified").getAsLong()));
    }

    @Test
    public void aForbiddenReplyWipesTheAppData() throws Exception {
        logIn();
        Screens.runStartedServices();
        assertTrue(new File(app.getFilesDir(), "firmwares/firmware_137").exists());

        // the backend revokes the technician's token
        Files.write(new File(server.getDataDir(), "tokens.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        SyncService.startAllTasks(app, App.getInstance().getSerialNumber());
        Screens.runStartedServices();
        assertFalse(new File(app.getFilesDir(), "firmwares/firmware_137").exists());
        assertFalse(App.getInstance().getProjectsFile().exists());
        assertEquals(0, Realm.getDefaultInstance().where(AddressRecord.class).count());
        // The PIN-encrypted token is gone too, so no stored login is left.
        assertNull(App.getEncryptedToken(app));
        // the next start asks for a one-time code again
        OneTimeCode start = Screens.start(OneTimeCode.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launch screen stays open instead of moving on, because pairing is needed again.
        assertFalse(start.isFinishing());
    }

    @Test
    public void theAlarmRetriesAFailedSync() throws Exception {
        // With auto-schedule on, alarms the app sets fire as soon as the looper's clock passes
        // their time.
        ShadowAlarmManager.setAutoSchedule(true);
        logIn();
        // Stopping the server before the service runs makes the login's sync fail.
        server.stop();
        Screens.runStartedServices();
        assertEquals(Arrays.asList(false), broadcasts);
        // -1 means no sync has ever succeeded.
        assertEquals(-1, App.getInstance().getLastSynchronisedTime());

        // A new server listens on the port from the http.proxyPort system property and reuses the
        // old data folder, so the token and data still match.
        server = new BackendServer(Integer.getInteger("http.proxyPort"), server.getDataDir());
        server.start();
        // the app is in use, so the retry comes after a quarter of an hour
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        // At 14 minutes the alarm has not fired, so no service has been started yet.
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Screens.runStartedServices();
        // The failed first run, then the retried sync's true result and the false that follows it.
        assertEquals(Arrays.asList(false, true, false), broadcasts);
        assertTrue(App.getInstance().getLastSynchronisedTime() > 0);
    }

    @Test
    public void bootShowsANotificationForAMissingSync() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Before any sync has failed, a boot shows no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        String token = paired();
        // With the server down, the sync fails and is left marked as missing, which the next boot
        // reports.
        server.stop();
        SyncService.startAllTasks(app, token);
        Screens.runStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.sync_missing_notification_message), shadowOf(shown).getContentText());
        // Tapping the notification opens the OneTimeCode screen.
        assertEquals(OneTimeCode.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // the next sync takes it away
        SyncService.startAllTasks(app, token);
        // No service is run here, so starting the sync alone clears the notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void thePinAloneOpensTheStoredToken() throws Exception {
        String stored = AesCrypto.encrypt("1234", "VALID:token");
        assertEquals("VALID:token", AesCrypto.decrypt("1234", stored));
        // the key comes from the PIN only (salt = PIN eight times)
        assertEquals(stored, AesCrypto.encrypt("1234", "VALID:token"));
        // Other keys tried: two digits swapped, all zeros, and one digit longer.
        for (String other : new String[] {"1243", "0000", "12345"}) {
            try {
                // A wrong PIN must either throw or decrypt to text that lacks the "VALID:" prefix.
                assertFalse(AesCrypto.decrypt(other, stored).contains("VALID:"));
            } catch (GeneralSecurityException expected) {
                // a wrong key mostly breaks the padding
            }
        }
    }

    @Test
    public void queuedTasksRunFirstAndAnIOExceptionEndsTheRun() throws Exception {
        String token = paired();
        App.getInstance().savePulseSerials(new ArrayList<>(Arrays.asList(new DeviceSerials("12345678", "111", "222"))));
        // The single task is queued before the full run is started.
        SyncService.startTask(app, token, SyncService.SyncTask.UploadPulseSerials);
        SyncService.startAllTasks(app, token);
        Screens.runStartedServices();
        List<String> paths = paths();
        // The queued pulse upload goes first, then the full run begins with its downloads.
        assertEquals(Arrays.asList("POST /rest/app/pulse/12345678", "GET /rest/app/firmwares", "GET /rest/app/project"), paths.subList(0, 3));
        assertEquals(2, Collections.frequency(paths, "GET /rest/app/firmwares"));

        // a backend that drops every connection: the first task fails and no other one is tried
        server.stop();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Reuse-address lets the bind succeed soon after the stopped server releases the port.
        ServerSocket dropping = new ServerSocket();
        dropping.setReuseAddress(true);
        // Keeps trying the bind for up to 5000 ms until the old server has freed the port.
        Screens.waitFor(() -> {
            try {
                dropping.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort")));
                return true;
            } catch (IOException stillBound) {
                return false;
            }
        }, 5000);
        // Each connection is read for its request line and then closed without a reply, so the
        // app's call ends in an IOException. The loop ends when the closed server socket makes
        // accept throw.
        Thread accepting = new Thread(() -> {
            while (true) {
                try (Socket socket = dropping.accept()) {
                    seen.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accepting.start();
        List<String> messages = new ArrayList<>();
        // Collects the messages the app reports, so the failure text can be checked.
        App.getInstance().setListener(messages::add);
        // Clears the results of the first run, so only this run's broadcasts are counted.
        broadcasts.clear();
        try {
            SyncService.startAllTasks(app, token);
            Screens.runStartedServices();
        } finally {
            dropping.close();
            accepting.join(5000);
        }
        assertFalse(seen.isEmpty());
        for (String request : seen) {
            // Every request seen is the firmware download with its query, so no later task reached
            // the network.
            assertTrue(request, request.contains("/rest/app/firmwares?"));
        }
        assertEquals(Arrays.asList(false), broadcasts);
        assertNotEquals("", messages.get(0));
        // Already stopped above; null keeps tearDown from stopping it again.
        server = null;
    }

    @Test
    public void unchangedLimitsAreKeptOn304() throws Exception {
        String token = paired();
        SyncService.startTask(app, token, SyncService.SyncTask.DownloadLimits);
        Screens.runStartedServices();
        long modified = App.getInstance().getLimits().getModifiedTime();
        // Removing the stored sync time lets the assertion below prove that the 304 run wrote it
        // again.
        app.getSharedPreferences("ApplicationState", 0).edit().remove("LAST_SYNCHRONISED_TIME").commit();

        SyncService.startTask(app, token, SyncService.SyncTask.DownloadLimits);
        Screens.runStartedServices();
        // The second request sends the modified time from the first, so the backend can answer
        // 304.
        assertTrue(requests().get(1), requests().get(1).endsWith("modifiedTime=" + modified));
        // The three thresholds from the first download are kept when the answer is 304.
        assertEquals(3, App.getInstance().getLimits().getThresholds().size());
        // "not modified" counts as a successful sync
        assertTrue(App.getInstance().getLastSynchronisedTime() > 0);
    }

    /** The state after CreatePIN: paired, the token stored under PIN 2468, and in memory. */
    private String paired() throws Exception {
        // Pairs directly through the API with a one-time code, without the pairing screens.
        String token = RetrofitClient.getApi().getIdentity("234567891").execute().body();
        // The token is stored with a "VALID:" prefix, encrypted under PIN 2468.
        App.getInstance().setEncryptedToken(AesCrypto.encrypt("2468", "VALID:" + token));
        App.getInstance().reset();
        App.getInstance().setLogging(true);
        // The token is kept in memory as the selected serial, so tasks can run without the PIN
        // screen.
        App.getInstance().setSelectedSerial(token);
        // Deleting the log after pairing means index 0 of requests() is the first request a test
        // makes.
        Files.delete(new File(server.getDataDir(), "requests.log").toPath());
        return token;
    }

    /** From the launcher: the PIN screen, PIN 2468, OK, the main menu. */
    private void logIn() throws Exception {
        paired();
        // Clears the in-memory token, so the login has to decrypt it with the PIN.
        App.getInstance().setSelectedSerial(null);
        OneTimeCode start = Screens.start(OneTimeCode.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Login login = Screens.follow(start, Login.class);
        for (char digit : "2468".toCharArray()) {
            // Each PIN key is found by its tag, which is the digit itself.
            login.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
        login.okTapped(null);
        Screens.follow(login, MainMenu.class);
    }

    private List<String> requests() throws IOException {
        return Files.readAllLines(new File(server.getDataDir(), "requests.log").toPath());
    }

    private List<String> paths() throws IOException {
        // Strips everything from "?" on, so "GET /rest/app/limits?modifiedTime=5" becomes "GET
        // /rest/app/limits".
        return requests().stream().map(line -> line.replaceAll("\\?.*", "")).collect(Collectors.toList());
    }
}
