/*
 * Drives a configuration page for the two pulse inputs of a module. It builds query frames that
 * read the current state, parses the replies into per-channel ModuleSetting values, shows those
 * values in views, and turns edits into command frames. ownMBusAddress is set in setupLayout from
 * a feature of the App module device, and it picks one of two protocols throughout. With it, a
 * full per-channel configuration record is read and written with the pulse-in configuration
 * commands; without it, PID reads, a volume command and PID writes for serial numbers are used.
 * createView must run first, since it binds every view and sets that flag, and the reply parsers
 * must create the settings before onDialogDismissed, hasChanges, appendCommands or refresh
 * dereference them. Text watchers, switches and dialogs write edits back into the settings, and
 * updateSaveButton enables saving only when hasChanges is true and the numeric fields parse.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.PulseValueDialog;

import app.crypto.params.ByteCodec;
import app.ui.dialog.RadioListDialog;
import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;
import app.reader.format.FormattedValue;
import app.meter.log.MBusDecimals;
import app.meter.log.MeterUnit;
import app.meter.log.MeterType;
import app.meter.log.DeviceSerials;

import org.apache.commons.lang3.ArrayUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Abstract, so only a subclass is instantiated. Every per-channel item comes as a One/Two pair,
 * and most methods handle the two channels in duplicated branches, so a change to one channel's
 * logic usually needs the same change in its twin branch.
 */
public abstract class ConfigureModuleBase extends ModulePage {

    /**
     * Chosen in setupLayout from Feature.ModulePulseInOwnMBusAddress, and false when no module
     * device is known. It selects the query sequence in buildRequest, the reply parser in
     * acceptsReply, which rows are visible, how unit labels are derived, which settings hasChanges
     * and resetPendingValues cover, and which command builder appendCommands uses.
     */
    private boolean ownMBusAddress = false;

    /**
     * buildSetConfigurationRequest, buildChangeVolumeRequest and updateSaveButton read the checked
     * state of these switches directly, not enabledOne/enabledTwo. enabledCheckListener keeps
     * those settings in step with the switches.
     */
    private Switch switchOne;
    private Switch switchTwo;

    /**
     * Bound in bindViews, so none of these is usable before createView has run.
     */
    private EditText meterTypeOneView;
    private EditText meterTypeTwoView;
    private EditText mbusUnitOneView;
    private EditText mbusUnitTwoView;
    private EditText mbusDecimalsOneView;
    private EditText mbusDecimalsTwoView;
    private EditText mbusSecondaryAddressOneView;
    private EditText mbusSecondaryAddressTwoView;
    private EditText valuePerPulseOneView;
    private EditText valuePerPulseTwoView;
    private TextView valuePerPulseUnitOneView;
    private TextView valuePerPulseUnitTwoView;
    private EditText serialNumberOneView;
    private EditText serialNumberTwoView;
    private EditText meterValueOneView;
    private EditText meterValueTwoView;
    private TextView meterValueUnitOneView;
    private TextView meterValueUnitTwoView;

    /**
     * Pending values with change tracking read through isChanged. All stay null until a reply
     * parser creates them. The parsers and the unit dialogs replace the instances rather than
     * updating them, so every listener reads the field afresh each time.
     */
    private ModuleSetting<Boolean> enabledOne;
    private ModuleSetting<Boolean> enabledTwo;
    private ModuleSetting<String> valuePerPulseOne;
    private ModuleSetting<String> valuePerPulseTwo;
    private ModuleSetting<String> meterValueOne;
    private ModuleSetting<String> meterValueTwo;
    /**
     * May remain null, because handleModuleResponse creates them only when both serial PIDs are
     * readable. This is why hasChanges, refresh, resetPendingValues and the watchers test them for
     * null.
     */
    private ModuleSetting<String> serialNumberOne;
    private ModuleSetting<String> serialNumberTwo;

    // M-Bus
    private ModuleSetting<MeterType> meterTypeOne;
    /**
     * Created only by parseConfiguration. Their reads in hasChanges, resetPendingValues,
     * onDialogDismissed and updateUnitLabels are guarded by ownMBusAddress.
     */
    private ModuleSetting<MeterType> meterTypeTwo;
    private ModuleSetting<MeterUnit> mbusUnitOne;
    private ModuleSetting<MeterUnit> mbusUnitTwo;
    private ModuleSetting<MBusDecimals> mbusDecimalsOne;
    private ModuleSetting<MBusDecimals> mbusDecimalsTwo;
    private ModuleSetting<String> mbusSecondaryAddressOne;
    private ModuleSetting<String> mbusSecondaryAddressTwo;

    /**
     * Row containers whose visibility setupLayout sets according to ownMBusAddress.
     */
    private LinearLayout enableLayoutOne;
    private LinearLayout enableLayoutTwo;
    private LinearLayout valuePerPulseLayoutOne;
    private LinearLayout valuePerPulseLayoutTwo;
    private LinearLayout serialNumberLayoutOne;
    private LinearLayout serialNumberLayoutTwo;
    private LinearLayout meterValueLayoutOne;
    private LinearLayout meterValueLayoutTwo;

    private LinearLayout meterTypeLayoutOne;
    private LinearLayout meterTypeLayoutTwo;
    private LinearLayout mbusUnitLayoutOne;
    private LinearLayout mbusUnitLayoutTwo;
    private LinearLayout mbusDecimalsLayoutOne;
    private LinearLayout mbusDecimalsLayoutTwo;
    private LinearLayout mbusSecondaryAddressLayoutOne;
    private LinearLayout mbusSecondaryAddressLayoutTwo;

    /**
     * The values 1 and 2 are written as the channel byte. When parsing replies they are compared
     * against the app.meter.log.PulseChannel values.
     */
    private enum PulseChannel {
        PulseOne(1), PulseTwo(2);

        private int value;

        PulseChannel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public ConfigureModuleBase(ModuleSetup moduleSetup) {
        super(moduleSetup);
    }

