/*
 * Requests the values of a set of generic meter parameters in one GET_PIDS frame. mapPids turns
 * each parameter into a PID definition through the device's mapping. resolveState and buildRequest
 * both rerun it, so an unmappable parameter gives UNKNOWN_PID_IN_FIRMWARE and a null request.
 * isSupported then checks that the reply holds as many parameter ids as were asked for.
 */
package app.reader.command;

import app.director.bits.Device;
import app.director.bits.MappingEntry;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.reader.errors.ErrorCode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PidListCommand extends SingleCommand {

    private final Set<MeterParameter> pids;

    public PidListCommand(MeterParameter... pids) {
        // Duplicate arguments collapse here, so the reply size that isSupported expects counts
        // only distinct parameters.
        this.pids = new HashSet<>(Arrays.asList(pids));
    }

    private Set<PidDefinition> mapPids(Device device, Set<MeterParameter> genericPids) {
        // A missing device or mapping, or any single parameter without a mapped PID, makes the
        // whole set unmappable; the method returns null rather than a partial set.
        if (device == null || device.getMapping() == null) {
            return null;
        }

        final Set<PidDefinition> definitions = new HashSet<>();
        MappingEntry mappingEntry;

        for (MeterParameter genericPid : genericPids) {
            mappingEntry = (MappingEntry) device.getMapping().get(genericPid.name());
            if (mappingEntry == null || mappingEntry.getPid() == null) {
                return null;
            } else {
                definitions.add(new PidDefinition(mappingEntry.getPid(), mappingEntry.getWriteAccess(), genericPid));
            }
        }

        return definitions;
    }

    @Override
    public CommandCode[] getRecords() {
        return new CommandCode[]{CommandCode.GET_PIDS};
    }

    @Override
    public ErrorCode resolveState(int index, Device device) {
        return mapPids(device, pids) == null ? ErrorCode.UNKNOWN_PID_IN_FIRMWARE : ErrorCode.NONE;
    }

    @Override
    public boolean isSupported(Response2 response) {
        return super.isSupported(response) && response.getParamIds().size() == pids.size();
    }

    @Override
    public byte[] buildRequest(Device device) {
        final Set<PidDefinition> definitions = mapPids(device, pids);

        return definitions == null ? null : ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamSet(definitions));
    }

    @Override
    public MeterParameter[] getFields() {
        return new MeterParameter[0];
    }
}
