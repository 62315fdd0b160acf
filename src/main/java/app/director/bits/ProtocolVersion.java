/*
 * Holds a protocol major version read from, or written as, two little-endian bytes.
 */
package app.director.bits;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ProtocolVersion
{
    private final short major;

    public ProtocolVersion(short major)
    {
        this.major = major;
    }

    public static ProtocolVersion fromBytes(byte[] value)
    {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Reads only the first two bytes, low byte first: {0x02, 0x00} gives 2. Fewer than two
        // bytes makes getShort throw.
        return new ProtocolVersion(buffer.getShort());
    }

    public static byte[] toBytes(short x)
    {
        // Gives exactly two bytes, low byte first, so 2 becomes {0x02, 0x00}.
        return ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort(x).array();
    }

    public final short getMajor()
    {
        return this.major;
    }

    @Override
    public String toString()
    {
        return Short.toString(this.major);
    }
}
