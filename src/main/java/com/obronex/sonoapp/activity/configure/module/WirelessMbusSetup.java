/*
 * Configures a wireless M-Bus module attached to a meter: it reads the module's current radio,
 * encryption, diagnostics, interval, address and telegram register settings, lets the user edit
 * them through dialogs, and turns the edits into write commands. Reading runs as numbered request
 * states, where states up to 5 belong to the base class and states from 6 on are built here, in a
 * legacy or an extended form depending on whether the meter device has the ExtendedMBusRecords
 * feature. Each reply goes through acceptsReply into the matching load method, which fills the
 * ModuleSetting fields. After each dialog, onDialogDismissed refreshes the TextViews and works out
 * the configuration mode by comparing the settings with six preset TelegramConfig objects.
 * getState later builds the list of write frames once from whatever settings changed. createView
 * must run before onDialogDismissed so the views exist, and a reply must be handled before
 * getFields runs.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ConfigureModuleBase;
import com.obronex.sonoapp.activity.configure.ModulePage;
import com.obronex.sonoapp.activity.configure.ModuleSetup;
import com.obronex.sonoapp.activity.configure.dialog.AddressDialog;
import com.obronex.sonoapp.activity.configure.dialog.AesEncryptionDialog;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;
import com.obronex.sonoapp.activity.configure.dialog.TelegramDialog;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.log.TelegramRegister;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Holds each editable value as a ModuleSetting so that changed values can be told apart from those
 * read back. This separation drives hasChanges, the write commands in getState and
 * resetPendingValues.
 */
public class WirelessMbusSetup extends ConfigureModuleBase {
    /**
     * Kept as a zero-padded string of at least 8 characters. Legacy devices fill it in state 6
     * from the meter reply, and extended devices fill it in state 8 from the module reply.
     */
    private ModuleSetting<String> secondaryAddress;
    private ModuleSetting<OnOffSetting> encryption;
    private ModuleSetting<String> aesKey;
    private ModuleSetting<ModulePage.DiagnosticsMode> diagnostics;
    private ModuleSetting<SendingInterval> sendingInterval;
    private ModuleSetting<RadioMode> radio;
    private ModuleSetting<WirelessMode> wirelessMode;
    /**
     * The set of registers carried in the wireless telegram. Legacy devices send it inside the
     * configure frame, capped at 12 bytes; extended devices send it as a separate SET_MBUS_RECORDS
     * frame.
     */
    private ModuleSetting<HashSet<TelegramRegister>> records;
    private TextView secondaryAddressView;
    private TextView aesView;
    private TextView diagnoseView;
    private TextView sendingIntervalView;
    private TextView radioView;
    private TextView wirelessModeView;
    private TextView telegramView;
    private TextView configView;
    /**
     * Read from the module and set to 32 when the value is absent. For legacy devices it is taken
     * off the telegram byte budget when diagnostics are on.
     */
    private int diagnosisPackageSize;
    /**
     * Both devices are cached on the first reply handled by acceptsReply and are not refreshed
     * afterwards.
     */
    private Device moduleDevice = null;
    private Device meterDevice = null;
    /**
     * Stays null until onDialogDismissed assigns it for the first time. It is local to the app and
     * is never written to the module.
     */
    private ModuleSetting<WirelessConfigMode> configMode;
    /**
     * The six presets below are fixed when the object is built. selectTelegramConfig picks one
     * from them, and onDialogDismissed compares the current settings against them to label the
     * mode.
     */
    private TelegramConfig omsHeatingConfig;
    private TelegramConfig omsCoolingConfig;
    private TelegramConfig omsBifunctionalConfig;
    private TelegramConfig bravaRixHeatingConfig;
    private TelegramConfig bravaRixCoolingConfig;
    private TelegramConfig bravaRixBifunctionalConfig;
    /**
     * For extended devices this comes from the first payload byte of the state 10 reply. For
     * legacy devices it is recomputed from 128 each time the telegram dialog opens.
     */
    private int telegramLimit;
    /**
     * Set to the size of the write-command list when getState's buildRequest first builds it;
     * isSupportedPid reads it.
     */
    private int pendingCommandCount;

