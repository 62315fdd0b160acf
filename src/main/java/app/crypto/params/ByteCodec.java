/*
 * Converts between byte slices and values for fixed-width record fields: unsigned little-endian
 * integers, little-endian floats, zero-terminated UTF-8 text, two-digit-per-byte BCD, and 12-bit
 * values packed into 32-bit words. The unsigned readers all go through readBigLe, and each of them
 * returns null when given a slice of the wrong length. Every method is static and keeps no state
 * between calls.
 */
package app.crypto.params;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteCodec {
    static {
        Long.valueOf(2147483647L).longValue();
        new BigInteger("18446744073709551615");
    }

    /**
     * Packs two decimal digits into each byte, tens in the high nibble, lowest pair first: 1234
     * gives {0x34, 0x12, 0x00, 0x00}. Only the lowest eight digits fit in the four bytes.
     */
    public static byte[] toBcd(int number2Convert) {
        byte[] result = new byte[4];
        Arrays.fill(result, (byte) 0);
        for (int i = 0; i < 4; i++) {
            int value = number2Convert % 100;
            result[i] = (byte) (((byte) (value / 10)) << 4);
            result[i] = (byte) (result[i] | ((byte) (value % 10)));
            number2Convert /= 100;
        }
        return result;
    }

    public static String bigIntToHex(BigInteger bigInt) {
        return bigInt.toString(16);
    }

    public static String readUtf8(byte[] bytes) {
        // The buffer is sized to the input, so the copy cannot overflow. Afterwards position() is
        // the number of bytes before the first zero byte, so a field that starts with zero gives
        // an empty string.
        ByteBuffer result = ByteBuffer.allocate(bytes.length);
        for (byte b : bytes) {
            if (b == 0) {
                break;
            }
            result.put(b);
        }
        byte[] resultBytes = new byte[result.position()];
        System.arraycopy(result.array(), 0, resultBytes, 0, result.position());
        try {
            return new String(resultBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Off course we have UTF-8!");
        }
    }

    public static float readFloatLe(byte[] bytes) {
        // Uses only the first four bytes; fewer than four throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static byte[] concat(byte[] b1, byte[] b2) {
        if (b1 == null) b1 = new byte[0];
        if (b2 == null) b2 = new byte[0];
        byte[] mergedBytes = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, mergedBytes, 0, b1.length);
        System.arraycopy(b2, 0, mergedBytes, b1.length, b2.length);
        return mergedBytes;
    }

    /**
     * Writes each word as 32 binary digits, zero-padded on the left, joins them most significant
     * bit first and cuts the string into 12-bit groups. The count is longs.length * 32 / 12,
     * rounded down: 84 words give 224 values, 72 give 192, and leftover bits are ignored. Each
     * word must fit in 32 bits, or every later group is shifted.
     */
    public static long[] splitBits12(long[] longs) {
        String fullBin = "";
        for (long v : longs) {
            String bin = Long.toBinaryString(v);
            while (bin.length() < 32) {
                bin = "0" + bin;
            }
            fullBin += bin;
        }
        long[] res = new long[longs.length * 32 / 12];
        for (int i = 0; i < res.length; i++) {
            int start = i * 12;
            res[i] = parseUnsigned(fullBin.substring(start, start + 12), 2);
        }
        return res;
    }

    public static BigInteger hexToBigInteger(String hex) {
        return new BigInteger(hex, 16);
    }

    /**
     * Inverse of toBcd. Reading from the last byte back, {0x34, 0x12, 0x00, 0x00} builds 0, 0, 12,
     * then 12 * 100 + 34 = 1234.
     */
    public static Integer fromBcd(byte[] bcd) {
        int sum = 0;
        int count = bcd.length;
        while (count > 0) {
            count--;
            byte b = bcd[count];
            // In Java, byte is signed, so we need to mask it to get unsigned value (0-255)
            int val = b & 0xFF; 
            // Logic: sum = sum * 100 + ((highNibble * 10) + lowNibble)
            int term = (val >> 4) * 10 + (val & 15);
            sum = (sum * 100) + term;
        }
        return sum;
    }

    public static String longToHex(long longNumber2Convert) {
        return Long.toHexString(longNumber2Convert);
    }

    public static long parseUnsigned(String str, int radix) {
        return new BigInteger(str, radix).longValue();
    }

    private static byte[] reverseBytes(byte[] array) {
        byte[] reversedBytes = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            reversedBytes[i] = array[array.length - 1 - i];
        }
        return reversedBytes;
    }

    public static Long readUInt16(byte[] bytes) {
        if (bytes == null || bytes.length != 2) return null;
        return readBigLe(bytes).longValue();
    }

    public static Long readUInt32(byte[] bytes) {
        if (bytes == null || bytes.length != 4) return null;
        return readBigLe(bytes).longValue();
    }

    public static BigInteger readUInt64(byte[] bytes) {
        if (bytes == null || bytes.length != 8) return null;
        return readBigLe(bytes);
    }

    public static Long readUInt8(byte[] bytes) {
        if (bytes == null || bytes.length != 1) return null;
        return readBigLe(bytes).longValue();
    }

    public static BigInteger readBigLe(byte[] bytes) {
        if (bytes == null) return null;
        // Reversing turns little-endian input into the big-endian order BigInteger expects, and
        // signum 1 keeps the result non-negative: {0x01, 0x02} gives 0x0201 = 513.
        return new BigInteger(1, concat(new byte[]{0}, reverseBytes(bytes)));
    }

    public static byte[] longToLeBytes(Long value, int length) {
        // Keeps the first length of the eight little-endian bytes, which are the low-order ones:
        // 513 with length 2 gives {0x01, 0x02}. A length above eight is zero-padded, and a null
        // value throws NullPointerException on unboxing.
        byte[] leBytesLong = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
        return Arrays.copyOfRange(leBytesLong, 0, length);
    }

    public static byte[] stringToLeBytes(String str, int length) {
        if (str == null) return null;
        // Negative numbers are clamped to zero before encoding; text that is not a decimal number
        // throws NumberFormatException.
        return longToLeBytes(Math.max(0L, Long.valueOf(str).longValue()), length);
    }
}
