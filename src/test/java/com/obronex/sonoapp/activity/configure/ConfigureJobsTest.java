/*
 * Tests the configure screens against the simulated meter served through Backend.Rule. Most tests
 * open a screen from the configure menu, check what it read from the meter, change a setting
 * through row taps and dialogs, save with the big button, then reopen the screen to read the value
 * back. readMeter reads raw PIDs straight over the Bluetooth controller to check what was written.
 * Two tests use a bare Activity and need no meter: the address dialog's range checks and the
 * 24-byte tariff record. The configure and screen fields carry navigation state between helper
 * calls within one test.
 */
package com.obronex.sonoapp.activity.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.activity.base.DialogAndWarningActivity;
import com.obronex.sonoapp.activity.configure.dialog.AddressDialog;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.view.BigButton;

import app.bluetooth.BluetoothApp;
import app.bluetooth.BluetoothController;
import app.bluetooth.BluetoothListener;
import app.director.bits.MeterParameter;
import app.meter.log.BaudRate;
import app.meter.log.LimitSource;
import app.meter.protocol.Response2;
import app.reader.command.PidListCommand;
import app.ui.fragment.TariffConfigurationFragment;
import meter.reading.MeterValueReader;
import meter.reading.Operation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The configure jobs on the simulated meter, each from the main menu: configure → screen, read the
 * meter's setting, change it, save, and open the screen again to read it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureJobsTest {
    /**
     * Provides the backend the login sync and the simulated meter rely on.
     */
    @Rule
    public Backend.Rule backend = new Backend.Rule();
    /**
     * Created on the first configureMenu call and kept for the rest of the test.
     */
    private ActivityController<ConfigureActivity> configure;
    /**
     * The configure child screen currently open, or null when the configure menu is in front.
     */
    private ActivityController<? extends Activity> screen;

    /**
     * The app-wide controller shared by every screen and by readMeter.
     */
    private static BluetoothController link() {
        return BluetoothApp.getInstance().getBluetoothController();
    }

    /** Back to the configure menu (from the menu after login, the first time). */
    private ConfigureActivity configureMenu() throws Exception {
        // The first call logs in, syncs and opens the configure menu. Later calls only go back
        // from an open screen, and return at once when none is open.
        if (configure == null) {
            MainMenu menu = LoggedIn.menu();
            // Login finished itself on the way to the menu; Android pauses it, which takes it off
            // the meter link.
            List<BluetoothListener> listeners = ReflectionHelpers.getField(link(), "listeners");
            // Iterates over a copy because unregister changes the list being walked. Each listener
            // is cast to Activity, so anything else registered here would throw.
            for (BluetoothListener listener : new ArrayList<>(listeners)) {
                if (((Activity) listener).isFinishing()) {
                    link().unregister(listener);
                }
            }
            // The login's sync brings the meter and module definitions.
            Screens.runStartedServices();
            LoggedIn.tap(menu, R.string.activity_configure_main_title);
            // Opened with no parent controller, since the menu is the first screen in this chain.
            configure = LoggedIn.open(menu, null, ConfigureActivity.class);
        } else if (screen != null) {
            LoggedIn.back(screen, configure);
            // Cleared so the next call does not try to go back a second time.
            screen = null;
        }
        return configure.get();
    }

    /** Configure → the entry with this label; waits until the screen has read the meter. */
    private <T extends Activity> T open(int label, Class<T> type) throws Exception {
        // configureMenu first closes any open screen, so open can be called repeatedly within a
        // test.
        LoggedIn.tap(configureMenu(), label);
        screen = LoggedIn.open(configure.get(), configure, type);
        T activity = type.cast(screen.get());
        // Screens of this base class show a loading dialog while they read the meter; waiting up
        // to 15 s for it to close means the values are on screen. Other screens are returned at
        // once.
        if (activity instanceof DialogAndWarningActivity) {
            Screens.waitFor(() -> !((DialogAndWarningActivity) activity).isLoadingDialogShowing(), 15000);
        }
        return activity;
    }

    /** Reads PIDs from the meter as the screens do, from the configure menu. */
    private MeterValueReader readMeter(MeterParameter... fields) throws Exception {
        // Registers a temporary listener, requests the given PIDs with the configure menu as
        // context, waits up to 15 s for the first reply, then unregisters so later steps don't
        // collect replies. Only the first reply is parsed. A meter error throws AssertionError
        // from onError. The configureMenu call also closes any open screen first.
        List<Response2> replies = new ArrayList<>();
        BluetoothListener listener = new BluetoothListener() {
            @Override
            public void onError(Operation operation) {
                throw new AssertionError(operation);
            }

            @Override
            public void onMessage(Response2 response) {
                replies.add(response);
            }
        };
        link().register(listener);
        link().requestConnection(new PidListCommand(fields), configureMenu());
        Screens.waitFor(() -> !replies.isEmpty(), 15000);
        link().unregister(listener);
        return MeterValueReader.forDevice(replies.get(0));
    }

    /** Taps the big button and waits for its checkmark. */
    private static void save(Activity activity) {
        // A save counts as done only when the checkmark appears, within 15 s.
        activity.findViewById(R.id.bigButton_button).performClick();
        View checkmark = activity.findViewById(R.id.checkmark);
        Screens.waitFor(() -> checkmark.getVisibility() == View.VISIBLE, 15000);
    }

    private static boolean on(Activity activity, int imageId) {
        ImageView image = activity.findViewById(imageId);
        // The radio state is read from the image resource the row shows, not from a checkable
        // widget.
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.btn_radio_on;
    }

    /** Taps the row that holds this view, as a person taps a settings row. */
    static void tapRow(Activity activity, int id) {
        // Climbs from the view to the first ancestor with a click listener. If none has one, the
        // walk leaves the view tree and the cast or call fails with an exception.
        View row = activity.findViewById(id);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idles so dialogs or state changes posted by the click happen before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }

    /** In the open list dialog, taps this view of the row at this position, then OK. */
    private static void pick(int listId, int position, int targetId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(listId);
        // The row is inflated fresh; tapping its target view selects it, and OK in the same dialog
        // confirms.
        list.getAdapter().getView(position, null, list).findViewById(targetId).performClick();
        dialog.findViewById(R.id.ok_button).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firmwareCheckShowsMeterAndModule() throws Exception {
        FirmwareCheck screen = open(R.string.label_firmware_check, FirmwareCheck.class);

        assertEquals("SSwwaauuyyyy", text(screen, R.id.configure_firmware_check_serial_number_value));
        assertEquals("014Uxxxx", text(screen, R.id.configure_firmware_check_code_number_value));
        // the meter's own firmware, not its module's
        assertEquals("014C2624", text(screen, R.id.configure_firmware_check_firmware_name_value));
        assertEquals("Connected", text(screen, R.id.configure_firmware_check_module_connection_status_value));
        // The simulated module answers from the meter's own table.
        assertEquals("SSwwaauuyyyy", text(screen, R.id.configure_firmware_check_module_serial_number_value));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.module_values).getVisibility());
    }

    @Test
    public void unitsAreWrittenAndReadBack() throws Exception {
        Units units = open(R.string.label_units, Units.class);
        // The simulated meter starts in MWh and l/h.
        assertTrue(on(units, R.id.configure_units_mwh_checkbox));
        assertTrue(on(units, R.id.configure_units_lh_checkbox));

        // Switches energy to GJ and flow to m³/h before saving.
        tapRow(units, R.id.configure_units_gj_checkbox);
        tapRow(units, R.id.configure_units_m3h_checkbox);
        save(units);

        units = open(R.string.label_units, Units.class);
        assertTrue(on(units, R.id.configure_units_gj_checkbox));
        assertTrue(on(units, R.id.configure_units_m3h_checkbox));
    }

    @Test
    public void communicationSetupIsWrittenAndReadBack() throws Exception {
        CommunicationSetup screen = open(R.string.label_communication_setup, CommunicationSetup.class);
        assertEquals("3", text(screen, R.id.address_primary_value));
        assertEquals(screen.getString(R.string.activity_configure_communication_setup_2400), text(screen, R.id.config_setting_baud_rate));
        // Save stays disabled until a setting differs from what was read.
        assertFalse(screen.findViewById(R.id.bigButton).isEnabled());

        tapRow(screen, R.id.address_primary_value);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_primary_address)).setText("42");
        ((EditText) dialog.findViewById(R.id.dialog_secondary_address)).setText("12345678");
        ((EditText) dialog.findViewById(R.id.dialog_cjt_address)).setText("00000000654321");
        dialog.findViewById(R.id.ok_button).performClick();
        tapRow(screen, R.id.config_setting_baud_rate);
        Screens.assertInWindow(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        // Selects by enum ordinal, so the list's rows must follow BaudRate's declaration order.
        pick(R.id.radio_list, BaudRate.RATE9600.ordinal(), R.id.radio_wrapper);
        tapRow(screen, R.id.config_setting_telegram);
        // Turning on the first telegram switch makes the saved telegram read back as custom.
        pick(R.id.toggle_list, 0, R.id.telegram_switch);
        ShadowLooper.idleMainLooper();
        save(screen);

        screen = open(R.string.label_communication_setup, CommunicationSetup.class);
        assertEquals("42", text(screen, R.id.address_primary_value));
        assertEquals("12345678", text(screen, R.id.address_secondary_value));
        assertEquals("00000000654321", text(screen, R.id.address_cjt_value));
        assertEquals(screen.getString(R.string.activity_configure_communication_setup_9600), text(screen, R.id.config_setting_baud_rate));
        assertEquals(screen.getString(R.string.activity_configure_module_setup_telegram_custom), text(screen, R.id.config_setting_telegram));
    }

    /**
     * The simulated meter's firmware (014C2624 1.06.00) has the Tariff feature: the screen reads the
     * tariff record, a changed limit is written and read back.
     */
    @Test
    public void tariffIsWrittenAndReadBack() throws Exception {
        TariffActivity screen = open(R.string.label_tariff, TariffActivity.class);
        // The simulated meter's stored upper limit for tariff one.
        assertEquals("25.0", text(screen, R.id.txt_upper_limit_one));
        assertFalse(screen.findViewById(R.id.bigButton).isEnabled());

        tapRow(screen, R.id.menu_upper_limit_one);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.limit_value_input)).setText("30.5");
        dialog.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        save(screen);

        screen = open(R.string.label_tariff, TariffActivity.class);
        assertEquals("30.5", text(screen, R.id.txt_upper_limit_one));
    }

    /** The bifunctional settings need a bifunctional meter; the simulated one heats only, so the screen says so and closes. */
    @Test
    public void bifunctionalOnlyOnMetersThatHaveIt() throws Exception {
        // The alert is shown while the screen opens; dismissing it must finish the screen.
        Activity screen = open(R.string.label_bifunctional_meter, BifunctionalMeterActivity.class);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void supplyReturnIsWrittenAndReadBack() throws Exception {
        SupplyReturn screen = open(R.string.label_supply_return, SupplyReturn.class);
        assertTrue(on(screen, R.id.configure_supply_return_return_checkbox));
        // The reminder stays hidden while return is chosen and appears once supply is tapped.
        assertEquals(View.GONE, screen.findViewById(R.id.activity_configure_main_supply_return_reminder).getVisibility());
        tapRow(screen, R.id.configure_supply_return_supply_checkbox);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_configure_main_supply_return_reminder).getVisibility());
        save(screen);

        screen = open(R.string.label_supply_return, SupplyReturn.class);
        assertTrue(on(screen, R.id.configure_supply_return_supply_checkbox));
    }

    @Test
    public void dateAndTimeTakesThePhonesTime() throws Exception {
        DateAndTime screen = open(R.string.label_date_and_time, DateAndTime.class);
        // The right-hand button sets the phone's time before the save.
        screen.findViewById(R.id.bigButton_rightButton).performClick();
        save(screen);
        // Taken after the save; the minute comparison allows 1 minute of difference. For example,
        // saved at 10:59:59 and read back at 11:00, 659 against 660 still passes.
        Calendar now = Calendar.getInstance();

        screen = open(R.string.label_date_and_time, DateAndTime.class);
        DatePicker date = screen.findViewById(R.id.datePicker);
        TimePicker time = screen.findViewById(R.id.timePicker);
        assertEquals(now.get(Calendar.YEAR), date.getYear());
        assertEquals(now.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), time.getHour() * 60 + time.getMinute(), 1);
    }

    @Test
    public void accessLevelSwitchesToEndUser() throws Exception {
        AccessLevel screen = open(R.string.label_access_level, AccessLevel.class);
        assertTrue(on(screen, R.id.configure_access_level_installation_checkbox));
        tapRow(screen, R.id.configure_access_level_end_user_checkbox);
        save(screen);

        screen = open(R.string.label_access_level, AccessLevel.class);
        assertTrue(on(screen, R.id.configure_access_level_end_user_checkbox));
        assertEquals(screen.getString(R.string.activity_configure_access_level_currently_end_user),
                text(screen, R.id.activity_configure_access_level_description));
        assertFalse(screen.findViewById(R.id.bigButton).isEnabled());
    }

    @Test
    public void batteryResetClosesTheScreen() throws Exception {
        ResetBattery screen = open(R.string.label_reset_battery, ResetBattery.class);
        screen.findViewById(R.id.bigButton_button).performClick();
        Screens.waitFor(screen::isFinishing, 15000);
    }

    @Test
    public void accountingDateIsWrittenAndReadBack() throws Exception {
        Accounting screen = open(R.string.label_accounting_date, Accounting.class);
        DatePicker picker = screen.findViewById(R.id.datePicker);
        // Moves five months on with wraparound, for example November (10) becomes April (3). Day
        // 28 exists in every month, so any result is a valid date.
        int month = (picker.getMonth() + 5) % 12;
        picker.updateDate(picker.getYear(), month, 28);
        save(screen);

        screen = open(R.string.label_accounting_date, Accounting.class);
        picker = screen.findViewById(R.id.datePicker);
        assertEquals(month, picker.getMonth());
        assertEquals(28, picker.getDayOfMonth());

        // 29 February has no day in the written year (1970): nothing is written, not 1 March
        picker.updateDate(2028, Calendar.FEBRUARY, 29);
        // Nothing is written here, so no checkmark comes; the wait ends when the button stops
        // spinning, within 15 s.
        BigButton button = screen.findViewById(R.id.bigButton);
        screen.findViewById(R.id.bigButton_button).performClick();
        Screens.waitFor(() -> !button.isSpinning(), 15000);
        // Reopening reads the meter again, which must still hold the earlier month and day 28.
        picker = open(R.string.label_accounting_date, Accounting.class).findViewById(R.id.datePicker);
        assertEquals(month, picker.getMonth());
        assertEquals(28, picker.getDayOfMonth());
    }

    /** kWh is written with 0 energy decimals, other units with 3; l/h with 1 flow decimal, m³/h with 4. */
    @Test
    public void decimalsFollowTheUnits() throws Exception {
        // Each row gives an energy unit row, a flow unit row, and the energy and flow decimals
        // expected after saving them.
        int[][] choices = {
                {R.id.configure_units_kwh_checkbox, R.id.configure_units_lh_checkbox, 0, 1},
                {R.id.configure_units_gcal_checkbox, R.id.configure_units_m3h_checkbox, 3, 4}};
        for (int[] choice : choices) {
            Units units = open(R.string.label_units, Units.class);
            tapRow(units, choice[0]);
            tapRow(units, choice[1]);
            save(units);
            // readMeter returns to the configure menu first, which closes the units screen.
            MeterValueReader meter = readMeter(MeterParameter.EnergyDecimals, MeterParameter.FlowRateDecimals);
            assertEquals(String.valueOf(choice[2]), meter.readValue(MeterParameter.EnergyDecimals).getFormatted());
            assertEquals(String.valueOf(choice[3]), meter.readValue(MeterParameter.FlowRateDecimals).getFormatted());
        }
    }

    /** The meter's clock is EpochOffset + HourCounterFactory × 60 + 1 s; a picked time moves the offset. */
    @Test
    public void pickedTimeMovesTheEpochOffset() throws Exception {
        DateAndTime screen = open(R.string.label_date_and_time, DateAndTime.class);
        ((DatePicker) screen.findViewById(R.id.datePicker)).updateDate(2031, Calendar.JULY, 15);
        ((TimePicker) screen.findViewById(R.id.timePicker)).setHour(8);
        ((TimePicker) screen.findViewById(R.id.timePicker)).setMinute(30);
        save(screen);

        MeterValueReader meter = readMeter(MeterParameter.EpochOffset, MeterParameter.HourCounterFactory);
        // The factory is parsed as a double and truncated to whole units before ×60. For example,
        // offset 1000 and factory 2.7 give 1000 + 2×60 + 1 = 1121.
        long clock = Long.parseLong(meter.readValue(MeterParameter.EpochOffset).getRaw())
                + (long) Double.parseDouble(meter.readValue(MeterParameter.HourCounterFactory).getRaw()) * 60 + 1;
        // The picked time is taken as UTC. set leaves the current milliseconds in place, and
        // dividing by 1000 drops them. The check allows 120 s either way.
        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        picked.set(2031, Calendar.JULY, 15, 8, 30, 0);
        assertEquals((double) (picked.getTimeInMillis() / 1000), (double) clock, 120.0);
    }

    /** Primary address 1 to 250, secondary exactly 8 digits, CJT188 exactly 14: else OK is off. */
    @Test
    public void addressRanges() {
        // A bare activity is enough here: the dialog is shown with settings built in the test,
        // with no meter.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModuleSetting<String> primary = new ModuleSetting<>("3");
        ModuleSetting<String> cjt = new ModuleSetting<>("00000000001234");
        new AddressDialog().show(activity, null, primary, new ModuleSetting<>("00001234"), cjt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.ok_button);
        // Columns: primary, secondary and CJT188 input, then whether OK must be enabled. The
        // secondary value is 8 digits except in the one 7-digit case, and the CJT188 value is 14
        // except in the one 13-digit case.
        String[][] cases = {
                {"0", "00001234", "00000000001234", "false"},
                {"1", "00001234", "00000000001234", "true"},
                {"250", "00001234", "00000000001234", "true"},
                {"251", "00001234", "00000000001234", "false"},
                {"", "00001234", "00000000001234", "false"},
                {"7", "0001234", "00000000001234", "false"},
                {"7", "00001234", "0000000001234", "false"},
                {"7", "00001234", "00000000005678", "true"}};
        // All three fields are set before OK's state is read; the message names the failing case.
        for (String[] c : cases) {
            ((EditText) dialog.findViewById(R.id.dialog_secondary_address)).setText(c[1]);
            ((EditText) dialog.findViewById(R.id.dialog_cjt_address)).setText(c[2]);
            ((EditText) dialog.findViewById(R.id.dialog_primary_address)).setText(c[0]);
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[3]), ok.isEnabled());
        }
        // The last case is valid, so OK stores 7 and the new CJT188 value in the settings passed
        // in.
        ok.performClick();
        assertEquals("7", primary.getValue());
        assertEquals("00000000005678", cjt.getValue());
    }

    /**
     * The tariff record: four little-endian float limits (tariff one lower, upper, tariff two
     * lower, upper), the accumulated value and limit source codes, then the four enable flags;
     * edited on the tariff screen's pages and written back in the same 24 bytes.
     */
    @Test
    public void tariffEditsMakeThe24ByteRecord() {
        // Bytes 0 to 15 hold the four floats; 16 to 19 hold 3, 5, 4, 8; 20 to 23 hold the flags 1,
        // 0, 7, 1. Upper limit one's flag is 0, so it shows as disabled. Lower limit two's flag is
        // 7.
        byte[] record = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(1.5f).putFloat(80f).putFloat(-2f).putFloat(40.25f)
                .put((byte) 3).put((byte) 5).put((byte) 4).put((byte) 8)
                .put((byte) 1).put((byte) 0).put((byte) 7).put((byte) 1).array();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses the tariff layout without its activity; the fragment gets its views directly from
        // initView.
        activity.setContentView(R.layout.activity_configure_tariff);
        BigButton save = activity.findViewById(R.id.bigButton);
        TariffConfigurationFragment tariffs = new TariffConfigurationFragment();
        tariffs.initView(activity, activity.getLayoutInflater(), activity.findViewById(R.id.image_view),
                activity.findViewById(R.id.tariff_setup_content), save);
        tariffs.loadConfiguration(new LimitSource(record));
        assertEquals(activity.getString(R.string.activity_configure_tariff_register_disabled), text(activity, R.id.txt_upper_limit_one));
        // Any non-zero flag byte counts as on.
        assertEquals("-2.0", text(activity, R.id.txt_lower_limit_two));
        // Loading alone does not enable saving.
        assertFalse(save.isEnabled());

        // The two picks each set one code byte, offsets 17 and 18 in the expected record below.
        tapRow(activity, R.id.menu_accumulated_value_two);
        pick(R.id.radio_list, LimitSource.AccumulatedValueType.EnergyReturn.ordinal(), R.id.radio_wrapper);
        tapRow(activity, R.id.menu_limit_type_one);
        pick(R.id.radio_list, LimitSource.LimitSourceType.Flow.ordinal(), R.id.radio_wrapper);
        tapRow(activity, R.id.menu_upper_limit_one);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.enable_switch)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.limit_value_input)).setText("55.5");
        dialog.findViewById(R.id.ok_button).performClick();
        tapRow(activity, R.id.menu_lower_limit_two);
        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.enable_switch)).setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(save.isEnabled());

        // The clone leaves the input untouched. Absolute puts write at the given offsets: the
        // float at 4, the two picked codes at 17 and 18, upper one's flag at 21 set to 1, lower
        // two's flag at 22 set to 0.
        ByteBuffer expected = ByteBuffer.wrap(record.clone()).order(ByteOrder.LITTLE_ENDIAN).putFloat(4, 55.5f);
        expected.put(17, (byte) 1).put(18, (byte) 2).put(21, (byte) 1).put(22, (byte) 0);
        assertEquals(Arrays.toString(expected.array()), Arrays.toString(tariffs.getTariffConfiguration().toArray()));
        try {
            // A record one byte short must be refused with IllegalArgumentException.
            new LimitSource(new byte[23]);
            throw new AssertionError("a 23-byte record was taken");
        } catch (IllegalArgumentException expectedRefusal) {
        }
    }
}
