/*
 * Lets the user view and edit a pulse-output module: a shared frequency, update interval and
 * configuration flag, plus type, unit, on/off state and value per pulse for each of two outputs.
 * buildRequest and acceptsReply run a four-step exchange: step 0 asks for the firmware version
 * PID, step 2 asks for the pulse-out configuration, and steps 1 and 3 fetch the module's replies.
 * The step-3 payload is decoded into fresh ModuleSetting fields. createView binds the widgets, and
 * each edit feeds onDialogDismissed, which reconciles dependent settings, writes them back to the
 * widgets and revalidates the button. buildCommands then turns the settings into a 3-byte or an
 * 11-byte set-configuration payload.
 */
package com.obronex.sonoapp.activity.configure;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;
import app.meter.log.PulseFrequency;
import app.meter.log.PulseOutputType;
import app.meter.log.ReadingUnit;
import app.meter.log.UpdateInterval;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class PulseOutConfigure extends ModulePage {

    private ViewPager pager;

    /**
     * When true, buildCommands sends only the shared settings with flag 1, and validate skips
     * checking the value inputs; it is read from byte 2 of the reply equalling 1.
     */
    protected ModuleSetting<Boolean> configurationEnabled;
    protected ModuleSetting<UpdateInterval> updateInterval;
    protected ModuleSetting<PulseFrequency> frequency;

    protected ModuleSetting<PulseOutputType> oneType;
    protected ModuleSetting<PulseOutputType> twoType;
    protected ModuleSetting<ReadingUnit> oneUnit;
    protected ModuleSetting<ReadingUnit> twoUnit;
    /**
     * Built from the output's unit byte being non-zero; buildCommands writes unit 0 when the
     * output's switch is off.
     */
    protected ModuleSetting<Boolean> oneOutputEnabled;
    protected ModuleSetting<Boolean> twoOutputEnabled;
    /**
     * Held as text so partial entries can be stored; it is parsed as a signed 16-bit value only in
     * validate and buildCommands.
     */
    protected ModuleSetting<String> valuePerPulseOne;
    protected ModuleSetting<String> valuePerPulseTwo;

    protected Switch configurationSwitch;
    private TextView updateIntervalText;
    private TextView frequencyText;
    private LinearLayout oneUnitLayout;
    private LinearLayout twoUnitLayout;
    private RelativeLayout oneValueLayout;
    private RelativeLayout twoValueLayout;
    protected Switch oneOutputSwitch;
    protected Switch twoOutputSwitch;
    private TextView oneTypeText;
    private TextView twoTypeText;
    private TextView oneUnitText;
    private TextView twoUnitText;
    private EditText oneValueInput;
    private EditText twoValueInput;

    /**
     * Byte 3 of the configuration reply, stored as read.
     */
    protected byte ioMode;

    /**
     * Each flag flips in a switch listener and is cleared at the end of onDialogDismissed. While
     * one is true, onDialogDismissed leaves the matching setting as it is instead of deriving it.
     */
    private boolean configurationChanged = false;
    private boolean oneOutputChanged = false;
    private boolean twoOutputChanged = false;

    /**
     * Copies the typed text into valuePerPulseOne on every edit and reruns onDialogDismissed so
     * the output's enable and the configuration flag follow the edit.
     */
    private TextWatcher oneValueWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is attached in createView, which can run before acceptsReply has created
            // the setting.
            if (null != valuePerPulseOne) {
                valuePerPulseOne.setValue(oneValueInput.getText().toString());
                onDialogDismissed();
            }
        }
    };

    private TextWatcher twoValueWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != valuePerPulseTwo) {
                valuePerPulseTwo.setValue(twoValueInput.getText().toString());
                onDialogDismissed();
            }
        }
    };

    /**
     * The flag is toggled, not set, so two flips before the next onDialogDismissed cancel out and
     * the setting is derived again.
     */
    private CompoundButton.OnCheckedChangeListener configurationListener =  new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            configurationChanged = !configurationChanged;
            setCallback(ModuleSetup.SetupItem.PULSE_OUT_CONFIGURATION_DEFAULT);
        }
    };

    private CompoundButton.OnCheckedChangeListener oneOutputListener =  new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            oneOutputChanged = !oneOutputChanged;
            setCallback(ModuleSetup.SetupItem.PULSE_OUT_ONE_OUTPUT_ENABLE);
        }
    };

    private CompoundButton.OnCheckedChangeListener twoOutputListener =  new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            twoOutputChanged = !twoOutputChanged;
            setCallback(ModuleSetup.SetupItem.PULSE_OUT_TWO_OUTPUT_ENABLE);
        }
    };

    public PulseOutConfigure(ModuleSetup setup) {
        super(setup);
    }

    /**
     * Enables the button only when some setting changed and, with the configuration switch off,
     * both value inputs parse as 16-bit whole numbers. An empty input fails to parse and disables it.
     */
    private void validate() {
        boolean enabled = hasValues();
        try {
            // With the configuration flag on, only the 3-byte payload is sent, so the values need
            // not parse. With it off, "70000" exceeds 32767 and disables the button, while "-5" is
            // accepted.
            if (!configurationEnabled.getValue()) {
                Short.parseShort(oneValueInput.getText().toString());
                Short.parseShort(twoValueInput.getText().toString());
            }
            moduleSetup.setButtonEnabled(enabled);
        } catch (NumberFormatException nfe) {
            moduleSetup.setButtonEnabled(false);
        }
    }

    /**
     * Detached during onDialogDismissed so that its own setChecked and setText calls do not fire
     * the watchers and listeners, which would call onDialogDismissed again.
     */
    private void removeListeners() {
        oneValueInput.removeTextChangedListener(oneValueWatcher);
        twoValueInput.removeTextChangedListener(twoValueWatcher);
        configurationSwitch.setOnCheckedChangeListener(null);
        oneOutputSwitch.setOnCheckedChangeListener(null);
        twoOutputSwitch.setOnCheckedChangeListener(null);
    }

    private void addListeners() {
        oneValueInput.addTextChangedListener(oneValueWatcher);
        twoValueInput.addTextChangedListener(twoValueWatcher);
        configurationSwitch.setOnCheckedChangeListener(configurationListener);
        oneOutputSwitch.setOnCheckedChangeListener(oneOutputListener);
        twoOutputSwitch.setOnCheckedChangeListener(twoOutputListener);
    }

    /**
     * True when any of the eleven settings reports a change from its original value. buildCommands
     * sends nothing otherwise, and validate uses it as the base state of the button.
     */
    protected boolean hasValues() {
        return configurationEnabled.isChanged() ||
                updateInterval.isChanged() ||
                frequency.isChanged() ||
                oneOutputEnabled.isChanged() ||
                twoOutputEnabled.isChanged() ||
                oneType.isChanged() ||
                twoType.isChanged() ||
                oneUnit.isChanged() ||
                twoUnit.isChanged() ||
                valuePerPulseOne.isChanged() ||
                valuePerPulseTwo.isChanged();
    }

    /**
     * Each of the eleven fields is dereferenced, so acceptsReply must have created them before
     * this runs; refresh calls this before validate.
     */
    protected void copySettings() {
        configurationEnabled = configurationEnabled.copy();
        updateInterval = updateInterval.copy();
        frequency = frequency.copy();
        oneOutputEnabled = oneOutputEnabled.copy();
        twoOutputEnabled = twoOutputEnabled.copy();
        oneType = oneType.copy();
        twoType = twoType.copy();
        oneUnit = oneUnit.copy();
        twoUnit = twoUnit.copy();
        valuePerPulseOne = valuePerPulseOne.copy();
        valuePerPulseTwo = valuePerPulseTwo.copy();
    }

    /**
     * Step 0 builds a GET_PID frame for the firmware version, strips its first byte and wraps the
     * rest in MODULE_COMMAND. Steps 1 and 3 fetch the module's answer. Step 2 wraps the pulse-out
     * configuration request the same way. Any other step gives null.
     */
    @Override
    public byte[] buildRequest(int step, Device device, Device config) {
        if (step == 0) {
            PidDefinition pid = PidDefinition.fromKey(MeterParameter.FWVersion, config);
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID, ByteUtils.pidToBytes(pid))));
        } else if (step == 1) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        } else if (step == 2) {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.PULSE_OUT_GET_CONFIGURATION_REQUEST)));
        } else if (step == 3) {
            return ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
        } else {
            return null;
        }
    }

    @Override
    public void refresh() {
        copySettings();
        validate();
    }

    /**
     * Returns true only after decoding a step-3 reply, whatever getAllowBack returns. Every other
     * step, including 1, returns false.
     */
    @Override
    public boolean acceptsReply(int step, Response2 replyTo) {
        if (step == 1 && !moduleSetup.getAllowBack()) {
            final MeterValueReader reader = MeterValueReader.forDevice(replyTo.getNested());
            if (reader.readValue(MeterParameter.FWVersion) != null) {
                reader.readValue(MeterParameter.FWVersion).getFormatted();
            }
        } else if ((step == 3 && !moduleSetup.getAllowBack()) || (step == 3 && moduleSetup.getAllowBack())) {
            final MeterValueReader reader = MeterValueReader.forDevice(replyTo.getNested());
            final byte[] moduleConfig = reader.getDevice().getPayload();
            // All reads below use absolute indexes on a little-endian buffer. The payload must
            // hold at least 12 bytes, because getShort(10) reads bytes 10 and 11; a shorter one
            // throws IndexOutOfBoundsException.
            ByteBuffer configBuffer = ByteBuffer.wrap(moduleConfig).order(ByteOrder.LITTLE_ENDIAN);

            // Layout: frequency, update interval, configuration flag, io mode, then type, unit and value per output
            byte frequency = configBuffer.get(0);
            byte updateInterval = configBuffer.get(1);
            byte configurationEnable = configBuffer.get(2);

            this.configurationEnabled = new ModuleSetting<Boolean>(configurationEnable == 1);
            this.updateInterval = new ModuleSetting<UpdateInterval>(UpdateInterval.byID(updateInterval));
            this.frequency = new ModuleSetting<PulseFrequency>(PulseFrequency.byID(frequency));
            this.ioMode = configBuffer.get(3);

            byte oneType = configBuffer.get(4);
            byte oneUnit = configBuffer.get(5);
            // Bytes 6 and 7 are a signed little-endian short: 0x0A 0x00 gives 10, stored as "10",
            // and 0xFF 0xFF gives "-1".
            short oneValue = configBuffer.getShort(6);

            this.oneType = new ModuleSetting<PulseOutputType>(PulseOutputType.byID(oneType));
            // Output one counts as enabled whenever its unit byte is non-zero; a unit of 0 means
            // off.
            this.oneOutputEnabled = new ModuleSetting<Boolean>(oneUnit != 0);
            this.oneUnit = new ModuleSetting<ReadingUnit>(ReadingUnit.byID(oneUnit));
            this.valuePerPulseOne = new ModuleSetting<String>(Short.toString(oneValue));

            // Output two repeats output one's four-byte block at offsets 8 to 11.
            byte twoType = configBuffer.get(8);
            byte twoUnit = configBuffer.get(9);
            short twoValue = configBuffer.getShort(10);

            this.twoType = new ModuleSetting<PulseOutputType>(PulseOutputType.byID(twoType));
            this.twoOutputEnabled = new ModuleSetting<Boolean>(twoUnit != 0);
            this.twoUnit = new ModuleSetting<ReadingUnit>(ReadingUnit.byID(twoUnit));
            this.valuePerPulseTwo = new ModuleSetting<String>(Short.toString(twoValue));

            return true;
        }

        return false;
    }

    /**
     * Runs after every value edit and also serves to redraw the page. It derives dependent
     * settings first, then pushes all values into the widgets with listeners detached, resets the
     * toggle flags and reattaches.
     */
    @Override
    protected void onDialogDismissed() {
        removeListeners();

        // Editing an output's type, unit or value turns that output on unless its switch was
        // toggled in this cycle; with no such edit, the enable returns to its original value.
        // Example: changing output one's unit with the switch untouched sets oneOutputEnabled to
        // true.
        boolean oneOutputUnlock = oneType.isChanged()  || oneUnit.isChanged() || valuePerPulseOne.isChanged();
        boolean twoOutputUnlock = twoType.isChanged()  || twoUnit.isChanged() || valuePerPulseTwo.isChanged();
        if(oneOutputUnlock && !oneOutputChanged)oneOutputEnabled.setValue(true);
        else if(!oneOutputChanged) oneOutputEnabled.setValue(oneOutputEnabled.getOriginalValue());
        // Valve types (ValveNc, ValveNo) hide both the unit row and the value-per-pulse row of
        // that output.
        boolean oneValueHideUnit = oneType.getValue().equals(PulseOutputType.ValveNc) || oneType.getValue().equals(PulseOutputType.ValveNo);
        boolean twoValueHideUnit = twoType.getValue().equals(PulseOutputType.ValveNc) || twoType.getValue().equals(PulseOutputType.ValveNo);
        oneUnitLayout.setVisibility((oneValueHideUnit)?View.GONE:View.VISIBLE);
        twoUnitLayout.setVisibility((twoValueHideUnit)?View.GONE:View.VISIBLE);
        oneValueLayout.setVisibility((oneValueHideUnit)?View.GONE:View.VISIBLE);
        twoValueLayout.setVisibility((twoValueHideUnit)?View.GONE:View.VISIBLE);
        if(twoOutputUnlock && !twoOutputChanged)twoOutputEnabled.setValue(true);
        else if(!twoOutputChanged) twoOutputEnabled.setValue(twoOutputEnabled.getOriginalValue());
        // Any edit outside the configuration flag forces the flag off, so buildCommands sends the
        // full 11-byte payload; if nothing was edited, the flag returns to its original value. A
        // direct toggle of the configuration switch in this cycle skips both cases.
        boolean settingsEdited = updateInterval.isChanged() || frequency.isChanged() || oneOutputEnabled.isChanged() || twoOutputEnabled.isChanged() || oneOutputUnlock || twoOutputUnlock;
        if(settingsEdited && !configurationChanged) configurationEnabled.setValue(false);
        else if(!configurationChanged) configurationEnabled.setValue(configurationEnabled.getOriginalValue());


        configurationSwitch.setChecked(configurationEnabled.getValue());
        updateIntervalText.setText(updateInterval.getValue().getLocalizedName());
        frequencyText.setText(frequency.getValue().getLocalizedName());

        oneOutputSwitch.setChecked(oneOutputEnabled.getValue());
        oneTypeText.setText(oneType.getValue().getLocalizedName());
        oneUnitText.setText(oneUnit.getValue().getLocalizedName());
        // setText moves the cursor, so its position is saved before the text is replaced and
        // restored after, keeping typing in place.
        int oneSelection = oneValueInput.getSelectionStart();
        oneValueInput.setText(valuePerPulseOne.getValue());
        oneValueInput.setSelection(oneSelection);

        twoOutputSwitch.setChecked(twoOutputEnabled.getValue());
        twoTypeText.setText(twoType.getValue().getLocalizedName());
        twoUnitText.setText(twoUnit.getValue().getLocalizedName());
        int twoSelection = twoValueInput.getSelectionStart();
        twoValueInput.setText(valuePerPulseTwo.getValue());
        twoValueInput.setSelection(twoSelection);

        // Flags cover only one cycle; clearing them lets later edits derive the switches again.
        configurationChanged = false;
        oneOutputChanged = false;
        twoOutputChanged = false;

        addListeners();
        // Validation runs last so the button reflects the reconciled settings.
        validate();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated straight into the container. The tab strip is tied to the same
        // pager, and the big button is relabelled as save.
        View view = inflater.inflate(R.layout.activity_configure_module_pulse_out, container);
        this.pager = view.findViewById(R.id.pager);
        ModulePage.PulsePagerAdapter adapter = new ModulePage.PulsePagerAdapter(this.pager);
        this.pager.setAdapter(adapter);

        this.moduleSetup.getBigButton().setOriginalText(moduleSetup.getString(R.string.bigbutton_save));
        PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
        tabs.setBackgroundColor(ContextCompat.getColor(moduleSetup, R.color.tab_background));
        tabs.setViewPager(this.pager);

        this.configurationSwitch = view.findViewById(R.id.config_pulse_out_configuration);
        this.updateIntervalText = view.findViewById(R.id.config_pulse_out_update_interval);
        this.frequencyText = view.findViewById(R.id.config_pulse_out_frequency);

        this.oneUnitLayout = view.findViewById(R.id.config_pulse_one_unit_layout);
        this.twoUnitLayout = view.findViewById(R.id.config_pulse_two_unit_layout);
        this.oneValueLayout = view.findViewById(R.id.config_pulse_one_value_per_pulse_layout);
        this.twoValueLayout = view.findViewById(R.id.config_pulse_two_value_per_pulse_layout);
        this.oneOutputSwitch = view.findViewById(R.id.config_pulse_one_output_enable);
        this.twoOutputSwitch = view.findViewById(R.id.config_pulse_two_output_enable);
        this.oneTypeText = view.findViewById(R.id.config_pulse_one_type);
        this.twoTypeText = view.findViewById(R.id.config_pulse_two_type);
        this.oneUnitText = view.findViewById(R.id.config_pulse_one_unit);
        this.twoUnitText = view.findViewById(R.id.config_pulse_two_unit);
        this.oneValueInput = view.findViewById(R.id.value_per_pulse_one);
        this.twoValueInput = view.findViewById(R.id.value_per_pulse_two);

        // Listeners go on before any reply has created the settings; the watchers' null checks
        // cover that window.
        addListeners();
    }

    public void buildCommands(List<byte[]> commands, Device device) {
        // Nothing changed means no commands, leaving the list untouched.
        if (!hasValues()) {
            return;
        }

        // Flag-1 path: a 3-byte payload of frequency, update interval and 0x01 is sent and polled.
        // The configuration is then read back and polled again, and setAllowBack(true) is set
        // afterward.
        if (configurationEnabled.getValue()) {
            ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(frequency.getValue().getValue());
            buffer.put(updateInterval.getValue().getValue());
            buffer.put((byte)0x01);
            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_OUT_SET_CONFIGURATION_REQUEST,
                            buffer.array()))));
            commands.add(ModulePage.requestModuleResponse);

            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrame(CommandCode.PULSE_OUT_GET_CONFIGURATION_REQUEST))));
            commands.add(ModulePage.requestModuleResponse);

            moduleSetup.setAllowBack(true);
        } else {
            // Flag-2 path, 11 bytes: frequency, interval, 0x02, then for each output its type, its
            // unit (or 0 when its switch is off) and its value as a little-endian short. Unlike
            // the 12-byte reply, no io mode byte is written. Example: value "10" is written as
            // 0x0A 0x00.
            ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(frequency.getValue().getValue());
            buffer.put(updateInterval.getValue().getValue());
            buffer.put((byte) 0x02);
            buffer.put(oneType.getValue().getValue());
            // The live switch state, not oneOutputEnabled, decides whether the unit or 0 is
            // written.
            buffer.put(oneOutputSwitch.isChecked() ? oneUnit.getValue().getValue() : (byte) 0);
            // Short.parseShort throws NumberFormatException on empty or out-of-range text;
            // validate keeps the button disabled in that case.
            buffer.putShort(Short.parseShort(valuePerPulseOne.getValue()));
            buffer.put(twoType.getValue().getValue());
            buffer.put(twoOutputSwitch.isChecked() ? twoUnit.getValue().getValue() : (byte) 0);
            buffer.putShort(Short.parseShort(valuePerPulseTwo.getValue()));
            commands.add(ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND,
                    ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.PULSE_OUT_SET_CONFIGURATION_REQUEST,
                            buffer.array()))));
            commands.add(ModulePage.requestModuleResponse);
        }
    }
}
