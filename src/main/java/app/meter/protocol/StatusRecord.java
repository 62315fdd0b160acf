/*
 * Decodes a 20-byte little-endian status log record into a timestamp, flags, a counter and an
 * operating state looked up through PidDefinition.
 */
package app.meter.protocol;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.reader.format.ReadingFormatter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusRecord extends LogEntry {
    private Long timestamp;
    private MeterParameter operatingState;
    private Integer counter;
    private Integer flags;
    private String description;

    public StatusRecord(byte[] payload, Device device, SonoDeviceConfiguration config, ReadingFormatter formatter) {
        super(payload, device, config, formatter);
    }

    @Override
    public void parse(byte[] payload) {
        // For any other length all fields stay null, and getTimestamp would then throw on
        // unboxing.
        if (payload.length != 20) {
            return;
        }
        // The layout is timestamp at 0, a word at 4 that is read only to move past it, state at 8,
        // flags at 12 and counter at 16.
        ByteBuffer byteBuf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        timestamp = (long) byteBuf.getInt();
        byteBuf.getInt();
        int os = byteBuf.getInt();
        flags = byteBuf.getInt();
        counter = byteBuf.getInt();
        // description is set from the raw value even when no definition matches, and in that case
        // operatingState stays null.
        description = PidDefinition.toHexString(os);
        PidDefinition pd = PidDefinition.fromNumber(os, device);
        if (pd != null) {
            operatingState = pd.getKey();
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MeterParameter getOperatingState() {
        return operatingState;
    }

    public Integer getFlags() {
        return flags;
    }

    public Integer getCounter() {
        return counter;
    }

    public String getDescription() {
        return description;
    }
}
