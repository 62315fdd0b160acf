/*
 * Exercises the readout screens under Robolectric after a login through LoggedIn: the single
 * readout of the meter, accounting logs covering one to four years, and the daily log read between
 * two chosen dates. readout() opens ReadoutActivity from the menu and waits until the reading is
 * shown. The daily-log helpers set fields and dates through the screen's dialogs and then press
 * the big button. Each test checks what is shown and what App stores, and that running the started
 * services puts the data in the backend's uploads folder and empties the store.
 */
package com.obronex.sonoapp.activity.readout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

import app.meter.log.AccountingLog;
import app.meter.log.DailyLog;
import app.meter.log.LogFieldBit;
import app.meter.log.LogItem;
import app.meter.log.DeviceSerials;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReadoutJobsTest {
    /**
     * The serial the meter reports, checked on screen and in the stored logs.
     */
    static final String SERIAL = "SSwwaauuyyyy";
    /**
     * Gives access to the backend data directory whose uploads folders uploads() counts.
     */
    @Rule
    public Backend.Rule backend = new Backend.Rule();

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Menu → Readout, after the login's sync has brought the meter definitions; waits for the whole reading. */
    static ActivityController<ReadoutActivity> readout() throws Exception {
        MainMenu menu = LoggedIn.menu();
        Screens.runStartedServices();
        LoggedIn.tap(menu, R.string.activity_readout_main_title);
        ActivityController<ReadoutActivity> readout = LoggedIn.open(menu, null, ReadoutActivity.class);
        // Visibility of the second pulse line is the sign of a finished reading, awaited for up to
        // 15000 ms.
        Screens.waitFor(() -> readout.get().findViewById(R.id.pulse_two_line).getVisibility() == View.VISIBLE, 15000);
        return readout;
    }

    static int uploads(Backend.Rule backend, String kind) {
        String[] files = new File(backend.getDataDir(), "uploads/" + kind).list();
        // File.list() returns null while the folder doesn't exist yet, which counts as 0 uploads.
        return files == null ? 0 : files.length;
    }

    @Test
    public void singleReadoutShowsTheMeterAndUploadsThePulseSerials() throws Exception {
        // Pulse serials as the module setup leaves them for upload.
        App.getInstance().savePulseSerials(new ArrayList<>(Arrays.asList(new DeviceSerials(SERIAL, "P-111", "P-222"))));
        ReadoutActivity screen = readout().get();

        assertEquals(SERIAL, text(screen, R.id.readout_serial_number));
        assertEquals("Here", text(screen, R.id.readout_customer_location));
        // A heating meter: energy with the meter's 2 decimals and unit, volume with its 4 decimals.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.readout_heating_group).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.readout_cooling_group).getVisibility());
        // The shown value doubles as the failure message; the pattern requires exactly two
        // decimals.
        assertTrue(text(screen, R.id.readout_heating_energy_value), text(screen, R.id.readout_heating_energy_value).matches("\\d+\\.\\d{2}"));
        assertEquals("MWh", text(screen, R.id.readout_heating_energy_unit));
        assertTrue(text(screen, R.id.readout_heating_volume_value).matches("\\d+\\.\\d{4}"));
        assertTrue(text(screen, R.id.readout_hours_value).matches("\\d+"));
        assertEquals(screen.getString(R.string.no_errors), text(screen, R.id.readout_status_value));
        // Both pulse inputs, read through the module (12.345678 m3 each).
        assertEquals("12.346", text(screen, R.id.readout_pulse_one_value));
        assertEquals("12.346", text(screen, R.id.readout_pulse_two_value));

        Screens.runStartedServices();
        // One pulse upload is saved, and the stored pulse serials are cleared once sent.
        assertEquals(1, uploads(backend, "pulse"));
        assertTrue(App.getInstance().getPulseSerials().isEmpty());
    }

    @Test
    public void accountingLogsAreShownStoredAndUploaded() throws Exception {
        ActivityController<ReadoutActivity> readout = readout();
        // Each row holds the label, the activity, the years covered and the number of month
        // entries (12 per year: 12, 24, 36, 48).
        Object[][] rows = {
                {R.string.activity_readout_main_last_12_months, MonthlyLog.class, 1, 12},
                {R.string.activity_readout_main_last_2_years, YearlyLog.class, 2, 24},
                {R.string.activity_readout_main_last_3_years, ThreeYearlyLog.class, 3, 36},
                {R.string.activity_readout_main_last_4_years, FourYearlyLog.class, 4, 48},
        };
        // The simulated meter's firmware (014C2624 1.06.00) has the extended accounting log, so the
        // app shows the 3 and 4 year rows.
        assertEquals(View.VISIBLE, readout.get().findViewById(R.id.accounting_log_3_years).getVisibility());
        // Counts uploads across the rows, because the folder keeps the earlier files.
        int uploaded = 0;
        for (Object[] row : rows) {
            LoggedIn.tap(readout.get(), (Integer) row[0]);
            @SuppressWarnings("unchecked")
            ActivityController<? extends AccountingLogActivity> log = LoggedIn.open(readout.get(), readout, (Class<? extends AccountingLogActivity>) row[1]);
            ListView list = log.get().findViewById(R.id.accountinglog_list);
            // The adapter is set only once the log has been read, which can take up to 30000 ms.
            Screens.waitFor(() -> list.getAdapter() != null, 30000);
            int years = (Integer) row[2];
            int months = (Integer) row[3];
            // The header (serial, location), then each section's headline and its entries.
            assertEquals(1 + 1 + years + 1 + months, list.getAdapter().getCount());
            assertEquals(SERIAL, ((TextView) list.findViewById(R.id.readout_serialnumber)).getText().toString());

            ArrayList<AccountingLog> stored = App.getInstance().getAccountingLogs();
            // Exactly one log is stored, because each earlier one was uploaded in a previous pass.
            assertEquals(1, stored.size());
            assertEquals(SERIAL, stored.get(0).getSerialNumber());
            // Stored items are the year and month entries together, for example 2 + 24 = 26 for
            // the 2-year log.
            assertEquals(years + months, stored.get(0).getItems().size());
            Screens.runStartedServices();
            // After the sync the store may be null or empty.
            assertTrue(App.getInstance().getAccountingLogs() == null || App.getInstance().getAccountingLogs().isEmpty());
            // Pre-increment: the expected count is 1 after the first row and 4 after the fourth.
            assertEquals(++uploaded, uploads(backend, "accounting"));
            // Returns to the readout so the next row's label can be tapped.
            LoggedIn.back(log, readout);
        }
    }

    /** Readout → "Daily log" (shown: the simulated meter's setup bits say it logs daily values). */
    static ActivityController<DailyLogActivity> dailyLog(ActivityController<ReadoutActivity> readout) {
        assertEquals(View.VISIBLE, readout.get().findViewById(R.id.configure_main_daily_log).getVisibility());
        LoggedIn.tap(readout.get(), R.string.label_daily_log);
        return LoggedIn.open(readout.get(), readout, DailyLogActivity.class);
    }

    /** Taps the row of the value view; the row carries the click handler. */
    static void tapRow(android.app.Activity screen, int valueId) {
        ((View) screen.findViewById(valueId).getParent()).performClick();
        // Idling the main looper lets the dialog or screen the click started appear.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the day that is the given number of days from today (UTC) in the date dialog of the row. */
    static void pickDate(DailyLogActivity screen, int valueId, int days) {
        tapRow(screen, valueId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Today in UTC shifted by the given days; -12 is twelve days ago, and Calendar rolls month
        // and year over.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // OK applies the date to the row, and idling lets the row update.
        dialog.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void chooseFields(DailyLogActivity screen, LogFieldBit... fields) {
        // Opens the field switch list; each field is switched on at the list position equal to its
        // ordinal, so the list follows LogFieldBit's declaration order.
        tapRow(screen, R.id.readout_daily_log_items_cnt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.switch_list);
        for (LogFieldBit field : fields) {
            ((CompoundButton) list.getAdapter().getView(field.ordinal(), null, list).findViewById(R.id.generic_switch)).setChecked(true);
        }
        Screens.assertInWindow(dialog.findViewById(R.id.ok_button));
        dialog.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void read(DailyLogActivity screen) {
        BigButton button = screen.findViewById(R.id.bigButton);
        screen.findViewById(R.id.bigButton_button).performClick();
        // Spinning right after the tap shows the read has started; the next line waits up to 30000
        // ms for it to stop.
        assertTrue(button.isSpinning());
        Screens.waitFor(() -> !button.isSpinning(), 30000);
    }

    @Test
    public void dailyLogReadsTheChosenDaysInPagesStoresUploadsAndShowsThem() throws Exception {
        ActivityController<ReadoutActivity> readout = readout();
        DailyLogActivity screen = dailyLog(readout).get();
        BigButton button = screen.findViewById(R.id.bigButton);
        // Nothing chosen yet: the button is off and a tap reads nothing.
        assertEquals("0", text(screen, R.id.readout_daily_log_items_cnt));
        screen.findViewById(R.id.bigButton_button).performClick();
        // Not spinning means the tap started no read.
        assertFalse(button.isSpinning());

        chooseFields(screen, LogFieldBit.ENERGY, LogFieldBit.POWER);
        // Two switches are on, so the count shows 2.
        assertEquals("2", text(screen, R.id.readout_daily_log_items_cnt));
        // From 12 days ago to 2 days ago.
        pickDate(screen, R.id.readout_daily_log_from_date, -12);
        pickDate(screen, R.id.readout_daily_log_to_date, -2);
        read(screen);

        // Days 2 to 12 back, newest first, from three pages of the meter's log.
        assertEquals("11", text(screen, R.id.readout_daily_log_result_cnt));
        ArrayList<DailyLog> stored = App.getInstance().getDailyLogs();
        assertEquals(1, stored.size());
        assertEquals(SERIAL, stored.get(0).getSerialNumber());
        // Item 0 is the newest record, dated 2 days ago.
        LogItem newest = stored.get(0).getItems().get(0);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, -2);
        Calendar logged = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        logged.setTimeInMillis(newest.getLogTimestamp());
        // Compared by day of year in UTC, the zone the dates were picked in.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), logged.get(Calendar.DAY_OF_YEAR));
        assertEquals(4.998, newest.getEnergy(), 1e-9); // MWh, the meter's unit
        assertEquals(2.5, newest.getPower(), 1e-9); // kW

        Screens.runStartedServices();
        assertEquals(1, uploads(backend, "daily"));
        assertTrue(App.getInstance().getDailyLogs().isEmpty());

        // Tapping the result count row opens the list of the 11 records.
        tapRow(screen, R.id.readout_daily_log_result_cnt);
        DailyLogResultActivity result = Screens.follow(screen, DailyLogResultActivity.class);
        assertEquals(11, ((ListView) result.findViewById(R.id.dailylog_list)).getAdapter().getCount());
    }

    @Test
    public void aReversedRangeReadsNothingAndALongOneReadsToTheEndOfTheLog() throws Exception {
        ActivityController<ReadoutActivity> readout = readout();
        ActivityController<DailyLogActivity> log = dailyLog(readout);
        DailyLogActivity screen = log.get();
        chooseFields(screen, LogFieldBit.VOLUME);
        pickDate(screen, R.id.readout_daily_log_from_date, -3);
        // From 3 days ago to 8 days ago, so the start date lies after the end date.
        pickDate(screen, R.id.readout_daily_log_to_date, -8);
        read(screen);
        // The first record on or before "to" is already before "from": the reading ends there.
        assertEquals("0", text(screen, R.id.readout_daily_log_result_cnt));
        // With nothing read, the store is null or empty.
        assertTrue(App.getInstance().getDailyLogs() == null || App.getInstance().getDailyLogs().isEmpty());

        // The range is kept for the next visit; one longer than the log ends at the meter's last page.
        String from = text(screen, R.id.readout_daily_log_from_date);
        LoggedIn.back(log, readout);
        screen = dailyLog(readout).get();
        assertEquals(from, text(screen, R.id.readout_daily_log_from_date));
        // The one chosen field, VOLUME, is kept as well.
        assertEquals("1", text(screen, R.id.readout_daily_log_items_cnt));
        // A range from 400 days back to today.
        pickDate(screen, R.id.readout_daily_log_from_date, -400);
        pickDate(screen, R.id.readout_daily_log_to_date, 0);
        read(screen);
        // The reading stops at 60 records, short of the 401 days asked for.
        assertEquals("60", text(screen, R.id.readout_daily_log_result_cnt));
        assertEquals(60, App.getInstance().getDailyLogs().get(0).getItems().size());
    }
}
