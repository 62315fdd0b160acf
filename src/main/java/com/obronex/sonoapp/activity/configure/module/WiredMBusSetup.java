/*
 * Configures a wired M-Bus module by reading its current settings through numbered request and
 * reply steps, showing them, letting dialogs edit them and turning the edits into write commands.
 * Steps 0 to 5 go to the base class. From step 6 on, the module's ExtendedMBusRecords feature
 * picks one of two paths. The standard path reads addresses and data records from the meter and
 * reads primary address, baud rate and diagnostics from the module. The extended path reads
 * everything from the module and also fetches record sizes. acceptsReply must run before
 * getFields, the telegram dialog, addTelegramCommands or the state's request building, because
 * those read moduleDevice, which acceptsReply sets.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ConfigureModuleBase;
import com.obronex.sonoapp.activity.configure.ModulePage;
import com.obronex.sonoapp.activity.configure.ModuleSetup;
import com.obronex.sonoapp.activity.configure.dialog.AddressDialog;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;
import com.obronex.sonoapp.activity.configure.dialog.TelegramDialog;
import com.obronex.sonoapp.util.App;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.meter.log.BaudRate;
import app.meter.log.TelegramRegister;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.reader.format.FormattedValue;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WiredMBusSetup extends ConfigureModuleBase {
    /**
     * Reference selection for the telegram view: onDialogDismissed compares the current selection
     * to this set with equals, so order does not matter, and shows the default label only on an
     * exact match. It is also handed to TelegramDialog.
     */
    public static final Set<TelegramRegister> DEFAULT_TELEGRAM_FIELDS = new HashSet<>();

    static {
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.ENERGY);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.VOLUME);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.FLOW_RATE);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.POWER);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.SUPPLY_TEMPERATURE);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.RETURN_TEMPERATURE);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.DIFFERENCE_TEMPERATURE);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.EXTERNAL_TEMPERATURE);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.CURRENT_TIME);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.HOUR_COUNTER_FACTORY);
            DEFAULT_TELEGRAM_FIELDS.add(TelegramRegister.HOUR_COUNTER_OK);
    }

    /**
     * Each setting is replaced when a reply is parsed and edited by the dialogs. Its isChanged
     * flag decides which writes the state's buildRequest queues and what hasChanges reports.
     */
    private ModuleSetting<String> primaryAddress;
    private ModuleSetting<String> secondaryAddress;
    private ModuleSetting<String> cjtAddress;
    private ModuleSetting<ModulePage.DiagnosticsMode> diagnosticSwitch;
    private ModuleSetting<BaudRate> baudRate;
    private ModuleSetting<HashSet<TelegramRegister>> telegramRecords;

    private TextView primaryAddressView;
    private TextView secondaryAddressView;
    private TextView cjtAddressView;
    private TextView baudRateView;
    private TextView telegramView;

    /**
     * Number of commands in the cached write list, set when the state's buildRequest first builds
     * it; isSupportedPid uses it to mark the last index.
     */
    private int telegramCount;
    /**
     * Byte budget for the telegram dialog. The extended path reads it from the first byte of the
     * record size reply; the standard path recomputes it each time the dialog opens.
     */
    private int maxTelegramLength;
    /**
     * Diagnostic package size read from the module; it falls back to 32 when the reply lacks that
     * PID.
     */
    private int diagnosisPackageSize;

    /**
     * Both device mappings are filled lazily on the first acceptsReply call and then reused by the
     * feature checks and the PID preparation.
     */
    private Device meterDevice = null;
    private Device moduleDevice = null;

    public WiredMBusSetup(ModuleSetup moduleSetup) {
        super(moduleSetup);
    }

    /**
     * Extended path: the meter is asked only for its serial number, and every other read goes
     * through the module. Index 8 collects the answer to 7 and index 10 collects the answer to 9;
     * any other index yields null.
     */
    private byte[] buildExtendedRequest(int index, Device mapping, Device values) {
        if (index == 6) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.SerialNumber, mapping)
                    ));
        }
        if (index == 7) {
            // A GET_PIDS frame is built first, its first byte is removed by stripFirstByte, and
            // the rest becomes the MODULE_COMMAND payload. These PIDs resolve against the module
            // mapping, and the answer only arrives with the REQUEST_MODULE_RESPONSE at index 8.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.PrimaryDeviceAddress, values),
                            PidDefinition.fromKey(MeterParameter.BaudrateWired, values),
                            PidDefinition.fromKey(MeterParameter.SecondaryDeviceAddress, values),
                            PidDefinition.fromKey(MeterParameter.CJT188Address, values),
                            PidDefinition.fromKey(MeterParameter.DataRecordOne, values),
                            PidDefinition.fromKey(MeterParameter.DataRecordTwo, values),
                            PidDefinition.fromKey(MeterParameter.DataRecordThree, values))
            )));
        }
        if (index == 8) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }
        if (index == 9) {
            // Same wrapping for the record size request. Its reply is collected at index 10 and
            // parsed in readExtendedResponse.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.GET_MBUS_RECORD_SIZES)));
        }
        if (index == 10) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }
        return null;
    }

    /**
     * Standard path: index 6 reads serial number, secondary and CJT188 addresses and the three
     * data records straight from the meter. Index 7 asks the module, through a wrapped GET_PIDS,
     * for primary address, baud rate and diagnostic settings, and index 8 collects that answer.
     */
    private byte[] buildStandardRequest(int index, Device mapping, Device mappingModule) {
        if (index == 6) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.SerialNumber, mapping),
                            PidDefinition.fromKey(MeterParameter.SecondaryDeviceAddress, mapping),
                            PidDefinition.fromKey(MeterParameter.CJT188Address, mapping),
                            PidDefinition.fromKey(MeterParameter.DataRecordOne, mapping),
                            PidDefinition.fromKey(MeterParameter.DataRecordTwo, mapping),
                            PidDefinition.fromKey(MeterParameter.DataRecordThree, mapping)
                    ));
        } else if (index == 7) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.PrimaryDeviceAddress, mappingModule),
                            PidDefinition.fromKey(MeterParameter.BaudrateWired, mappingModule),
                            PidDefinition.fromKey(MeterParameter.WiredMBusEnableDiagnostic, mappingModule),
                            PidDefinition.fromKey(MeterParameter.WiredDiagnosisPackageSize, mappingModule))
            )));
        } else if (index == 8) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }
        return null;
    }

    /**
     * Returns true only at index 8, and only when baud rate and primary address are both present.
     * Index 6 always returns false even after it stores values.
     */
    private boolean readStandardResponse(int index, Response2 response2) {
        if (index == 6) {
            MeterValueReader meterValueReader = MeterValueReader.forDevice(response2);
            // When the secondary address is missing, none of the index 6 settings are touched, so
            // earlier values stay.
            if (meterValueReader.readValue(MeterParameter.SecondaryDeviceAddress) != null) {
                String secondaryAddressText = meterValueReader.readValue(MeterParameter.SecondaryDeviceAddress).getFormatted();

                // Left-pads to 8 characters, for example "1234" becomes "00001234". When the text
                // is already 8 or longer, i is zero or negative and the loop does nothing.
                int i = 8 - secondaryAddressText.length();
                for (int j = 0; j < i; j++) {
                    secondaryAddressText = "0" + secondaryAddressText;
                }
                secondaryAddress = new ModuleSetting<>(secondaryAddressText);
                FormattedValue readValue = meterValueReader.readValue(MeterParameter.CJT188Address);
                // A missing CJT188 address becomes "" and is padded to 14 zeros. A present one is
                // padded the same way, for example "123456" becomes "00000000123456".
                String cjtAddressText = readValue == null ? "" : readValue.getFormatted();
                while (cjtAddressText.length() < 14) {
                    cjtAddressText = "0" + cjtAddressText;
                }
                cjtAddress = new ModuleSetting<>(cjtAddressText);
                // All three data record PIDs feed the same set, so a register found in more than
                // one record appears once.
                HashSet<TelegramRegister> selectedRegisters = new HashSet<>();
                TelegramRegister.populateFromBytes(selectedRegisters, response2.getRawValue(MeterParameter.DataRecordOne));
                TelegramRegister.populateFromBytes(selectedRegisters, response2.getRawValue(MeterParameter.DataRecordTwo));
                TelegramRegister.populateFromBytes(selectedRegisters, response2.getRawValue(MeterParameter.DataRecordThree));
                telegramRecords = new ModuleSetting<>(selectedRegisters);
            }
            return false;
        } else if (index == 8) {
            MeterValueReader moduleValues = MeterValueReader.forDevice(response2.getNested());
            if (moduleValues.readValue(MeterParameter.BaudrateWired) != null && moduleValues.readValue(MeterParameter.PrimaryDeviceAddress) != null) {
                baudRate = new ModuleSetting<>(BaudRate.byString(moduleValues.readValue(MeterParameter.BaudrateWired).getFormatted()));
                primaryAddress = new ModuleSetting<>(moduleValues.readValue(MeterParameter.PrimaryDeviceAddress).getFormatted());
                // -1 is passed to DiagnosticsMode.fromValue when the module did not report the
                // diagnostic flag.
                diagnosticSwitch = new ModuleSetting<>(ModulePage.DiagnosticsMode.fromValue(getIntOrDefault(moduleValues, MeterParameter.WiredMBusEnableDiagnostic, -1)));
                diagnosisPackageSize = getIntOrDefault(moduleValues, MeterParameter.WiredDiagnosisPackageSize, 32);
                return true;
            }
        }
        return false;
    }

    /**
     * Extended path: index 6 only stores the serial number through the base class. Index 8 parses
     * the wrapped module reply, index 10 parses record sizes, and every other index returns false.
     * Only the index 10 branch returns true.
     */
    private boolean readExtendedResponse(int index, Response2 response2) {
        MeterValueReader meterValueReader;
        if (index == 6) {
            super.readSerialNumber(response2);
            return false;
        } else if (index == 8) {
            meterValueReader = MeterValueReader.forDevice(response2.getNested());
            // All six PIDs must be present or nothing is updated. CJT188 is not part of this check
            // and is zero-padded on its own when absent.
            if (!(meterValueReader.readValue(MeterParameter.PrimaryDeviceAddress) == null || meterValueReader.readValue(MeterParameter.BaudrateWired) == null ||
                    meterValueReader.readValue(MeterParameter.SecondaryDeviceAddress) == null || meterValueReader.readValue(MeterParameter.DataRecordOne) == null ||
                    meterValueReader.readValue(MeterParameter.DataRecordTwo) == null || meterValueReader.readValue(MeterParameter.DataRecordThree) == null)) {
                primaryAddress = new ModuleSetting<>(meterValueReader.readValue(MeterParameter.PrimaryDeviceAddress).getFormatted());
                baudRate = new ModuleSetting<>(BaudRate.byString(meterValueReader.readValue(MeterParameter.BaudrateWired).getFormatted()));
                String secondaryAddressText = meterValueReader.readValue(MeterParameter.SecondaryDeviceAddress).getFormatted();
                int i = 8 - secondaryAddressText.length();
                for (int j = 0; j < i; j++) {
                    secondaryAddressText = "0" + secondaryAddressText;
                }
                secondaryAddress = new ModuleSetting<>(secondaryAddressText);
                FormattedValue formattedValue = meterValueReader.readValue(MeterParameter.CJT188Address);
                String cjtAddressText = formattedValue == null ? "" : formattedValue.getFormatted();
                while (cjtAddressText.length() < 14) {
                    cjtAddressText = "0" + cjtAddressText;
                }
                cjtAddress = new ModuleSetting<>(cjtAddressText);
                HashSet<TelegramRegister> selectedRegisters = new HashSet<>();
                // Raw record bytes come from the nested module reply, not the outer response,
                // unlike the standard path.
                TelegramRegister.populateFromBytes(selectedRegisters, meterValueReader.getDevice().getRawValue(MeterParameter.DataRecordOne));
                TelegramRegister.populateFromBytes(selectedRegisters, meterValueReader.getDevice().getRawValue(MeterParameter.DataRecordTwo));
                TelegramRegister.populateFromBytes(selectedRegisters, meterValueReader.getDevice().getRawValue(MeterParameter.DataRecordThree));
                telegramRecords = new ModuleSetting<>(selectedRegisters);
            }
            return false;
        } else if (index != 10) {
            return false;
        } else {
            meterValueReader = MeterValueReader.forDevice(response2.getNested());
            // The first payload byte, read unsigned with & 255, is the maximum telegram length, in
            // the range 0 to 255.
            maxTelegramLength = meterValueReader.getDevice().getPayload()[0] & 255;
            // Sizes are cleared, then payload byte k goes to the k-th register in enum order,
            // stopping when either the payload or the enum runs out. Example: payload [200, 5, 6,
            // 7] sets maxTelegramLength to 200, gives the first three registers sizes 5, 6 and 7,
            // and leaves the rest cleared.
            TelegramRegister.clearSizes();
            int registerIndex = 1;
            while (registerIndex < meterValueReader.getDevice().getPayload().length && registerIndex <= TelegramRegister.values().length) {
                TelegramRegister.values()[registerIndex - 1].setSize(meterValueReader.getDevice().getPayload()[registerIndex] & 255);
                registerIndex++;
            }
            return true;
        }
    }

    /**
     * Needs telegramRecords, meterDevice and moduleDevice already set. The selected register codes
     * are sorted with Byte's signed order, so codes of 0x80 and above sort before the low ones.
     */
    private void addTelegramCommands(ArrayList<byte[]> commands) {
        ArrayList<Byte> records = new ArrayList<>();
        for (TelegramRegister it : this.telegramRecords.getValue()) {
            records.add(it.getValue());
        }
        Collections.sort(records);
        byte[] dataRecordOne = new byte[8];
        byte[] dataRecordTwo = new byte[8];
        byte[] dataRecordThree = new byte[8];
        byte[] recordCodes = new byte[records.size()];
        for (int i = 0; i < records.size(); i++) {
            recordCodes[i] = records.get(i);
        }
        // Without the extended feature, at most 24 codes fit, 8 per record, and each record is
        // filled from its last byte backward. Example with 10 codes: codes 0 to 7 land in
        // dataRecordOne[7] down to [0], codes 8 and 9 land in dataRecordTwo[7] and [6], and all
        // other bytes stay zero.
        if (!this.moduleDevice.hasFeature(Feature.ExtendedMBusRecords)) {
            for (int i = 0; i < recordCodes.length && i < 24; i++) {
                if (i < 8) {
                    dataRecordOne[7 - i] = recordCodes[i];
                } else if (i < 16) {
                    dataRecordTwo[7 - (i - 8)] = recordCodes[i];
                } else {
                    dataRecordThree[7 - (i - 16)] = recordCodes[i];
                }
            }
            // All three records are always written, even when empty, so records left from an
            // earlier, longer selection are overwritten with zeros.
            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.DataRecordOne, dataRecordOne, this.meterDevice))));
            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.DataRecordTwo, dataRecordTwo, this.meterDevice))));
            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(PidPayload.prepare(MeterParameter.DataRecordThree, dataRecordThree, this.meterDevice))));
        } else {
            // With the extended feature, the whole sorted code list goes to the module in one
            // wrapped SET_MBUS_RECORDS, followed by a response poll.
            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_MBUS_RECORDS, recordCodes))));
            commands.add(ModulePage.requestModuleResponse);
        }
    }

    @Override
    public MeterProfile getState() {
        // The returned profile builds its write list on the first buildRequest call and serves
        // later indices from that cache, so edits made after that first call are not picked up by
        // this instance.
        return new MeterProfile() {
            List<byte[]> cachedCommands = null;

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE};
            }

            @Override
            public CommandCode[] getOptionalRecords() {
                return new CommandCode[]{CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN,
                        CommandCode.CHANGE_WIRED_BAUDRATE,
                        CommandCode.MODULE_FORCE_UPDATE_REQUEST};
            }

            @Override
            public MeterParameter[] getOptionalFields() {
                return new MeterParameter[]{MeterParameter.PrimaryDeviceAddress};
            }

            @Override
            public MeterParameter[] getFields() {
                // The fields asked for depend on the module feature, so moduleDevice must already be
                // set.
                if (!moduleDevice.hasFeature(Feature.ExtendedMBusRecords)) {
                    return new MeterParameter[]{MeterParameter.SecondaryDeviceAddress, MeterParameter.CJT188Address};
                } else {
                    return new MeterParameter[]{};
                }
            }

            @Override
            public byte[] buildRequest(int i, Device mapping) {
                if (cachedCommands == null) {
                    ArrayList<byte[]> records = new ArrayList<>();

                    // The base class commands come first, so every module-specific write follows
                    // them.
                    WiredMBusSetup.super.appendCommands(records, this.mapping);

                    boolean updateModule = false;
                    // The primary address write is followed by a module response poll.
                    if (primaryAddress.isChanged()) {
                        records.add(buildSetPidRequest(MeterParameter.PrimaryDeviceAddress, primaryAddress.getValue(), this.mapping));
                        records.add(ModulePage.requestModuleResponse);
                    }
                    if (secondaryAddress.isChanged()) {
                        // Without the extended feature, the secondary address is written to the
                        // meter with a plain SET_PID. With it, the same frame is wrapped for the
                        // module and followed by a poll.
                        if (!this.mapping.hasFeature(Feature.ExtendedMBusRecords)) {
                            PidPayload payload = PidPayload.prepare(MeterParameter.SecondaryDeviceAddress, secondaryAddress.getValue(), mapping);
                            records.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload)));
                        } else {
                            PidPayload payload = PidPayload.prepare(MeterParameter.SecondaryDeviceAddress, secondaryAddress.getValue(), this.mapping);
                            byte[] data = ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload));
                            records.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(data)));
                            records.add(ModulePage.requestModuleResponse);
                        }
                        updateModule = true;
                    }
                    if (cjtAddress.isChanged()) {
                        // The address text is converted by ByteCodec.hexToBigInteger and passed to
                        // PidPayload as the decimal string of that number.
                        BigInteger cjtValue = ByteCodec.hexToBigInteger(cjtAddress.getValue());
                        PidPayload payload = PidPayload.prepare(MeterParameter.CJT188Address, String.valueOf(cjtValue), mapping);
                        if (!this.mapping.hasFeature(Feature.ExtendedMBusRecords)) {
                            records.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload)));
                        } else {
                            byte[] setPidFrame = ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(payload));
                            records.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(setPidFrame)));
                            records.add(ModulePage.requestModuleResponse);
                        }
                        updateModule = true;
                    }


                    // One forced module update is queued after the secondary or CJT188 writes, and
                    // only if at least one of them changed; a primary address change alone does
                    // not trigger it.
                    if (updateModule) {
                        byte[] data = ByteUtils.buildCommandFrame(CommandCode.MODULE_FORCE_UPDATE_REQUEST);
                        records.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(data)));
                        records.add(ModulePage.requestModuleResponse);
                    }
                    if (baudRate.isChanged()) {
                        // The baud rate code is packed as a 4-byte little-endian int, so a value
                        // of 2400 (0x960) becomes bytes 60 09 00 00.
                        byte[] payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate.getValue().getValue()).array();
                        byte[] data = ByteUtils.buildCommandFrameWithPayload(CommandCode.CHANGE_WIRED_BAUDRATE, payload);
                        records.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(data)));
                        records.add(ModulePage.requestModuleResponse);
                    }
                    if (telegramRecords.isChanged()) {
                        addTelegramCommands(records);
                    }
                    cachedCommands = records;
                    // The count includes the base class commands, so it is the length of the whole
                    // list.
                    telegramCount = records.size();
                }
                // Indices past the end of the list return null.
                if (i < this.cachedCommands.size()) {
                    return this.cachedCommands.get(i);
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Before the state's buildRequest has built the list, telegramCount is 0, so only index -1
     * would match.
     */
    @Override
    public boolean isSupportedPid(int i) {
        // true for the last queued command
        return ((this.telegramCount - 1) == i);
    }

    @Override
    public byte[] buildRequest(int index, Device mapping, Device mappingModule) {
        // Indices 0 to 5 are shared with the base class. From 6 on, the module mapping's feature
        // decides which builder runs, and both builders return null outside their handled indices.
        if (index <= 5) {
            return super.buildRequest(index, mapping, mappingModule);
        }


        if (!mappingModule.hasFeature(Feature.ExtendedMBusRecords)) {
            return buildStandardRequest(index, mapping, mappingModule);
        } else {
            return buildExtendedRequest(index, mapping, mappingModule);
        }
    }

    @Override
    public boolean acceptsReply(int index, Response2 response2) {
        // Both mappings are fetched on the first reply and kept afterwards. Everything that checks
        // moduleDevice depends on a reply having been accepted first.
        if (this.meterDevice == null) {
            this.meterDevice = App.getInstance().getMeterDevice();
        }
        if (this.moduleDevice == null) {
            this.moduleDevice = App.getInstance().getModuleDevice();
        }
        super.acceptsReply(index, response2);
        super.acceptsReply(index, response2);
        // Replies below index 6 are handled only by the base class and always return false here.
        if (index < 6) {
            return false;
        }
        if (!this.moduleDevice.hasFeature(Feature.ExtendedMBusRecords)) {
            return readStandardResponse(index, response2);
        } else {
            return readExtendedResponse(index, response2);
        }
    }

    /**
     * Refreshes all five value views from the current settings after any dialog closes. It needs
     * createView and at least one successful reply parse to have run first.
     */
    @Override
    protected void onDialogDismissed() {
        super.onDialogDismissed();
        this.primaryAddressView.setText(this.primaryAddress.getValue());
        this.secondaryAddressView.setText(this.secondaryAddress.getValue());
        this.cjtAddressView.setText(this.cjtAddress.getValue());
        this.baudRateView.setText(this.baudRate.getValue().getLocalizedName());
        // The view shows the default label only when the selection equals the default set.
        this.telegramView.setText(DEFAULT_TELEGRAM_FIELDS.equals(this.telegramRecords.getValue()) ? R.string.activity_configure_module_setup_telegram_default : R.string.activity_configure_module_setup_telegram_custom);
    }

    @Override
    public void setCallback(ModuleSetup.SetupItem mbus) {
        switch (mbus) {
            case ADDRESS:
                new AddressDialog().show(this.moduleSetup, this, this.primaryAddress, this.secondaryAddress, this.cjtAddress);
                return;
            case BAUD_RATE:
                new RadioListDialog<>(Arrays.asList(BaudRate.values()), R.string.activity_configure_communication_setup_boud_rate).show(this.moduleSetup, this, this.baudRate);
                return;
            case TELEGRAM:
                // The standard budget is 235 bytes, reduced by the diagnostic package size plus 3
                // when diagnostics are on. With the default size of 32 that gives 235 − 35 = 200.
                if (!this.moduleDevice.hasFeature(Feature.ExtendedMBusRecords)) {
                    maxTelegramLength = 235;
                    if (diagnosticSwitch.getValue() == ModulePage.DiagnosticsMode.ON) {
                        maxTelegramLength -= diagnosisPackageSize + 3;
                    }
                    // 24 matches the number of codes addTelegramCommands can place in the three
                    // 8-byte records.
                    new TelegramDialog(DEFAULT_TELEGRAM_FIELDS, maxTelegramLength, 24).show(moduleSetup, this, telegramRecords, false);
                } else {
                    // The extended path reuses the length read from the record size reply at index
                    // 10 instead of recomputing it.
                    new TelegramDialog(DEFAULT_TELEGRAM_FIELDS, maxTelegramLength, 24).show(moduleSetup, this, telegramRecords, true);

                }
                return;
            default:
                return;
        }
    }

    @Override
    public void createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // The layout is inflated into viewGroup, and each value view is cached so
        // onDialogDismissed can update it later.
        View inflate = layoutInflater.inflate(R.layout.activity_configure_module_setup_wired_mbus, viewGroup);
        this.moduleSetup.getBigButton().setOriginalText(this.moduleSetup.getString(R.string.bigbutton_save));
        this.primaryAddressView = (TextView) inflate.findViewById(R.id.address_primary_value);
        this.secondaryAddressView = (TextView) inflate.findViewById(R.id.address_secondary_value);
        this.cjtAddressView = (TextView) inflate.findViewById(R.id.address_cjt_value);
        this.baudRateView = (TextView) inflate.findViewById(R.id.config_setting_baud_rate);
        TextView textView = (TextView) inflate.findViewById(R.id.config_setting_diagnose);
        this.telegramView = (TextView) inflate.findViewById(R.id.config_setting_telegram);
        // The base view setup runs only after this class's views are cached.
        super.createView(layoutInflater, viewGroup);
    }

    @Override
    protected boolean hasChanges() {
        // True when the base class or any of the five module settings reports a change.
        return super.hasChanges() || this.primaryAddress.isChanged() || this.secondaryAddress.isChanged() || this.cjtAddress.isChanged() || this.baudRate.isChanged() || this.telegramRecords.isChanged();
    }

    @Override
    protected void resetPendingValues() {
        super.resetPendingValues();
        // After the base reset, each setting is replaced by its copy(), and later isChanged checks
        // run against these new instances.
        this.primaryAddress = this.primaryAddress.copy();
        this.secondaryAddress = this.secondaryAddress.copy();
        this.cjtAddress = this.cjtAddress.copy();
        this.baudRate = this.baudRate.copy();
        this.telegramRecords = this.telegramRecords.copy();
    }

    @Override
    public int getPageCount() {
        return R.string.module_014c2607;
    }
}
