/*
 * Decodes one 12-byte little-endian error log record into a timestamp, an error id, an on/off
 * state and a value.
 */
package app.meter.protocol;

import app.director.bits.Device;
import app.director.bits.SonoDeviceConfiguration;
import app.reader.format.ReadingFormatter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ErrorLogEntry extends LogEntry {
    private Long epochTime;
    private Integer errorId;
    private Integer value;
    private OnOffState state;


    public ErrorLogEntry(byte[] bytes, Device device, SonoDeviceConfiguration config, ReadingFormatter formatter) {
        super(bytes, device, config, formatter);
    }

    @Override
    public void parse(byte[] payload) {
        // For any other length all fields stay null, and the primitive getters would then throw on
        // unboxing.
        if (payload.length != 12) {
            return;
        }
        final ByteBuffer byteBuf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // The layout is timestamp at bytes 0-3, id at 4-5, state at 6-7 and value at 8-11.
        // getShort is signed, so an id of 0xffff becomes -1.
        epochTime = (long) byteBuf.getInt();
        errorId = (int) byteBuf.getShort();
        // A state word of 0 means OFF, and any other value, such as 1 or 0x8000, means ON.
        state = byteBuf.getShort() == 0 ? OnOffState.OFF : OnOffState.ON;
        value = byteBuf.getInt();
    }

    public long getEpochTime() {
        return epochTime;
    }

    public int getErrorId() {
        return errorId;
    }

    public OnOffState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ErrorLogItem{" +
                "epochTime=" + epochTime +
                ", errorId=" + errorId +
                ", value=" + value +
                '}';
    }

    public enum OnOffState {
        ON, OFF
    }
}
