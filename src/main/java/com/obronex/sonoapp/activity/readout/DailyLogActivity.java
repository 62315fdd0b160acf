/*
 * Reads the meter's daily log for a chosen date range and stores it for upload. The user picks a
 * from date, a to date and a set of log fields in dialogs. onDismiss normalizes and saves these
 * choices, and onCreate restores them. Pressing the big button sends a request profile: its first
 * round fetches the serial number and units, and its later rounds page through the log by index.
 * onReply parses each page into logItems, keeping only entries inside the range, until the range
 * is passed or no next index is reported; it then saves the items as a DailyLog and starts an
 * upload sync.
 */
package com.obronex.sonoapp.activity.readout;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.ui.dialog.DateSelectDialog;
import app.ui.dialog.GenericSwitchDialog;
import app.meter.log.DailyLog;
import app.meter.log.LogFieldBit;
import app.meter.log.LogItem;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.director.bits.Device;
import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;
import app.director.bits.MeterParameter;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class DailyLogActivity extends UnsyncedDataActivity implements DialogInterface.OnDismissListener
{
	/**
	 * Each end of the range has its own picker, and this activity is the dismiss listener for both
	 * pickers and for the field dialog.
	 */
	private final DateSelectDialog fromDatePicker = new DateSelectDialog();
	private final DateSelectDialog toDatePicker = new DateSelectDialog();
	/**
	 * onCreate switches both calendars to UTC, so the hour and day fields set here and in
	 * onDismiss are UTC fields.
	 */
	private Calendar fromDate, toDate;
	private DateFormat dateFormat;
	private BigButton logButton;
	private TextView fromDateView, toDateView, itemsCountView, resultCountView;

	/**
	 * Filled page by page in onReply and cleared at the start of each run; it is handed to
	 * DailyLogResultActivity as a serializable extra.
	 */
	private final ArrayList<LogItem> logItems = new ArrayList<LogItem>();

	/**
	 * The set of log fields to request; onCreate replaces it with the JSON copy saved under
	 * LOG_MASK, and the button stays disabled while it is empty.
	 */
	private ModuleSetting<HashSet<LogFieldBit>> logMask = new ModuleSetting<>(new HashSet<LogFieldBit>());

	private SharedPreferences preferences;
	private	String serialNumber;
    private EnergyUnit energyUnit;
    private FlowRateUnit flowRateUnit;
    /**
     * Paging cursor: set to 0 for the first log request, then overwritten from each reply, where
     * -1 ends the run.
     */
    private int nextIndex;

    /**
     * ORs one bit for each selected field at that field's bit position, so fields at bits 0 and 3
     * give 0b1001 = 9; the result is passed to LogItem when records are parsed.
     */
    private int getLogMaskBits() {

        int bits = 0;
        for (LogFieldBit field: logMask.getValue()) {
            bits |= 1 << field.getBit();
        }
        return bits;
    }

	/**
	 * The same mask as getLogMaskBits, written as 4 little-endian bytes, so a mask of 9 becomes
	 * {9, 0, 0, 0}.
	 */
	private byte[] getLogMaskBytes() {
		int bits = 0;

		for (LogFieldBit field: logMask.getValue()) {
			bits |= 1 << field.getBit();
		}
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bits).array();
	}

	/**
	 * The end of the range as whole seconds since the epoch, cut to a 32-bit int and written
	 * little-endian; only the first log request sends it.
	 */
	private byte[] getToDateBytes() {
		long toDateInSeconds = toDate.getTimeInMillis()/1000;
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int)toDateInSeconds).array();
	}

    /**
     * The current paging index as 4 little-endian bytes, the second field of every log request
     * payload.
     */
    private byte[] getIndexBytes() {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(nextIndex).array();
    }

	/**
	 * Compares only year, month and day, so any time on the to date itself counts as inside the
	 * range; ts and toDate are both UTC, so their fields line up.
	 */
	private boolean isAfterToDate(Calendar ts) { //Log Entry > toDate?

		if (ts.get(Calendar.YEAR) > toDate.get(Calendar.YEAR)) {
			return true;
		}
		else if( (ts.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) && (ts.get(Calendar.MONTH) > toDate.get(Calendar.MONTH)) ) {
			return true;
		}
		else {
			return (ts.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) && (ts.get(Calendar.MONTH) == toDate.get(Calendar.MONTH)) && (ts.get(Calendar.DAY_OF_MONTH) > toDate.get(Calendar.DAY_OF_MONTH));
		}

	}

	/**
	 * The day-level mirror of isAfterToDate: it is true only when ts falls on a calendar day
	 * before fromDate, whatever the time of day.
	 */
	private boolean isBeforeFromDate(Calendar ts) { //Log Entry < FromDate?
		if (ts.get(Calendar.YEAR) < fromDate.get(Calendar.YEAR)) {
			return true;
		}
		else if( (ts.get(Calendar.YEAR) == fromDate.get(Calendar.YEAR)) && (ts.get(Calendar.MONTH) < fromDate.get(Calendar.MONTH)) ) {
			return true;
		}
		else {
			return (ts.get(Calendar.YEAR) == fromDate.get(Calendar.YEAR)) && (ts.get(Calendar.MONTH) == fromDate.get(Calendar.MONTH)) && (ts.get(Calendar.DAY_OF_MONTH) < fromDate.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * Stops the spinner after a failed exchange, because the click handler ignores taps while the
	 * button spins.
	 */
	@Override
	public void onCommError(EnumResult error)
	{
		if(logButton.isSpinning()) logButton.restoreOriginalText();
	}

	@Override
	public void onReply(final Response2 reply)
	{
		final MeterValueReader vr = MeterValueReader.forDevice(reply);

		// The serial number and units are taken only when all three values are present; otherwise
		// the earlier values stay, and later records are parsed with whatever units are held.
		if(reply.getCommandType().equals(CommandCode.GET_PIDS_REPLY) && vr.readValue(MeterParameter.SerialNumber)!= null && vr.readValue(MeterParameter.EnergyUnit)!= null && vr.readValue(MeterParameter.FlowRateUnit)!= null) {

            serialNumber = vr.readValue(MeterParameter.SerialNumber).getFormatted();
            energyUnit = EnergyUnit.byString(vr.readValue(MeterParameter.EnergyUnit).getFormatted());
            flowRateUnit = FlowRateUnit.byString(vr.readValue(MeterParameter.FlowRateUnit).getFormatted());

        }

		if(reply.getCommandType().equals(CommandCode.GET_DAILY_LOG_REPLY)) {
            boolean done = false;
            // A one-element array used as a shared read position, so each LogItem constructor can
            // move it past the record it reads.
            int[] index = {0};
            int number_of_records = 0;
            // Payload layout: the record count and the next index as 32-bit little-endian ints,
            // then the records. A payload shorter than 8 bytes adds no records.
            byte[] data = vr.getDevice().getPayload();
            if (data.length >= 8) {

                // Each byte is masked and shifted into place, low byte first: bytes {3, 0, 0, 0}
                // give 3, and four 0xFF bytes give -1.
                number_of_records = (data[index[0]++] & 0xFF) | ((data[index[0]++] << 8) & 0xFF00) | ((data[index[0]++] << 16) & 0xFF0000) | ((data[index[0]++] << 24) & 0xFF000000);
                nextIndex = (data[index[0]++] & 0xFF) | ((data[index[0]++] << 8) & 0xFF00) | ((data[index[0]++] << 16) & 0xFF0000) | ((data[index[0]++] << 24) & 0xFF000000);

                String result = "Number of records:" + number_of_records + " Next Index: " + nextIndex;

                        //Build Log Items from Reply
                        LogItem logItem;

                        int logMaskBits = getLogMaskBits();

                        // Records are read in order. The first one dated before fromDate ends the
                        // whole run, and the records after it in this page are not read.
                        for(int i = 0; i < number_of_records; i++){
                            logItem = new LogItem(this, data, index, logMaskBits, energyUnit, flowRateUnit);
                            String testString = "Log Entry Date " + dateFormat.format(new Date(logItem.getLogTimestamp()));
                            // The timestamp goes into a UTC calendar so its day fields match the
                            // UTC fromDate and toDate.
                            Calendar logEntryDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            logEntryDate.setTime(new Date(logItem.getLogTimestamp()));

                            if(isBeforeFromDate(logEntryDate)){
                                done = true;
                                break;
                            }
                            // Entries after toDate are dropped, but reading goes on with the next
                            // record.
                            if(!isAfterToDate(logEntryDate)){
                                logItems.add(logItem);
                                // The count view is set on the UI thread, because this callback
                                // may not run on it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultCountView.setText(String.valueOf(logItems.size()));
                                    }
                                });
                            }
                        }

            }

			// A next index of -1 ends the run even when no record fell before fromDate.
			if(nextIndex == -1)
                done = true;

            if(done){ //no more log entries to fetch
                logButton.showCheckmarkThenRestore();
                VibrationHelper.vibrate2();

                // A run that found no entries in range stores nothing and starts no upload.
                if (!logItems.isEmpty()) {
                    DailyLog logEntry = new DailyLog();
                    logEntry.setSerialNumber(serialNumber);
                    Calendar rightNow = Calendar.getInstance();
                    // Adds the zone and daylight offsets so the stored value reads as local wall
                    // time; with a 1 h zone offset and a 1 h DST offset, 7,200,000 ms are added.
                    long offset = rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET);
                    logEntry.setExecutionTimestamp(rightNow.getTimeInMillis()+offset);
                    logEntry.setItems(logItems);

                    App.getInstance().addDailyLog(logEntry);

                    // The upload task uses the app-wide serial number, not the one read from the
                    // meter in this run.
                    SyncService.startTask(this, App.getInstance().getSerialNumber(), SyncService.SyncTask.UploadDailyLogs);

                }

            }

		}

	}


	/**
	 * Opens the picker on the current fromDate; onDismiss then snaps the time of day and saves the
	 * date.
	 */
	public void configureFromDate(View v)
	{
		fromDatePicker.show(this, this, fromDate, getString(R.string.activity_readout_daily_log_from_date));
	}

	/**
	 * Shows a switch for every LogFieldBit, bound to logMask; onDismiss then saves the mask and
	 * updates the count and the button state.
	 */
	public void configureLogItems(View v)
	{
		new GenericSwitchDialog<>(Arrays.asList(LogFieldBit.values()), R.string.activity_readout_daily_log_items).show(this, this, logMask);
	}

	public void configureToDate(View v)
	{
		toDatePicker.show(this, this, toDate, getString(R.string.activity_readout_daily_log_to_date));
	}

	/**
	 * The list travels as a Serializable extra, so LogItem instances must be serializable.
	 */
	public void logResult(View v)
	{
		Intent intent = new Intent(this, DailyLogResultActivity.class);
		intent.putExtra("Result", logItems);
		startActivityForResult(intent, 0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_readout_daily_log);

		preferences = getSharedPreferences("DailyLog", MODE_PRIVATE);

		fromDateView = (TextView) findViewById(R.id.readout_daily_log_from_date);
		toDateView = (TextView) findViewById(R.id.readout_daily_log_to_date);
		itemsCountView = (TextView) findViewById(R.id.readout_daily_log_items_cnt);
		resultCountView = (TextView) findViewById(R.id.readout_daily_log_result_cnt);
		logButton = (BigButton) findViewById(R.id.bigButton);

		// The locale's date pattern is copied into a new format so dates can be shown in UTC,
		// matching the calendars.
		SimpleDateFormat sdf = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(this);
		String localePattern = sdf.toLocalizedPattern();

		dateFormat = new SimpleDateFormat(localePattern, Locale.getDefault());
		dateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );

		toDate = Calendar.getInstance();
		fromDate = Calendar.getInstance();

		fromDate.setTimeZone( TimeZone.getTimeZone("UTC") );
		toDate.setTimeZone( TimeZone.getTimeZone("UTC") );

		// Saved settings override the defaults: an empty LOG_MASK keeps the empty mask, and -1
		// marks a date that was never saved.
		String log_mask = preferences.getString("LOG_MASK", "");
		if(!log_mask.isEmpty()) logMask = new Gson().fromJson(log_mask, new TypeToken<ModuleSetting<HashSet<LogFieldBit>>>(){}.getType());

		long lFromDate = preferences.getLong("FROM_DATE", -1);
		if (lFromDate != -1) {
			fromDate.setTimeInMillis(lFromDate);
		} else {
			// With no saved dates, the range runs from midnight UTC one month back to 23:59:59.999
			// UTC today.
			fromDate.add(Calendar.MONTH, -1);
			fromDate.set(Calendar.HOUR_OF_DAY, 0);
			fromDate.set(Calendar.MINUTE,0);
			fromDate.set(Calendar.SECOND, 0);
			fromDate.set(Calendar.MILLISECOND, 0);
		}

		long lToDate = preferences.getLong("TO_DATE", -1);
		if (lToDate != -1) {
			toDate.setTimeInMillis(lToDate);
		} else {
			toDate.set(Calendar.HOUR_OF_DAY, 23);
			toDate.set(Calendar.MINUTE,59);
			toDate.set(Calendar.SECOND, 59);
			toDate.set(Calendar.MILLISECOND, 999);
		}

		fromDateView.setText(dateFormat.format(fromDate.getTime()));
		toDateView.setText(dateFormat.format(toDate.getTime()));

		itemsCountView.setText(String.valueOf(logMask.getValue().size()));
		resultCountView.setText("0");

		logButton.setEnabled(!logMask.getValue().isEmpty());

		logButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a run is in progress or while no field is selected.
				if (!logButton.isSpinning() && logButton.isEnabled()){

					// onReply appends to this list, so earlier results must be cleared.
					logItems.clear(); //Reset from last time
					resultCountView.setText("0");

					logButton.startSpinner();
					MeterProfile setRequest = new MeterProfile() {
						@Override
						public byte[] buildRequest(int round, Device device) {
							if (round == 0) {
								return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.SerialNumber, device), PidDefinition.fromKey(MeterParameter.EnergyUnit, device), PidDefinition.fromKey(MeterParameter.FlowRateUnit, device)));
							} else if (round == 1) {
                                // Reset here so every run starts at index 0, whatever the previous
                                // run left.
                                DailyLogActivity.this.nextIndex = 0;
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    stream.write(getLogMaskBytes());
                                    stream.write(getIndexBytes());
                                    stream.write(getToDateBytes());
                                    String msg = "Request Log. Index: " +DailyLogActivity.this.nextIndex + " Date: " + dateFormat.format(toDate.getTime());

                                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_DAILY_LOG_REQUEST, stream.toByteArray());

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
							else {
								// Follow-up frames are built only while the button still spins;
								// otherwise null is returned.
								if(logButton.isSpinning()){

                                    try {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        stream.write(getLogMaskBytes());
                                        stream.write(getIndexBytes());
                                        // Four zero bytes keep the 12-byte layout of mask, index
                                        // and end date.
                                        stream.write( ByteBuffer.allocate(4).putInt(0).array()); //toDate
                                        String msg = "Request Log. Index: " +DailyLogActivity.this.nextIndex + " Date: 0" ;

                                        return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_DAILY_LOG_REQUEST, stream.toByteArray());

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return null;
                                            }
								}
							}
							return null;
						}

						@Override
						public CommandCode[] getRecords()
						{
							return new CommandCode[]{CommandCode.GET_DAILY_LOG_REQUEST};
						}

						@Override
						public MeterParameter[] getFields()
						{
							return new MeterParameter[0];
						}

						// Refuses tamper alerts on top of whatever the base profile refuses.
						@Override
						public boolean acceptsError(ErrorCode errorCode)
						{
							return (!errorCode.equals(ErrorCode.ONGOING_TAMPER_ALERT) && !errorCode.equals(ErrorCode.TAMPER_ALERT) && super.acceptsError(errorCode));
						}
					};

					sendRequest(setRequest,"DailyLog(setRequest)");
				}
			}
		});
	}

	/**
	 * Runs after any of the three dialogs closes. It snaps fromDate to the start and toDate to the
	 * end of their UTC days, refreshes the views and the button, and saves the mask and dates for
	 * onCreate to restore.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		fromDate.set(Calendar.HOUR_OF_DAY, 0);
		fromDate.set(Calendar.MINUTE, 0);
		fromDate.set(Calendar.SECOND, 0);
		fromDate.set(Calendar.MILLISECOND, 0);
		toDate.set(Calendar.HOUR_OF_DAY, 23);
		toDate.set(Calendar.MINUTE, 59);
		toDate.set(Calendar.SECOND, 59);
		toDate.set(Calendar.MILLISECOND, 999);

		fromDateView.setText(dateFormat.format(fromDate.getTime()));
		toDateView.setText(dateFormat.format(toDate.getTime()));
		itemsCountView.setText(String.valueOf(logMask.getValue().size()));
		logButton.setEnabled(!logMask.getValue().isEmpty());

		Gson gson = new Gson();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("LOG_MASK", gson.toJson(logMask));
		editor.putLong("FROM_DATE", fromDate.getTimeInMillis());
		editor.putLong("TO_DATE", toDate.getTimeInMillis());
		editor.apply();
	}

}
