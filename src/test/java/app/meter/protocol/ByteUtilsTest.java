/*
 * Checks ByteUtils frame building: the header layout, PID byte order, and the CRC32 that is
 * appended and verified.
 */
package app.meter.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.director.bits.MeterParameter;
import java.util.Arrays;
import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void requestFrameHasGatewayByteBigEndianHeaderAndLittleEndianPids() {
        // The PID 0x10B42001 must appear in the frame as the bytes 01 20 B4 10.
        PidDefinition pid = new PidDefinition("0x10B42001", 1, MeterParameter.AccumulatedEnergy);
        byte[] frame = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, ByteUtils.encodeParamVarargs(pid));

        assertEquals(13, frame.length);
        // Expected bytes: gateway byte 00, two big-endian header words, then the reversed PID; the
        // four remaining bytes are the CRC.
        assertEquals("00" + "0020" + "0008" + "0120B410", ByteUtils.toHex(Arrays.copyOf(frame, 9)));
        // The CRC is checked on the frame without its gateway byte.
        assertTrue(ByteUtils.hasValidCrc(ByteUtils.stripFirstByte(frame)));
        // Flipping a bit in byte 6, inside the PID, must break the CRC.
        frame[6] ^= 1;
        assertFalse(ByteUtils.hasValidCrc(ByteUtils.stripFirstByte(frame)));
    }

    @Test
    public void crcIsCrc32AppendedLittleEndian() {
        // CRC32 of "123456789" is 0xCBF43926.
        assertEquals("313233343536373839" + "2639F4CB", ByteUtils.toHex(ByteUtils.appendCrc("123456789".getBytes())));
    }
}
