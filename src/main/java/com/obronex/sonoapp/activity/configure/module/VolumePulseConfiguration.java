/*
 * Volume-per-pulse page of module setup. getState returns a new profile that builds its command
 * list once via appendCommands and serves it by step. The list size goes into stepCount, so
 * isSupportedPid accepts only the last step's pid. buildRequest passes pids up to 5 to the base
 * class, reads the serial number for pid 6 and returns null for higher pids.
 */
package com.obronex.sonoapp.activity.configure.module;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ConfigureModuleBase;
import com.obronex.sonoapp.activity.configure.ModuleSetup;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import meter.reading.MeterProfile;

import java.util.ArrayList;
import java.util.List;

public class VolumePulseConfiguration extends ConfigureModuleBase {

    /**
     * Zero until a profile builds its list, then that list's size.
     */
    private int stepCount;

    public VolumePulseConfiguration(ModuleSetup moduleSetup) {
        super(moduleSetup);
    }

    @Override
    public int getPageCount() {
        return R.string.module_014c2611;
    }

    @Override
    public MeterProfile getState() {
        return new MeterProfile() {
            private List<byte[]> commands;

            @Override
            public byte[] buildRequest(int step, Device device) {
                // Built on the first request of this profile and reused for every later step.
                if( commands == null ) {
                    List<byte[]> cmdList = new ArrayList<>();
                    appendCommands(cmdList, mapping);
                    commands = cmdList;
                    stepCount = commands.size();
                }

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
                        CommandCode.CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN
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
     * Example: five commands give stepCount 5, so only pid 4 is supported.
     */
    @Override
    public boolean isSupportedPid(int pid) {
        return stepCount - 1 == pid; // true only for the last command
    }

    @Override
    public byte[] buildRequest(int pid, Device device, Device changes) {

        // Pids 5 and below, negatives included, go to the base class; only pid 6 is built here.
        if( pid <= 5 ) {
            return super.buildRequest(pid, device, changes);
        } else if ( pid == 6 ) {
            // The serial-number PID definition depends on the device, and its bytes become the
            // GET_PID payload.
            PidDefinition pid1 = PidDefinition.fromKey(MeterParameter.SerialNumber, device);
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID, ByteUtils.pidToBytes(pid1));
        }
        return null;
    }

    @Override
    protected void onDialogDismissed() {
        super.onDialogDismissed();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container) {
        super.createView(inflater, container);
        // Set after the base view is built, so Save is the original text the big button keeps.
        moduleSetup.getBigButton().setOriginalText(moduleSetup.getString(R.string.bigbutton_save));
    }

    @Override
    public void setCallback(ModuleSetup.SetupItem item) {
        // No setup item triggers any action on this page.
        switch (item) {
            default:
        }
    }
}