    public WirelessMbusSetup(ModuleSetup moduleSetup) {
        super(moduleSetup);
        // Every preset shares encryption ON and radio AUTO. The OMS presets send every 15 minutes
        // and the walk-by presets every 2 minutes.
        OnOffSetting defaultEncryption = OnOffSetting.ON;
        RadioMode defaultRadio = RadioMode.AUTO;
        SendingInterval bravaRixInterval = SendingInterval.INTERVAL_2_MIN;
        SendingInterval omsInterval = SendingInterval.INTERVAL_15_MIN;
        // CURRENT_TIME is listed twice here. TelegramConfig stores registers in a HashSet, so this
        // preset holds 8 distinct registers, and that is the count equals compares against.
        this.omsHeatingConfig = new TelegramConfig(omsInterval, defaultEncryption, defaultRadio,
                TelegramRegister.ENERGY,
                TelegramRegister.VOLUME,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.FLOW_RATE,
                TelegramRegister.POWER,
                TelegramRegister.SUPPLY_TEMPERATURE,
                TelegramRegister.RETURN_TEMPERATURE,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.HOUR_COUNTER_FACTORY);
        this.omsCoolingConfig = new TelegramConfig(omsInterval, defaultEncryption, defaultRadio,
                TelegramRegister.ENERGY_COOLING,
                TelegramRegister.VOLUME_COOLING,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.FLOW_RATE,
                TelegramRegister.POWER,
                TelegramRegister.SUPPLY_TEMPERATURE,
                TelegramRegister.RETURN_TEMPERATURE,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.HOUR_COUNTER_FACTORY);
        this.omsBifunctionalConfig = new TelegramConfig(omsInterval, defaultEncryption, defaultRadio,
                TelegramRegister.ENERGY,
                TelegramRegister.VOLUME,
                TelegramRegister.ENERGY_COOLING,
                TelegramRegister.VOLUME_COOLING,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.FLOW_RATE,
                TelegramRegister.POWER,
                TelegramRegister.SUPPLY_TEMPERATURE,
                TelegramRegister.RETURN_TEMPERATURE,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.HOUR_COUNTER_FACTORY);
        // The walk-by presets drop flow, power and temperatures in favour of MONTH_LOG_1. Their
        // shorter register sets are what let onDialogDismissed tell them apart from the OMS
        // presets when all other values match.
        this.bravaRixHeatingConfig = new TelegramConfig(bravaRixInterval, defaultEncryption, defaultRadio,
                TelegramRegister.ENERGY,
                TelegramRegister.VOLUME,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.HOUR_COUNTER_FACTORY,
                TelegramRegister.MONTH_LOG_1);
        this.bravaRixCoolingConfig = new TelegramConfig(bravaRixInterval, defaultEncryption, defaultRadio,
                TelegramRegister.ENERGY_COOLING,
                TelegramRegister.VOLUME_COOLING,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.HOUR_COUNTER_FACTORY,
                TelegramRegister.MONTH_LOG_1);
        this.bravaRixBifunctionalConfig = new TelegramConfig(bravaRixInterval, defaultEncryption, defaultRadio,
                TelegramRegister.ENERGY,
                TelegramRegister.VOLUME,
                TelegramRegister.ENERGY_COOLING,
                TelegramRegister.VOLUME_COOLING,
                TelegramRegister.CURRENT_TIME,
                TelegramRegister.HOUR_COUNTER_FACTORY,
                TelegramRegister.MONTH_LOG_1);
    }

