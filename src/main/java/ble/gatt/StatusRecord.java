/*
 * Decodes the first three bytes of a status payload: a little-endian signed 16-bit code, then an
 * enabled flag that is true for any non-zero byte.
 */
package ble.gatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusRecord {
    private final int code;
    private final boolean enabled;

    private StatusRecord(int code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    public static StatusRecord parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // For example, bytes 0x34 0x12 0x01 give code 4660 and enabled true.
        int code = buffer.getShort();
        boolean enabled = buffer.get() != (byte) 0x00;

        return new StatusRecord(code, enabled);
    }

    public int getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
