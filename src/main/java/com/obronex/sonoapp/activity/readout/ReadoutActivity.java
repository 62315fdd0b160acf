/*
 * Shows a single readout of the connected meter and opens the log screens from it. A six-step
 * profile asks, in order, for identity and totals (index 0) and the alarm code (1). For a module
 * with pulse input it then sends, for each pulse channel, a module command followed by a
 * module-response request (2 and 3, then 4 and 5). onReply branches on the reply's sequence
 * number: reply 0 fills the texts and sets moduleType, which decides whether the pulse commands
 * are built. The loading dialog closes after reply 1 without pulse input, or after reply 5 with
 * it. The big button clears the screen and runs the same profile again.
 */
package com.obronex.sonoapp.activity.readout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ModulePage;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.MessageTextProvider;
import com.obronex.sonoapp.view.BigButton;

import app.crypto.params.ByteCodec;
import app.director.bits.AlarmBits;
import app.director.bits.ApplicationSetupBits;
import app.director.bits.Device;
import app.director.bits.EnergyUnit;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.log.Module;
import app.meter.log.PulseChannel;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.reader.command.IndexedCommand;
import app.reader.errors.EnumResult;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ReadoutActivity extends UnsyncedDataActivity {

	private TextView serialNumberView;
	private TextView customerLocationView;
	private TextView heatingEnergyView;
	private TextView heatingEnergyUnitView;
	private TextView heatingVolumeView;
	private TextView coolingEnergyView;
	private TextView coolingEnergyUnitView;
	private TextView coolingVolumeView;
	private TextView pulseOneView;
	private TextView pulseTwoView;
	private TextView hoursView;
	private TextView statusView;
	private BigButton bigButton;

	/**
	 * Starts as NONE and is replaced by reply 0. clearValues does not reset it, so a rerun builds
	 * its requests with the previous run's module until the new reply 0 arrives.
	 */
	private Module moduleType = Module.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.getInstance().getLogger().log("ReadoutActivity", "onCreate this Activity.");

		setContentView(R.layout.activity_readout_main);

		serialNumberView = (TextView) findViewById(R.id.readout_serial_number);
		customerLocationView = (TextView) findViewById(R.id.readout_customer_location);
		heatingEnergyView = (TextView) findViewById(R.id.readout_heating_energy_value);
		heatingEnergyUnitView = (TextView) findViewById(R.id.readout_heating_energy_unit);
		heatingVolumeView = (TextView) findViewById(R.id.readout_heating_volume_value);
		coolingEnergyView = (TextView) findViewById(R.id.readout_cooling_energy_value);
		coolingEnergyUnitView = (TextView) findViewById(R.id.readout_cooling_energy_unit);
		coolingVolumeView = (TextView) findViewById(R.id.readout_cooling_volume_value);
		pulseOneView = (TextView) findViewById(R.id.readout_pulse_one_value);
		pulseTwoView = (TextView) findViewById(R.id.readout_pulse_two_value);
		hoursView = (TextView) findViewById(R.id.readout_hours_value);
		statusView = (TextView) findViewById(R.id.readout_status_value);

		// The count 6 matches the indexes 0 to 5 handled in buildRequest2.
		final MeterProfile profile = new IndexedCommand(6) {
			@Override
			public CommandCode[] getRecords() {
				return new CommandCode[]{
						CommandCode.GET_PIDS,
						CommandCode.GET_ALARM_E_CODE
				};
			}

			@Override
			public MeterParameter[] getFields() {
				return new MeterParameter[0];
			}

			@Override
			public byte[] buildRequest2(int index, Device meter) {
				if (index == 0) {
					// A null deviceInfo falls back to heating. The third and seventh PIDs pick
					// cooling energy and volume for a Cooling meter, heating values for Heating,
					// and cooling values for any other type. The fourth and eighth PIDs always ask
					// for the heating values, so a heating meter asks for its heating PIDs twice
					// and a bifunctional meter gets both sets.
					SonoDeviceConfiguration.ProductType pt = (deviceInfo == null) ? SonoDeviceConfiguration.ProductType.Heating : deviceInfo.getProductType();
					return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
							ByteUtils.encodeParamVarargs(
									PidDefinition.fromKey(MeterParameter.SerialNumber, meter),
									PidDefinition.fromKey(MeterParameter.CustomerLocation, meter),
									pt == SonoDeviceConfiguration.ProductType.Cooling ? PidDefinition.fromKey(MeterParameter.AccumulatedEnergyCooling, meter) : pt == SonoDeviceConfiguration.ProductType.Heating ? PidDefinition.fromKey(MeterParameter.AccumulatedEnergy, meter) : PidDefinition.fromKey(MeterParameter.AccumulatedEnergyCooling, meter),
									PidDefinition.fromKey(MeterParameter.AccumulatedEnergy, meter),
									PidDefinition.fromKey(MeterParameter.EnergyUnit, meter),
									PidDefinition.fromKey(MeterParameter.EnergyDecimals, meter),
									pt == SonoDeviceConfiguration.ProductType.Cooling ? PidDefinition.fromKey(MeterParameter.AccumulatedVolumeCooling, meter) : pt == SonoDeviceConfiguration.ProductType.Heating ? PidDefinition.fromKey(MeterParameter.AccumulatedVolume, meter) : PidDefinition.fromKey(MeterParameter.AccumulatedVolumeCooling, meter),
									PidDefinition.fromKey(MeterParameter.AccumulatedVolume, meter),
									PidDefinition.fromKey(MeterParameter.VolumeDecimals, meter),
									PidDefinition.fromKey(MeterParameter.HourCounterFactory, meter),
									PidDefinition.fromKey(MeterParameter.ModuleDeviceType, meter))
					);
				} else if (index == 1) {
					return ByteUtils.buildCommandFrame(
							CommandCode.GET_ALARM_E_CODE
					);
				} else if (index == 2 && moduleType != null && moduleType.hasPulseIn()) {
					byte[] pulseCommand = ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_IN_GET_VOL_REQUEST, new byte[]{PulseChannel.PULSE_ONE.getValue()});
					return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(pulseCommand));
				} else if (index == 3) {
					return ByteUtils.buildCommandFrame(
							CommandCode.REQUEST_MODULE_RESPONSE
					);
				} else if (index == 4 && moduleType != null && moduleType.hasPulseIn()) {
					byte[] pulseCommand = ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_IN_GET_VOL_REQUEST, new byte[]{PulseChannel.PULSE_TWO.getValue()});
					return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(pulseCommand));
				} else if (index == 5) {
					return ByteUtils.buildCommandFrame(
							CommandCode.REQUEST_MODULE_RESPONSE
					);
				}
				return null;
			}
		};
		showLoadingDialog();
		sendRequest(profile, "ReadoutActivity(initialRequest)");

		bigButton = (BigButton) findViewById(R.id.bigButton);
		// Clicks are ignored while the button spins, so a rerun cannot start over one still marked
		// as running.
		bigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bigButton.isSpinning()) {
					clearValues();
					bigButton.startSpinner();
					showLoadingDialog();
					sendRequest(profile, "ReadoutActivity(newRequest)");
				}
			}
		});
	}

	/*
	 * Clears the values from the screen.
	 */
	private void clearValues(){
		serialNumberView.setText(null);
		customerLocationView.setText(null);
		coolingEnergyView.setText(null);
		coolingEnergyUnitView.setText(null);
		coolingVolumeView.setText(null);
		heatingEnergyView.setText(null);
		heatingEnergyUnitView.setText(null);
		heatingVolumeView.setText(null);
		hoursView.setText(null);
		pulseOneView.setText(null);
		pulseTwoView.setText(null);
		statusView.setText(null);
		// The groups and pulse lines must be hidden here because onReply only ever makes them
		// visible: reply 0 shows the energy groups and reply 5 shows the pulse lines.
		findViewById(R.id.readout_cooling_group).setVisibility(View.GONE);
		findViewById(R.id.readout_heating_group).setVisibility(View.GONE);
		findViewById(R.id.pulse_one_line).setVisibility(View.GONE);
		findViewById(R.id.pulse_two_line).setVisibility(View.GONE);
	}

	@Override
	public void onCommError(EnumResult _communicationError) {
		// While the button spins, the failure is also shown on the button.
		if (bigButton.isSpinning()) {
			bigButton.showFailureText();
		}
		dismissLoadingDialog();
	}

	@Override
	public void onReply(Response2 response2){
		MeterValueReader reader = MeterValueReader.forDevice(response2);

		boolean target = false;

		// Unless all five of these values are present, nothing on screen changes and moduleType
		// keeps its old value.
		if (response2.getSequenceNumber() == 0 && response2.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
			if (reader.readValue(MeterParameter.SerialNumber) != null && reader.readValue(MeterParameter.CustomerLocation) != null &&
					reader.readValue(MeterParameter.HourCounterFactory) != null && reader.readValue(MeterParameter.EnergyUnit) != null &&
					reader.readValue(MeterParameter.ModuleDeviceType) != null) {
				String serialNumber = reader.readValue(MeterParameter.SerialNumber).getFormatted();
				serialNumberView.setText(serialNumber);
				String customerLocation = reader.readValue(MeterParameter.CustomerLocation).getFormatted();
				customerLocationView.setText(customerLocation);
				String hours = reader.readValue(MeterParameter.HourCounterFactory).getFormatted();
				hoursView.setText(hours);
				EnergyUnit energyUnit = EnergyUnit.byString(reader.readValue(MeterParameter.EnergyUnit).getFormatted());

				// Here the product type comes from the reply's channel, defaulting to heating, and
				// it selects the group to fill. If the values that type needs are missing, neither
				// group's visibility changes, so both stay hidden after clearValues.
				SonoDeviceConfiguration.ProductType pt = (response2.getChannel() == null) ? SonoDeviceConfiguration.ProductType.Heating : response2.getChannel().getProductType();
				if (pt.equals(SonoDeviceConfiguration.ProductType.Cooling) && reader.readValue(MeterParameter.AccumulatedEnergyCooling) != null && reader.readValue(MeterParameter.AccumulatedVolumeCooling) != null) {
					String cooling = reader.readValue(MeterParameter.AccumulatedEnergyCooling).getFormatted();
					String coolingVolume = reader.readValue(MeterParameter.AccumulatedVolumeCooling).getFormatted();
					coolingEnergyView.setText(cooling);
					coolingEnergyUnitView.setText(MessageTextProvider.getEnergyUnit(energyUnit.getValue()));
					coolingVolumeView.setText(coolingVolume);
					findViewById(R.id.readout_cooling_group).setVisibility(View.VISIBLE);
					findViewById(R.id.readout_heating_group).setVisibility(View.GONE);
				} else if (pt.equals(SonoDeviceConfiguration.ProductType.Heating) && reader.readValue(MeterParameter.AccumulatedEnergy) != null && reader.readValue(MeterParameter.AccumulatedVolume) != null) {
					String energy = reader.readValue(MeterParameter.AccumulatedEnergy).getFormatted();
					String volume = reader.readValue(MeterParameter.AccumulatedVolume).getFormatted();
					heatingEnergyView.setText(energy);
					heatingEnergyUnitView.setText(MessageTextProvider.getEnergyUnit(energyUnit.getValue()));
					heatingVolumeView.setText(volume);
					findViewById(R.id.readout_cooling_group).setVisibility(View.GONE);
					findViewById(R.id.readout_heating_group).setVisibility(View.VISIBLE);
				} else if (pt.equals(SonoDeviceConfiguration.ProductType.Bifunctional) && reader.readValue(MeterParameter.AccumulatedEnergyCooling) != null && reader.readValue(MeterParameter.AccumulatedVolumeCooling) != null && reader.readValue(MeterParameter.AccumulatedEnergy) != null && reader.readValue(MeterParameter.AccumulatedVolume) != null) {
					String cooling = reader.readValue(MeterParameter.AccumulatedEnergyCooling).getFormatted();
					String coolingVolume = reader.readValue(MeterParameter.AccumulatedVolumeCooling).getFormatted();
					coolingEnergyView.setText(cooling);
					coolingEnergyUnitView.setText(MessageTextProvider.getEnergyUnit(energyUnit.getValue()));
					coolingVolumeView.setText(coolingVolume);
					String heating = reader.readValue(MeterParameter.AccumulatedEnergy).getFormatted();
					String heatingVolume = reader.readValue(MeterParameter.AccumulatedVolume).getFormatted();
					heatingEnergyView.setText(heating);
					heatingEnergyUnitView.setText(MessageTextProvider.getEnergyUnit(energyUnit.getValue()));
					heatingVolumeView.setText(heatingVolume);
					findViewById(R.id.readout_cooling_group).setVisibility(View.VISIBLE);
					findViewById(R.id.readout_heating_group).setVisibility(View.VISIBLE);
				}
				// Integer.valueOf throws NumberFormatException if the formatted module type is not
				// a decimal integer.
				moduleType = Module.byID(Integer.valueOf(reader.readValue(MeterParameter.ModuleDeviceType).getFormatted()));
				// The 3- and 4-year log entries are shown only if the device has the extended
				// accounting log feature. The daily log entry is shown if the device has that
				// feature or if the DAILY_VALUES_LOGGED setup flag is set.
				boolean showExtendedLog = App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedAccountingLog);
				boolean showDailyLogs = App.getInstance().getMeterDevice().hasFeature(Feature.DailyLog);
				boolean dailyLogsEnabled = App.getInstance().getMeterDevice().getApplicationSetupBits().isSet(ApplicationSetupBits.SetupFlag.DAILY_VALUES_LOGGED);
				findViewById(R.id.accounting_log_3_years).setVisibility((showExtendedLog) ? View.VISIBLE : View.GONE);
				findViewById(R.id.accounting_log_4_years).setVisibility((showExtendedLog) ? View.VISIBLE : View.GONE);
				findViewById(R.id.configure_main_daily_log).setVisibility((showDailyLogs|dailyLogsEnabled) ? View.VISIBLE : View.GONE);
			}
		} else if (response2.getSequenceNumber() == 1) {
			// Without a pulse-input module the readout finishes at this reply, not at reply 5.
			AlarmBits ab = AlarmBits.wrap(response2.getPayload());
			String alarmText = ab.alarmRepresentation(getResources().getString(R.string.no_errors));
			statusView.setText(alarmText);
			if (moduleType == null || !moduleType.hasPulseIn()) {
				target = true;
			}
		} else if (response2.getSequenceNumber() == 3) {
			// Takes bytes 1 to 7 of the nested reply's payload, seven bytes with the first
			// skipped, passes them to ByteCodec.readBigLe and formats the result with
			// ModulePage.formatMicroUnits. If the payload is shorter than 8 bytes, copyOfRange
			// pads with zeros; if it is empty, copyOfRange throws.
			ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(MeterValueReader.forDevice(response2.getNested()).getDevice().getPayload(), 1, 8)).order(ByteOrder.LITTLE_ENDIAN);
			BigInteger value = ByteCodec.readBigLe(bb.array());
			String text = ModulePage.formatMicroUnits(value);
			pulseOneView.setText(text);
		} else if (response2.getSequenceNumber() == 5) {
			ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(MeterValueReader.forDevice(response2.getNested()).getDevice().getPayload(), 1, 8)).order(ByteOrder.LITTLE_ENDIAN);
			BigInteger value = ByteCodec.readBigLe(bb.array());
			String text = ModulePage.formatMicroUnits(value);
			pulseTwoView.setText(text);
			// Both pulse lines become visible only here, so pulse one stays hidden even after
			// reply 3 if reply 5 never arrives.
			findViewById(R.id.pulse_one_line).setVisibility(View.VISIBLE);
			findViewById(R.id.pulse_two_line).setVisibility(View.VISIBLE);

			// Last reply: the pulse serials can be uploaded.
			SyncService.startTask(this, App.getInstance().getSerialNumber(), SyncService.SyncTask.UploadPulseSerials);
			target = true;
		}
		// For both the first read and reruns, this restores the button text when the button is
		// spinning and dismisses the loading dialog.
		if (target) {
			if (bigButton.isSpinning()) {
				bigButton.clearText();
				bigButton.restoreOriginalText();
			}
			dismissLoadingDialog();
		}
	}

	/**
	 * Each handler takes a View, the signature Android requires for a method named in a layout's
	 * onClick attribute. Each starts its log screen with request code 0.
	 */
	public void dailyLogSelected(View _view) {
		Intent intent = new Intent(this, DailyLogActivity.class);
		startActivityForResult(intent, 0);
	}

	public void last12MonthsSelected(View _view) {
		Intent monthlyIntent = new Intent(this, MonthlyLog.class);
		startActivityForResult(monthlyIntent, 0);
	}

	/**
	 * YearlyLog reads 2 years and 24 months; ThreeYearlyLog, opened below, reads 3 years and 36
	 * months.
	 */
	public void last2YearsSelected(View _view) {
		Intent yearlyIntent = new Intent(this, YearlyLog.class);
		startActivityForResult(yearlyIntent, 0);
	}

	public void last3YearsSelected(View _view) {
		Intent boxLog = new Intent(this, ThreeYearlyLog.class);
		startActivityForResult(boxLog, 0);
	}

	public void last4YearsSelected(View _view) {
		Intent boxLog = new Intent(this, FourYearlyLog.class);
		startActivityForResult(boxLog, 0);
	}

}