    /**
     * Builds the read request for states 6 to 10 on extended devices and returns null for any
     * other state. State 6 reads only the serial number from the meter. State 7 asks the module
     * for the address, the settings and three data-record PIDs. States 8 and 10 fetch the module's
     * answer, and state 9 asks for the record sizes.
     */
    private byte[] extendedRecordCommand(int state, Device device, Device wirelessMbusModuleDevice) {
        if (state == 6) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.SerialNumber, device)
                    )
            );
        } else if (state == 7) {
            // The secondary address is taken from the meter mapping, while every other PID in this
            // query is resolved against the module mapping, even though the whole query goes to
            // the module.
            byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.SecondaryDeviceAddress, device),
                            PidDefinition.fromKey(MeterParameter.WMBusEnableRadio, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.WMBusMode, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.WMBusEnableEncryption, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.WMBusEnableDiagnostic, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.WirelessSendInterval, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.WirelessDiagnosisPackageSize, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.DataRecordOne, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.DataRecordTwo, wirelessMbusModuleDevice),
                            PidDefinition.fromKey(MeterParameter.DataRecordThree, wirelessMbusModuleDevice)
                    )
            );

            // A module-bound request is an ordinary frame with its first byte removed, placed as
            // the payload of a MODULE_COMMAND frame. Every module write in getState uses the same
            // wrapping.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(request));
        } else if (state == 8) {
            return ModulePage.requestModuleResponse;
        } else if (state == 9) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.GET_MBUS_RECORD_SIZES)));

        } else if (state == 10) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        }
        return null;
    }

    /**
     * Legacy counterpart for states 6 to 8, returning null for other states. Here the meter
     * answers the serial number and the secondary address together, and the module returns all
     * telegram registers as the single WMBusRecords PID.
     */
    private byte[] legacyRecordCommand(int state, Device device, Device wirelessMbusModuleDevice) {
        if (state == 6) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                    ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.SerialNumber, device),
                            PidDefinition.fromKey(MeterParameter.SecondaryDeviceAddress, device)
                    )
            );

        } else if (state == 7) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                            ByteUtils.encodeParamVarargs(
                                    PidDefinition.fromKey(MeterParameter.WMBusEnableRadio, wirelessMbusModuleDevice),
                                    PidDefinition.fromKey(MeterParameter.WMBusMode, wirelessMbusModuleDevice),
                                    PidDefinition.fromKey(MeterParameter.WMBusEnableEncryption, wirelessMbusModuleDevice),
                                    PidDefinition.fromKey(MeterParameter.WMBusEnableDiagnostic, wirelessMbusModuleDevice),
                                    PidDefinition.fromKey(MeterParameter.WirelessSendInterval, wirelessMbusModuleDevice),
                                    PidDefinition.fromKey(MeterParameter.WMBusRecords, wirelessMbusModuleDevice),
                                    PidDefinition.fromKey(MeterParameter.WirelessDiagnosisPackageSize, wirelessMbusModuleDevice)
                            )
                    ))
            );
        } else if (state == 8) {
            return ModulePage.requestModuleResponse;
        }
        return null;
    }

    /**
     * Chooses the preset from the config mode and the connection's product type. WALK_BY maps to
     * the walk-by presets, while OMS and CUSTOM share the OMS presets, so CUSTOM with a Cooling
     * product yields omsCoolingConfig. A product type that matches none of the three leaves the
     * OMS heating preset as the result.
     */
    private TelegramConfig selectTelegramConfig() {
        TelegramConfig selected = omsHeatingConfig;

        switch (configMode.getValue()) {
            case WALK_BY: {
                if (App.getInstance().getConnection().getProductType().equals(SonoDeviceConfiguration.ProductType.Cooling)) {
                    selected = bravaRixCoolingConfig;
                } else if (App.getInstance().getConnection().getProductType().equals(SonoDeviceConfiguration.ProductType.Heating)) {
                    selected = bravaRixHeatingConfig;
                } else if (App.getInstance().getConnection().getProductType().equals(SonoDeviceConfiguration.ProductType.Bifunctional)) {
                    selected = bravaRixBifunctionalConfig;
                }
                break;
            }
            case OMS:
            case CUSTOM:
                if (App.getInstance().getConnection().getProductType().equals(SonoDeviceConfiguration.ProductType.Cooling)) {
                    selected = omsCoolingConfig;
                } else if (App.getInstance().getConnection().getProductType().equals(SonoDeviceConfiguration.ProductType.Heating)) {
                    selected = omsHeatingConfig;
                } else if (App.getInstance().getConnection().getProductType().equals(SonoDeviceConfiguration.ProductType.Bifunctional)) {
                    selected = omsBifunctionalConfig;
                }
                break;
        }
        return selected;
    }

    /**
     * Parses legacy replies. State 6 takes the serial number and the address, and state 8 takes
     * the module settings from the nested reply. It returns true only when state 8 contains all
     * six module values; otherwise nothing from the module is stored.
     */
    private boolean loadLegacyState(int state, Response2 response) {
        if (state == 6) {
            super.readSerialNumber(response);

            MeterValueReader reader = MeterValueReader.forDevice(response);
            if (reader.readValue(MeterParameter.SecondaryDeviceAddress) != null) {
                String addr = reader.readValue(MeterParameter.SecondaryDeviceAddress).getFormatted();
                // pad the address to 8 digits
                for (int i = 0, remaining = 8 - addr.length(); i < remaining; i++) {
                    // Each pass prepends one zero. For "1234" the count is 4, giving "00001234".
                    // An address of 8 or more characters makes the count zero or negative, so it
                    // is left unchanged.
                    addr = "0" + addr;
                }
                this.secondaryAddress = new ModuleSetting<>(addr);
            }
        } else if (state == 8) {
            // The module's answer arrives wrapped inside the meter reply, so the values are read
            // from the nested response.
            Response2 nested = response.getNested();
            MeterValueReader reader = MeterValueReader.forDevice(nested);

            if (reader.readValue(MeterParameter.WMBusEnableEncryption) != null &&
                    reader.readValue(MeterParameter.WMBusEnableDiagnostic) != null &&
                    reader.readValue(MeterParameter.WirelessSendInterval) != null &&
                    reader.readValue(MeterParameter.WMBusEnableRadio) != null &&
                    reader.readValue(MeterParameter.WMBusMode) != null &&
                    reader.readValue(MeterParameter.WirelessDiagnosisPackageSize) != null) {

                // A default of -1 matches no enum value, so an unreadable value falls back to each
                // enum's own default: ON for encryption, 15 minutes for the interval, AUTO for
                // radio and T1 for the wireless mode.
                this.encryption = new ModuleSetting<>(OnOffSetting.fromValue(getIntOrDefault(reader, MeterParameter.WMBusEnableEncryption, -1)));
                // The AES key is never read back from the module, so this setting always starts
                // blank after a read.
                this.aesKey = new ModuleSetting<>("");
                this.diagnostics = new ModuleSetting<>(ModulePage.DiagnosticsMode.fromValue(getIntOrDefault(reader, MeterParameter.WMBusEnableDiagnostic, -1)));
                this.sendingInterval = new ModuleSetting<>(SendingInterval.fromValue(getIntOrDefault(reader, MeterParameter.WirelessSendInterval, -1)));
                this.radio = new ModuleSetting<>(RadioMode.fromValue(getIntOrDefault(reader, MeterParameter.WMBusEnableRadio, -1)));
                this.wirelessMode = new ModuleSetting<>(WirelessMode.fromValue(getIntOrDefault(reader, MeterParameter.WMBusMode, -1)));
                this.diagnosisPackageSize = getIntOrDefault(reader, MeterParameter.WirelessDiagnosisPackageSize, 32);
                // The raw WMBusRecords bytes are decoded into a fresh set that becomes the records
                // baseline.
                this.records = new ModuleSetting<>(TelegramRegister.populateFromBytes(new HashSet<TelegramRegister>(),
                        nested.getRawValue(MeterParameter.WMBusRecords)));
                return true;
            }
        }
        return false;
    }

    /**
     * Parses extended replies. State 6 takes the serial number. State 8 stores the address, the
     * settings and the merged data records when the address and all three record PIDs are present.
     * State 10 stores the telegram limit and the per-register sizes. It returns true only for
     * state 10.
     */
    private boolean loadExtendedState(int state, Response2 response) {
        Response2 nested;
        MeterValueReader reader;
        if (state == 6) {
            super.readSerialNumber(response);
        } else if (state == 8) {
            nested = response.getNested();
            reader = MeterValueReader.forDevice(nested);

            if (reader.readValue(MeterParameter.SecondaryDeviceAddress) != null &&
                    reader.readValue(MeterParameter.DataRecordOne) != null &&
                    reader.readValue(MeterParameter.DataRecordTwo) != null &&
                    reader.readValue(MeterParameter.DataRecordThree) != null) {
                String addr = reader.readValue(MeterParameter.SecondaryDeviceAddress).getFormatted();
                // pad the address to 8 digits
                for (int i = 0, remaining = 8 - addr.length(); i < remaining; i++) {
                    // Same padding as the legacy path: for example, "42" gets six zeros and
                    // becomes "00000042".
                    addr = "0" + addr;
                }
                this.secondaryAddress = new ModuleSetting<>(addr);
                // Unlike the legacy path, these settings are not checked for presence. Missing
                // ones take the -1 fallback, which gives the enum defaults, and the diagnosis
                // package size falls back to 32.
                this.encryption = new ModuleSetting<>(OnOffSetting.fromValue(getIntOrDefault(reader, MeterParameter.WMBusEnableEncryption, -1)));
                this.aesKey = new ModuleSetting<>("");
                this.diagnostics = new ModuleSetting<>(ModulePage.DiagnosticsMode.fromValue(getIntOrDefault(reader, MeterParameter.WMBusEnableDiagnostic, -1)));
                this.sendingInterval = new ModuleSetting<>(SendingInterval.fromValue(getIntOrDefault(reader, MeterParameter.WirelessSendInterval, -1)));
                this.radio = new ModuleSetting<>(RadioMode.fromValue(getIntOrDefault(reader, MeterParameter.WMBusEnableRadio, -1)));
                this.wirelessMode = new ModuleSetting<>(WirelessMode.fromValue(getIntOrDefault(reader, MeterParameter.WMBusMode, -1)));
                this.diagnosisPackageSize = getIntOrDefault(reader, MeterParameter.WirelessDiagnosisPackageSize, 32);
                HashSet<TelegramRegister> fields = new HashSet<TelegramRegister>();
                // All three record PIDs decode into one set, so a register listed in more than one
                // of them is kept only once.
                TelegramRegister.populateFromBytes(fields, reader.getDevice().getRawValue(MeterParameter.DataRecordOne));
                TelegramRegister.populateFromBytes(fields, reader.getDevice().getRawValue(MeterParameter.DataRecordTwo));
                TelegramRegister.populateFromBytes(fields, reader.getDevice().getRawValue(MeterParameter.DataRecordThree));
                this.records = new ModuleSetting<>(fields);
            }
        } else if (state == 10) {
            nested = response.getNested();
            reader = MeterValueReader.forDevice(nested);

            // first byte is the telegram limit, the rest are the record sizes
            telegramLimit = reader.getDevice().getPayload()[0] & 0xFF;
            TelegramRegister.clearSizes();

            // The loop stops at whichever runs out first, the payload or the register enum. With a
            // 4-byte payload, only the first three registers in declaration order receive sizes.
            for (int i = 1; i < reader.getDevice().getPayload().length && i <= TelegramRegister.values().length; i++) {
                int size = reader.getDevice().getPayload()[i] & 0xFF;
                TelegramRegister.values()[i - 1].setSize(size);
            }
            return true;
        }
        return false;
    }

    @Override
    public MeterProfile getState() {
        // The returned profile builds its full command list on the first buildRequest call and
        // serves one frame per state index from then on. Settings changed after that first call do
        // not reach a profile that has already been built.
        return new MeterProfile() {
            private List<byte[]> commands;

            @Override
            public byte[] buildRequest(int state, Device mapping) {
                if (commands == null) {
                    List<byte[]> cmds = new ArrayList<>();

                    // The base class adds its own commands first, so the wireless frames follow
                    // them in the list.
                    WirelessMbusSetup.super.appendCommands(cmds, this.mapping);
                    // The address write mirrors the read path. Extended devices send it through
                    // the module and then fetch the module's response, while legacy devices send
                    // SET_PID straight to the meter. Either way a module force-update frame and a
                    // response fetch follow.
                    if (secondaryAddress.isChanged()) {
                        if (App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords)) {
                            PidPayload addressPayload = PidPayload.prepare(MeterParameter.SecondaryDeviceAddress, secondaryAddress.getValue(), this.mapping);
                            cmds.add(ByteUtils.buildCommandFrameWithPayload(
                                    CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(
                                    ByteUtils.buildCommandFrameWithPayload(
                                            CommandCode.SET_PID, ByteUtils.encodeRecord(addressPayload)
                                    )
                            )
                            ));
                            cmds.add(ModulePage.requestModuleResponse);
                        } else {
                            PidPayload addressPayload = PidPayload.prepare(MeterParameter.SecondaryDeviceAddress, secondaryAddress.getValue(), mapping);
                            cmds.add(ByteUtils.buildCommandFrameWithPayload(
                                    CommandCode.SET_PID, ByteUtils.encodeRecord(addressPayload))
                            );
                        }

                        byte[] forceUpdate = ByteUtils.buildCommandFrameWithPayload(
                                CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(
                                ByteUtils.buildCommandFrame(CommandCode.MODULE_FORCE_UPDATE_REQUEST)
                        )
                        );
                        cmds.add(forceUpdate);
                        cmds.add(ModulePage.requestModuleResponse);
                    }
                    // The configure frame is added only when the list is first built for state 0.
                    // A record change counts here only on legacy devices, because extended devices
                    // get their records from the SET_MBUS_RECORDS block below.
                    if (state == 0) {
                        if (radio.isChanged() ||
                                diagnostics.isChanged() ||
                                encryption.isChanged() ||
                                (encryption.getValue() == OnOffSetting.ON && aesKey.isChanged()) ||
                                wirelessMode.isChanged() ||
                                sendingInterval.isChanged() ||
                                (records.isChanged() && !App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords))) {
                            // the first 4 bytes hold the flags of the settings that follow
                            byte[] payload = new byte[38];
                            // The payload starts with 4 little-endian flag bytes, followed by only
                            // the changed values in a fixed order: radio 1, diagnostics 1,
                            // encryption 1, mode 1, interval 2, key 16, records 12. The maximum is
                            // 4+4+2+16+12 = 38 bytes.
                            int pos = 4;
                            int flags = 0;
                            if (radio.isChanged()) {
                                flags |= 0x0001;
                                // Radio is always the first value, so writing index 4 and moving
                                // to 5 is the same as using pos++ from 4.
                                payload[4] = (byte) radio.getValue().getValue();
                                pos = 5;
                            }
                            if (diagnostics.isChanged()) {
                                flags |= 0x0002;
                                payload[pos++] = (byte) diagnostics.getValue().getValue();
                            }
                            if (encryption.isChanged()) {
                                flags |= 0x0004;
                                payload[pos++] = (byte) encryption.getValue().getValue();
                            }
                            if (wirelessMode.isChanged()) {
                                flags |= 0x0008;
                                payload[pos++] = (byte) wirelessMode.getValue().getValue();
                            }
                            if (sendingInterval.isChanged()) {
                                flags |= 0x0010;
                                // The interval is sent as 2 little-endian bytes. For example, 900
                                // seconds is 0x0384, sent as 0x84 0x03.
                                byte[] tmp = ByteCodec.longToLeBytes((long) sendingInterval.getValue().getValue(), 2);
                                payload[pos++] = tmp[0];
                                payload[pos++] = tmp[1];
                            }
                            if (encryption.getValue() == OnOffSetting.ON && aesKey.isChanged()) {
                                byte[] tmp = ByteUtils.hexToBytes(aesKey.getValue());
                                // Only a key that decodes to exactly 16 bytes is sent. Any other
                                // length leaves flag 0x20 clear, and the key bytes are omitted
                                // while the other changed values still go out.
                                if (tmp.length == 16) {
                                    flags |= 0x0020;
                                    System.arraycopy(tmp, 0, payload, pos, tmp.length);
                                    pos += tmp.length;
                                }
                            }
                            if (records.isChanged()) {
                                ArrayList<Byte> list = new ArrayList<>();
                                for (TelegramRegister field : records.getValue()) {
                                    list.add(field.getValue());
                                }
                                // Byte values sort in signed order, so any value of 0x80 or above
                                // would come before 0x00.
                                Collections.sort(list);
                                byte[] recordsAsbytes = new byte[list.size()];

                                for(int i = 0; i < list.size(); i++) {
                                    recordsAsbytes[i] = (byte) list.get(i);
                                }

                                if (!App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords)) {
                                    flags |= 0x0040;
                                    // At most 12 register bytes are copied, and pos always moves
                                    // by 12. Five registers therefore occupy 5 bytes followed by 7
                                    // zero bytes.
                                    System.arraycopy(recordsAsbytes, 0, payload, pos, (recordsAsbytes.length > 12 ? 12 : recordsAsbytes.length));
                                    pos += 12;
                                }
                            }
                            // The flags are written last because their bits are known only after
                            // every field has been checked. If only radio AUTO and the 900-second
                            // interval changed, the flags are 0x11, pos ends at 7, and the 7 bytes
                            // sent are 11 00 00 00 02 84 03.
                            System.arraycopy(ByteCodec.longToLeBytes((long) flags, 4), 0, payload, 0, 4);
                            byte[] llIncluded = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(
                                    ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_WMBUS_CONFIGURE_REQUEST, Arrays.copyOfRange(payload, 0, pos))
                            )
                            );
                            cmds.add(llIncluded);
                            cmds.add(ModulePage.requestModuleResponse);
                        }
                    }
                    // Extended devices send the whole sorted register set, with no 12-byte cap, in
                    // its own module frame. This block is not limited to state 0.
                    if (records.isChanged() && App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords)) {
                        ArrayList<Byte> registers = new ArrayList<>();
                        for (TelegramRegister field : (HashSet<TelegramRegister>)records.getValue()) {
                            registers.add(field.getValue());
                        }
                        Collections.sort(registers);
                        byte[] setRecords = new byte[registers.size()];
                        for(int i = 0; i < registers.size(); i++) {
                            setRecords[i] = (byte) registers.get(i);
                        }

                        byte[] bytesToSend = ByteUtils.buildCommandFrameWithPayload(
                                CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(
                                ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_MBUS_RECORDS, setRecords)
                        )
                        );
                        cmds.add(bytesToSend);
                        cmds.add(ModulePage.requestModuleResponse);
                    }
                    // The count is stored so that isSupportedPid can single out the last frame in
                    // the list.
                    pendingCommandCount = cmds.size();
                    commands = cmds;
                }
                // Any state past the end of the list yields null.
                if (state < commands.size()) {
                    return commands.get(state);
                }
                return null;
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE};
            }

            @Override
            public CommandCode[] getOptionalRecords() {
                return new CommandCode[]{
                        CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN,
                        CommandCode.MODULE_FORCE_UPDATE_REQUEST
                };
            }

            @Override
            public MeterParameter[] getFields() {
                // Legacy devices must return SecondaryDeviceAddress, while extended devices
                // require no fields here. The check uses the meterDevice cached in acceptsReply.
                if (!meterDevice.hasFeature(Feature.ExtendedMBusRecords)) {
                    return new MeterParameter[]{
                            MeterParameter.SecondaryDeviceAddress
                    };
                }
                return new MeterParameter[0];
            }

            @Override
            public MeterParameter[] getOptionalFields() {
                return new MeterParameter[]{
                        MeterParameter.PrimaryDeviceAddress
                };
            }
        };
    }

    @Override
    public boolean isSupportedPid(int code) {
        // Only the index of the last built command matches. With 4 commands, only code 3 returns
        // true, and before the list exists the count is 0, so only -1 would match.
        return pendingCommandCount - 1 == code;
    }

    @Override
    public byte[] buildRequest(int state, Device device, Device wirelessMbusModuleDevice) {
        // States 0 to 5 are the base class's reads. Above that, the current meter device's feature
        // decides which command table is used, and each table returns null past its last state.
        if (state <= 5) {
            return super.buildRequest(state, device, wirelessMbusModuleDevice);
        }

        return !App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords) ?
                legacyRecordCommand(state, device, wirelessMbusModuleDevice) :
                extendedRecordCommand(state, device, wirelessMbusModuleDevice);
    }

    @Override
    public boolean acceptsReply(int state, Response2 response) {
        // The device objects are cached on the first reply. getFields reads meterDevice, so a reply
        // must have been handled before it is called.
        if (moduleDevice == null) {
            moduleDevice = App.getInstance().getModuleDevice();
        }
        if (meterDevice == null) {
            meterDevice = App.getInstance().getMeterDevice();
        }

        // The base handling runs on every reply, but its result is not used. States below 6 always
        // return false here.
        super.acceptsReply(state, response);

        if (state >= 6) {
            return !meterDevice.hasFeature(Feature.ExtendedMBusRecords) ? loadLegacyState(state, response) : loadExtendedState(state, response);
        }
        return false;
    }

    @Override
    protected void onDialogDismissed() {
        // A mode chosen in the dialog overwrites the interval, radio, encryption and records with
        // the selected preset's values. Diagnostics, wireless mode and the address keep their
        // current values.
        if (configMode != null && configMode.isChanged()) {
            TelegramConfig config = selectTelegramConfig();
            sendingInterval.setValue(config.getInterval());
            radio.setValue(config.getRadio());
            encryption.setValue(config.getEncryption());
            // The preset's own register set is passed in, not a copy of it.
            records.setValue(config.getFields());
            switch (configMode.getValue()) {
                case WALK_BY:
                    configView.setText(R.string.activity_configure_module_wireless_config_walk_by);
                    telegramView.setText(R.string.activity_configure_module_wireless_config_walk_by);
                    break;
                case OMS:
                    configView.setText(R.string.activity_configure_module_wireless_config_oms);
                    telegramView.setText(R.string.activity_configure_module_wireless_config_oms);
                    break;
                case CUSTOM:
                    configView.setText(R.string.activity_configure_module_wireless_config_custom);
                    telegramView.setText(R.string.activity_configure_module_wireless_config_custom);
                    break;
            }
            // configMode is then replaced by its copy, the same call resetPendingValues uses on
            // every setting, before the next dismissal checks isChanged again.
            configMode = configMode.copy();
        } else {
            // Otherwise the mode is inferred from interval, encryption, radio and register set
            // alone. For example, 2 minutes, ON, AUTO and the walk-by heating registers are
            // labelled WALK_BY, and any other combination is labelled CUSTOM.
            TelegramConfig current = new TelegramConfig(sendingInterval.getValue(), encryption.getValue(), radio.getValue(), records.getValue());

            if (current.equals(omsCoolingConfig) || current.equals(omsHeatingConfig) || current.equals(omsBifunctionalConfig)) {
                configView.setText(R.string.activity_configure_module_wireless_config_oms);
                telegramView.setText(R.string.activity_configure_module_wireless_config_oms);
                configMode = new ModuleSetting<>(WirelessConfigMode.OMS);

            } else if (current.equals(bravaRixCoolingConfig) || current.equals(bravaRixHeatingConfig) || current.equals(bravaRixBifunctionalConfig)) {
                configView.setText(R.string.activity_configure_module_wireless_config_walk_by);
                telegramView.setText(R.string.activity_configure_module_wireless_config_walk_by);
                configMode = new ModuleSetting<>(WirelessConfigMode.WALK_BY);

            } else {
                configView.setText(R.string.activity_configure_module_setup_telegram_custom);
                telegramView.setText(R.string.activity_configure_module_setup_telegram_custom);
                configMode = new ModuleSetting<>(WirelessConfigMode.CUSTOM);
            }
        }

        secondaryAddressView.setText(this.secondaryAddress.getValue());
        radioView.setText(radio.getValue().getLocalizedName());
        wirelessModeView.setText(wirelessMode.getValue().getLocalizedName());
        aesView.setText(encryption.getValue().getLocalizedName());
        diagnoseView.setText(diagnostics.getValue().getLocalizedName());
        sendingIntervalView.setText(sendingInterval.getValue().getLocalizedName());

        super.onDialogDismissed();
    }

    @Override
    public void setCallback(ModuleSetup.SetupItem cmd) {
        switch (cmd) {
            case CONFIGURE_MODULE:
                new RadioListDialog<WirelessConfigMode>(Arrays.asList(WirelessConfigMode.values()), R.string.activity_configure_module_wireless_config_title).show(moduleSetup, this, configMode);
                break;
            case ADDRESS:
                new AddressDialog().show(moduleSetup, this, null, secondaryAddress, null);
                break;
            case RADIO:
                new RadioListDialog<RadioMode>(Arrays.asList(RadioMode.values()), R.string.activity_configure_module_setup_radio_title).show(moduleSetup, this, radio);
                break;
            case WIRELESS_MODE:
                new RadioListDialog<WirelessMode>(Arrays.asList(WirelessMode.values()), R.string.label_wireless_mode).show(moduleSetup, this, wirelessMode);
                break;
            case AES:
                new AesEncryptionDialog().show(moduleSetup, this, encryption, aesKey, getSerialNumber());
                break;
            case DIANOSTICS:
                new RadioListDialog<ModulePage.DiagnosticsMode>(Arrays.asList(ModulePage.DiagnosticsMode.values()), R.string.activity_configure_module_setup_diagnostics).show(moduleSetup, this, diagnostics);
                break;
            case SENDING_INTERVAL:
                // Inside the anonymous listener, this refers to the listener itself, so the page
                // is captured beforehand to serve as the dialog owner.
                final WirelessMbusSetup self = this;
                // An information alert is shown first, and the interval list opens only after the
                // alert is dismissed.
                DialogHelper.showAlertWithCancelable(moduleSetup, moduleSetup.getString(R.string.dialog_header_information), moduleSetup.getString(R.string.dialog_text_sending_interval),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                new RadioListDialog<SendingInterval>(Arrays.asList(SendingInterval.values()), R.string.activity_configure_module_setup_sending_interval).show(moduleSetup, self, sendingInterval);
                            }
                        }, false);
                break;
            case TELEGRAM:
                if (!App.getInstance().getMeterDevice().hasFeature(Feature.ExtendedMBusRecords)) {
                    // The legacy budget starts at 128 bytes. Diagnostics on takes away the package
                    // size plus 3, and encryption on takes away 2 more, so the default size of 32
                    // with both on leaves 128 - 35 - 2 = 91.
                    this.telegramLimit = 0x80;

                    if (diagnostics.getValue() == ModulePage.DiagnosticsMode.ON) {
                        this.telegramLimit -= diagnosisPackageSize + 0x03;
                    }
                    if (encryption.getValue() == OnOffSetting.ON) {
                        this.telegramLimit -= 0x02;
                    }

                    // Legacy devices are offered at most 12 registers, which matches the 12-byte
                    // records slot in the configure frame. Extended devices allow 24 and use the
                    // limit read in state 10.
                    new TelegramDialog(selectTelegramConfig().getFields(), this.telegramLimit, 12).show(moduleSetup, this, records, false);
                } else {
                    new TelegramDialog(selectTelegramConfig().getFields(), this.telegramLimit, 24).show(moduleSetup, this, records, true);
                }

                break;
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container) {
        // The TextViews are looked up before the base createView runs, and onDialogDismissed
        // writes to them later.
        View view = inflater.inflate(R.layout.activity_configure_module_setup_wireless_mbus, container);
        moduleSetup.getBigButton().setOriginalText(moduleSetup.getString(R.string.bigbutton_save));

        this.configView = (TextView) view.findViewById(R.id.config_setting);
        this.secondaryAddressView = (TextView) view.findViewById(R.id.config_setting_secondary_address);
        this.radioView = (TextView) view.findViewById(R.id.config_setting_radio);
        this.wirelessModeView = (TextView) view.findViewById(R.id.config_setting_wireless_modes);
        this.aesView = (TextView) view.findViewById(R.id.config_setting_aes_encryption);
        this.diagnoseView = (TextView) view.findViewById(R.id.config_setting_diagnose);
        this.sendingIntervalView = (TextView) view.findViewById(R.id.config_setting_transmission_interval);
        this.telegramView = (TextView) view.findViewById(R.id.config_setting_telegram);

        super.createView(inflater, container);
    }

    @Override
    protected boolean hasChanges() {
        // The AES key counts as a change even when encryption is off, although the configure frame
        // sends the key only when encryption is ON. configMode is not part of this check.
        return super.hasChanges() ||
                this.secondaryAddress.isChanged() ||
                this.encryption.isChanged() ||
                this.aesKey.isChanged() ||
                this.diagnostics.isChanged() ||
                this.sendingInterval.isChanged() ||
                this.radio.isChanged() ||
                this.wirelessMode.isChanged() ||
                this.records.isChanged();
    }

    @Override
    protected void resetPendingValues() {
        // Every editable setting is replaced by its copy after the base reset; configMode is left
        // as it is.
        super.resetPendingValues();
        secondaryAddress = secondaryAddress.copy();
        encryption = encryption.copy();
        aesKey = aesKey.copy();
        diagnostics = diagnostics.copy();
        sendingInterval = sendingInterval.copy();
        radio = radio.copy();
        wirelessMode = wirelessMode.copy();
        records = records.copy();
    }

    @Override
    public int getPageCount() {
        return R.string.module_014c2609;
    }

    /**
     * The on-wire values are 1 for ON and 0 for OFF. fromValue maps any other number to ON.
     */
    public enum OnOffSetting implements RadioListDialog.RadioItem {
        ON(0x01), OFF(0x00);

        private final int value;

        private OnOffSetting(int value) {
            this.value = value;
        }

        public static OnOffSetting fromValue(int value) {
            for (OnOffSetting v : OnOffSetting.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return ON;
        }

        public int getValue() {
            return value;
        }

        @Override
        public int getLocalizedName() {
            switch (this) {
                case ON:
                    return R.string.activity_configure_module_setup_radio_on;
                case OFF:
                    return R.string.activity_configure_module_setup_radio_off;
            }
            return 0;
        }
    }


    /**
     * The on-wire values are 1 for ON, 0 for OFF and 2 for AUTO. Any other number maps to AUTO.
     */
    public enum RadioMode implements RadioListDialog.RadioItem {
        ON(0x01), OFF(0x00), AUTO(0x02);

        private final int value;

        private RadioMode(int value) {
            this.value = value;
        }

        public static RadioMode fromValue(int value) {
            for (RadioMode v : RadioMode.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return AUTO;
        }

        public int getValue() {
            return value;
        }

        @Override
        public int getLocalizedName() {
            switch (this) {
                case ON:
                    return R.string.activity_configure_module_setup_radio_on;
                case OFF:
                    return R.string.activity_configure_module_setup_radio_off;
                case AUTO:
                    return R.string.activity_configure_module_setup_radio_auto;
            }
            return 0;
        }
    }


    /**
     * The constructor argument is discarded, so these modes carry no wire value and are only used
     * to choose and label presets.
     */
    public enum WirelessConfigMode implements RadioListDialog.RadioItem {
        WALK_BY(0), OMS(1), CUSTOM(2);

        WirelessConfigMode(int value) {
        }

        @Override
        public int getLocalizedName() {
            switch (this) {
                case WALK_BY:
                    return R.string.activity_configure_module_wireless_config_walk_by;
                case OMS:
                    return R.string.activity_configure_module_wireless_config_oms;
                case CUSTOM:
                    return R.string.activity_configure_module_wireless_config_custom;
            }
            return 0;
        }
    }


    /**
     * The values are seconds and are sent as 2 little-endian bytes, so INTERVAL_2_MIN is 120. Any
     * unknown number maps to INTERVAL_15_MIN.
     */
    public enum SendingInterval implements RadioListDialog.RadioItem {
        INTERVAL_16_SEC(16), INTERVAL_90_SEC(90),
        INTERVAL_2_MIN(120), INTERVAL_5_MIN(300),
        INTERVAL_15_MIN(900);

        private int value;

        private SendingInterval(int value) {
            this.value = value;
        }

        public static SendingInterval fromValue(int value) {
            for (SendingInterval v : SendingInterval.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return INTERVAL_15_MIN;
        }

        public int getValue() {
            return value;
        }

        @Override
        public int getLocalizedName() {
            switch (this) {
                case INTERVAL_16_SEC:
                    return R.string.activity_configure_module_setup_sending_interval_16s;
                case INTERVAL_90_SEC:
                    return R.string.activity_configure_module_setup_sending_interval_90s;
                case INTERVAL_2_MIN:
                    return R.string.activity_configure_module_setup_sending_interval_2m;
                case INTERVAL_5_MIN:
                    return R.string.activity_configure_module_setup_sending_interval_5m;
                case INTERVAL_15_MIN:
                    return R.string.activity_configure_module_setup_sending_interval_15m;
            }
            return 0;
        }
    }


    public enum WirelessMode implements RadioListDialog.RadioItem {
        /**
         * The wire value is the ordinal, so the declaration order is the encoding, running from
         * UNCONFIGURED = 0 to T2 = 8. Reordering or inserting constants changes what is read and
         * written. Unknown numbers map to T1.
         */
        UNCONFIGURED, N1, N2, C1, C2, S1, S2, T1, T2;

        public static WirelessMode fromValue(int value) {
            for (WirelessMode v : WirelessMode.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return T1;
        }

        public int getValue() {
            return ordinal();
        }

        @Override
        public int getLocalizedName() {
            switch (this) {
                case UNCONFIGURED:
                    return R.string.activity_configure_module_setup_wireless_modes_unconfigured;
                case N1:
                    return R.string.activity_configure_module_setup_wireless_modes_N1;
                case N2:
                    return R.string.activity_configure_module_setup_wireless_modes_N2;
                case C1:
                    return R.string.activity_configure_module_setup_wireless_modes_C1;
                case C2:
                    return R.string.activity_configure_module_setup_wireless_modes_C2;
                case S1:
                    return R.string.activity_configure_module_setup_wireless_modes_S1;
                case S2:
                    return R.string.activity_configure_module_setup_wireless_modes_S2;
                case T1:
                    return R.string.activity_configure_module_setup_wireless_modes_T1;
                case T2:
                    return R.string.activity_configure_module_setup_wireless_modes_T2;
            }
            return 0;
        }
    }

    /**
     * One preset or snapshot of interval, encryption, radio and registers. It compares as equal
     * when all four match, and the order of the registers does not matter.
     */
    private class TelegramConfig {
        private final HashSet<TelegramRegister> fields = new HashSet<TelegramRegister>();
        private final SendingInterval interval;
        private final OnOffSetting encryption;
        private final RadioMode radio;

        TelegramConfig(SendingInterval interval, OnOffSetting encryption, RadioMode radio,
                       TelegramRegister... fields) {
            this.interval = interval;
            this.encryption = encryption;
            this.radio = radio;
            // Both constructors copy the given registers into this object's own set. getFields,
            // however, hands that internal set out directly.
            this.fields.addAll(Arrays.asList(fields));
        }

        TelegramConfig(SendingInterval interval, OnOffSetting encryption, RadioMode radio,
                       HashSet<TelegramRegister> fields) {
            this.interval = interval;
            this.encryption = encryption;
            this.radio = radio;
            this.fields.addAll(fields);
        }

        public OnOffSetting getEncryption() {
            return encryption;
        }

        public RadioMode getRadio() {
            return radio;
        }

        public HashSet<TelegramRegister> getFields() {
            return fields;
        }

        public SendingInterval getInterval() {
            return interval;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TelegramConfig)) {
                return false;
            }
            TelegramConfig other = (TelegramConfig) obj;

            if (interval != other.interval) {
                return false;
            }
            if (encryption != other.encryption) {
                return false;
            }
            if (radio != other.radio) {
                return false;
            }
            // Equal sizes plus every element of this set being found in the other make the two
            // sets equal. For example, {ENERGY, VOLUME} against {ENERGY, VOLUME, POWER} fails at
            // the size check.
            if (fields.size() != other.fields.size()) {
                return false;
            }

            for (TelegramRegister field : fields) {
                if (!other.fields.contains(field)) {
                    return false;
                }
            }
            return true;
        }
    }
}
