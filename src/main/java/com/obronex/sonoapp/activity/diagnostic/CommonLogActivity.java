/*
 * Reads a meter's error log and change log, then shows both as one sorted list. A MeterProfile
 * given to sendRequest builds one GET_LOG request per unit: error-log indices first, then
 * change-log indices. onReply turns each valid reply into a DiagnosticLogEntry and updates the
 * progress dialog. When the last expected unit arrives, it sorts the list and hands it to the
 * adapter. An empty entry with timestamp -1 marks the end of a log; it moves offset and total so
 * the request loop and the completion check skip that log's remaining units. On a communication
 * error, whatever has been collected is shown instead.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.activity.SonoBaseActivity.AlertMode;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.MessageTextProvider;

import app.meter.adapter.DiagnosticLogAdapter;
import app.meter.adapter.DiagnosticLogAdapter.DiagnosticLogEntry;
import app.director.bits.Device;
import app.director.bits.ErrorCode;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.ErrorLogEntry;
import app.meter.protocol.LogEntry;
import app.meter.protocol.ProtocolVersion;
import app.meter.protocol.LogType;
import app.meter.protocol.Response2;
import app.meter.protocol.StatusRecord;
import meter.reading.MeterProfile;
import app.reader.command.LogCommand;
import app.reader.errors.EnumResult;
import app.crypto.params.ByteCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommonLogActivity extends UnsyncedDataActivity {

	/**
	 * Created in onCreate; it receives the sorted entries once loading completes or fails.
	 */
	private DiagnosticLogAdapter adapter;

    /**
     * Collects error entries and change entries from every reply, in arrival order; it is sorted
     * in place just before display.
     */
    private final List<DiagnosticLogEntry> entries = new ArrayList<DiagnosticLogEntry>();

    /**
     * Expected number of replies, used only as the progress denominator; it shrinks when a log
     * turns out to be shorter than requested.
     */
    private int total;
    /**
     * Units skipped because a log ended early; buildRequest and the completion check in onReply
     * both add it, so their arithmetic still reaches errorCount + changeCount.
     */
    private int offset = 0;
	private final int changeCount;
	private final int errorCount;
	/**
	 * Built once in the constructor and reused for every request of that log type.
	 */
	private final LogCommand errorLogCommand;
	private final LogCommand changeLogCommand;

	/**
	 * Loaded lazily from the device on the first buildRequest; onReply searches it without a null
	 * check, so it must be set before the first error reply is handled.
	 */
	private Map<String, ErrorCode> errorCodes;


	/**
	 * Both log commands are bound to ProtocolVersion.Latest; total starts as the full number of
	 * requested units.
	 */
	public CommonLogActivity(AlertMode alertMode, int errorCount, int changeCount) {
		super(alertMode);
		this.errorCount = errorCount;
		this.changeCount = changeCount;
		this.errorLogCommand = new LogCommand(LogType.ERROR_LOG, ProtocolVersion.Latest, errorCount);
		this.changeLogCommand = new LogCommand(LogType.CHANGE_LOG, ProtocolVersion.Latest, changeCount);
		this.total = errorCount + changeCount;
	}

	@Override
	protected ProgressDialog createDialog() {
		return DialogHelper.createLoadingDialog(this, true);
	}

	/**
	 * Opens CompleteLog and finishes this activity, so going back does not return to this partial
	 * view.
	 */
	public void completeLogSelected(@SuppressWarnings("unused") View v) {
		Intent intent = new Intent(this, CompleteLog.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().getLogger().info("CommonLog", "onCreate this Activity.");
		setContentView(R.layout.activity_diagnostic_log);

		// Hide the "complete log" button when showing 100 error and 20 change entries
		if (100 == errorCount && 20 == changeCount)
			findViewById(R.id.complete_log_button).setVisibility(View.GONE);

		adapter = new DiagnosticLogAdapter(this);
		ListView logList = (ListView) findViewById(R.id.log_list);
		logList.setAdapter(adapter);

		// The dialog is shown before requests start, because onReply sets its progress on every
		// log reply.
		showLoadingDialog();

		// The reader calls buildRequest with an increasing unitCount and stops when it returns
		// null.
		sendRequest(new MeterProfile() {

			@Override
			public byte[] buildRequest(int unitCount, Device device) {

                if (errorCodes == null) {
                    errorCodes = device.getErrorCodes();
                }

                // Without skipped units, unitCount itself is the error-log index; for example,
                // with errorCount 100, units 0 to 99 go to the error log.
                if (offset + unitCount < errorCount) {
                    return errorLogCommand.buildRequest(unitCount, device);
                }

                // Converts unitCount to a change-log index. With offset 0 and errorCount 100, unit
                // 100 becomes change index 0. With offset 69, unit 31 also becomes index 31 - 100
                // + 69 = 0.
                if (offset + unitCount < changeCount + errorCount) {
                    return changeLogCommand.buildRequest(unitCount - errorCount + offset, device);
                }

                // We are done.
                return null;
			}

			@Override
			public CommandCode[] getRecords() {
				return new CommandCode[] {
					CommandCode.GET_LOG
				};
			}

			@Override
			public MeterParameter[] getFields() {
				return new MeterParameter[0];
			}

		}, "CommonLog(getRequest)");
	}

	@Override
	public void onReply(final Response2 response) {

		final int sequenceNumber = response.getSequenceNumber();
        // Integer percent of total, computed in double to avoid integer division; for example,
        // sequence 30 of 120 gives 25.
        int progress = (int) (((double) sequenceNumber / total) * 100);

		final CommandCode profile = response.getCommandType();

		// Other reply types return here before the completion check, so they never end loading.
		if (!profile.equals(CommandCode.GET_LOG_REPLY)) {
			return;
		}

		getLoadingDialog().setProgress(progress);

		LogEntry logEntry = response.getLogEntry();
        // Null entries and entries with a bad checksum are dropped, but their sequence number
        // still counts toward the completion check below.
        if (logEntry != null && logEntry.isChecksumValid()) {

            // handle error log
            if (logEntry instanceof ErrorLogEntry) {

                final ErrorLogEntry eLogEntry = (ErrorLogEntry) response.getLogEntry();
                long epochTime = eLogEntry.getEpochTime();
                if (epochTime != -1) {  // only non-empty entries

                    // The log stores epoch seconds; Date expects milliseconds.
                    long timeInMillis = epochTime * 1000L;
                    Date entryDate = new Date(timeInMillis);

                    String eCodeKey = null;
                    // Fallback used when no known code has this id; eCodeKey then stays null and
                    // is still passed to getErrorCodeText.
                    ErrorCode errorCode = new ErrorCode(getString(R.string.not_available), -1);
                    // Searches by value: the first map entry whose id matches, in the map's
                    // iteration order, supplies both the key used for message text and the code
                    // shown in the header.
                    for (String key : errorCodes.keySet()) {

                        ErrorCode code = errorCodes.get(key);

                        if (code.id.equals(eLogEntry.getErrorId())) {
                            eCodeKey = key;
                            errorCode = code;
                            break;
                        }
                    }

                    DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
                    DateFormat timeFormat = DateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());

                    // Times are formatted in UTC, not in the device's time zone.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String entryDateFormatted = dateFormat.format(new Date(timeInMillis)) + " " + timeFormat.format(new Date(timeInMillis));
                    String header = getString(R.string.activity_diagnostic_log_error_item_prefix);
                    // The error code is appended to the header only when it is non-blank.
                    if (!errorCode.eCode.trim().equals("")) {
                        header += ": " + errorCode.eCode;
                    }

                    // The final true marks an error entry; addChangeEntry passes false for change
                    // entries.
                    entries.add(new DiagnosticLogEntry(
                            header, entryDateFormatted,
                            MessageTextProvider.getErrorCodeText(eCodeKey),
                            getString(R.string.activity_diagnostic_log_state) + " " + eLogEntry.getState(),
                            getString(R.string.activity_diagnostic_log_id) + " " + eLogEntry.getErrorId(),
                            entryDate, true)
                    );
                } else {
                    // The error log ended at this sequence number, so the remaining error units
                    // are skipped. Example: errorCount 100, changeCount 20, empty at 30 gives
                    // offset 100 - 31 = 69 and total 30 + 20 = 50, and loading completes at
                    // sequence 50 because 50 + 69 + 1 = 120.
                    offset = errorCount - (sequenceNumber + 1);
                    total = sequenceNumber + changeCount;
                }

            } else if (logEntry instanceof StatusRecord) {

                StatusRecord statusRecordEntry = ((StatusRecord) response.getLogEntry());
                if (statusRecordEntry.getTimestamp() != -1) {
                    addChangeEntry(statusRecordEntry);
                } else {
                    // The change log ended here, so offset is chosen to make sequenceNumber +
                    // offset + 1 equal errorCount + changeCount, which finishes loading on this
                    // same reply.
                    offset = errorCount + changeCount - sequenceNumber - 1;
                    total = sequenceNumber;
                }
            }
        }

		// True only for the last expected unit after skips; without offset, an early-ended log
		// would leave the dialog open.
		if (sequenceNumber + offset + 1 == changeCount + errorCount) {
            Collections.sort(entries);
			adapter.setItems(entries);
			adapter.notifyDataSetChanged();

			dismissLoadingDialog();
		}
	}

	/**
	 * Adds one change entry for a StatusRecord. In every switch case, counter supplies the
	 * "before" value and flags the "now" value, and the operating state picks how each is
	 * formatted.
	 */
	private void addChangeEntry(StatusRecord statusRecord) {

        // Records without an operating state use their description as the text, and they get no
        // before/now details.
        String statusText = "";
        if (statusRecord.getOperatingState() != null) {
            statusText = statusRecord.getOperatingState().getName();
        } else {
            statusText = statusRecord.getDescription();
        }

        App.getInstance().getLogger().debug("CommonLog", "Locale: " + Locale.getDefault().getDisplayName());
        DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The timestamp is in epoch seconds, like the error-log time.
        Date logEntryDate = new Date(statusRecord.getTimestamp() * 1000L);
        String entryDate = dateFormat.format(logEntryDate) + " " + timeFormat.format(logEntryDate);

        String infoBefore = null;
        String infoNow = null;

        if (statusRecord.getOperatingState() != null) {

            switch (statusRecord.getOperatingState()) {
                case EpochOffset: {

                    // The record timestamp acts as the current time; beforeDate subtracts counter
                    // minus flags, in seconds. For example, timestamp 1000, counter 300 and flags
                    // 100 give 800.
                    long now = statusRecord.getTimestamp();

                    // convert both epoch offsets to timestamps
                    Date beforeDate = new Date((now - (statusRecord.getCounter() - statusRecord.getFlags())) * 1000L);
                    Date nowDate = new Date(logEntryDate.getTime());

                    // format timestamps
                    infoBefore = dateFormat.format(nowDate.getTime()) + " " + timeFormat.format(nowDate.getTime());
                    infoNow = dateFormat.format(beforeDate.getTime()) + " " + timeFormat.format(beforeDate.getTime());
                    break;
                }

                case FlowSensorInstallation: {

                    infoBefore = MessageTextProvider.getSupplyReturnText(statusRecord.getCounter());
                    infoNow = MessageTextProvider.getSupplyReturnText(statusRecord.getFlags());
                    break;
                }
                
                case FlowRateUnit: {
                	
                	infoBefore = MessageTextProvider.getFlowUnit(statusRecord.getCounter());
                	infoNow    = MessageTextProvider.getFlowUnit(statusRecord.getFlags());
                	break;
                }
                
                case EnergyUnit: {

                    infoBefore = MessageTextProvider.getEnergyUnit(statusRecord.getCounter());
                    infoNow = MessageTextProvider.getEnergyUnit(statusRecord.getFlags());
                    break;
                }

                case CorrectionFactor: {

                    // Reinterprets the 32-bit value as a little-endian IEEE float rather than
                    // converting it numerically. For example, 0x3F800000 shows as 1.0.
                    ByteBuffer bb = ByteBuffer.wrap(ByteCodec.longToLeBytes((long) statusRecord.getCounter(), 4));
                    infoBefore = String.valueOf(bb.order(ByteOrder.LITTLE_ENDIAN).getFloat());

                    bb = ByteBuffer.wrap(ByteCodec.longToLeBytes((long) statusRecord.getFlags(), 4));
                    infoNow = String.valueOf(bb.order(ByteOrder.LITTLE_ENDIAN).getFloat());

                    break;
                }

                // infoBefore and infoNow stay null, so the entry is added without before/now
                // lines.
                case CustomerLocation:
                    // The customer location is not shown.
                    break;

                case DataRecordOne: {

                    // The three data-record cases are shown as hex strings from
                    // ByteCodec.longToHex.
                    infoBefore = String.valueOf(ByteCodec.longToHex(statusRecord.getCounter()));
                    infoNow = String.valueOf(ByteCodec.longToHex(statusRecord.getFlags()));
                    break;
                }

                case DataRecordTwo: {

                    infoBefore = String.valueOf(ByteCodec.longToHex(statusRecord.getCounter()));
                    infoNow = String.valueOf(ByteCodec.longToHex(statusRecord.getFlags()));
                    break;
                }

                case DataRecordThree: {

                    infoBefore = String.valueOf(ByteCodec.longToHex(statusRecord.getCounter()));
                    infoNow = String.valueOf(ByteCodec.longToHex(statusRecord.getFlags()));
                    break;
                }

                case AccountingDate: {

                    // Counter and flags are treated as epoch seconds and shown as day and short
                    // month in UTC; the year is dropped.
                    SimpleDateFormat monthDayFmt = new SimpleDateFormat("dd MMM", Locale.getDefault());
                    monthDayFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                    infoBefore = monthDayFmt.format(statusRecord.getCounter() * 1000L);
                    infoNow = monthDayFmt.format(statusRecord.getFlags() * 1000L);
                    break;

                }

                case SecondaryDeviceAddress: {

                    // Decodes the 4 little-endian bytes as BCD, then left-pads to 8 digits; for
                    // example, a decoded 1234 becomes 00001234.
                    infoBefore = Long.valueOf(ByteCodec.fromBcd(ByteCodec.longToLeBytes((long) statusRecord.getCounter(), 4)).intValue()).toString();
                    while (infoBefore.length() < 8) {
                        infoBefore = "0" + infoBefore;
                    }

                    infoNow = Long.valueOf(ByteCodec.fromBcd(ByteCodec.longToLeBytes((long) statusRecord.getFlags(), 4)).intValue()).toString();
                    while (infoNow.length() < 8) {
                        infoNow = "0" + infoNow;
                    }

                    break;
                }
                case CJT188Address: {

					// Plain hex, left-padded with zeros to 14 digits.
					infoBefore = Long.toHexString(statusRecord.getCounter());
					infoNow = Long.toHexString(statusRecord.getFlags());

					while (infoBefore.length() < 14) {
						infoBefore = "0" + infoBefore;
					}
					while (infoNow.length() < 14) {
						infoNow = "0" + infoNow;
					}
					break;
                }

                default:
                    // Any other state shows both raw values in decimal.
                    infoBefore = String.valueOf(statusRecord.getCounter());
                    infoNow = String.valueOf(statusRecord.getFlags());
                    break;
            }
        }

		// The before and now labels and values are joined with newlines, so they appear as two
		// aligned lines.
		if (infoBefore != null && infoNow != null) {
			entries.add(new DiagnosticLogEntry(
				getString(R.string.activity_diagnostic_log_change), entryDate, statusText,
				getString(R.string.activity_diagnostic_log_before) + "\n" + getString(R.string.activity_diagnostic_log_now),
				infoBefore + "\n" + infoNow,
				logEntryDate, false)
			);
		} else {
			entries.add(new DiagnosticLogEntry(
					getString(R.string.activity_diagnostic_log_change), entryDate, statusText, null, null, logEntryDate, false)
			);
		}
	}

	@Override
	public void onCommError(EnumResult message) {

		// Shows whatever was collected before the error, sorted; the dialog is dismissed even when
		// nothing arrived.
		if (entries.size() > 0) {
            Collections.sort(entries);
			adapter.setItems(entries);
			adapter.notifyDataSetChanged();
		}

		dismissLoadingDialog();
	}

	@Override
	public void onAlertAcknowledged(app.reader.errors.ErrorCode alert) {
		// Leaves only when nothing was loaded; a partial list stays on screen after the alert.
		if (entries.size() == 0) {
			finish();
		}
	}

}
