/*
 * Reads an accounting log from the meter in one numbered request sequence, shows it in a list and
 * saves it for upload. The profile built in onCreate first asks for the serial number, location,
 * units and decimals, then for yearCount yearly entries, then for up to monthCount monthly
 * entries. onReply keeps the unit fields from reply 0, appends dated entries to yearlyLogs or
 * monthlyLogs and moves the progress dialog forward. When progress reaches 100 it calls uploadLogs
 * and then showLogs. Subclasses pass the counts and the title to the constructor as fixed values.
 */
package com.obronex.sonoapp.activity.readout;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.view.Header;

import app.director.bits.Device;
import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.adapter.ReadoutAdapter;
import app.meter.log.AccountingLog;
import app.meter.log.AccountingLogItem;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.LogType;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.PrimaryRecord;
import app.meter.protocol.ProtocolVersion;
import app.meter.protocol.ReadingRecord;
import app.meter.protocol.Response2;
import app.meter.protocol.SecondaryRecord;
import app.reader.errors.EnumResult;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.util.ArrayList;

/**
 * Handles the display of accounting logs.
 */
public class AccountingLogActivity extends UnsyncedDataActivity {

	// The number of months to request.
	private final int monthCount;
	// The number of years to request.
	private final int yearCount;
	// The title resource id.
	private final int titleResId;

	// The logs to display.
	ArrayList<SecondaryRecord> yearlyLogs = new ArrayList<>();
	/**
	 * Filled by onReply in arrival order from replies after the yearly range. A dated monthly
	 * entry is added here; an undated one sets endReached instead.
	 */
	ArrayList<PrimaryRecord> monthlyLogs = new ArrayList<>();

	// The parts of the meter data.
	private String serialNumber;
	private String customerLocation;
	private EnergyUnit energyUnit;
	private FlowRateUnit flowRateUnit;
	private ProgressDialog progressDialog;
	private ListView logListView;
	/**
	 * Set by onReply when a monthly reply has no date. buildRequest then returns null for the
	 * remaining monthly indexes, and onReply forces progress to 100 so the log finishes without
	 * them.
	 */
	private boolean endReached = false;

