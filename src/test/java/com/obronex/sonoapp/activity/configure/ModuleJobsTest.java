/*
 * Drives the module setup screens against the simulated meter and checks both what the pages show
 * and what they would send or did send. Each test has the meter firmware stored by the @Before
 * method and a module definition stored by open, which walks the menu to the page. Tests then edit
 * rows through tapRow, choose and touch. They either save and inspect the nested replies the
 * Bluetooth listener gathered in moduleReplies, or rebuild the outgoing frames with frames and
 * take them apart with command, nestedCommand and nestedPayload. The field setup holds the
 * controller of the page opened last, which follow pauses and the NB-IoT test resumes.
 */
package com.obronex.sonoapp.activity.configure;

import static com.obronex.sonoapp.activity.configure.ConfigureJobsTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.activity.configure.module.ModuleNBIoTDetails;
import com.obronex.sonoapp.activity.configure.module.ModuleNBIoTServerConfiguration;
import com.obronex.sonoapp.activity.configure.module.ModulePulseOutInstallationCheck;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

import app.bluetooth.BluetoothApp;
import app.bluetooth.BluetoothListener;
import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MappingEntry;
import app.meter.log.BaudRate;
import app.meter.log.PulseOutputType;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.Operation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;

/**
 * Module setup against the simulated meter: menu → configure → module setup, with the module the
 * meter reports chosen by the module definition the app has stored (files/firmwares). The page
 * rows are tapped; their android:onClick handlers reach ModuleSetup through the activity's own
 * context (robolectric.createActivityContexts, set for the test JVMs).
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    /**
     * Module identifiers; the tests use them only to name the stored definition file
     * MODULE_<id>_137, which decides the module the page shows.
     */
    static final String PULSE_OUT = "014C2606", PULSE_IN = "014C2608", NB_IOT = "014C2610", WIRELESS = "014C2628", WIRED = "014C2638";

    /** The nested module replies the meter handed on, in order. */
    private final List<CommandCode> moduleReplies = new ArrayList<>();
    /**
     * Controller of the page opened last; each open replaces it, so after a second open, as in the
     * wired test, follow and resume act on the new page only.
     */
    private ActivityController<ModuleSetup> setup;

    /** Stores the meter's firmware definition as a firmware download does. */
    @Before
    public void meterFirmware() throws Exception {
        store("firmware_137");
        // The listener records the command type of each response that carries a nested module
        // reply and ignores the rest, so meter-only replies never reach moduleReplies; tests clear
        // the list just before an action when they assert an exact sequence.
        BluetoothApp.getInstance().getBluetoothController().register(new BluetoothListener() {
            @Override
            public void onError(Operation operation) {
            }

            @Override
            public void onMessage(Response2 response) {
                if (response.getNested() != null) {
                    moduleReplies.add(response.getNested().getCommandType());
                }
            }
        });
    }

    /**
     * Reads a definition from the stub backend's firmware data, relative to the working directory;
     * a missing file fails the test with the reader's exception, and try-with-resources closes the
     * reader either way.
     */
    private static void store(String name) throws Exception {
        try (Reader json = new FileReader("stubs/backend/data/firmwares/" + name + ".json")) {
            App.getInstance().saveFirmware(new Gson().fromJson(json, Device.class));
        }
    }

    /** Plugs the module in (its definition stored), then menu → configure → module setup; waits for the page. */
    private ModuleSetup open(String module) throws Exception {
        // Starts from a fresh main menu; the overload below takes a menu the test built itself, as
        // the backend tests do with LoggedIn.menu().
        return open(module, Screens.start(MainMenu.class, new Intent()));
    }

    private ModuleSetup open(String module, MainMenu menu) throws Exception {
        // Stored before navigating, so the definition is in place when the page loads.
        store("MODULE_" + module + "_137");
        LoggedIn.tap(menu, R.string.activity_configure_main_title);
        ConfigureActivity configure = Screens.follow(menu, ConfigureActivity.class);
        LoggedIn.tap(configure, R.string.label_module_setup);
        // The configure screen only records the intent; building ModuleSetup from that same intent
        // with setup() runs create, start and resume, so the page sees whatever extras configure
        // put in it.
        Intent next = shadowOf(configure).getNextStartedActivity();
        assertEquals(ModuleSetup.class.getName(), next.getComponent().getClassName());
        setup = Robolectric.buildActivity(ModuleSetup.class, next).setup();
        // Loading runs after the page is up, so the page is ready only once its loading dialog has
        // closed; the wait fails after the limit of 20000.
        Screens.waitFor(() -> !setup.get().isLoadingDialogShowing(), 20000);
        return setup.get();
    }

    /** Follows the screen the module page started; the module setup goes to the background. */
    private <T extends Activity> T follow(Class<T> type) {
        // Pausing keeps the controller's lifecycle consistent with a real screen change, so a
        // later resume, as in the NB-IoT test, calls onResume on the page again.
        setup.pause();
        return Screens.follow(setup.get(), type);
    }

    /** In the open radio list, chooses the row at this position and confirms. */
    private static void choose(int position) {
        // getView with a null convertView builds a fresh row for that position; clicking its
        // radio_wrapper selects the entry as a user's tap would.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.radio_list);
        list.getAdapter().getView(position, null, list).findViewById(R.id.radio_wrapper).performClick();
        Screens.assertInWindow(dialog.findViewById(R.id.ok_button));
        dialog.findViewById(R.id.ok_button).performClick();
        // Idling the main looper runs what the OK click posted, so the row's new text is there for
        // the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap: down, then up. */
    private static void touch(View view) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState: both events
        // come at (1, 1) with zero times; used where a view opens its dialog on touch, as the
        // pulse-in value field does.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Works for any TextView, including EditText fields and row labels; the cast fails the test if
     * the id names another kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the big button and waits for its checkmark. */
    private static void save(Activity activity) {
        // The checkmark is looked up once before waiting; the save runs asynchronously, so the
        // test waits until the checkmark turns VISIBLE or the limit of 20000 passes.
        activity.findViewById(R.id.bigButton_button).performClick();
        View checkmark = activity.findViewById(R.id.checkmark);
        Screens.waitFor(() -> checkmark.getVisibility() == View.VISIBLE, 20000);
    }

    /** The frames the page's save would send, built as the session builds them (module mapping set). */
    private static List<byte[]> frames(ModuleSetup setup, Device module) {
        // moduleHandler is a private field of ModuleSetup, hence the reflection; renaming that
        // field makes this helper fail first.
        ModulePage page = ReflectionHelpers.getField(setup, "moduleHandler");
        MeterProfile profile = page.getState();
        // The mapping set here decides which identifiers the frames carry, which
        // pagesWriteWithTheModuleMapping checks with an altered module.
        profile.setMapping(module);
        List<byte[]> frames = new ArrayList<>();
        // buildRequest is called with indices 0, 1, 2 and so on, the current list size each time,
        // until it returns null; three frames means calls 0, 1 and 2 returned arrays and call 3
        // returned null.
        for (byte[] frame; (frame = profile.buildRequest(frames.size(), App.getInstance().getMeterDevice())) != null; ) {
            frames.add(frame);
        }
        return frames;
    }

    /**
     * Wraps the checked IOException so the read can run inside a stream lambda; a failed read
     * fails the test.
     */
    private static byte[] readAll(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int command(byte[] frame) {
        // Outer command code from bytes 1 and 2, big-endian and unsigned: bytes 0x00 and 0x11 give
        // 0x0011; the 0xff mask stops a byte such as 0x80 from sign-extending into a negative int.
        return ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
    }

    /** A MODULE_COMMAND frame carries the module's frame without its first byte. */
    private static int nestedCommand(byte[] frame) {
        // Asserts that the outer frame is a module command, then reads the nested command from
        // bytes 5 and 6 the same big-endian way.
        assertEquals(CommandCode.MODULE_COMMAND.getCode(), command(frame));
        return ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
    }

    private static byte[] nestedPayload(byte[] frame) {
        // The nested length sits in bytes 7 and 8 and counts four bytes that are not payload; the
        // payload starts at byte 9, so a length of 15 gives copyOfRange(frame, 9, 20), the 11
        // bytes the pulse-out test checks.
        int length = ((frame[7] & 0xff) << 8) | (frame[8] & 0xff);
        return Arrays.copyOfRange(frame, 9, 9 + length - 4);
    }

    @Test
    public void pulseOutSettingsAreSaved() throws Exception {
        // A freshly read module shows the default configuration switch on and the big button off,
        // since nothing yet differs from what was read.
        ModuleSetup setup = open(PULSE_OUT);
        assertEquals(setup.getString(R.string.module_014c2629), text(setup, R.id.module_name));
        CompoundButton defaults = setup.findViewById(R.id.config_pulse_out_configuration);
        assertTrue(defaults.isChecked());
        assertFalse(setup.getBigButton().isEnabled());

        // Any change of interval, here position 2, turns the default configuration switch off.
        tapRow(setup, R.id.config_pulse_out_update_interval);
        choose(2);
        assertFalse("a changed interval leaves the default configuration", defaults.isChecked());
        tapRow(setup, R.id.config_pulse_two_unit);
        choose(0);
        // the value a pulse takes whole numbers only, as it is written
        EditText value = setup.findViewById(R.id.value_per_pulse_two);
        value.setText("40000");
        assertFalse("the value a pulse is sent in 16 bits", setup.getBigButton().isEnabled());
        // The field is edited in place, as typing would edit it; it keeps digits only, so the 2.5
        // appended ends up as 25.
        value.getText().clear();
        value.getText().append("2.5");
        assertEquals("25", value.getText().toString());
        ((CompoundButton) setup.findViewById(R.id.config_pulse_two_output_enable)).setChecked(false);
        // The set-configuration reply from the module is what shows the edited settings reached
        // it.
        save(setup);

        assertTrue(moduleReplies.contains(CommandCode.PULSE_OUT_SET_CONFIGURATION_REPLY));
    }

    @Test
    public void pulseOutFrequencyAndOutputTypeAreWritten() throws Exception {
        ModuleSetup setup = open(PULSE_OUT);
        tapRow(setup, R.id.config_pulse_out_frequency);
        // Position 1 of the frequency list is the 2 Hz entry the label check expects.
        choose(1);
        assertEquals(setup.getString(R.string.activity_configure_module_pulse_out_frequency_2_hz), text(setup, R.id.config_pulse_out_frequency));
        // the module drives both output kinds and has no valve control: heat and cool are offered
        tapRow(setup, R.id.config_pulse_one_type);
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.radio_list)).getAdapter().getCount());
        choose(1);
        assertEquals(setup.getString(R.string.activity_configure_module_pulse_out_output_type_cool), text(setup, R.id.config_pulse_one_type));

        // 2 Hz, 15 s, own configuration; output one now cool (unit and 1 a pulse kept), output two as read
        byte[] payload = nestedPayload(frames(setup, App.getInstance().getModuleDevice()).get(0));
        // Read from the first frame the page would send, before any save, so the bytes reflect the
        // edits rather than a reply.
        assertArrayEquals(new byte[]{2, 0x0F, 2, 2, 4, 1, 0, 2, 2, 10, 0}, payload);
        // Saving afterwards checks that the same settings reach the module.
        save(setup);
        assertTrue(moduleReplies.contains(CommandCode.PULSE_OUT_SET_CONFIGURATION_REPLY));
    }

    @Test
    public void installationCheckSendsPulseCounts() throws Exception {
        ModuleSetup setup = open(PULSE_OUT);
        LoggedIn.tap(setup, R.string.label_check_installation);
        // follow pauses the module page, because the installation check now takes the screen.
        ModulePulseOutInstallationCheck check = follow(ModulePulseOutInstallationCheck.class);
        // Output one shows pulse controls, and this module shows no valve controls for output two.
        assertEquals(View.VISIBLE, check.findViewById(R.id.pulse_one_type_pulse).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.pulse_two_type_valve).getVisibility());
        ((EditText) check.findViewById(R.id.pulse_one_pulses)).setText("5");
        // Cleared after navigation so replies from loading the pages are not counted; the
        // assertion then expects exactly one test reply.
        moduleReplies.clear();
        save(check);

        assertEquals(Arrays.asList(CommandCode.PULSE_OUT_TEST_REPLY), moduleReplies);
    }

    /** With a module whose firmware has valve control; the types are handed on as the pulse-out page does. */
    @Test
    public void installationCheckSwitchesTheValve() throws Exception {
        // Only the module definition is stored and no module page is opened, so the output types
        // come from the intent extras rather than from a read.
        store("MODULE_" + WIRELESS + "_137");
        MainMenu menu = Screens.start(MainMenu.class, new Intent());
        // Output two as ValveNc makes the check screen hide that output's pulse controls in favour
        // of the valve choice.
        menu.startActivity(new Intent(menu, ModulePulseOutInstallationCheck.class)
                .putExtra("PulseOneType", PulseOutputType.Heat).putExtra("PulseTwoType", PulseOutputType.ValveNc));
        ModulePulseOutInstallationCheck check = Screens.follow(menu, ModulePulseOutInstallationCheck.class);
        assertEquals(View.GONE, check.findViewById(R.id.pulse_two_type_pulse).getVisibility());
        ((RadioButton) check.findViewById(R.id.pulse_two_valve_close)).setChecked(true);
        moduleReplies.clear();
        save(check);

        // The list order is the order of the module's replies: the pulse test comes before the
        // valve switch.
        assertTrue(App.getInstance().getModuleDevice().hasFeature(Feature.ModulePulseOutWithValveControl));
        assertEquals(Arrays.asList(CommandCode.PULSE_OUT_TEST_REPLY, CommandCode.VALVE_CONTROL_REPLY), moduleReplies);
    }

    @Test
    public void pulseInputSerialsAreSavedAndSynced() throws Exception {
        // The stub backend serves from a temporary directory; uploads land under its data dir,
        // which the end of the test reads back.
        BackendServer server = Backend.start(Files.createTempDirectory("backend").toFile());
        try {
            // the module's firmware has its own M-Bus address for each input
            ModuleSetup setup = open(PULSE_IN, LoggedIn.menu());
            assertEquals(setup.getString(R.string.module_014c2611), text(setup, R.id.module_name));
            // Input one enabled, with 2.5 a pulse and its own address; input two disabled; all as
            // read from the simulated module.
            assertTrue(((CompoundButton) setup.findViewById(R.id.pulse_in_enabled_one)).isChecked());
            assertFalse(((CompoundButton) setup.findViewById(R.id.pulse_in_enabled_two)).isChecked());
            assertEquals("2.5", text(setup, R.id.pulse_in_value_per_pulse_one));
            assertEquals("12345678", text(setup, R.id.pulse_in_mbus_secondary_address_one));

            // the value a pulse is chosen in its dialog, which a touch opens
            touch(setup.findViewById(R.id.pulse_in_value_per_pulse_one));
            Dialog values = ShadowDialog.getLatestDialog();
            // Picks the 10 entry and confirms; idling lets the dialog's result reach the field,
            // which now differs from the read value and so enables the button.
            values.findViewById(R.id.configure_pulse_10_container).performClick();
            values.findViewById(R.id.configure_pulse_dialog_ok_button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("10", text(setup, R.id.pulse_in_value_per_pulse_one));
            assertTrue(setup.getBigButton().isEnabled());

            ((EditText) setup.findViewById(R.id.pulse_in_mbus_secondary_address_one)).setText("87654321");
            // The new secondary address for input one is checked after the save in three places:
            // the module reply, the app's stored pulse serials and the backend uploads.
            save(setup);
            assertTrue(moduleReplies.contains(CommandCode.PULSE_IN_SET_CONFIGURATION_REPLY));
            assertFalse("saved values are the new baseline", setup.getBigButton().isEnabled());
            assertEquals("87654321", App.getInstance().getPulseSerials().get(0).getPulseSerialOne());

            // Running the started services performs the sync that sends the stored serial to the
            // backend.
            Screens.runStartedServices();
            StringBuilder uploads = new StringBuilder();
            // Each regular file under uploads is appended as its path followed by its contents, so
            // a failing check prints everything that was uploaded.
            try (Stream<Path> files = Files.walk(new File(server.getDataDir(), "uploads").toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> uploads.append(f).append(new String(readAll(f))));
            }
            assertTrue(uploads.toString(), uploads.toString().contains("pulse") && uploads.toString().contains("87654321"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void nbIotServerConfigurationIsDownloadedAndTheModuleConnects() throws Exception {
        File data = Files.createTempDirectory("backend").toFile();
        BackendServer server = Backend.start(data);
        try {
            ModuleSetup setup = open(NB_IOT, LoggedIn.menu());
            // With no server configuration downloaded yet, the status row shows the error text and
            // saving stays off.
            assertEquals(setup.getString(R.string.activity_configure_module_nbiot_server_configuration_error), text(setup, R.id.config_nbiot_server_status_text));
            assertFalse(setup.getBigButton().isEnabled());

            // The status row opens the server configuration screen; its big button starts the
            // download as a service, runStartedServices executes it, and the host name field fills
            // once the download is done.
            setup.findViewById(R.id.config_nbiot_server_status).performClick();
            ModuleNBIoTServerConfiguration configuration = follow(ModuleNBIoTServerConfiguration.class);
            configuration.findViewById(R.id.bigButton_button).performClick();
            Screens.runStartedServices();
            Screens.waitFor(() -> text(configuration, R.id.server_host_name).length() > 0, 20000);
            // The local variable setup is the activity and shadows the field, so this.setup is the
            // controller; resuming it lets the page show the downloaded configuration as OK.
            this.setup.resume();
            assertEquals(setup.getString(R.string.activity_configure_module_nbiot_server_configuration_ok), text(setup, R.id.config_nbiot_server_status_text));

            // Cleared so that only replies from this save count; containsAll ignores their order
            // and any extra replies.
            moduleReplies.clear();
            save(setup);
            assertEquals(setup.getString(R.string.activity_configure_module_nbiot_connection_status_connected), text(setup, R.id.config_nbiot_connection_status));
            assertEquals(25, ((ProgressBar) setup.findViewById(R.id.config_nbiot_signal_level)).getProgress());
            assertTrue(moduleReplies.containsAll(Arrays.asList(CommandCode.NB_IOT_SET_SERVER_CONFIGURATION_REPLY,
                    CommandCode.NB_IOT_CONNECT_REPLY, CommandCode.NB_IOT_STATUS_INFORMATION_REPLY)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void nbIotDetailsShowTheModuleStatus() throws Exception {
        ModuleSetup setup = open(NB_IOT);
        // The details screen loads the status when its big button is tapped; save waits for the
        // checkmark before the fields are read.
        LoggedIn.tap(setup, R.string.label_details);
        ModuleNBIoTDetails details = follow(ModuleNBIoTDetails.class);
        save(details);

        assertEquals(details.getString(R.string.activity_configure_module_nbiot_details_status_completed), text(details, R.id.nbiot_details_status));
        // Both values are shown with two decimals.
        assertEquals("3.60", text(details, R.id.nbiot_details_battery_voltage_value));
        assertEquals("-85.00", text(details, R.id.nbiot_details_avg_csq_value));
    }

    @Test
    public void wirelessMbusSettingsAreSaved() throws Exception {
        ModuleSetup setup = open(WIRELESS);
        assertEquals(setup.getString(R.string.module_014c2609), text(setup, R.id.module_name));
        // The values read from the simulated module before any edit.
        assertEquals(setup.getString(R.string.activity_configure_module_setup_telegram_custom), text(setup, R.id.config_setting));
        assertEquals(setup.getString(R.string.activity_configure_module_setup_radio_auto), text(setup, R.id.config_setting_radio));
        assertEquals(setup.getString(R.string.activity_configure_module_setup_wireless_modes_T1), text(setup, R.id.config_setting_wireless_modes));
        assertEquals(setup.getString(R.string.activity_configure_module_setup_sending_interval_15m), text(setup, R.id.config_setting_transmission_interval));

        // Choosing walk-by at position 0 also moves the transmission interval from 15m to 2m, so a
        // telegram preset sets the interval too.
        tapRow(setup, R.id.config_setting);
        choose(0);
        assertEquals(setup.getString(R.string.activity_configure_module_wireless_config_walk_by), text(setup, R.id.config_setting_telegram));
        assertEquals(setup.getString(R.string.activity_configure_module_setup_sending_interval_2m), text(setup, R.id.config_setting_transmission_interval));
        tapRow(setup, R.id.config_setting_wireless_modes);
        choose(1);
        assertEquals(setup.getString(R.string.activity_configure_module_setup_wireless_modes_N1), text(setup, R.id.config_setting_wireless_modes));
        // the mode byte (N1) follows the radio, diagnostics and encryption bytes that are sent
        byte[] payload = nestedPayload(frames(setup, App.getInstance().getModuleDevice()).get(0));
        // The flag word is the payload's first four bytes, little-endian; bit 0x08 must be set,
        // and each set bit among 0x01, 0x02 and 0x04 puts one more byte before the mode byte, so
        // with 0x01 and 0x04 set the mode byte is payload[6], and it must be 1 after choosing
        // position 1.
        int flags = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(0x08, flags & 0x08);
        assertEquals(1, payload[4 + Integer.bitCount(flags & 0x07)]);
        save(setup);

        assertTrue(moduleReplies.contains(CommandCode.MODULE_WMBUS_CONFIGURE_REPLY));
    }

    /** A module reply without the address and record values, as on a read after a save, keeps the values read before. */
    @Test
    public void wirelessReplyWithoutTheAddressKeepsTheSettings() throws Exception {
        ModuleSetup setup = open(WIRELESS);
        ModulePage page = ReflectionHelpers.getField(setup, "moduleHandler");
        String address = text(setup, R.id.config_setting_secondary_address);
        // A bare GET_PIDS_REPLY wrapped as a module response, each frame losing its first byte as
        // module frames do; the page must refuse it because it holds no address or record values.
        byte[] nested = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.GET_PIDS_REPLY));
        byte[] frame = ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.REQUEST_MODULE_RESPONSE_REPLY, nested));
        assertFalse(page.acceptsReply(8, new Response2(frame, App.getInstance().getMeterDevice(), null, App.getInstance().getModuleDevice(), null, 8)));
        // Dismissing the dialog makes the page redraw its rows, which must still show what the
        // first read gave.
        page.onDialogDismissed();
        assertEquals(address, text(setup, R.id.config_setting_secondary_address));
        assertEquals(setup.getString(R.string.activity_configure_module_setup_sending_interval_15m), text(setup, R.id.config_setting_transmission_interval));
    }

    @Test
    public void wiredMbusSettingsAreSaved() throws Exception {
        ModuleSetup setup = open(WIRED);
        assertEquals(setup.getString(R.string.module_014c2607), text(setup, R.id.module_name));
        // The wired module as read: primary address 3 and the default telegram.
        assertEquals("3", text(setup, R.id.address_primary_value));
        assertEquals(setup.getString(R.string.activity_configure_module_setup_telegram_default), text(setup, R.id.config_setting_telegram));

        tapRow(setup, R.id.config_setting_baud_rate);
        // Position 3 of the baud rate list, which reads back as 9600 after the page is reopened.
        choose(3);
        save(setup);

        assertTrue(moduleReplies.contains(CommandCode.CHANGE_WIRED_BAUDRATE_REPLY));
        // A second open starts a new menu and page and replaces the controller in the field, so
        // the rate shown now comes from a fresh read of the module.
        setup = open(WIRED);
        assertEquals(setup.getString(BaudRate.RATE9600.getLocalizedName()), text(setup, R.id.config_setting_baud_rate));
    }

    @Test
    public void forceUpdateAsksTheModule() throws Exception {
        ModuleSetup setup = open(WIRED);
        // the update is offered while there is something to save
        tapRow(setup, R.id.config_setting_baud_rate);
        choose(3);
        moduleReplies.clear();
        // bigButton_rightButton is the force update action; the loading dialog is already up when
        // the click returns, and the test waits for it to close before reading the replies.
        setup.findViewById(R.id.bigButton_rightButton).performClick();
        assertTrue(setup.isLoadingDialogShowing());
        Screens.waitFor(() -> !setup.isLoadingDialogShowing(), 20000);

        // Exactly one reply: the force update, with nothing else sent.
        assertEquals(Arrays.asList(CommandCode.MODULE_FORCE_UPDATE_REPLY), moduleReplies);
    }

    /** Nothing in the app starts this screen; it is reached by an explicit intent. */
    @Test
    public void pulseValuesAreEditedOnTheModule() throws Exception {
        // Started directly from a menu; the screen reads the module values first, so the test
        // waits for its loading dialog to close.
        MainMenu menu = Screens.start(MainMenu.class, new Intent());
        menu.startActivity(new Intent(menu, ModuleSetupEditPulse.class));
        ModuleSetupEditPulse edit = Screens.follow(menu, ModuleSetupEditPulse.class);
        Screens.waitFor(() -> !edit.isLoadingDialogShowing(), 20000);
        // the module's values: input one 12.345678 m3 at 2500 a pulse
        assertEquals("12", text(edit, R.id.meter_value_one_value));
        assertEquals("2500", text(edit, R.id.pulse_value_one_value));
        ((EditText) edit.findViewById(R.id.meter_value_one_value)).setText("");
        // With meter value one empty, the click must not start the big button's spinner, so
        // nothing is sent.
        edit.findViewById(R.id.bigButton_button).performClick();
        assertFalse("an empty meter value is not sent", ((BigButton) edit.findViewById(R.id.bigButton)).isSpinning());
        ((EditText) edit.findViewById(R.id.meter_value_one_value)).setText("12");
        ((EditText) edit.findViewById(R.id.pulse_value_one_value)).setText("10");
        ((EditText) edit.findViewById(R.id.meter_value_two_value)).setText("3");
        ((EditText) edit.findViewById(R.id.pulse_value_two_value)).setText("1");
        // Both inputs are filled; the save sends one write per input, and each is answered with
        // the same reply type.
        moduleReplies.clear();
        save(edit);

        // the module reads both writes as its own commands
        assertEquals(Arrays.asList(CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN_REPLY,
                CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN_REPLY), moduleReplies);
    }

    @Test
    public void pagesWriteWithTheModuleMapping() throws Exception {
        ModuleSetup setup = open(WIRED);
        // Sets primary address 17 through its dialog; idling applies the dialog's result to the
        // page.
        tapRow(setup, R.id.address_primary_value);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_primary_address)).setText("17");
        dialog.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();

        // a module whose PID for the primary address differs from the meter's
        Device module = new Gson().fromJson(new Gson().toJson(App.getInstance().getModuleDevice()), Device.class);
        // A Gson round trip gives a separate Device, so changing its mapping leaves the app's
        // module device as it was; the primary address is mapped to an identifier the meter does
        // not use.
        module.getMapping().put("PrimaryDeviceAddress", new MappingEntry("0x31044033", 3));
        List<byte[]> frames = frames(setup, module);

        // The first frame is a SET_PID for the module, with a payload of the mapped identifier in
        // four little-endian bytes followed by address 17; the second frame asks the meter for the
        // module's response.
        assertEquals(CommandCode.SET_PID.getCode(), nestedCommand(frames.get(0)));
        assertEquals(0x31044033, ByteBuffer.wrap(nestedPayload(frames.get(0))).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(17, nestedPayload(frames.get(0))[4]);
        assertEquals(CommandCode.REQUEST_MODULE_RESPONSE.getCode(), command(frames.get(1)));
    }

    @Test
    public void aesKeyOfWrongLengthIsRefused() throws Exception {
        ModuleSetup setup = open(WIRELESS);
        tapRow(setup, R.id.config_setting_aes_encryption);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText key = dialog.findViewById(R.id.aes_key_input);
        View ok = dialog.findViewById(R.id.ok_button);
        // A 31-character key keeps OK disabled; the 32 hex characters below, 16 bytes, enable it.
        key.setText("00112233445566778899AABBCCDDEEF");
        assertFalse(ok.isEnabled());
        key.setText("00112233445566778899AABBCCDDEEFF");
        assertTrue(ok.isEnabled());
        ok.performClick();
        ShadowLooper.idleMainLooper();

        // Payload: a four-byte flag word equal to 0x20, then the 16 key bytes, 20 bytes in all, so
        // the last key byte 0xFF sits at index 4 + 15 = 19.
        byte[] payload = nestedPayload(frames(setup, App.getInstance().getModuleDevice()).get(0));
        assertEquals(0x20, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals((byte) 0xFF, payload[4 + 15]);
        assertEquals(20, payload.length);
    }

    @Test
    public void telegramRegisterSetsAreWritten() throws Exception {
        ModuleSetup setup = open(WIRELESS);
        // Walk-by at position 0, the telegram whose record list is checked below.
        tapRow(setup, R.id.config_setting);
        choose(0);

        // the meter has extended M-Bus records: the configuration leaves them out (flag 0x40), and
        // walk-by's energy, volume, time, factory hours and first month log follow, sorted
        List<byte[]> frames = frames(setup, App.getInstance().getModuleDevice());
        // Frame 0's flag word must have bit 0x40 clear; frame 2 carries the record list as
        // SET_MBUS_RECORDS.
        assertEquals(0, ByteBuffer.wrap(nestedPayload(frames.get(0))).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0x40);
        assertEquals(CommandCode.SET_MBUS_RECORDS.getCode(), nestedCommand(frames.get(2)));
        assertArrayEquals(new byte[]{1, 2, 9, 10, 0x13}, nestedPayload(frames.get(2)));
    }
}
