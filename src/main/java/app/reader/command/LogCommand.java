/*
 * Builds GET_LOG request frames for one log type and protocol version, optionally preceded by a
 * single request from a fallback SingleCommand. The constructor reserves one extra slot for the
 * fallback. buildRequest2 routes index 0 to the fallback and shifts every later index down by one.
 * isSupported sends responses with sequence number 0 to the fallback's own check.
 */
package app.reader.command;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.ProtocolVersion;
import app.meter.protocol.LogType;
import app.meter.protocol.Response2;

public final class LogCommand extends IndexedCommand {

    private final LogType dataSource;
    private final ProtocolVersion selector;
    private final SingleCommand fallback;
    private final boolean hasFallback;

    public LogCommand(LogType dataSource, ProtocolVersion selector, int count, SingleCommand fallback) {
        // countFallback is static, so it can run before super. Example: count 5 with a fallback
        // gives 6 slots, indexes 0 to 5, while without one it gives 5 slots.
        super(count + countFallback(fallback));

        this.dataSource = dataSource;
        this.selector = selector;
        this.fallback = fallback;
        this.hasFallback = fallback != null;
    }

    private LogType getDataSource() {
        return dataSource;
    }

    private ProtocolVersion getSelector() {
        return selector;
    }

    @Override
    public CommandCode[] getRecords() {
        return new CommandCode[]{CommandCode.GET_LOG};
    }

    @Override
    public boolean isSupported(Response2 response) {
        // Only sequence number 0 is judged by the fallback; every other response must also carry a
        // log entry.
        if (hasFallback && response.getSequenceNumber() == 0) {
            return fallback.isSupported(response);
        } else {
            return super.isSupported(response) && (response.getLogEntry() != null);
        }
    }

    @Override
    public final byte[] buildRequest2(int index, Device device) {
        // with a fallback, index 0 is the fallback request and log requests are shifted by one
        if (hasFallback && index == 0) {
            return fallback.buildRequest(device);
        } else if (hasFallback) {
            // Index 3 here asks encodeHeader for log entry 2, because slot 0 went to the fallback.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_LOG, getDataSource().encodeHeader(getSelector(), index - 1));
        } else {
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_LOG, getDataSource().encodeHeader(getSelector(), index));
        }
    }

    public LogCommand(LogType dataSource, ProtocolVersion selector, int count) {
        this(dataSource, selector, count, null);
    }

    private static int countFallback(SingleCommand fallback) {
        return fallback == null ? 0 : 1;
    }

    @Override
    public MeterParameter[] getFields() {
        return new MeterParameter[0];
    }
}
