/*
 * Loads a wired M-Bus module's communication settings from the meter, lets the user edit them
 * through dialogs, and writes back only what changed. onCreate sends one PID read, and onReply
 * turns that reply into the ModuleSetting fields. When the meter has extended M-Bus records,
 * onReply then sends a second request for record sizes before the screen is shown. While
 * getShowAlerts() is true, replies are treated as load results; after setShowAlerts(false) they
 * are treated as write acknowledgements. The action button builds its frames from the settings'
 * isChanged flags, and dialogs refresh the views through onDismiss.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.AddressDialog;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;
import com.obronex.sonoapp.activity.configure.dialog.TelegramDialog;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.activity.configure.module.WiredMBusSetup;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.ActionHelper;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;

import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.meter.log.BaudRate;
import app.meter.log.TelegramRegister;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;
import app.reader.command.PidListCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.crypto.params.ByteCodec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CommunicationSetup extends UnsyncedDataActivity implements DialogInterface.OnDismissListener {

    /**
     * Set when the module device type reads "3"; it lowers the telegram size limit and adds an
     * optional GET_PID record to the record-size request.
     */
    private boolean isSpecialModule = false;
    
    /**
     * The five settings stay null until the PID reply is parsed. They are handed to the dialogs,
     * which edit them in place, and their isChanged flags decide what gets written.
     */
    private ModuleSetting<String> primaryAddress; 
    private ModuleSetting<String> secondaryAddress;
    private ModuleSetting<String> cjtAddress;
    private ModuleSetting<BaudRate> baudRate;
    private ModuleSetting<HashSet<TelegramRegister>> telegramRecords;
    
    private BigButton actionButton;
    private TextView primaryAddressView;
    private TextView secondaryAddressView;
    private TextView cjtAddressView;
    private TextView telegramView;
    private TextView baudRateView;
    /**
     * Number of frames in the last write request; the reply whose sequence number equals this
     * minus one marks the write as finished.
     */
    private int pendingRequestCount;
    /**
     * Telegram size limit passed to TelegramDialog: 235, 132 for the special module, or the first
     * byte of the record-sizes reply.
     */
    private int telegramSize;
    
    /**
     * True if any of the five settings reports a change; this decides whether the action button is
     * enabled.
     */
    private boolean hasPendingChanges() {
			return primaryAddress.isChanged() ||
					secondaryAddress.isChanged() ||
					cjtAddress.isChanged() ||
					baudRate.isChanged() ||
					telegramRecords.isChanged();
    }
    
    /**
     * Needs all five settings assigned, so it can run only after the PID reply has been parsed.
     * The telegram label reads default only when the selection equals
     * WiredMBusSetup.DEFAULT_TELEGRAM_FIELDS exactly; otherwise it reads custom.
     */
    private void updateViews() {
        primaryAddressView.setText(primaryAddress.getValue());
        secondaryAddressView.setText(secondaryAddress.getValue());
        cjtAddressView.setText(cjtAddress.getValue());
        baudRateView.setText(baudRate.getValue().getLocalizedName());
        telegramView.setText(WiredMBusSetup.DEFAULT_TELEGRAM_FIELDS.equals(telegramRecords.getValue()) ? R.string.activity_configure_module_setup_telegram_default : R.string.activity_configure_module_setup_telegram_custom);
        actionButton.setEnabled(hasPendingChanges());
    }

    /**
     * Appends to requests2 the frames that write the selected telegram registers. The register
     * byte values are sorted in Byte's natural, signed order before they are encoded.
     */
    private void addTelegramRequests(ArrayList<byte[]> requests2) {
        ArrayList<Byte> unsortedList = new ArrayList<Byte>();
        for (TelegramRegister telegramRegister : telegramRecords.getValue()) {
            unsortedList.add(telegramRegister.getValue());
        }
        Collections.sort(unsortedList);
        byte[] records = new byte[unsortedList.size()];
        for (int i = 0; i < unsortedList.size(); i++) {
            records[i] = unsortedList.get(i);
        }
        // Without extended records, the selection is written as three fixed 8-byte data-record
        // PIDs. With extended records, one SET_MBUS_RECORDS frame carries all sorted bytes,
        // whatever their count.
        if (!App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords)) {
            int recordCount = records.length;
            byte[] recordsOne = new byte[8];
            byte[] recordsTwo = new byte[8];
            byte[] recordsThree = new byte[8];
            
            // records are stored in reverse order, eight per data record
            for (int i = 0; i < recordCount && i < 24; i++) {
                // With ten records, records[0..7] fill recordsOne from index 7 down to 0,
                // records[8] and records[9] land in recordsTwo[7] and recordsTwo[6], and every
                // other slot stays zero. Entries past the 24th are dropped.
                if (i < 8) {
                    recordsOne[7 - i] = records[i];
                } else if (i < 16) {
                    recordsTwo[7 - (i - 8)] = records[i];
                } else { // < 24
                    recordsThree[7 - (i - 16)] = records[i];
                }
            }
            Device meter = App.getInstance().getMeterDevice();
            // All three frames are added even when a record array is all zero, so the full 24-slot
            // layout is rewritten each time.
            requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.DataRecordOne, recordsOne, meter))));
            requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.DataRecordTwo, recordsTwo, meter))));
            requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.DataRecordThree, recordsThree, meter))));
        } else {
            requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_MBUS_RECORDS, records));
        }
    }
    
    @Override
    public void onCommError(EnumResult error) {
        // A spinning button means a write was running, so only the button is reset. Otherwise the
        // failure happened while loading, and the warning flag makes onAlertAcknowledged close the
        // screen.
        if (actionButton.isSpinning()) {
            actionButton.restoreOriginalText();
        } else {
            dismissLoadingDialog();
            setWarningShown();
        }
    }
    
    @Override
    public void onReply(Response2 response) {
        // Load phase: the initial PID reply, and possibly the record-sizes reply, are handled here
        // until setShowAlerts(false) is called.
        if (getShowAlerts()) {
            MeterValueReader reader = MeterValueReader.forDevice(response);
            if (response.getCommandType().equals(CommandCode.GET_PIDS_REPLY)) {
                // If any of the five values is missing, nothing is assigned and the loading dialog
                // stays open.
                if (reader.readValue(MeterParameter.BaudrateWired) != null &&
                        reader.readValue(MeterParameter.PrimaryDeviceAddress) != null &&
                        reader.readValue(MeterParameter.SecondaryDeviceAddress) != null &&
                        reader.readValue(MeterParameter.CJT188Address) != null &&
                        reader.readValue(MeterParameter.ModuleDeviceType) != null) {
                    baudRate = new ModuleSetting<BaudRate>(BaudRate.byString(reader.readValue(MeterParameter.BaudrateWired).getFormatted()));
                    primaryAddress = new ModuleSetting<String>(reader.readValue(MeterParameter.PrimaryDeviceAddress).getFormatted());
                    String secondaryAddressString = reader.readValue(MeterParameter.SecondaryDeviceAddress).getFormatted();
                    // Left-pads to eight digits, so "1234" becomes "00001234"; a longer string
                    // makes padding negative and is left unchanged.
                    int padding = 8 - secondaryAddressString.length();
                    for (int i = 0; i < padding; i++) {
                        secondaryAddressString = "0" + secondaryAddressString;
                    }
                    secondaryAddress = new ModuleSetting<String>(secondaryAddressString);
                    String cjtAddressString = reader.readValue(MeterParameter.CJT188Address).getFormatted();
                    // Left-pads with zeros to at least 14 characters; the write path later parses
                    // this string as hex.
                    while (cjtAddressString.length() < 14) {
                    	cjtAddressString = "0" + cjtAddressString;
                    }
                    cjtAddress = new ModuleSetting<String>(cjtAddressString);
                    isSpecialModule = reader.readValue(MeterParameter.ModuleDeviceType).getFormatted().equals("3");
                    HashSet<TelegramRegister> telegramRegisters = new HashSet<TelegramRegister>();
                    // The three data-record PIDs are merged into one set of registers, which
                    // becomes the telegram setting.
                    TelegramRegister.populateFromBytes(telegramRegisters, response.getRawValue(MeterParameter.DataRecordOne));
                    TelegramRegister.populateFromBytes(telegramRegisters, response.getRawValue(MeterParameter.DataRecordTwo));
                    TelegramRegister.populateFromBytes(telegramRegisters, response.getRawValue(MeterParameter.DataRecordThree));
					telegramRecords = new ModuleSetting<HashSet<TelegramRegister>>(telegramRegisters);

					// With extended records the loading dialog stays up until the record-sizes
					// reply arrives. The anonymous profile returns its single frame for sequence 0
					// and null after that.
					if (App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords)) {
                        /* update options for dialogs */
                        sendRequest(new MeterProfile() {
                            List<byte[]> requests;
                            @Override
                            public byte[] buildRequest(int seq, Device meter) {
								if (requests == null) {
                                    ArrayList<byte[]> requests2 = new ArrayList<byte[]>();
									requests2.add(ByteUtils.buildCommandFrame(CommandCode.GET_MBUS_RECORD_SIZES));
                                    requests = requests2;
                                }
								if (seq < requests.size()) {
                                    return requests.get(seq);
                                }
                                return null;
                            }

                            @Override
                            public CommandCode[] getRecords() {
								return new CommandCode[] {
									CommandCode.GET_MBUS_RECORD_SIZES,
									CommandCode.MODULE_COMMAND,
									CommandCode.REQUEST_MODULE_RESPONSE
								};
                            }

                            @Override
                            public CommandCode[] getOptionalRecords() {
                                // GET_PID is listed as optional only for the special module type.
                                if (isSpecialModule) {
                                    return new CommandCode[] { CommandCode.GET_PID };
                                }
                                return new CommandCode[0];
                            }

                            @Override
                            public MeterParameter[] getFields() {
                                return new MeterParameter[0];
                            }
                        }, "CommunicationSetup(setRequest)");
                    } else {
                    	// Without a sizes query the limit is fixed at 235, or 235 - 103 = 132 for
                    	// the special module.
                    	telegramSize = (235 - (isSpecialModule ? 103 : 0));
						updateViews();
						dismissLoadingDialog();
						setShowAlerts(false);
					}
                }
			} else if (response.getCommandType().equals(CommandCode.REQUEST_MODULE_RESPONSE_REPLY)) {
                // ignore
            } else if (response.getCommandType().equals(CommandCode.GET_MBUS_RECORD_SIZES_REPLY)) {
                // The first payload byte is the telegram size, read unsigned so values above 127
                // survive: 0xEB gives 235, not -21.
                telegramSize = response.getPayload()[0] & 0xff;
                // A reported 235 is cut to 132 when the module is the special type and the module
                // device, as opposed to the meter, lacks extended records.
                if (telegramSize == 235 && isSpecialModule && !App.getInstance().getModuleDevice().hasFeature(Feature.ExtendedMBusRecords)) {
                    telegramSize = 132;
                }
                // The remaining bytes are per-register sizes in TelegramRegister.values() order:
                // payload[1] sizes the first register, payload[2] the second, and bytes beyond the
                // register count are ignored.
                TelegramRegister.clearSizes();
                for (int i = 1; i < response.getPayload().length; i++) {
                	if (i > TelegramRegister.values().length) {
                		break;
					}
                    TelegramRegister.values()[i - 1].setSize(response.getPayload()[i] & 0xff);
				}
                updateViews();
                dismissLoadingDialog();
				setShowAlerts(false);
            }
        } else {
            // Write phase: only the reply to the last frame triggers the success feedback; with
            // three changed items that is sequence 2.
            if (response.getSequenceNumber() == pendingRequestCount - 1) {
                actionButton.showCheckmarkThenRestore();
                VibrationHelper.vibrate2();
                // Each setting is replaced by its copy() before updateViews, which then sets the
                // button state from the copies' isChanged flags.
                primaryAddress = primaryAddress.copy();
                secondaryAddress = secondaryAddress.copy();
                cjtAddress = cjtAddress.copy();
                baudRate = baudRate.copy();
                telegramRecords = telegramRecords.copy();

                updateViews();
            }
        }
    }
    
    /* Event handlers */
    
    public void configureModuleAddress(View view) {
        // Passing this as dismiss listener makes onDismiss refresh the labels and the button after
        // any edit.
        new AddressDialog().show(this, this, primaryAddress, secondaryAddress, cjtAddress);
    }
    
    public void configureModuleBaudRate(View view) {
        new RadioListDialog<BaudRate>(Arrays.asList(BaudRate.values()), R.string.activity_configure_communication_setup_boud_rate)
                .show(this, this, baudRate);
    }
    
    public void configureModuleTelegram(View view) {
        // The 24 matches the cap of three 8-byte data records used when the meter lacks extended
        // records.
        new TelegramDialog(WiredMBusSetup.DEFAULT_TELEGRAM_FIELDS, telegramSize, 24)
                .show(this, this, telegramRecords, App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords));
    }
    
    
    /* Activity life cycle */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        App.getInstance().getLogger().log("CommunicationSetup", "onCreate this Activity.");
        
        setContentView(R.layout.activity_configure_communication_setup);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        primaryAddressView = (TextView) findViewById(R.id.address_primary_value);
        secondaryAddressView = (TextView) findViewById(R.id.address_secondary_value);
        cjtAddressView = (TextView) findViewById(R.id.address_cjt_value);
        telegramView = (TextView) findViewById(R.id.config_setting_telegram);
        baudRateView = (TextView) findViewById(R.id.config_setting_baud_rate);
        
        actionButton = (BigButton) findViewById(R.id.bigButton);
        // Hides the keyboard first, then ignores the tap while a write is running or when nothing
        // has changed.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	ActionHelper.hideKeyboard(CommunicationSetup.this, null);
                if (!actionButton.isSpinning() && actionButton.isEnabled()) {
                    actionButton.startSpinner();
                    MeterProfile request = new MeterProfile() {
                        private ArrayList<byte[]> requests;
                        @Override
                        public byte[] buildRequest(int sequenceNumber, Device meter) {
                            // The frame list is built once, on the first call, in the fixed order
                            // primary, secondary, CJT, baud rate, telegram. Later calls index into
                            // that list and return null past its end, which ends the sequence.
                            if (requests == null) {
                                ArrayList<byte[]> requests2 = new ArrayList<byte[]>();
                                if (primaryAddress.isChanged()) {
									PidPayload payload = PidPayload.prepare(MeterParameter.PrimaryDeviceAddress, primaryAddress.getValue(), meter);
									requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload)));
                                }
								if (secondaryAddress.isChanged()) {
                                	PidPayload payload = PidPayload.prepare(MeterParameter.SecondaryDeviceAddress, secondaryAddress.getValue(), meter);
                                    requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload)));
                                }
                                if (cjtAddress.isChanged()) {
									// The CJT address is edited as a hex string but written as a
									// decimal string: "00000000000012" parses to 18 and is sent as
									// "18".
									BigInteger integer = ByteCodec.hexToBigInteger(cjtAddress.getValue());
									PidPayload payload = PidPayload.prepare(MeterParameter.CJT188Address, String.valueOf(integer), meter);
									requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload)));
                                }
                                if (baudRate.isChanged()) {
									// The baud rate is sent as a 4-byte little-endian int, so a
									// value of 2400 (0x00000960) becomes 60 09 00 00.
									byte[] baudRateBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate.getValue().getValue()).array();
                                    requests2.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.CHANGE_WIRED_BAUDRATE, baudRateBytes));
                                }
                                if (telegramRecords.isChanged()) {
                                    addTelegramRequests(requests2);
                                }
                                requests = requests2;
                                // Set here rather than at click time, so the count is known only
                                // once the frames are built.
                                pendingRequestCount = requests2.size();
                            }
                            
                            if (sequenceNumber < requests.size()) {
                                return requests.get(sequenceNumber);
                            }
                            
                            return null;
                        }

                        @Override
                        public CommandCode[] getRecords() {
                        	return new CommandCode[] {
                        		CommandCode.SET_PID,
                        		CommandCode.CHANGE_WIRED_BAUDRATE
                        	};
                        }

                        @Override
                        public MeterParameter[] getFields() {
							// Only the three address PIDs are reported as fields; baud rate and
							// telegram changes are not listed.
							HashSet<MeterParameter> pids = new HashSet<MeterParameter>();
                            if (primaryAddress.isChanged()) {
                                pids.add(MeterParameter.PrimaryDeviceAddress);
                            }
                            if (secondaryAddress.isChanged()) {
                                pids.add(MeterParameter.SecondaryDeviceAddress);
                            }
                            if (cjtAddress.isChanged()) {
								pids.add(MeterParameter.CJT188Address);
							}
                            return pids.toArray(new MeterParameter[pids.size()]);
                        }
                    };
                    sendRequest(request, "CommunicationSetup(setRequest)");
                }
            }
        });
		// Starts the load as a normal module type; the PID reply sets the actual type.
		isSpecialModule = false;
        showLoadingDialog();
        sendRequest(pidsToRequest, "CommunicationSetup(getRequest)");
    }
    
    /**
     * The eight PIDs read at start. All five scalar values must come back for the reply to be
     * used, and the three data records supply the telegram selection.
     */
    private static final PidListCommand pidsToRequest = new PidListCommand(
            MeterParameter.PrimaryDeviceAddress,
            MeterParameter.SecondaryDeviceAddress,
            MeterParameter.BaudrateWired,
            MeterParameter.CJT188Address,
            MeterParameter.ModuleDeviceType,
            MeterParameter.DataRecordOne,
            MeterParameter.DataRecordTwo,
            MeterParameter.DataRecordThree);

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after any of the three dialogs closes, so their in-place edits and the button state
        // show at once.
        updateViews();
    }

	@Override
	public void onAlertAcknowledged(ErrorCode error) {
		// Closes the screen only after a load failure, which onCommError flags.
		if (isWarningShown()) {
			finish();
		}
	}
}
