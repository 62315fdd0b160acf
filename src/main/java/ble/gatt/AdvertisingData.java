package ble.gatt;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE advertising data
 */
public class AdvertisingData {
    /**
     * Stays null when the data holds no complete-local-name structure or when the input is null.
     */
    private final String name;

    private AdvertisingData(String name) {
        this.name = name;
    }

    /**
     *
     * @param advertisingData advertising data packet from the BLE advertisement
     * @return a structural representation of the advertising data, if it can be extracted
     */

    public static AdvertisingData parse(byte[] advertisingData) {
        String localName = null;
        List<UUID> uuids = new ArrayList<UUID>();

        // Null input gives an object with no name instead of throwing.
        if (advertisingData == null)
            return new AdvertisingData(localName);

        ByteBuffer buffer = ByteBuffer.wrap(advertisingData).order(ByteOrder.LITTLE_ENDIAN);
        // Stops when fewer than three bytes remain, so a trailing structure that has no data bytes
        // is never read.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length byte ends the significant part; anything after it is padding.
            if (length == 0)
                break;

            byte type = buffer.get();
            // The length byte counts the type byte, so length 5 means a type byte plus 4 data
            // bytes.
            int dataLength = length - 1;
            // A structure that claims more bytes than remain ends parsing rather than reading past
            // the array.
            if (dataLength > buffer.remaining())
                break;
            // Jumping to this position after the switch skips leftovers, such as an odd trailing
            // byte in a UUID list.
            int end = buffer.position() + dataLength;

            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (end - buffer.position() >= 2) {
                        // A short formats as unsigned with %x, so bytes 0D 18 give
                        // "0000180d-0000-1000-8000-00805f9b34fb".
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (end - buffer.position() >= 16) {
                        // 128-bit UUIDs arrive little-endian, so the low half comes first.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;

                case 0x09: // Complete local name
                    byte[] nameBytes = new byte[dataLength];
                    buffer.get(nameBytes);
                    try {
                        localName = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;

                default: // skip
                    break;
            }
            ((Buffer) buffer).position(end);
        }

        return new AdvertisingData(localName);
    }

    /**
     *
     * @return name of the sending device, if specified
     */
    public String getName() {
        return name;
    }
}
