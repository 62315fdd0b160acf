/*
 * Pulse-output page of module setup, built on PulseOutConfigure's settings and switches.
 * setCallback handles each setup item by writing a switch state into a setting or by opening a
 * RadioListDialog bound to one. Most paths end in onDialogDismissed so the page shows the change.
 * getState returns a new MeterProfile that builds the full command list from mapping on its first
 * request and then serves it by step index. It also records the list size in stepCount, which
 * isSupportedPid uses to accept only the last step's pid.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.content.DialogInterface;
import android.content.Intent;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ModuleSetup;
import com.obronex.sonoapp.activity.configure.PulseOutConfigure;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;
import com.obronex.sonoapp.util.App;

import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.meter.log.PulseFrequency;
import app.meter.log.PulseOutputType;
import app.meter.log.ReadingUnit;
import app.meter.log.UpdateInterval;
import app.meter.protocol.CommandCode;
import meter.reading.MeterProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PulseOutConfiguration extends PulseOutConfigure implements DialogInterface.OnDismissListener {

    /**
     * Zero until a profile builds its command list, then the number of commands in that list.
     */
    private int stepCount;

    public PulseOutConfiguration(ModuleSetup moduleSetup) {
        super(moduleSetup);
    }

    @Override
    public int getPageCount() {
        return R.string.module_014c2629;
    }

    @Override
    public MeterProfile getState() {

        // A new profile on each call, so each getState rebuilds the commands from the settings at
        // that time.
        return new MeterProfile() {
            private List<byte[]> commands;

            @Override
            public byte[] buildRequest(int step, Device device) {

                // Built once per profile, so later setting changes do not reach a profile already
                // in use; stepCount follows the latest built list.
                if( commands == null ) {
                    List<byte[]> cmdList = new ArrayList<byte[]>();
                    buildCommands(cmdList, mapping);
                    commands = cmdList;
                    stepCount = commands.size();
                }

                // With 3 commands, steps 0–2 return frames and step 3 or later returns null.
                if( step < commands.size() ) {
                    return commands.get(step);
                }
                return null;
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[] {
                        CommandCode.MODULE_COMMAND,
                        CommandCode.REQUEST_MODULE_RESPONSE
                };
            }

            @Override
            public CommandCode[] getOptionalRecords() {
                return new CommandCode[] {
                        CommandCode.PULSE_OUT_SET_CONFIGURATION_REQUEST
                };
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }

            @Override
            public MeterParameter[] getOptionalFields() {
                return new MeterParameter[0];
            }
        };
    }

    /**
     * Example: four built commands give stepCount 4, so only pid 3 matches; before any list is
     * built, only pid -1 would.
     */
    @Override
    public boolean isSupportedPid(int pid) {
        return stepCount - 1 == pid; // true only for the last command
    }

    @Override
    public void setCallback(ModuleSetup.SetupItem item) {
        switch (item) {
            case PULSE_OUT_CONFIGURATION_DEFAULT:
                // On selects 5 Hz and 15 s. Off writes the originals back, which makes isChanged
                // false because the values are equal.
                if ( configurationSwitch.isChecked() ) {
                    frequency.setValue(PulseFrequency.Freq5Hz);
                    updateInterval.setValue(UpdateInterval.Interval15Seconds);
                } else {
                    frequency.setValue(frequency.getOriginalValue());
                    updateInterval.setValue(updateInterval.getOriginalValue());
                }
                configurationEnabled.setValue(configurationSwitch.isChecked());

                onDialogDismissed();
                break;

            case PULSE_OUT_UPDATE_INTERVAL:
                // The dialog lists every update interval, is bound to the updateInterval setting
                // and refreshes the page on dismissal.
                new RadioListDialog<UpdateInterval>(
                        Arrays.asList(UpdateInterval.values()),
                        R.string.activity_configure_module_pulse_out_update_interval)
                        .show(moduleSetup, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        onDialogDismissed();
                                    }
                                },
                                updateInterval);
                break;

            case PULSE_OUT_FREQUENCY:
                new RadioListDialog<PulseFrequency>(
                        Arrays.asList(PulseFrequency.values()),
                        R.string.activity_configure_module_pulse_out_frequency)
                        .show(moduleSetup, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        onDialogDismissed();
                                    }
                                },
                                frequency);
                break;

            case PULSE_OUT_ONE_TYPE:
            case PULSE_OUT_TWO_TYPE:
                // Heat is offered unless ioMode is 1, Cool unless ioMode is 0, and the valve types
                // only when the module device has the valve-control feature. Other output types
                // are never offered. Example: with ioMode 0 and no valve feature, only Heat is
                // listed.
                List<PulseOutputType> types = new ArrayList<PulseOutputType>();
                for( PulseOutputType ot : PulseOutputType.values() ) {
                    switch (ot) {
                        case Heat:
                            if ( ioMode != 1 ) {
                                types.add(ot);
                            }
                            break;
                        case Cool:
                            if ( ioMode != 0 ) {
                                types.add(ot);
                            }
                            break;
                        case ValveNc:
                        case ValveNo:
                            if (App.getInstance().getModuleDevice().hasFeature(Feature.ModulePulseOutWithValveControl)) {
                                types.add(ot);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // A dialog opens only for two or more choices; with one or none the setting stays
                // as it is.
                if( types.size() > 1 ) {
                    ModuleSetting<PulseOutputType> setting;
                    // Both outputs share the same choice list; the item only selects which setting
                    // the dialog edits.
                    if ( item == ModuleSetup.SetupItem.PULSE_OUT_ONE_TYPE ) {
                        setting = oneType;
                    } else {
                        setting = twoType;
                    }
                    new RadioListDialog<PulseOutputType>(
                            types,
                            R.string.activity_configure_module_pulse_out_output_type)
                            .show(moduleSetup, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    onDialogDismissed();
                                }
                            },
                            setting);
                }
                break;

            case PULSE_OUT_ONE_OUTPUT_UNIT:
                new RadioListDialog<ReadingUnit>(
                        Arrays.asList(ReadingUnit.values()),
                        R.string.activity_configure_module_pulse_out_output_unit)
                        .show(moduleSetup, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        onDialogDismissed();
                                    }
                                },
                                oneUnit);
                break;

            case PULSE_OUT_TWO_OUTPUT_UNIT:
                new RadioListDialog<ReadingUnit>(
                        Arrays.asList(ReadingUnit.values()),
                        R.string.activity_configure_module_pulse_out_output_unit)
                        .show(moduleSetup, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        onDialogDismissed();
                                    }
                                },
                                twoUnit);
                break;

            case PULSE_OUT_ONE_OUTPUT_ENABLE:
                // The switch state becomes the setting's edited value.
                oneOutputEnabled.setValue(oneOutputSwitch.isChecked());

                onDialogDismissed();
                break;

            case PULSE_OUT_TWO_OUTPUT_ENABLE:
                twoOutputEnabled.setValue(twoOutputSwitch.isChecked());

                onDialogDismissed();
                break;

            case CHECK_INSTALLATION:
                Intent intent = new Intent(moduleSetup, ModulePulseOutInstallationCheck.class);
                // Passes the effective types (edits, or originals if unedited) as enum extras,
                // which travel as Serializable.
                intent.putExtra("PulseOneType", oneType.getValue());
                intent.putExtra("PulseTwoType", twoType.getValue());
                moduleSetup.startActivity(intent);
                break;

            default:
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDialogDismissed();
    }
}
