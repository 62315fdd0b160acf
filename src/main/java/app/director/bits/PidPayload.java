/*
 * Binary payload for one meter parameter: the generic parameter, its encoded bytes and, once
 * resolved, the device-specific `PidDefinition`. The `prepare` methods resolve a definition from a
 * `Device` and encode a string value to the definition's length and data type in little-endian
 * order. They return null when resolution or encoding fails. The `from` methods wrap raw bytes
 * with no definition. `infuse` resolves the definition later against a device.
 */
package app.director.bits;

import app.crypto.params.ByteCodec;
import app.meter.protocol.PidDefinition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

public class PidPayload
{
    /**
     * Not final, because `infuse` can set it after construction. It stays null for payloads built
     * by `from` until then.
     */
    private PidDefinition pid;
    private final MeterParameter genericPID;
    private final byte[] bytes;


    /**
     * Allocates exactly `pid.getLength()` bytes, all zero. Bytes not written by the chosen branch
     * stay zero, and a data type not matched below returns an all-zero payload.
     */
    private static PidPayload createPidValueTuple(MeterParameter genPid, String value, PidDefinition pid) {
        int pidLength = pid.getLength();
        ByteBuffer b = ByteBuffer.allocate(pidLength).order(ByteOrder.LITTLE_ENDIAN);
        switch (pid.getDataType()) {
            case SIGNED_INT:
                // Parses to a long and keeps only the low bytes for the field width. Example: "-2"
                // in a 2-byte field becomes FE FF. Widths other than 1, 2, 4 or 8 return null.
                long lValue = Long.valueOf(value);
                if (pidLength == 1) {
                    b.put((byte) lValue);
                } else if (pidLength == 2) {
                    b.putShort((short) lValue);
                } else if (pidLength == 4) {
                    b.putInt((int) lValue);
                } else if (pidLength == 8) {
                    b.putLong(lValue);
                } else return null;
                break;
            case UNSIGNED_INT:
                // Encoding and range handling are left to `ByteCodec.stringToLeBytes`. Its null
                // result is passed on as a null payload.
                byte[] bValue = ByteCodec.stringToLeBytes(value, pidLength);
                if (bValue==null) {
                    return null;
                }
                b.put(bValue);
                break;
            case FLOAT:
                // Writes 4 bytes. A field shorter than 4 makes `ByteBuffer` throw
                // `BufferOverflowException`, and a longer one keeps zero padding.
                float fValue = Float.valueOf(value);
                b.putFloat(fValue);
                break;
            case STRING:
                // UTF-8 bytes are cut to the field length or padded with zeros. Example: "AB" in a
                // 4-byte field becomes 41 42 00 00.
                byte[] stringBytes = value.getBytes(Charset.forName("UTF-8"));
                byte[] stringFiller = new byte[pidLength];
                Arrays.fill(stringFiller, (byte) 0);
                System.arraycopy(stringBytes, 0, stringFiller, 0, Math.min(stringBytes.length, pidLength));
                b.put(stringFiller);
                break;
            case BCD:
                // The BCD bytes come from `ByteCodec.toBcd`. If they exceed the field length,
                // `put` throws `BufferOverflowException`.
                byte[] bcdValue = ByteCodec.toBcd(Integer.valueOf(value));
                b.put(bcdValue);
                break;
            case DATE:
                // Always converts to 4 bytes, whatever the field length. A field shorter than 4
                // overflows the buffer.
                byte[] dateValue = ByteCodec.stringToLeBytes(value, 4);
                if (dateValue==null) {
                    return null;
                }
                b.put(dateValue);
                break;
        }
        // Returns the whole backing array, so the payload length always equals the definition
        // length.
        return new PidPayload(pid, genPid, b.array());
    }

    

    /**
     * Uses the platform default charset and attaches no definition, so `getPid` is null until
     * `infuse`.
     */
    public static PidPayload from(MeterParameter genPid, String value) {
        return new PidPayload(genPid, value.getBytes());
    }

    

    public static PidPayload from(MeterParameter genPid, byte value) {
        return new PidPayload(genPid, new byte[]{value});
    }

    

    

    

    /**
     * Encodes against a definition the caller already has, with no device lookup.
     */
    public static PidPayload prepare(PidDefinition pid, MeterParameter genPid, String value) {
        return createPidValueTuple(genPid, value, pid);
    }

    

    /**
     * Returns null when the device has no definition for this parameter.
     */
    public static PidPayload prepare(MeterParameter genPid, String value, Device device) {
        PidDefinition pid = PidDefinition.fromKey(genPid, device);
        if (pid==null) { return null; }
        return createPidValueTuple(genPid, value, pid);
    }

    /**
     * Stores the given array as is, without checking its length against the definition.
     */
    public static PidPayload prepare(MeterParameter genPid, byte[] value, Device device) {
        PidDefinition pid = PidDefinition.fromKey(genPid, device);
        if (pid==null) { return null; }
        return new PidPayload(pid, genPid, value);
    }

    private PidPayload(MeterParameter genPid, byte[] bytes) {
        this.bytes = bytes;
        this.genericPID = genPid;
    }

    

    private PidPayload(PidDefinition pid, MeterParameter genPid, byte[] bytes) {
        this.pid = pid;
        this.bytes = bytes;
        this.genericPID = genPid;
    }

    public byte[] getBytes() {
        return bytes;
    }
  public MeterParameter getGenericPID() {
    return genericPID;
  }

  

    public PidDefinition getPid() {
        return pid;
    }

    /**
     * Replaces any earlier definition with the one for this device, which may be null.
     */
    public void infuse(final Device device) {
        this.pid = PidDefinition.fromKey(genericPID, device);
    }
}
