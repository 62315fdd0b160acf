/*
 * Opens each developer tool from DeveloperActivity, which starts from an explicit intent once the
 * meter firmware definition is stored. It then checks what each tool does: sending the access
 * level, manual frames, forgetting the dongle, version texts and the mailed log archive. open taps
 * a menu label and follows the screen that tap starts. run fills the manual input form and waits
 * for its output.
 */
package com.obronex.sonoapp.activity.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import app.bluetooth.BluetoothApp;
import app.director.bits.Device;

/** The developer tools, each from the developer menu, which only an explicit intent opens. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperJobsTest {
    private DeveloperActivity menu;

    @Before
    public void setUp() throws Exception {
        // The meter's firmware definition, as a sync stores it.
        try (Reader json = new FileReader("stubs/backend/data/firmwares/firmware_137.json")) {
            App.getInstance().saveFirmware(new Gson().fromJson(json, Device.class));
        }
        // Stored before the menu starts, so the tools find the meter's definition.
        menu = Screens.start(DeveloperActivity.class, new Intent(RuntimeEnvironment.getApplication(), DeveloperActivity.class));
    }

    private <T extends Activity> T open(int label, Class<T> type) {
        LoggedIn.tap(menu, label);
        return Screens.follow(menu, type);
    }

    @Test
    public void endUserAccessIsSentAndTheScreenCloses() {
        // The screen closes itself once the access level is sent; the test waits up to a limit of
        // 10000 for it to finish.
        EndUserAccessControl screen = open(R.string.label_end_user_access_level, EndUserAccessControl.class);
        screen.findViewById(R.id.bigButton_button).performClick();
        Screens.waitFor(screen::isFinishing, 10000);
    }

    /**
     * command is the spinner position: the tests use 0 to read, 1 to write and 2 to send a typed
     * command; the output is cleared first so that the wait only ends on text from this run.
     */
    private static String run(ManualInput screen, int command, String pid, String data, String code) {
        ((Spinner) screen.findViewById(R.id.command_spinner)).setSelection(command);
        ((TextView) screen.findViewById(R.id.pid)).setText(pid);
        ((TextView) screen.findViewById(R.id.data)).setText(data);
        ((TextView) screen.findViewById(R.id.custom_command)).setText(code);
        ((TextView) screen.findViewById(R.id.output)).setText("");
        screen.findViewById(R.id.bigButton_button).performClick();
        TextView output = screen.findViewById(R.id.output);
        Screens.waitFor(() -> output.getText().length() > 0, 10000);
        return output.getText().toString();
    }

    @Test
    public void manualInputReadsWritesAndSendsATypedFrame() {
        ManualInput screen = open(R.string.label_manual_input, ManualInput.class);
        // Read the serial number PID: GET_PID (0020 is GET_PIDS, 0000 GET_PID) and its reply 0001.
        String read = run(screen, 0, "21D41001", "", "");
        assertTrue(read, read.contains("request:\n\t00000000080110D421") && read.contains(" - reply:\n\t0001"));
        assertTrue(read, read.contains(" - data:\n\t0110D42153537777"));
        // A write at position 1 with text data; only the reply code is checked.
        String write = run(screen, 1, "21D44004", "There", "");
        assertTrue(write, write.contains(" - reply:\n\t0003"));
        // A typed command: the custom code appears in the request.
        String typed = run(screen, 2, "", "", "0011");
        assertTrue(typed, typed.contains("request:\n\t00001100") && typed.contains(" - reply:\n\t0012"));
        // a typed frame whose data is not hex is refused: nothing starts
        ((TextView) screen.findViewById(R.id.data)).setText("0x1G");
        screen.findViewById(R.id.bigButton_button).performClick();
        assertFalse(((com.obronex.sonoapp.view.BigButton) screen.findViewById(R.id.bigButton)).isSpinning());
    }

    @Test
    public void removeDonglePairingForgetsTheDongle() {
        // A dongle name is set first, so the null afterwards shows the screen cleared it.
        BluetoothApp.getInstance().setPreferredDongle("IR2BLE 7");
        RemoveDonglePairing screen = open(R.string.label_remove_dongle_pairing, RemoveDonglePairing.class);
        screen.findViewById(R.id.bigButton_button).performClick();
        assertNull(BluetoothApp.getInstance().getPreferredDongle());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void versionDetails() throws Exception {
        VersionDetails screen = open(R.string.label_full_version_details, VersionDetails.class);
        // The short version, the package's versionName plus its long version code, and the package
        // version with its suffix must agree with the installed app.
        assertEquals("1.21.1", ((TextView) screen.findViewById(R.id.developer_short_version)).getText().toString());
        android.content.pm.PackageInfo app = screen.getPackageManager().getPackageInfo(screen.getPackageName(), 0);
        assertEquals("1.21.1.3069", app.versionName + "." + app.getLongVersionCode());
        assertEquals("1.21.1.3069-13497f38", ((TextView) screen.findViewById(R.id.developer_package_version)).getText().toString());
    }

    @Test
    public void sendLogZipsTheLogsAndOffersAMail() throws Exception {
        // sono1.log is full: the next line moves it to sono2.log, and sono2.log to sono3.log
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        Files.write(new File(cache, "sono2.log").toPath(), "older\n".getBytes(StandardCharsets.UTF_8));
        // 256 KiB of spaces make sono1.log full, and a CRLF ends it.
        Files.write(new File(cache, "sono1.log").toPath(), ("newer" + " ".repeat(256 * 1024) + "\r\n").getBytes(StandardCharsets.UTF_8));
        // a meter session
        EndUserAccessControl session = open(R.string.label_end_user_access_level, EndUserAccessControl.class);
        // The session writes new lines to the log, which triggers the move of the files.
        session.findViewById(R.id.bigButton_button).performClick();
        Screens.waitFor(session::isFinishing, 10000);
        SendLog screen = open(R.string.label_send_log, SendLog.class);
        screen.findViewById(R.id.bigButton_button).performClick();
        // The screen starts a chooser whose EXTRA_INTENT is the mail, sent to the first address in
        // developer_emails.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(screen.getResources().getStringArray(R.array.developer_emails)[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip's first entry is the merged log, oldest first: sono2's line, then sono1's.
        try (ZipFile file = new ZipFile(zip.getPath())) {
            String log = new String(file.getInputStream(file.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log.startsWith("older\nnewer "));
            // the meter session's lines follow, with time, level and tag
            assertTrue(log.matches("(?s).*\n[-0-9]+ [:.0-9]+ I MockSonoBluetoothDevice: sending .*"));
            // String.split drops trailing empty strings, so a final newline adds no line: "a", a
            // newline, "b" and a newline split into 2.
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Log lines: " + log.split("\n").length + "\n"));
        }
    }
}
