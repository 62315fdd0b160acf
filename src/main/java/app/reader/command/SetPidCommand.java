/*
 * Writes meter parameter values with one SET_PID frame per value, in the order given. The number
 * of slots equals the number of values.
 */
package app.reader.command;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.PidValue;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;

import java.util.Arrays;
import java.util.List;

public class SetPidCommand extends IndexedCommand {

    private final List<PidValue> pids;

    public SetPidCommand(PidValue... pids) {
        super(pids.length);
        this.pids = Arrays.asList(pids);
    }

    @Override
    public CommandCode[] getRecords() {
        return new CommandCode[]{CommandCode.SET_PID};
    }

    @Override
    public MeterParameter[] getFields() {
        // Lists the generic parameter of each value, in the same order as the frames.
        final MeterParameter[] parameterNames = new MeterParameter[pids.size()];
        for (int i = 0; i < parameterNames.length; i++) {
            final PidValue pidValue = pids.get(i);
            parameterNames[i] = pidValue.getGenericPID();
        }
        return parameterNames;
    }

    @Override
    public byte[] buildRequest2(int index, Device device) {
        // Each value goes through infuse with the device before encodeRecord. IndexedCommand keeps
        // index below the list size.
        return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, ByteUtils.encodeRecord(pids.get(index).infuse(device)));
    }
}