	/**
	 * Constructor.
	 * @param yearCount The number of years to fetch.
	 * @param monthCount The number of months to fetch.
	 * @param titleResId The title of the screen.
	 */
	public AccountingLogActivity(int yearCount, int monthCount, int titleResId) {
		// YearlyLog passes 2 years and 24 months, which gives 1 + 2 + 24 = 27 request indexes, 0
		// to 26.
		this.yearCount = yearCount;
		this.monthCount = monthCount;
		this.titleResId = titleResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.getInstance().getLogger().log("YearlyLog", "onCreate this Activity.");

		setContentView(R.layout.activity_readout_accounting_log);
		Header header = (Header) findViewById(R.id.header);
		header.setTitle(getString(titleResId));

		// Setup the list.
		logListView = (ListView) findViewById(R.id.accountinglog_list);

		MeterProfile profile = new MeterProfile() {

			@Override
			public MeterParameter[] getFields() {
				return new MeterParameter[0];
			}

			@Override
			public CommandCode[] getRecords() {
				return new CommandCode[] {CommandCode.GET_LOG, CommandCode.GET_LOG};
			}

			@Override
			/**
			 * Requests:
			 * 1. Serial number, location, and units.
			 * 2. (YearCount) years.
			 * 3. (MonthCount) months.
			 */
			public byte[] buildRequest(int request, Device device) {
				// Index mapping traced for yearCount 2 and monthCount 24: 0 is the PID request; 1
				// and 2 ask for yearly entries 0 and 1; 3 to 26 ask for monthly entries 0 to 23;
				// 27 and above give null, and so does any monthly index once endReached is true.
				if (request == 0) {
					return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamVarargs(
							PidDefinition.fromKey(MeterParameter.SerialNumber, device),
							PidDefinition.fromKey(MeterParameter.EnergyUnit, device),
							PidDefinition.fromKey(MeterParameter.EnergyDecimals, device),
							PidDefinition.fromKey(MeterParameter.FlowRateUnit, device),
							PidDefinition.fromKey(MeterParameter.FlowRateDecimals, device),
							PidDefinition.fromKey(MeterParameter.VolumeDecimals, device),
							PidDefinition.fromKey(MeterParameter.PowerDecimals, device),
							PidDefinition.fromKey(MeterParameter.EpochOffset, device),
							PidDefinition.fromKey(MeterParameter.CustomerLocation, device))
					);
				} else if (request < yearCount+1) {
					return ByteUtils.buildCommandFrameWithPayload(
							CommandCode.GET_LOG,
							LogType.YEARLY_ACCOUNTING_LOG.encodeHeader(ProtocolVersion.Latest, request-1)
					);
				} else if (request < yearCount+1+monthCount && !endReached) {
					return ByteUtils.buildCommandFrameWithPayload(
							CommandCode.GET_LOG,
							LogType.MONTHLY_ACCOUNTING_LOG.encodeHeader(ProtocolVersion.Latest, request-1-yearCount)
					);
				} else {
					return null;
				}
			}
		};
		// The dialog must exist before sendRequest, because onReply calls setProgress on it for
		// every reply.
		progressDialog = DialogHelper.createLoadingDialog(this, true);
		progressDialog.setProgress(0);
		progressDialog.show();
		sendRequest(profile, "YearlyLog(getRequest)");
	}

	/**
	 * Builds the record entry for the accounting log.
	 * @param version The accounting log version.
	 * @param record The reading.
	 * @param logType The type of the log record.
	 * @return The accounting log item.
	 */
	private AccountingLogItem buildEntry(ProtocolVersion version, ReadingRecord record, int logType) {
		// A version the switch does not cover leaves this null, and the null is returned
		// unchanged.
		AccountingLogItem accountingLogItem = null;
		// Version 2 adds cooling values and tariffs. Version 3 adds the heating and cooling maximum
		// flow and power with their dates, and unit labels. energyUnit must already be set by
		// reply 0, and flowRateUnit too for version 3.
		switch (version) {
			case Version1:
				accountingLogItem = new AccountingLogItem(record.getEnergyTotalValue(), record.getVolumeTotalValue(), record.getRangeA(), record.getRangeB(), record.getDate().getTime(), energyUnit.name(), logType);
				break;
			case Version2:
				accountingLogItem = new AccountingLogItem(record.getEnergyTotalValue(), record.getVolumeTotalValue(),
						record.getEnergyCoolingValue(), record.getVolumeCoolingValue(),
						record.getTimeA(), record.getTimeB(),
						record.getRangeA(), record.getRangeB(),
						record.getDate().getTime(), energyUnit.name(), logType);
				break;
			case Version3:
				accountingLogItem = new AccountingLogItem(
						record.getEnergyTotalValue(), record.getVolumeTotalValue(),
						record.getEnergyCoolingValue(), record.getVolumeCoolingValue(),
						record.getTimeA(), record.getTimeB(),
						record.getRangeA(), record.getRangeB(),
						record.getFlowRateValue(), record.getFlowRateCount(),
						record.getFlowRateFilteredValue(), record.getFlowRateFilteredCount(),
						record.getPowerAValue(), record.getPowerCount(),
						record.getPowerBValue(), record.getPowerBCount(),
						record.getDate().getTime(), energyUnit.name(),
						getString(R.string.unit_cubic_meters), getString(R.string.unit_cubic_meters),
						flowRateUnit.name(), getString(R.string.unit_kilo_watt),
						logType);
				break;
			default:
				break;
		}
		return accountingLogItem;
	}

	/**
	 * Uploads the logs.
	 * @param productType The product type.
	 */
	private void uploadLogs(SonoDeviceConfiguration.ProductType productType) {
		// First determine the log version.
		ProtocolVersion logVersion = null;
		// Every entry is built with one version: the first monthly entry's version if there is
		// one, otherwise the first yearly entry's. If both lists are empty, nothing is stored or
		// uploaded.
		if (!monthlyLogs.isEmpty()) {
			logVersion = monthlyLogs.get(0).getVersion();
		} else if (!yearlyLogs.isEmpty()) {
			logVersion = yearlyLogs.get(0).getVersion();
		}
		if (logVersion == null) {
			return;
		}

		// Then add the entries.
		AccountingLog accountingLog = new AccountingLog();
		accountingLog.setSerialNumber(this.serialNumber);
		accountingLog.setLogVersionID(logVersion.getCode());
		// Monthly entries go in before yearly ones, and buildEntry's last argument tags them 0 for
		// monthly and 1 for yearly.
		for (PrimaryRecord monthlyLog : monthlyLogs) {
			accountingLog.addItem(buildEntry(logVersion, monthlyLog, 0));
		}
		for (SecondaryRecord yearlyLog : yearlyLogs) {
			accountingLog.addItem(buildEntry(logVersion, yearlyLog, 1));
		}

		// Finally, store the log with the other accounting logs and upload them.
		ArrayList<AccountingLog> accountingLogs;
		// The new log is appended to the list App already holds, or to a fresh list. The whole
		// list is saved before the sync starts, so logs saved earlier stay next to this one.
		if (App.getInstance().getAccountingLogs() != null) {
			accountingLogs = App.getInstance().getAccountingLogs();
		} else {
			accountingLogs = new ArrayList<>();
		}
		accountingLogs.add(accountingLog);

		App.getInstance().saveAccountingLogs(accountingLogs);
		// The sync is keyed by App's serial number, not by the serialNumber field read from reply
		// 0.
		SyncService.startTask(AccountingLogActivity.this, App.getInstance().getSerialNumber(), SyncService.SyncTask.UploadAccountingLogs);
	}

	/**
	 * Shows the accounting logs.
	 * @param productType The product type.
	 */
	private void showLogs(SonoDeviceConfiguration.ProductType productType) {
		// The header row shows the serial number and location and is added as not selectable. If
		// both lists are empty, its no-logs view is made visible and the adapter gets an empty
		// item list.
		ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_readout_accountinglog_listview_header, logListView, false);
		TextView serial = (TextView) headerView.findViewById(R.id.readout_serialnumber);
		serial.setText(serialNumber);
		TextView location = (TextView) headerView.findViewById(R.id.readout_customer_location);
		location.setText(customerLocation);
		logListView.addHeaderView(headerView, null, false);

		ArrayList<ReadoutAdapter.ReadoutItem> items = new ArrayList<>();
		if (yearlyLogs.size() == 0 && monthlyLogs.size() == 0) {
			headerView.findViewById(R.id.no_logs).setVisibility(View.VISIBLE);
		} else {
			// Each non-empty list gets a headline item and then one item per record, yearly first,
			// which is the reverse of the order in uploadLogs.
			if (yearlyLogs.size() > 0) {
				ReadoutAdapter.ReadoutItem yearlyHeader = new ReadoutAdapter.ReadoutItem(ReadoutAdapter.ReadoutItem.ItemType.HEADLINE, getString(R.string.activity_readout_yearly_log_yearly_logs));
				items.add(yearlyHeader);
				for (SecondaryRecord yearlyLog : yearlyLogs) {
					items.add(new ReadoutAdapter.ReadoutItem(ReadoutAdapter.ReadoutItem.ItemType.ITEM, yearlyLog));
				}
			}
			if (monthlyLogs.size() > 0) {
				ReadoutAdapter.ReadoutItem monthlyHeader = new ReadoutAdapter.ReadoutItem(ReadoutAdapter.ReadoutItem.ItemType.HEADLINE, getString(R.string.activity_readout_yearly_log_monthly_logs));
				items.add(monthlyHeader);
				for (PrimaryRecord monthlyLog : monthlyLogs) {
					items.add(new ReadoutAdapter.ReadoutItem(ReadoutAdapter.ReadoutItem.ItemType.ITEM, monthlyLog));
				}
			}
		}

		ReadoutAdapter adapter = new ReadoutAdapter(AccountingLogActivity.this, productType, items, energyUnit, flowRateUnit);
		logListView.setAdapter(adapter);
	}

	@Override
	public void onReply(Response2 response2){
		int requestNumber = response2.getSequenceNumber();
		// Progress is the sequence number as a share of yearCount + monthCount, cut to an int.
		// With 2 and 24, reply 13 gives 50, and reply 26, the last monthly index, gives exactly
		// 100, which triggers completion below.
		int progress = (int) ((double) response2.getSequenceNumber() / (double) (yearCount+monthCount) * 100.0);

		progressDialog.setProgress(progress);
		MeterValueReader reader = MeterValueReader.forDevice(response2);

		// The four fields are set only if all four values are present. Otherwise they keep their
		// earlier values, which are null on first use.
		if (requestNumber == 0 && response2.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
			// handle reply from all_PIDS
			if (reader.readValue(MeterParameter.SerialNumber) != null && reader.readValue(MeterParameter.CustomerLocation) != null &&
					reader.readValue(MeterParameter.EnergyUnit) != null && reader.readValue(MeterParameter.FlowRateUnit) != null) {
				this.serialNumber = reader.readValue(MeterParameter.SerialNumber).getFormatted();
				this.customerLocation = reader.readValue(MeterParameter.CustomerLocation).getFormatted();
				this.energyUnit = EnergyUnit.byString(reader.readValue(MeterParameter.EnergyUnit).getFormatted());
				this.flowRateUnit = FlowRateUnit.byString(reader.readValue(MeterParameter.FlowRateUnit).getFormatted());
			}
		} else if (requestNumber < yearCount+1 && response2.getCommandType().equals(CommandCode.GET_LOG_REPLY)) {
			SecondaryRecord blogEntry = (SecondaryRecord) response2.getLogEntry();
			if (blogEntry.getDate() != null) {
				yearlyLogs.add(blogEntry);
			}
		} else if (response2.getCommandType().equals(CommandCode.GET_LOG_REPLY)) {
			PrimaryRecord mlogEntry = (PrimaryRecord) response2.getLogEntry();
			if (mlogEntry.getDate() != null) {
				monthlyLogs.add(mlogEntry);
			} else {
				endReached = true;
				progress = 100;
			}
		}
		if (progress == 100) {
			// A reply with no channel is treated as a heating meter. Upload runs before the list
			// is shown.
			SonoDeviceConfiguration.ProductType productType = (response2.getChannel() == null) ? SonoDeviceConfiguration.ProductType.Heating : response2.getChannel().getProductType();
			uploadLogs(productType);
			showLogs(productType);
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCommError(EnumResult _communicationError) {
		// On a communication error, the entries gathered so far are neither uploaded nor shown.
		dismissLoadingDialog();
	}
}
