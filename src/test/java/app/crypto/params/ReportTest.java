/*
 * Checks that Report accepts records only when format and length match, and validates their CRC32.
 * record builds a synthetic record with a byte pattern, a format byte and a trailing CRC. Each
 * report is also checked after a Java serialization round trip.
 */
package app.crypto.params;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.CRC32;
import org.junit.Test;

public class ReportTest {

    /** A record of the given format and length: bytes 4-5 hold the format, the last four the CRC32. */
    private static byte[] record(int format, int length) {
        byte[] data = new byte[length];
        // Bytes 8 up to the CRC are filled with i * 7, cut to a byte (i = 40 gives 280, stored as
        // 24); bytes 0-3, 5 and 7 stay zero.
        for (int i = 8; i < length - 4; i++) {
            data[i] = (byte) (i * 7);
        }
        data[4] = (byte) format;
        data[6] = 0; // format 8: flag bit 15 clear, so no decryption
        CRC32 crc = new CRC32();
        // The CRC covers everything except its own four bytes.
        crc.update(data, 0, length - 4);
        long value = crc.getValue();
        // Written low byte first, so the CRC's lowest byte lands at length - 4.
        for (int i = 0; i < 4; i++) {
            data[length - 4 + i] = (byte) (value >> (8 * i));
        }
        return data;
    }

    @Test
    public void checksumOfFormats5To8() {
        // Each pair is a format and the record length that format needs.
        int[][] layouts = {{5, 1512}, {7, 1528}, {8, 1644}};
        for (int[] layout : layouts) {
            byte[] data = record(layout[0], layout[1]);
            assertTrue("format " + layout[0], new Report(data).isLoaded());
            assertTrue("format " + layout[0], new Report(data).isChecksumValid());
            // Flipping one bit inside the patterned body must make the stored CRC fail.
            data[100] ^= 1;
            assertFalse("format " + layout[0], new Report(data).isChecksumValid());
        }
        assertTrue(new Report(record(6, 1520)).isLoaded());
        // The same 1520-byte length is accepted for format 6 but rejected for format 7, so loading
        // depends on the length matching the format.
        assertFalse(new Report(record(7, 1520)).isLoaded());
    }

    @Test
    public void everyFormatSurvivesSerialization() throws Exception {
        for (int[] layout : new int[][]{{5, 1512}, {6, 1520}, {7, 1528}, {8, 1644}}) {
            Report report = new Report(record(layout[0], layout[1]));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(report);
            Report copy = (Report) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            // Compares the packed bytes of the original report with those of the deserialized
            // copy.
            assertArrayEquals("format " + layout[0], report.getPackedA(), copy.getPackedA());
        }
    }
}