    /**
     * Attaches the shared textWatcher, which only re-evaluates the save button. Storing typed text
     * into settings happens in addMeterValueWatchers or through the dialogs, so typing in a field
     * watched only here does not change its setting.
     */
    private void addFieldWatchers() {
        meterTypeOneView.addTextChangedListener(textWatcher);
        meterTypeTwoView.addTextChangedListener(textWatcher);
        mbusUnitOneView.addTextChangedListener(textWatcher);
        mbusUnitTwoView.addTextChangedListener(textWatcher);
        mbusDecimalsTwoView.addTextChangedListener(textWatcher);
        valuePerPulseOneView.addTextChangedListener(textWatcher);
        valuePerPulseTwoView.addTextChangedListener(textWatcher);
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including setText calls from onDialogDismissed and the dialog
            // listeners, so the button state follows programmatic changes too.
            updateSaveButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Shared by both value-per-pulse fields. The clicked field's id decides which setting receives
     * the chosen value; for any other id, no setting is written.
     */
    private final View.OnClickListener valueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof EditText) {
                final EditText editText = (EditText) v;
                // The dialog is seeded with the field's current text.
                PulseValueDialog dialog = new PulseValueDialog(moduleSetup, editText.getText().toString(), new PulseValueDialog.ValueSelectionListener() {
                    @Override
                    public void onValueSelected(String value) {
                        switch (editText.getId()) {
                            case R.id.pulse_in_value_per_pulse_one:
                                valuePerPulseOne.setValue(value);
                                break;
                            case R.id.pulse_in_value_per_pulse_two:
                                valuePerPulseTwo.setValue(value);
                                break;
                        }

                        // Repaints every view from the settings, which is how the chosen value
                        // reaches the field. Its setText calls also fire the watchers and so
                        // refresh the save button.
                        onDialogDismissed();
                    }
                });

                dialog.show();
            }
        }
    };

    /**
     * The payload is a single byte: the channel value of the given app.meter.log.PulseChannel.
     */
    private byte[] buildGetVolumeRequest(Device device, app.meter.log.PulseChannel unit) {
        byte[] cmdData = new byte[1];
        cmdData[0] = unit.getValue();
        // The pulse-in command is first framed on its own, stripFirstByte drops that frame's first
        // byte, and the remainder becomes the payload of a MODULE_COMMAND frame. Each of the other
        // command builders here nests its command the same way; only REQUEST_MODULE_RESPONSE
        // frames are built directly.
        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                ByteUtils.stripFirstByte(
                        ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_IN_GET_VOL_REQUEST, cmdData)));
        return frame;
    }

    /**
     * Asks for the firmware version and both values per pulse, plus the serial numbers the device
     * maps. handleModuleResponse parses the reply at index 1.
     */
    private byte[] buildGetPidsRequest(Device device) {
        HashSet<PidDefinition> pids = new HashSet<>();

        pids.add(PidDefinition.fromKey(MeterParameter.FWVersion, device));
        pids.add(PidDefinition.fromKey(MeterParameter.VolumePerPulseIn_I, device));
        pids.add(PidDefinition.fromKey(MeterParameter.VolumePerPulseIn_II, device));

        // Serial numbers are only requested when the device maps them
        if (device.getMapping().containsKey(MeterParameter.SerialNumberWaterMeter1.name())) {
            pids.add(PidDefinition.fromKey(MeterParameter.SerialNumberWaterMeter1, device));
        }
        if (device.getMapping().containsKey(MeterParameter.SerialNumberWaterMeter2.name())) {
            pids.add(PidDefinition.fromKey(MeterParameter.SerialNumberWaterMeter2, device));
        }

        // A HashSet has no defined iteration order, so nothing here fixes the order in which the
        // PIDs are handed to encodeParamSet.
        byte[] payload = ByteUtils.encodeParamSet(pids);

        byte[] cmdData = new byte[payload.length];
        System.arraycopy(payload, 0, cmdData, 0, cmdData.length);

        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                ByteUtils.stripFirstByte(
                        ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, cmdData)));

        return frame;
    }

    /**
     * Reads one channel's full configuration record. parseConfiguration parses the reply at query
     * indices 3 and 5.
     */
    private byte[] buildGetConfigurationRequest(Device device, app.meter.log.PulseChannel unit) {
        byte[] cmdData = new byte[1];
        cmdData[0] = unit.getValue();
        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                ByteUtils.stripFirstByte(
                        ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_IN_GET_CONFIGURATION_REQUEST, cmdData)));
        return frame;
    }

    /**
     * PidPayload.prepare builds the record for the given parameter, text and device, and
     * encodeRecord serialises it as the SET_PID payload. addSerialCommands uses this for the
     * serial numbers.
     */
    protected byte[] buildSetPidRequest(MeterParameter pid, String valueString, Device device) {
        PidPayload pidPayload = PidPayload.prepare(pid, valueString, device);
        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                ByteUtils.stripFirstByte(
                        ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(pidPayload))));

        return frame;
    }

    /**
     * Builds the channel record written in own-address mode: the channel byte and the switch
     * state, then, only when the switch is on, the secondary address, fixed type, unit and
     * decimals ids, and the scaled value per pulse and meter value. A disabled channel therefore
     * sends just two bytes. The fields come in the same order that parseConfiguration reads them
     * after its leading flag byte.
     */
    private byte[] buildSetConfigurationRequest(ConfigureModuleBase.PulseChannel channel) {

        List<Byte> valueList = new ArrayList<>();
        valueList.add((byte) channel.getValue());

        if (channel.equals(PulseChannel.PulseOne)) {
            valueList.add((byte) (switchOne.isChecked() ? 1 : 0));
            if (switchOne.isChecked()) {
                // The secondary address text is parsed as a decimal integer and encoded with
                // ByteCodec.toBcd. Text that is not a decimal integer throws NumberFormatException
                // here, during appendCommands.
                valueList.addAll(Arrays.asList(ArrayUtils.toObject(ByteCodec.toBcd(Integer.valueOf(mbusSecondaryAddressOne.getValue())))));
                // Meter type, unit and decimals are sent as the fixed WaterMeter, CubicMeter and
                // Three ids, whatever meterTypeOne, mbusUnitOne and mbusDecimalsOne hold. The byte
                // between type and unit is always 0.
                valueList.add(MeterType.WaterMeter.getID());
                valueList.add((byte) 0);
                valueList.add(MeterUnit.CubicMeter.getID());
                valueList.add(MBusDecimals.Three.getID());
                // The value per pulse is scaled by 1000 and truncated by the cast into a 4-byte
                // field, so 2.5 becomes 2500. The meter value on the next line is scaled by
                // 1,000,000 into 8 bytes, so 1.5 becomes 1500000. An empty string makes
                // Double.parseDouble throw NumberFormatException.
                valueList.addAll(Arrays.asList(ArrayUtils.toObject(ByteCodec.longToLeBytes((long) (Double.parseDouble(valuePerPulseOne.getValue()) * 1000), 4))));
                valueList.addAll(Arrays.asList(ArrayUtils.toObject(ByteCodec.longToLeBytes((long) (Double.parseDouble(meterValueOne.getValue()) * 1000000), 8))));
            }
        } else if (channel.equals(PulseChannel.PulseTwo)) {
            valueList.add((byte) (switchTwo.isChecked() ? 1 : 0));
            if (switchTwo.isChecked()) {
                valueList.addAll(Arrays.asList(ArrayUtils.toObject(ByteCodec.toBcd(Integer.valueOf(mbusSecondaryAddressTwo.getValue())))));
                valueList.add(MeterType.WaterMeter.getID());
                valueList.add((byte) 0);
                valueList.add(MeterUnit.CubicMeter.getID());
                valueList.add(MBusDecimals.Three.getID());
                valueList.addAll(Arrays.asList(ArrayUtils.toObject(ByteCodec.longToLeBytes((long) (Double.parseDouble(valuePerPulseTwo.getValue()) * 1000), 4))));
                valueList.addAll(Arrays.asList(ArrayUtils.toObject(ByteCodec.longToLeBytes((long) (Double.parseDouble(meterValueTwo.getValue()) * 1000000), 8))));
            }
        }
        byte[] cmdData = new byte[valueList.size()];
        for (int i = 0; i < cmdData.length; i++) {
            cmdData[i] = valueList.get(i);
        }

        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                ByteUtils.stripFirstByte(
                        ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_IN_SET_CONFIGURATION_REQUEST, cmdData)));
        return frame;
    }

    /**
     * Builds the command used without an own address: the channel byte, then the meter value
     * scaled by 1,000,000 in 8 bytes, then the value per pulse scaled by 1000 in 4 bytes. This is
     * the reverse order of the two values in buildSetConfigurationRequest. Example: an enabled
     * channel with 2.5 per pulse and meter value 1.5 sends 1500000, then 2500.
     */
    private byte[] buildChangeVolumeRequest(ConfigureModuleBase.PulseChannel channel) {
        byte[] cmdData = new byte[1];
        cmdData[0] = (byte) channel.getValue();

        String sValue;
        double valueDouble;
        // Stays 0 for a disabled channel, so a disabled input sends a per-pulse value of 0
        // whatever its field holds.
        long valueUpscaledPulse = 0;

        if (channel.equals(PulseChannel.PulseOne)) {
            sValue = valuePerPulseOne.getValue();
        } else {
            sValue = valuePerPulseTwo.getValue();
        }

        // The volume per pulse is only sent for an enabled input
        if (channel.equals(PulseChannel.PulseOne) && switchOne.isChecked() || channel.equals(PulseChannel.PulseTwo) && switchTwo.isChecked()) {
            valueDouble = Double.parseDouble(sValue);
            valueUpscaledPulse = (long) (valueDouble * 1000);
        }

        if (channel.equals(PulseChannel.PulseOne)) {
            sValue = meterValueOne.getValue();
        } else {
            sValue = meterValueTwo.getValue();
        }

        // The meter value is always parsed, even for a disabled channel, so an empty or
        // non-numeric meter value throws NumberFormatException.
        valueDouble = Double.parseDouble(sValue);
        long valueUpscaledVolume = (long) (valueDouble * 1000000);

        byte[] payload = ByteCodec.concat(ByteCodec.longToLeBytes(valueUpscaledVolume, 8),
                ByteCodec.longToLeBytes(valueUpscaledPulse, 4));

        // The channel byte stays in front of the two values.
        cmdData = ByteCodec.concat(cmdData, payload);

        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                ByteUtils.stripFirstByte(
                        ByteUtils.buildCommandFrameWithPayload(CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN, cmdData)));

        return frame;
    }

    /**
     * Enables or greys out all seven input fields of one channel. The id must be one of the two
     * switch ids; any other id changes nothing.
     */
    private void setPulseInputEnabled(boolean enable, int id) {
        // The drawable is looked up once, and that one instance is set as the background of each
        // of the seven fields.
        Drawable background = moduleSetup.getResources().getDrawable(enable ? R.drawable.inputfield_large : R.drawable.inputfield_large_disabled);
        if (id == R.id.pulse_in_enabled_one) {
            meterTypeOneView.setEnabled(enable);
            mbusUnitOneView.setEnabled(enable);
            mbusDecimalsOneView.setEnabled(enable);
            mbusSecondaryAddressOneView.setEnabled(enable);
            valuePerPulseOneView.setEnabled(enable);
            serialNumberOneView.setEnabled(enable);
            meterValueOneView.setEnabled(enable);

            meterTypeOneView.setBackground(background);
            mbusUnitOneView.setBackground(background);
            mbusDecimalsOneView.setBackground(background);
            mbusSecondaryAddressOneView.setBackground(background);
            valuePerPulseOneView.setBackground(background);
            serialNumberOneView.setBackground(background);
            meterValueOneView.setBackground(background);
        } else if (id == R.id.pulse_in_enabled_two) {
            meterTypeTwoView.setEnabled(enable);
            mbusUnitTwoView.setEnabled(enable);
            mbusDecimalsTwoView.setEnabled(enable);
            mbusSecondaryAddressTwoView.setEnabled(enable);
            valuePerPulseTwoView.setEnabled(enable);
            serialNumberTwoView.setEnabled(enable);
            meterValueTwoView.setEnabled(enable);

            meterTypeTwoView.setBackground(background);
            mbusUnitTwoView.setBackground(background);
            mbusDecimalsTwoView.setBackground(background);
            mbusSecondaryAddressTwoView.setBackground(background);
            valuePerPulseTwoView.setBackground(background);
            serialNumberTwoView.setBackground(background);
            meterValueTwoView.setBackground(background);
        }
    }

    /**
     * Own-address query sequence. Even indices send a command and odd indices fetch its reply with
     * REQUEST_MODULE_RESPONSE. Index 0 reads only the firmware version PID, and indices 2 and 4
     * read the configuration of pulse one and pulse two; handleOwnAddressResponse parses indices
     * 1, 3 and 5.
     */
    private byte[] buildMBusRequest(int queryIndex, Device masterRef, Device subjectRef) {
        if (queryIndex == 0) {
            HashSet<PidDefinition> pids = new HashSet<>();
            pids.add(PidDefinition.fromKey(MeterParameter.FWVersion, subjectRef));
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(
                            ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamSet(pids))));
        }
        else if (queryIndex == 1) return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        else if (queryIndex == 2) return buildGetConfigurationRequest(subjectRef, app.meter.log.PulseChannel.PULSE_ONE);
        else if (queryIndex == 3) return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        else if (queryIndex == 4) return buildGetConfigurationRequest(subjectRef, app.meter.log.PulseChannel.PULSE_TWO);
        else if (queryIndex == 5) return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        // Any index outside 0 to 5 yields null.
        return null;
    }

    /**
     * Sequence without an own address, with the same even/odd pairing. Index 0 reads the PIDs of
     * buildGetPidsRequest, and indices 2 and 4 read the volume of pulse one and pulse two;
     * handleModuleResponse parses indices 1, 3 and 5.
     */
    private byte[] buildModuleRequest(int queryIndex, Device masterRef, Device subjectRef) {
        if (queryIndex == 0) return buildGetPidsRequest(subjectRef);
        else if (queryIndex == 1) return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        else if (queryIndex == 2)
            return buildGetVolumeRequest(subjectRef, app.meter.log.PulseChannel.PULSE_ONE);
        else if (queryIndex == 3) return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        else if (queryIndex == 4)
            return buildGetVolumeRequest(subjectRef, app.meter.log.PulseChannel.PULSE_TWO);
        else if (queryIndex == 5) return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);

        return null;
    }

    /**
     * Returns true when the reply carries no usable configuration: the leading flag is 1, or the
     * channel byte matches neither pulse channel. Otherwise it replaces all seven settings of the
     * matching channel, leaves the other channel untouched, and returns false.
     */
    private boolean parseConfiguration(MeterValueReader reader) {
        // Layout: following flag, channel, state, BCD secondary address (4 bytes), meter type, byte 8 unused,
        // unit, resolution, volume per pulse scaled by 1000 (4 bytes), meter value scaled by 10^6 (8 bytes)

        ByteBuffer bb = ByteBuffer.wrap(reader.getDevice().getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        boolean configurationNotSet = false;

        byte aIsFollowing = bb.get(0);
        if (aIsFollowing == 1) {
            configurationNotSet = true;
        } else {
            byte aChannel = bb.get(1);
            byte aState = bb.get(2);

            // getInt reads bytes 3 to 6 little-endian, and the hex text is left-padded to eight
            // digits. Example: bytes 56 34 12 00 give 0x00123456, then "123456", then "00123456".
            String aWaterSerialBcdHex = String.format("%8s", Integer.toHexString(bb.getInt(3))).replace(' ', '0');

            // getByID maps the stored ids back to enum values; byte 8 is skipped.
            MeterType aMeterId = MeterType.getByID(bb.get(7));
            MeterUnit aUnit = MeterUnit.getByID(bb.get(9));
            MBusDecimals aResolutionExp = MBusDecimals.getByID(bb.get(10));

            // A signed 32-bit value divided by 1000, so 2500 becomes 2.5.
            double aVolumePrPulse = (double) (bb.getInt(11)) / 1000;

            // Bytes 15 to 22 are reversed so that BigInteger, which reads big-endian, sees the
            // little-endian field in the right order, and signum 1 keeps the value non-negative. A
            // stored 1500000 becomes 1.5 after the division by 1,000,000.
            byte[] bytes = Arrays.copyOfRange(bb.array(), 15, 23);
            ArrayUtils.reverse(bytes);
            BigInteger aSerial = new BigInteger(1, bytes);
            double aSerialFull = aSerial.doubleValue() / 1000000;

            if (aChannel == app.meter.log.PulseChannel.PULSE_ONE.getValue()) {
                enabledOne = new ModuleSetting<>(aState == 1);
                mbusSecondaryAddressOne = new ModuleSetting<>(aWaterSerialBcdHex);
                meterTypeOne = new ModuleSetting<>(aMeterId);
                mbusUnitOne = new ModuleSetting<>(aUnit);
                mbusDecimalsOne = new ModuleSetting<>(aResolutionExp);
                valuePerPulseOne = new ModuleSetting<>(String.valueOf(aVolumePrPulse));
                meterValueOne = new ModuleSetting<>(String.valueOf(aSerialFull));
            } else if (aChannel == app.meter.log.PulseChannel.PULSE_TWO.getValue()) {
                enabledTwo = new ModuleSetting<>(aState == 1);
                mbusSecondaryAddressTwo = new ModuleSetting<>(aWaterSerialBcdHex);
                meterTypeTwo = new ModuleSetting<>(aMeterId);
                mbusUnitTwo = new ModuleSetting<>(aUnit);
                mbusDecimalsTwo = new ModuleSetting<>(aResolutionExp);
                valuePerPulseTwo = new ModuleSetting<>(String.valueOf(aVolumePrPulse));
                meterValueTwo = new ModuleSetting<>(String.valueOf(aSerialFull));
            } else {
                configurationNotSet = true;
            }
        }
        return configurationNotSet;
    }

    /**
     * Replaces each pending setting with the result of its copy(). refresh calls this only after
     * it has read isChanged. The six settings copied in both modes must already exist; in the mode
     * without an own address, the serials are copied only when both exist.
     */
    protected void resetPendingValues() {
        enabledOne = enabledOne.copy();
        enabledTwo = enabledTwo.copy();
        valuePerPulseOne = valuePerPulseOne.copy();
        valuePerPulseTwo = valuePerPulseTwo.copy();
        meterValueOne = meterValueOne.copy();
        meterValueTwo = meterValueTwo.copy();

        if (ownMBusAddress) {
            meterTypeOne = meterTypeOne.copy();
            meterTypeTwo = meterTypeTwo.copy();
            mbusUnitOne = mbusUnitOne.copy();
            mbusUnitTwo = mbusUnitTwo.copy();
            mbusDecimalsOne = mbusDecimalsOne.copy();
            mbusDecimalsTwo = mbusDecimalsTwo.copy();
            mbusSecondaryAddressOne = mbusSecondaryAddressOne.copy();
            mbusSecondaryAddressTwo = mbusSecondaryAddressTwo.copy();
        } else {
            if (serialNumberOne != null && serialNumberTwo != null) {
                serialNumberOne = serialNumberOne.copy();
                serialNumberTwo = serialNumberTwo.copy();
            }
        }
    }

    /**
     * Looks up every view by id in the inflated content. An id missing from the layout leaves the
     * field null, and a view of the wrong type fails at the cast.
     */
    private void bindViews(View view) {
        switchOne = (Switch) view.findViewById(R.id.pulse_in_enabled_one);
        switchTwo = (Switch) view.findViewById(R.id.pulse_in_enabled_two);

        meterTypeOneView = (EditText) view.findViewById(R.id.pulse_in_meter_type_one);
        meterTypeTwoView = (EditText) view.findViewById(R.id.pulse_in_meter_type_two);
        mbusUnitOneView = (EditText) view.findViewById(R.id.pulse_in_mbus_unit_one);
        mbusUnitTwoView = (EditText) view.findViewById(R.id.pulse_in_mbus_unit_two);
        mbusDecimalsOneView = (EditText) view.findViewById(R.id.pulse_in_mbus_decimals_one);
        mbusDecimalsTwoView = (EditText) view.findViewById(R.id.pulse_in_mbus_decimals_two);
        mbusSecondaryAddressOneView = (EditText) view.findViewById(R.id.pulse_in_mbus_secondary_address_one);
        mbusSecondaryAddressTwoView = (EditText) view.findViewById(R.id.pulse_in_mbus_secondary_address_two);
        valuePerPulseOneView = (EditText) view.findViewById(R.id.pulse_in_value_per_pulse_one);
        valuePerPulseTwoView = (EditText) view.findViewById(R.id.pulse_in_value_per_pulse_two);
        valuePerPulseUnitOneView = (TextView) view.findViewById(R.id.pulse_in_value_per_pulse_unit_one);
        valuePerPulseUnitTwoView = (TextView) view.findViewById(R.id.pulse_in_value_per_pulse_unit_two);
        serialNumberOneView = (EditText) view.findViewById(R.id.pulse_in_serial_number_one);
        serialNumberTwoView = (EditText) view.findViewById(R.id.pulse_in_serial_number_two);
        meterValueOneView = (EditText) view.findViewById(R.id.pulse_in_meter_value_one);
        meterValueTwoView = (EditText) view.findViewById(R.id.pulse_in_meter_value_two);
        meterValueUnitOneView = (TextView) view.findViewById(R.id.pulse_in_meter_value_unit_one);
        meterValueUnitTwoView = (TextView) view.findViewById(R.id.pulse_in_meter_value_unit_two);

        enableLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_enable_interface_layout_one);
        enableLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_enable_interface_layout_two);

        valuePerPulseLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_value_per_pulse_layout_one);
        valuePerPulseLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_value_per_pulse_layout_two);

        serialNumberLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_serial_number_layout_one);
        serialNumberLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_serial_number_layout_two);

        meterValueLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_meter_value_layout_one);
        meterValueLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_meter_value_layout_two);

        meterTypeLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_meter_type_layout_one);
        meterTypeLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_meter_type_layout_two);
        mbusUnitLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_mbus_unit_layout_one);
        mbusUnitLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_mbus_unit_layout_two);
        mbusDecimalsLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_mbus_decimals_layout_one);
        mbusDecimalsLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_mbus_decimals_layout_two);
        mbusSecondaryAddressLayoutOne = (LinearLayout) view.findViewById(R.id.pulse_in_mbus_secondary_address_layout_one);
        mbusSecondaryAddressLayoutTwo = (LinearLayout) view.findViewById(R.id.pulse_in_mbus_secondary_address_layout_two);

    }

    /**
     * Routes the reply to the parser that matches the request sequence chosen in buildRequest, so
     * both decisions rest on the same ownMBusAddress value.
     */
    @Override
    public boolean acceptsReply(int queryIndex, Response2 response) {
        if (ownMBusAddress) {
            return handleOwnAddressResponse(queryIndex, response);
        } else {
            return handleModuleResponse(queryIndex, response);
        }
    }

    /**
     * Replies arrive at odd indices: 1 firmware version, 3 pulse one configuration, 5 pulse two
     * configuration. At 3 and 5 the result of parseConfiguration is returned as is. Index 6 goes
     * to readSerialNumber and returns true.
     */
    private boolean handleOwnAddressResponse(int queryIndex, Response2 response) {
        if (queryIndex == 1) {
            MeterValueReader reader = MeterValueReader.forDevice(response.getNested());

            // The formatted firmware version is computed and then discarded.
            if (reader.readValue(MeterParameter.FWVersion) != null) {
                reader.readValue(MeterParameter.FWVersion).getFormatted();
            }

            // Empty serial settings are created so that hasChanges, refresh and the watchers see
            // non-null values in this mode.
            serialNumberOne = new ModuleSetting<>("");
            serialNumberTwo = new ModuleSetting<>("");

        } else if (queryIndex == 3) {
            //pulse one:
            MeterValueReader reader = MeterValueReader.forDevice(response.getNested());
            return parseConfiguration(reader);

        } else if (queryIndex == 5) {
            //pulse two
            MeterValueReader reader = MeterValueReader.forDevice(response.getNested());
            return parseConfiguration(reader);

        } else if (queryIndex == 6) {
            readSerialNumber(response);
            return true;
        }

        return false;
    }

    /**
     * Parses replies to the buildModuleRequest sequence. Index 1 fills the values per pulse,
     * enabled states and serials; indices 3 and 5 fill the meter values of pulse one and pulse
     * two; index 6 goes to readSerialNumber and returns true. Every other path returns false.
     */
    private boolean handleModuleResponse(int queryIndex, Response2 response) {
        if (queryIndex == 1) {
            MeterValueReader reader = MeterValueReader.forDevice(response.getNested());

            // All three PIDs must be present; otherwise the value-per-pulse and enabled settings
            // keep their previous state, which is null before the first reply.
            if (reader.readValue(MeterParameter.FWVersion) != null && reader.readValue(MeterParameter.VolumePerPulseIn_I) != null && reader.readValue(MeterParameter.VolumePerPulseIn_II) != null) {
                reader.readValue(MeterParameter.FWVersion).getFormatted();
                valuePerPulseOne = new ModuleSetting<>(reader.readValue(MeterParameter.VolumePerPulseIn_I).getFormatted());
                valuePerPulseTwo = new ModuleSetting<>(reader.readValue(MeterParameter.VolumePerPulseIn_II).getFormatted());
                // A channel counts as enabled unless its formatted value per pulse is exactly the
                // text "0". The comparison is on strings, not on numbers.
                enabledOne = new ModuleSetting<>(!valuePerPulseOne.getValue().equals(String.valueOf(0)));
                enabledTwo = new ModuleSetting<>(!valuePerPulseTwo.getValue().equals(String.valueOf(0)));
            }

            // Serial settings are created only when both serial PIDs are present, and
            // buildGetPidsRequest asks for each one only when the device maps it.
            if (reader.readValue(MeterParameter.SerialNumberWaterMeter1) != null && reader.readValue(MeterParameter.SerialNumberWaterMeter2) != null) {
                FormattedValue valueOne = reader.readValue(MeterParameter.SerialNumberWaterMeter1);
                String valueOneFormatted = valueOne != null ? valueOne.getFormatted() : "";
                serialNumberOne = new ModuleSetting<>(valueOneFormatted);

                FormattedValue valueTwo = reader.readValue(MeterParameter.SerialNumberWaterMeter2);
                String valueTwoFormatted = valueTwo != null ? valueTwo.getFormatted() : "";
                serialNumberTwo = new ModuleSetting<>(valueTwoFormatted);
            }
            return false;
        } else if (queryIndex == 3) {
            MeterValueReader reader = MeterValueReader.forDevice(response.getNested());
            // Takes the payload bytes from index 1 up to, but not including, index 8, leaving out
            // byte 0, and passes them to readBigLe. The resulting integer is formatted with
            // formatMicroUnits for display.
            byte[] bytes = ByteBuffer.wrap(Arrays.copyOfRange(reader.getDevice().getPayload(), 1, 8)).order(ByteOrder.LITTLE_ENDIAN).array();

            meterValueOne = new ModuleSetting<>(formatMicroUnits(ByteCodec.readBigLe(bytes)));
            return false;

        } else if (queryIndex == 5) {
            MeterValueReader reader = MeterValueReader.forDevice(response.getNested());
            byte[] bytes = ByteBuffer.wrap(Arrays.copyOfRange(reader.getDevice().getPayload(), 1, 8)).order(ByteOrder.LITTLE_ENDIAN).array();
            meterValueTwo = new ModuleSetting<>(formatMicroUnits(ByteCodec.readBigLe(bytes)));
            return false;
        } else if (queryIndex == 6) {
            readSerialNumber(response);
            return true;
        }
        return false;
    }

    /**
     * Copies every setting into its view, the reverse direction of the watchers. setText on a
     * watched field writes the same text back into its setting and re-runs updateSaveButton.
     */
    @Override
    protected void onDialogDismissed() {
        // setChecked fires enabledCheckListener when the state actually changes, and that enables
        // or greys out the channel's fields.
        switchOne.setChecked(enabledOne.getValue());
        switchTwo.setChecked(enabledTwo.getValue());
        valuePerPulseOneView.setText(valuePerPulseOne.getValue());
        valuePerPulseTwoView.setText(valuePerPulseTwo.getValue());
        meterValueOneView.setText(meterValueOne.getValue());
        meterValueTwoView.setText(meterValueTwo.getValue());
        if (ownMBusAddress) {
            // M-Bus views are filled only in own-address mode, where parseConfiguration has
            // created their settings.
            meterTypeOneView.setText(meterTypeOne.getValue().getName());
            meterTypeTwoView.setText(meterTypeTwo.getValue().getName());
            mbusUnitOneView.setText(mbusUnitOne.getValue().getName());
            mbusUnitTwoView.setText(mbusUnitTwo.getValue().getName());
            mbusDecimalsOneView.setText(mbusDecimalsOne.getValue().getName());
            mbusDecimalsTwoView.setText(mbusDecimalsTwo.getValue().getName());
            mbusSecondaryAddressOneView.setText(mbusSecondaryAddressOne.getValue());
            mbusSecondaryAddressTwoView.setText(mbusSecondaryAddressTwo.getValue());
        } else {
            // Serial views are filled only when both serial settings exist.
            if (serialNumberOne != null && serialNumberTwo != null) {
                serialNumberOneView.setText(serialNumberOne.getValue());
                serialNumberTwoView.setText(serialNumberTwo.getValue());
            }
        }
        updateUnitLabels();
    }

    /**
     * Inflates the pulse-in layout into the container and wires up the page. bindViews must run
     * before setupLayout, which sets visibility on the bound layouts, and both must run before any
     * listener touches a view.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container) {
        View content = inflater.inflate(R.layout.activity_configure_module_pulse_in, container);
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // The pager gets a PulsePagerAdapter from ModulePage, and the tab strip is then attached
        // to the pager.
        pager.setAdapter(new ModulePage.PulsePagerAdapter(pager));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) content.findViewById(R.id.tabs);
        tabs.setBackgroundColor(ContextCompat.getColor(moduleSetup, R.color.tab_background));
        tabs.setViewPager(pager);

        moduleSetup.getBigButton().setOriginalText(moduleSetup.getString(R.string.bigbutton_save));
        bindViews(content);
        setupLayout(pager);

        addFieldWatchers();
        addMeterValueWatchers();

        // Both channels start greyed out. The switch listeners are attached only afterwards, so
        // this initial state fires none of them; the fields are re-enabled when onDialogDismissed
        // checks a switch from its setting.
        setPulseInputEnabled(false, R.id.pulse_in_enabled_one);
        setPulseInputEnabled(false, R.id.pulse_in_enabled_two);

        valuePerPulseOneView.setOnClickListener(valueClickListener);
        valuePerPulseTwoView.setOnClickListener(valueClickListener);

        switchOne.setOnCheckedChangeListener(enabledCheckListener);
        switchTwo.setOnCheckedChangeListener(enabledCheckListener);

        meterTypeOneView.setOnClickListener(meterTypeOneClickListener);
        meterTypeTwoView.setOnClickListener(meterTypeTwoClickListener);
        mbusUnitOneView.setOnClickListener(mbusUnitOneClickListener);
        mbusUnitTwoView.setOnClickListener(mbusUnitTwoClickListener);
        mbusDecimalsOneView.setOnClickListener(mbusDecimalsOneClickListener);
        mbusDecimalsTwoView.setOnClickListener(mbusDecimalsTwoClickListener);
    }

    /**
     * Stores the switch state in the channel's enabled setting, sets the fields' enabled state to
     * match, and re-evaluates the save button. enabledOne and enabledTwo must already exist when a
     * switch changes.
     */
    private CompoundButton.OnCheckedChangeListener enabledCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.pulse_in_enabled_one) {
                enabledOne.setValue(isChecked);
                setPulseInputEnabled(isChecked, buttonView.getId());
                updateSaveButton();
            } else if (buttonView.getId() == R.id.pulse_in_enabled_two) {
                enabledTwo.setValue(isChecked);
                setPulseInputEnabled(isChecked, buttonView.getId());
                updateSaveButton();
            }
        }
    };

    /**
     * Offers every MeterType. RadioListDialog receives the setting itself, and on dismiss the view
     * text is reread from meterTypeOne, so the field shows whatever the setting holds at that
     * point.
     */
    private View.OnClickListener meterTypeOneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<MeterType> list = new ArrayList<>();
            list.addAll(Arrays.asList(MeterType.values()));

            RadioListDialog<MeterType> dialog = new RadioListDialog<>(list, R.string.activity_configure_module_setup_dialog_select_meter_type);

            dialog.show(moduleSetup, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    meterTypeOneView.setText(meterTypeOne.getValue().getName());
                    updateSaveButton();
                }
            }, meterTypeOne);
        }
    };

    private View.OnClickListener meterTypeTwoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<MeterType> list = new ArrayList<>();
            list.addAll(Arrays.asList(MeterType.values()));

            RadioListDialog<MeterType> dialog = new RadioListDialog<>(list, R.string.activity_configure_module_setup_dialog_select_meter_type);

            dialog.show(moduleSetup, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    meterTypeTwoView.setText(meterTypeTwo.getValue().getName());
                    updateSaveButton();
                }
            }, meterTypeTwo);
        }
    };

    /**
     * Same pattern for the M-Bus unit, with extra work on dismiss when the unit changed.
     */
    private View.OnClickListener mbusUnitOneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<MeterUnit> list = new ArrayList<>();
            list.addAll(Arrays.asList(MeterUnit.values()));

            RadioListDialog<MeterUnit> dialog = new RadioListDialog<>(list, R.string.activity_configure_module_setup_dialog_select_mbus_unit);

            dialog.show(moduleSetup, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // When the unit setting reports a change, both value fields of this channel
                    // are replaced with fresh empty settings and cleared, and the labels next to
                    // them follow the new unit through updateUnitLabels. The empty text makes
                    // Double.valueOf throw in updateSaveButton, so saving stays disabled until
                    // both fields are filled in again.
                    if (mbusUnitOne.isChanged()) {
                        mbusUnitOneView.setText(mbusUnitOne.getValue().getName());
                        valuePerPulseOne = new ModuleSetting<>("");
                        meterValueOne = new ModuleSetting<>("");
                        valuePerPulseOneView.setText(valuePerPulseOne.getValue());
                        meterValueOneView.setText(meterValueOne.getValue());
                        updateUnitLabels();
                    }
                    updateSaveButton();
                }
            }, mbusUnitOne);
        }
    };

    private View.OnClickListener mbusUnitTwoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<MeterUnit> list = new ArrayList<>();
            list.addAll(Arrays.asList(MeterUnit.values()));

            RadioListDialog<MeterUnit> dialog = new RadioListDialog<>(list, R.string.activity_configure_module_setup_dialog_select_mbus_unit);

            dialog.show(moduleSetup, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (mbusUnitTwo.isChanged()) {
                        mbusUnitTwoView.setText(mbusUnitTwo.getValue().getName());
                        valuePerPulseTwo = new ModuleSetting<>("");
                        meterValueTwo = new ModuleSetting<>("");
                        valuePerPulseTwoView.setText(valuePerPulseTwo.getValue());
                        meterValueTwoView.setText(meterValueTwo.getValue());
                        updateUnitLabels();
                    }
                    updateSaveButton();
                }
            }, mbusUnitTwo);
        }
    };

    /**
     * Same pattern for the decimals; on dismiss the view text is reread from mbusDecimalsOne.
     */
    private View.OnClickListener mbusDecimalsOneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<MBusDecimals> list = new ArrayList<>();
            list.addAll(Arrays.asList(MBusDecimals.values()));

            RadioListDialog<MBusDecimals> dialog = new RadioListDialog<>(list, R.string.activity_configure_module_setup_dialog_select_mbus_decimals);

            dialog.show(moduleSetup, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mbusDecimalsOneView.setText(mbusDecimalsOne.getValue().getName());
                    updateSaveButton();
                }
            }, mbusDecimalsOne);
        }
    };

    private View.OnClickListener mbusDecimalsTwoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<MBusDecimals> list = new ArrayList<>();
            list.addAll(Arrays.asList(MBusDecimals.values()));

            RadioListDialog<MBusDecimals> dialog = new RadioListDialog<>(list, R.string.activity_configure_module_setup_dialog_select_mbus_decimals);

            dialog.show(moduleSetup, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mbusDecimalsTwoView.setText(mbusDecimalsTwo.getValue().getName());
                    updateSaveButton();
                }
            }, mbusDecimalsTwo);
        }
    };

    /**
     * Decides ownMBusAddress and shapes the page for it. Without a module device, the flag stays
     * false.
     */
    private void setupLayout(ViewPager pager) {
        ownMBusAddress = false;
        if (App.getInstance().getModuleDevice() != null) {
            ownMBusAddress = App.getInstance().getModuleDevice().hasFeature(Feature.ModulePulseInOwnMBusAddress);
        }

        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // Pager height in pixels: 1250 with the own-address rows, 750 without them.
        params.height = ownMBusAddress ? 1250 : 750;
        pager.setLayoutParams(params);

        enableLayoutOne.setVisibility(View.VISIBLE);
        enableLayoutTwo.setVisibility(View.VISIBLE);
        valuePerPulseLayoutOne.setVisibility(View.VISIBLE);
        valuePerPulseLayoutTwo.setVisibility(View.VISIBLE);
        // Serial number rows and secondary address rows are shown only in own-address mode. Meter
        // type, unit and decimals rows are hidden in both modes.
        serialNumberLayoutOne.setVisibility(ownMBusAddress ? View.VISIBLE : View.GONE);
        serialNumberLayoutTwo.setVisibility(ownMBusAddress ? View.VISIBLE : View.GONE);
        meterValueLayoutOne.setVisibility(View.VISIBLE);
        meterValueLayoutTwo.setVisibility(View.VISIBLE);

        meterTypeLayoutOne.setVisibility(View.GONE);
        meterTypeLayoutTwo.setVisibility(View.GONE);
        mbusUnitLayoutOne.setVisibility(View.GONE);
        mbusUnitLayoutTwo.setVisibility(View.GONE);
        mbusDecimalsLayoutOne.setVisibility(View.GONE);
        mbusDecimalsLayoutTwo.setVisibility(View.GONE);
        mbusSecondaryAddressLayoutOne.setVisibility(ownMBusAddress ? View.VISIBLE : View.GONE);
        mbusSecondaryAddressLayoutTwo.setVisibility(ownMBusAddress ? View.VISIBLE : View.GONE);

        updateUnitLabels();
    }

    /**
     * True when any tracked setting reports isChanged. The own-address branch dereferences all
     * fourteen settings, so they must all exist; the other branch tolerates null serials.
     */
    protected boolean hasChanges() {
        if (ownMBusAddress) {
            return enabledOne.isChanged() ||
                    enabledTwo.isChanged() ||
                    valuePerPulseOne.isChanged() ||
                    valuePerPulseTwo.isChanged() ||
                    meterValueOne.isChanged() ||
                    meterValueTwo.isChanged() ||
                    meterTypeOne.isChanged() ||
                    meterTypeTwo.isChanged() ||
                    mbusUnitOne.isChanged() ||
                    mbusUnitTwo.isChanged() ||
                    mbusDecimalsOne.isChanged() ||
                    mbusDecimalsTwo.isChanged() ||
                    mbusSecondaryAddressOne.isChanged() ||
                    mbusSecondaryAddressTwo.isChanged();
        } else {
            return enabledOne.isChanged() ||
                    enabledTwo.isChanged() ||
                    valuePerPulseOne.isChanged() ||
                    valuePerPulseTwo.isChanged() ||
                    meterValueOne.isChanged() ||
                    meterValueTwo.isChanged() ||
                    (serialNumberOne != null && serialNumberOne.isChanged()) ||
                    (serialNumberTwo != null && serialNumberTwo.isChanged());
        }
    }

    /**
     * The save button is enabled only if something changed, all four value fields parse as
     * numbers, and no enabled channel has a value per pulse of 0. Example: with channel one
     * switched on and "0" per pulse, validPulseOne is false, so the button stays off even when
     * other settings changed.
     */
    private void updateSaveButton() {
        boolean hasChanged = hasChanges();

        // All four fields are parsed even for a disabled channel, so an empty field on either
        // channel disables the button through the NumberFormatException branch.
        try {
            Double valuePerPulseOneDouble = Double.valueOf(valuePerPulseOneView.getText().toString());
            Double valuePerPulseTwoDouble = Double.valueOf(valuePerPulseTwoView.getText().toString());
            Double meterValueOneDouble = Double.valueOf(meterValueOneView.getText().toString());
            Double meterValueTwoDouble = Double.valueOf(meterValueTwoView.getText().toString());

            boolean validPulseOne = !(switchOne.isChecked() && valuePerPulseOneDouble == 0);
            boolean validPulseTwo = !(switchTwo.isChecked() && valuePerPulseTwoDouble == 0);

            hasChanged &= validPulseOne && validPulseTwo;

            moduleSetup.setButtonEnabled(hasChanged);
        } catch (NumberFormatException nfe) {
            moduleSetup.setButtonEnabled(false);
        }
    }

    /**
     * In own-address mode, the per-pulse label is derived from the channel's M-Bus unit, and the
     * meter value label is the unit's own name. The mapping is: CubicMeter to unit_liter,
     * GigaCalorie to unit_mega_calorie, GigaJoule to unit_mega_joule, KiloWattHours to
     * unit_watt_hours, and MegaWattHours to unit_kilo_watt_hours. A unit outside these five leaves
     * the per-pulse label as it was. In the other mode, both channels get fixed liter and cubic
     * meter labels.
     */
    private void updateUnitLabels() {
        if (ownMBusAddress) {
            String cubicMeter = MeterUnit.CubicMeter.getName();
            String gigaCalorie = MeterUnit.GigaCalorie.getName();
            String gigaJoule = MeterUnit.GigaJoule.getName();
            String kiloWattHours = MeterUnit.KiloWattHours.getName();
            String megaWattHours = MeterUnit.MegaWattHours.getName();

            // A unit setting that is still null, as before the configuration has been read, clears
            // both labels.
            if (mbusUnitOne == null) {
                valuePerPulseUnitOneView.setText("");
                meterValueUnitOneView.setText("");
            } else {
                // Units are matched by the text of their names, not by enum identity.
                if (mbusUnitOne.getValue().getName().equals(cubicMeter)) {
                    valuePerPulseUnitOneView.setText(moduleSetup.getString(R.string.unit_liter));
                } else if (mbusUnitOne.getValue().getName().equals(gigaCalorie)) {
                    valuePerPulseUnitOneView.setText(moduleSetup.getString(R.string.unit_mega_calorie));
                } else if (mbusUnitOne.getValue().getName().equals(gigaJoule)) {
                    valuePerPulseUnitOneView.setText(moduleSetup.getString(R.string.unit_mega_joule));
                } else if (mbusUnitOne.getValue().getName().equals(kiloWattHours)) {
                    valuePerPulseUnitOneView.setText(moduleSetup.getString(R.string.unit_watt_hours));
                } else if (mbusUnitOne.getValue().getName().equals(megaWattHours)) {
                    valuePerPulseUnitOneView.setText(moduleSetup.getString(R.string.unit_kilo_watt_hours));
                }
                meterValueUnitOneView.setText(mbusUnitOne.getValue().getName());
            }

            if (mbusUnitTwo == null) {
                valuePerPulseUnitTwoView.setText("");
                meterValueUnitTwoView.setText("");
            } else {
                if (mbusUnitTwo.getValue().getName().equals(cubicMeter)) {
                    valuePerPulseUnitTwoView.setText(moduleSetup.getString(R.string.unit_liter));
                } else if (mbusUnitTwo.getValue().getName().equals(gigaCalorie)) {
                    valuePerPulseUnitTwoView.setText(moduleSetup.getString(R.string.unit_mega_calorie));
                } else if (mbusUnitTwo.getValue().getName().equals(gigaJoule)) {
                    valuePerPulseUnitTwoView.setText(moduleSetup.getString(R.string.unit_mega_joule));
                } else if (mbusUnitTwo.getValue().getName().equals(kiloWattHours)) {
                    valuePerPulseUnitTwoView.setText(moduleSetup.getString(R.string.unit_watt_hours));
                } else if (mbusUnitTwo.getValue().getName().equals(megaWattHours)) {
                    valuePerPulseUnitTwoView.setText(moduleSetup.getString(R.string.unit_kilo_watt_hours));
                }
                meterValueUnitTwoView.setText(mbusUnitTwo.getValue().getName());
            }
        } else {
            valuePerPulseUnitOneView.setText(moduleSetup.getString(R.string.unit_liter));
            valuePerPulseUnitTwoView.setText(moduleSetup.getString(R.string.unit_liter));
            meterValueUnitOneView.setText(moduleSetup.getString(R.string.unit_cubic_meters));
            meterValueUnitTwoView.setText(moduleSetup.getString(R.string.unit_cubic_meters));
        }
    }


    /**
     * Unlike textWatcher, these watchers copy the field text into the setting after each edit and
     * then re-evaluate the save button. The null checks skip edits made before a reply parser has
     * created the setting.
     */
    private void addMeterValueWatchers() {
        meterValueOneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (meterValueOne != null) {
                    meterValueOne.setValue(meterValueOneView.getText().toString());
                    updateSaveButton();
                }
            }
        });
        meterValueTwoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (meterValueTwo != null) {
                    meterValueTwo.setValue(meterValueTwoView.getText().toString());
                    updateSaveButton();
                }
            }
        });
        serialNumberOneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (serialNumberOne != null) {
                    serialNumberOne.setValue(serialNumberOneView.getText().toString());
                    updateSaveButton();
                }
            }
        });
        serialNumberTwoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (serialNumberTwo != null) {
                    serialNumberTwo.setValue(serialNumberTwoView.getText().toString());
                    updateSaveButton();
                }
            }
        });
        mbusSecondaryAddressOneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Secondary address settings exist only after parseConfiguration, so in the mode
                // without an own address, edits here are not stored.
                if (mbusSecondaryAddressOne != null) {
                    mbusSecondaryAddressOne.setValue(mbusSecondaryAddressOneView.getText().toString());
                    updateSaveButton();
                }
            }
        });
        mbusSecondaryAddressTwoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mbusSecondaryAddressTwo != null) {
                    mbusSecondaryAddressTwo.setValue(mbusSecondaryAddressTwoView.getText().toString());
                    updateSaveButton();
                }
            }
        });
    }

    /**
     * The changed serials are saved before resetPendingValues replaces the settings whose
     * isChanged is read here. Each save appends a new DeviceSerials entry, and a null stored list
     * starts empty.
     */
    @Override
    public void refresh() {
        if (ownMBusAddress) {
            // Only the secondary addresses are checked in this mode. The stored entry carries both
            // channels' values even when only one of them changed.
            if (mbusSecondaryAddressOne.isChanged() || mbusSecondaryAddressTwo.isChanged()) {
                ArrayList<DeviceSerials> serials = App.getInstance().getPulseSerials();
                if (serials == null) {
                    serials = new ArrayList<>();
                }
                // The entry pairs this page's getSerialNumber with both values, and the whole list
                // is saved back before the sync tasks start.
                serials.add(new DeviceSerials(this.getSerialNumber(), mbusSecondaryAddressOne.getValue(), mbusSecondaryAddressTwo.getValue()));
                App.getInstance().savePulseSerials(serials);
                SyncService.startAllTasks(moduleSetup, App.getInstance().getSerialNumber());
            }
        } else {
            if ((serialNumberOne != null && serialNumberOne.isChanged()) || (serialNumberTwo != null && serialNumberTwo.isChanged())) {
                ArrayList<DeviceSerials> serials = App.getInstance().getPulseSerials();
                if (serials == null) {
                    serials = new ArrayList<>();
                }
                serials.add(new DeviceSerials(this.getSerialNumber(), serialNumberOne.getValue(), serialNumberTwo.getValue()));
                App.getInstance().savePulseSerials(serials);
                SyncService.startAllTasks(moduleSetup, App.getInstance().getSerialNumber());
            }
        }
        // The reset must follow the isChanged checks above; otherwise those checks would read the
        // replaced settings. updateSaveButton then recomputes the button state from the replaced
        // settings.
        resetPendingValues();
        updateSaveButton();
    }

    /**
     * Appends this page's write commands to chunks. Nothing is added when no setting reports a
     * change.
     */
    public void appendCommands(List<byte[]> chunks, Device deviceRef) {
        if (ownMBusAddress) {
            addPulseCommands(chunks, deviceRef);
        } else {
            addSerialCommands(chunks, deviceRef);
        }
    }

    private void addPulseCommands(List<byte[]> chunks, Device deviceRef) {
        // Any change on channel one resends that channel's whole record, including a change to the
        // M-Bus type, unit or decimals, which the record carries only as fixed ids.
        if (enabledOne.isChanged() ||
                meterTypeOne.isChanged() ||
                mbusUnitOne.isChanged() ||
                mbusDecimalsOne.isChanged() ||
                mbusSecondaryAddressOne.isChanged() ||
                valuePerPulseOne.isChanged() ||
                meterValueOne.isChanged() ||
                serialNumberOne != null && serialNumberOne.isChanged()) {
            chunks.add(buildSetConfigurationRequest(PulseChannel.PulseOne));
            // Each command is followed by the inherited requestModuleResponse frame, the same
            // pairing used in the query sequences.
            chunks.add(requestModuleResponse);
        }

        if (enabledTwo.isChanged() || meterTypeTwo.isChanged() || mbusUnitTwo.isChanged() || mbusDecimalsTwo.isChanged() || mbusSecondaryAddressTwo.isChanged() || valuePerPulseTwo.isChanged() || meterValueTwo.isChanged() || serialNumberTwo != null && serialNumberTwo.isChanged()) {
            chunks.add(buildSetConfigurationRequest(PulseChannel.PulseTwo));
            chunks.add(requestModuleResponse);
        }
    }

    /**
     * Without an own address, a change in the value per pulse, meter value or enabled state
     * resends both values of that channel through buildChangeVolumeRequest. Changed serials go out
     * as SET_PID commands, each followed by a response request.
     */
    private void addSerialCommands(List<byte[]> chunks, Device deviceRef) {
        // Support for serial PIDs is judged only from the mapping key of the first serial number,
        // and that one check gates both channels.
        boolean pulseInSerialSupported = deviceRef.getMapping().containsKey(MeterParameter.SerialNumberWaterMeter1.name());
        if (valuePerPulseOne.isChanged() || meterValueOne.isChanged() || enabledOne.isChanged()) {
            chunks.add(buildChangeVolumeRequest(PulseChannel.PulseOne));
            chunks.add(requestModuleResponse);
        }
        if (valuePerPulseTwo.isChanged() || meterValueTwo.isChanged() || enabledTwo.isChanged()) {
            chunks.add(buildChangeVolumeRequest(PulseChannel.PulseTwo));
            chunks.add(requestModuleResponse);
        }

        if (pulseInSerialSupported) {
            if (serialNumberOne != null && serialNumberOne.isChanged()) {
                chunks.add(buildSetPidRequest(MeterParameter.SerialNumberWaterMeter1, serialNumberOne.getValue(), deviceRef));
                chunks.add(requestModuleResponse);
            }
            if (serialNumberTwo != null && serialNumberTwo.isChanged()) {
                chunks.add(buildSetPidRequest(MeterParameter.SerialNumberWaterMeter2, serialNumberTwo.getValue(), deviceRef));
                chunks.add(requestModuleResponse);
            }
        }
    }

    /**
     * Each query index maps to one frame of the sequence chosen by ownMBusAddress; both sequences
     * return null past index 5.
     */
    @Override
    public byte[] buildRequest(int queryIndex, Device masterRef, Device subjectRef) {
        if (ownMBusAddress) {
            return buildMBusRequest(queryIndex, masterRef, subjectRef);
        }
        return buildModuleRequest(queryIndex, masterRef, subjectRef);
    }
}
