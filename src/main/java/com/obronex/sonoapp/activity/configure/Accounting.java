/*
 * Reads the meter's accounting date and lets the user write back a new day and month through a
 * date picker with its year hidden. onCreate builds the picker, sets up the confirm button and
 * sends the static AccountingDate read; the first matching reply is turned from epoch seconds into
 * the picker's day and month. The confirm button parses the picked day and month with a UTC,
 * non-lenient "dd MM" format and sends the result as epoch seconds in a set command. Communication
 * errors either reset the button or, for the initial read, mark a warning so that acknowledging it
 * closes the screen.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.PickerStyler;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.MeterParameter;
import app.director.bits.PidValue;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;
import app.reader.command.PidListCommand;
import app.reader.command.SetPidCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Accounting extends UnsyncedDataActivity {
    private SimpleDateFormat dateFormat;
    /**
     * A static final field, so one command instance is shared by every Accounting screen.
     */
    private static final PidListCommand accountingDateRequest = new PidListCommand(MeterParameter.AccountingDate);
    private BigButton confirmButton;
    private DatePicker datePicker;

    /**
     * From Lollipop on, the year view is found by its system resource id; on older releases it is
     * read through reflection from a field named mYearPicker or mYearSpinner. When neither is
     * found, the year stays visible.
     */
    private void hideYearPicker() {
        Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
        View picker = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Resources resources = Resources.getSystem();

            final int day_pickerResId = resources.getIdentifier("year", "id", "android");

            if (day_pickerResId != 0) {
                View year = datePicker.findViewById(day_pickerResId);
                if (year != null)
                    picker = year;
            }
        } else {
            for (Field datePickerField : datePickerFields) {
                if ("mYearPicker".equals(datePickerField.getName()) || "mYearSpinner".equals(datePickerField.getName())) {
                    datePickerField.setAccessible(true);
                    Object dayPicker = null;
                    try {
                        dayPicker = datePickerField.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    picker = (View) dayPicker;
                }
            }
        }

        if (picker != null)
            picker.setVisibility(View.GONE);
    }

    /**
     * Month and day are taken in UTC so they match the UTC format used when sending, while the
     * picker keeps its current year, for example 5,443,200 seconds gives 5 March.
     */
    private void setDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        datePicker.init(datePicker.getYear(), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
            }
        });
    }

    @Override
    public void onCommError(EnumResult error) {
        if (confirmButton.isSpinning()) {
            confirmButton.restoreOriginalText();
        } else {
            dismissLoadingDialog();
            setWarningShown();
        }
    }

    @Override
    public void onReply(Response2 message) {
        // Only the first PID reply carrying AccountingDate while the show-alerts flag is set fills
        // the picker; after the flag is cleared, any reply is taken as the answer to a set and
        // shows the checkmark.
        if (getShowAlerts() && message.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
            MeterValueReader reader = MeterValueReader.forDevice(message);
            if (reader.readValue(MeterParameter.AccountingDate) != null) {

                // The formatted value must be an integer count of seconds since the epoch;
                // Long.valueOf throws on anything else.
                long seconds = Long.valueOf(reader.readValue(MeterParameter.AccountingDate).getFormatted());
                long ms = seconds * 1000L;
                Date dt = new Date(ms);

                setDate(dt);
                dismissLoadingDialog();
                setShowAlerts(false);

            }
        } else {
            confirmButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
        }
    }

    public void setupDatePicker(){
        datePicker = (DatePicker)findViewById(R.id.datePicker);
        int currentYear = datePicker.getYear();
        int currentMonth = datePicker.getMonth();
        int currentDay = datePicker.getDayOfMonth();
        datePicker.init(currentYear, currentMonth, currentDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
            }
        });

        hideYearPicker();
    }


    @Override
    protected void onCreate(Bundle inputState) {
        super.onCreate(inputState);

        App.getInstance().getLogger().log("Accounting", "onCreate this Activity.");

        setContentView(R.layout.activity_configure_accounting);
        setupDatePicker();
        dateFormat = new SimpleDateFormat("dd MM", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(false);
        confirmButton = (BigButton) findViewById(R.id.bigButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a request is in flight is ignored.
                if (!confirmButton.isSpinning()) {
                    confirmButton.startSpinner();

                    try {
                        int day = datePicker.getDayOfMonth();
                        // DatePicker months are zero-based, so 1 is added to fit the "MM" pattern.
                        int month = datePicker.getMonth() + 1 ;
                        // With no year in the pattern the date falls in 1970, so 5 and 3 parse to
                        // 5 March 1970 UTC, which is 5,443,200 seconds; 29 February has no match
                        // in 1970 and the non-lenient parse throws, which shows the failure text.
                        Date date = dateFormat.parse(day + " " + month);

                        PidValue pidValue = new PidValue(MeterParameter.AccountingDate, String.valueOf(date.getTime()/1000));
                        SetPidCommand setRequest = new SetPidCommand(pidValue);
                        sendRequest(setRequest, "Accounting(setRequest)");

                    } catch (ParseException e) {
                        confirmButton.showFailureText();
                    }
                }
            }
        });

        // set up loading widget
        showLoadingDialog();
        sendRequest(accountingDateRequest, "Accounting(getRequest)");


        // The picker's day and month NumberPickers are looked up by their system ids to give them
        // the app's divider drawable.
        final Resources resources = Resources.getSystem();

        int resId = resources.getIdentifier("day", "id", "android");
        NumberPicker np = (NumberPicker) findViewById(resId);
        Drawable divider = getResources().getDrawable(R.drawable.customdivider);
        PickerStyler.setDividerDrawable(np, divider);

        resId = resources.getIdentifier("month", "id", "android");
        np = (NumberPicker) findViewById(resId);
        divider = getResources().getDrawable(R.drawable.customdivider);
        PickerStyler.setDividerDrawable(np, divider);
    }

    @Override
    public void onAlertAcknowledged(ErrorCode ec) {
        if (isWarningShown()) {
            finish();
        }
    }
}
