/*
 * Splits the first eight bytes of a response payload into four 16-bit words, A from bytes 0-1
 * through D from bytes 6-7, each decoded by ByteCodec.readUInt16.
 */
package app.meter.protocol;

import app.crypto.params.ByteCodec;
import java.util.Arrays;

public class HeaderWords {
    private long wordD;
    private long wordC;
    private long wordB;
    private long wordA;

    public HeaderWords(Response2 response) {
        final byte[] headerBytes = response.getPayload();
        // Arrays.copyOfRange pads with zeros past the end, so a 6-byte payload gives wordD from
        // zero bytes, but fewer than 6 bytes throws.
        wordA = ByteCodec.readUInt16(Arrays.copyOfRange(headerBytes, 0, 2));
        wordB = ByteCodec.readUInt16(Arrays.copyOfRange(headerBytes, 2, 4));
        wordC = ByteCodec.readUInt16(Arrays.copyOfRange(headerBytes, 4, 6));
        wordD = ByteCodec.readUInt16(Arrays.copyOfRange(headerBytes, 6, 8));
    }

    public long getWordD() {
        return wordD;
    }

    public long getWordC() {
        return wordC;
    }

    public long getWordB() {
        return wordB;
    }

    public long getWordA() {
        return wordA;
    }
}
