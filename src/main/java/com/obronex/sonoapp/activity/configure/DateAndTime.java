/*
 * Reads the meter's clock, shows it in date and time pickers, and writes a new clock value back.
 * Meter time in seconds is the EpochOffset PID plus hour counter * 60 + 1. Loading combines both
 * values. Saving reads the hour counter again, then stores the chosen UTC time minus that term as
 * the new EpochOffset. The shared calendar, kept in UTC, is the single value both pickers edit and
 * the write path reads.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.PickerStyler;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;
import app.reader.command.IndexedCommand;
import app.reader.command.PidListCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateAndTime extends UnsyncedDataActivity {

    /**
     * Hour counter taken from the reply to the save's first frame; the second frame subtracts it
     * to derive the epoch offset.
     */
    private int hourCounter;

    /**
     * Holds the selected time. onCreate sets it to UTC, so picker fields are read and written as
     * UTC.
     */
    private final Calendar calendar = Calendar.getInstance();

    private TimePicker timePicker;

    private DatePicker datePicker;

    private BigButton actionButton;

    private static final PidListCommand timeRequest = new PidListCommand(
            MeterParameter.HourCounterFactory,
            MeterParameter.EpochOffset);

    private void setupTimePicker() {
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        // Hour and minute edits go straight into calendar; seconds and milliseconds keep the
        // values they already had.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                                                @Override
                                                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                    calendar.set(Calendar.MINUTE, minute);
                                                }
                                            }
        );
    }

    /**
     * Pushes calendar into both pickers and attaches the date listener. Date edits reach calendar
     * only after this has run once, because setupDatePicker installs no listener.
     */
    private void updatePickersFromCalendar() {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // setHour and setMinute exist from API 23; older versions use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });
    }

    /**
     * A spinning button means a save failed, so only the button is reset. Otherwise the load
     * failed, and the screen closes once the alert is acknowledged.
     */
    @Override
    public void onCommError(EnumResult error) {
        if (actionButton.isSpinning()) {
            actionButton.restoreOriginalText();
        } else {
            dismissLoadingDialog();
            setWarningShown();
        }
    }

    @Override
    public void onReply(Response2 response) {
        MeterValueReader reader = MeterValueReader.forDevice(response);
        if (getShowAlerts() && response.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
            // If either value is missing, the loading dialog stays open.
            if (reader.readValue(MeterParameter.EpochOffset) != null &&
                    reader.readValue(MeterParameter.HourCounterFactory) != null) {
                // device time in seconds: epoch offset plus hour counter * 60 + 1
                Double toDate = (Double.valueOf(reader.readValue(MeterParameter.EpochOffset).getRaw()) +
                        (Double.valueOf(reader.readValue(MeterParameter.HourCounterFactory).getRaw()) * 60.0 + 1.0));
                // Converts seconds to milliseconds for Date: an EpochOffset of 1000 and an hour
                // counter of 2 give 1000 + 121 = 1121 s, which is 1121000 ms.
                toDate *= 1000;
                calendar.setTime(new Date(toDate.longValue()));
                updatePickersFromCalendar();
                dismissLoadingDialog();
                setShowAlerts(false);
            }
        }
        // Reply to the save's first frame, the GET_PID of the hour counter; it is handled whatever
        // the alert state.
        if (response.getSequenceNumber() == 0 && response.getCommandType().equals(CommandCode.GET_PID_REPLY)) {
            if (reader.readValue(MeterParameter.HourCounterFactory) != null) {
                hourCounter = Double.valueOf(reader.readValue(MeterParameter.HourCounterFactory).getRaw()).intValue();
            }
        }
        // Reply to the second frame, the SET_PID, confirms the save.
        if (response.getSequenceNumber() == 1 && response.getCommandType().equals(CommandCode.SET_PID_REPLY)) {
            actionButton.showCheckmarkThenRestore();
            VibrationHelper.vibrate2();
        }
    }

    public void setupDatePicker() {
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // The pickers start at calendar's time at creation, with no date listener yet.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("DateAndTime", "onCreate this Activity.");

        setContentView(R.layout.activity_configure_date_and_time);

        // Must come before the picker setup so the pickers show UTC fields.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        setupDatePicker();

        setupTimePicker();

        actionButton = (BigButton) findViewById(R.id.bigButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionButton.isSpinning()) {
                    actionButton.startSpinner();
                    // Two indexed frames: index 0 reads the hour counter and index 1 writes
                    // EpochOffset; any other index returns null.
                    IndexedCommand request = new IndexedCommand(2) {
                        @Override
                        public CommandCode[] getRecords() {
							return new CommandCode[] {
								CommandCode.GET_PID,
								CommandCode.SET_PID
							};
                        }

                        @Override
                        public MeterParameter[] getFields() {
							return new MeterParameter[] {
								MeterParameter.EpochOffset
							};
                        }

                        @Override
                        public byte[] buildRequest2(int index, Device meter) {
                            if (index == 0) {
                                return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID, ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.HourCounterFactory, meter)));
                            } else if (index == 1) {
	    						// Inverse of the load formula: with calendar at 1121 s and
	    						// hourCounter 2, the offset is 121 and 1000 is written.
	    						// hourCounter is whatever onReply last stored from sequence 0.
	    						long offset = hourCounter * 60 + 1L;
								long newVal = calendar.getTime().getTime() / 1000 - offset;
								byte[] command = ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.EpochOffset, String.valueOf(newVal), meter));
								return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, command);
                            }
                            return null;
                        }
                    };
                    sendRequest(request, "DateAndTime(setRequest)");
                }
            }
        });
        actionButton.setRightButtonOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           // Copies the phone's local date, hour and minute
                                                           // into the UTC calendar field by field, so the local
                                                           // wall-clock reading is what gets written; seconds
                                                           // keep their old value.
                                                           Calendar dat = Calendar.getInstance();
                                                           dat.setTime(new Date());
                                                           calendar.set(dat.get(Calendar.YEAR), dat.get(Calendar.MONTH), dat.get(Calendar.DAY_OF_MONTH),
                                                                   dat.get(Calendar.HOUR_OF_DAY), dat.get(Calendar.MINUTE));
                                                           updatePickersFromCalendar();
                                                       }
                                                   }
        );

        showLoadingDialog();
        sendRequest(timeRequest, "DateAndTime(getRequest)");


        final Resources res = getResources();
        // Looks up the platform's internal picker ids and applies the custom divider to the day,
        // month, year, hour, minute and AM/PM spinners.
        NumberPicker np = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        PickerStyler.setDividerDrawable(np, getResources().getDrawable(R.drawable.customdivider) );

        np = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        PickerStyler.setDividerDrawable(np, getResources().getDrawable(R.drawable.customdivider) );

        np = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        PickerStyler.setDividerDrawable(np, getResources().getDrawable(R.drawable.customdivider) );

        np = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
        PickerStyler.setDividerDrawable(np, getResources().getDrawable(R.drawable.customdivider) );

        np = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        PickerStyler.setDividerDrawable(np, getResources().getDrawable(R.drawable.customdivider) );

        np = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("amPm", "id", "android"));
        PickerStyler.setDividerDrawable(np, getResources().getDrawable(R.drawable.customdivider) );

    }

    @Override
	public void onAlertAcknowledged(ErrorCode error) {
		// Finishes only after a failed load, which onCommError flags.
		if (isWarningShown()) {
			finish();
		}
	}
}
