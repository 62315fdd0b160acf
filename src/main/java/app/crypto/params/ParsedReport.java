/*
 * Decodes one 1512-byte record into fields and serves them through the DiagnosisView getters that
 * Report forwards to. The constructor moves a single offset through the buffer in a fixed order,
 * with every number little-endian. The order is: four blocks of 32-bit words, three
 * zero-terminated text fields, byte and 16-bit counters, a 64-bit serial, 32-bit integers, fifteen
 * floats, seven 16-bit values, two single bytes and a trailing 32-bit checksum. Each word block is
 * then unpacked into 12-bit samples. Status arrays, label sets and several float getters return
 * constants that do not come from the buffer.
 */
package app.crypto.params;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

public class ParsedReport implements DiagnosisView, Serializable {
    private int[] bucketsA;
    private int[] bucketsB;
    private String code;
    private String note;
    /**
     * packedA to packedD hold the raw 32-bit words read at bytes 8, 344, 680 and 968. They serve
     * only as input to splitBits12 for the matching waveform fields.
     */
    private long[] packedA;
    private long[] packedB;
    private long[] packedC;
    private long[] packedD;
    private BigInteger sessionID;
    private long startTime;
    private long statA;
    private long statB;
    private long minValue;
    private long maxValue;
    private long statC;
    private long durationTicks;
    private long primaryCount;
    private long secondaryCount;
    private long startOffset;
    private long endOffset;
    private long spanValue;
    private long recordCount;
    private float ratioK;
    private float ratioL;
    private float ratioM;
    private float ratioN;
    private float ratioO;
    private float ratioP;
    private float ratioQ;
    private float ratioR;
    private float ratioD;
    private float ratioE;
    private float ratioF;
    private float ratioG;
    private float ratioH;
    private float ratioI;
    private float ratioJ;
    private long tallyS;
    private long tallyT;
    private long tallyU;
    private long tallyV;
    private long tallyW;
    private long tallyX;
    private long tallyY;
    private long levelZ;
    private long levelA0;
    /**
     * Unsigned 32-bit value from bytes 1508..1512. getSampleCount returns it so that Report can
     * compare it with a CRC32 of the bytes before it.
     */
    private final long checksum;
    /**
     * The whole input buffer. It is assigned only together with loaded.
     */
    private byte[] rawData;
    private String label;
    private long[] waveformA;
    private long[] waveformB;
    private long[] waveformC;
    private long[] waveformD;
    /**
     * Sixteen single-byte values from bytes 1320..1336. The same array is returned by both
     * getBucketCounts and getCombinedCounts.
     */
    private int[] waveformA1;
    private boolean loaded;

    @Override
    public Report.Status[] getAlertStates() {
        return new Report.Status[]{Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK};
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public long[] getWaveformC() {
        return this.waveformC;
    }

    @Override
    public long getReadingZ() {
        return this.tallyX;
    }

    @Override
    public long getReadingV() {
        return this.tallyT;
    }

    @Override
    public long getValueB() {
        return this.recordCount;
    }

    @Override
    public Report.Status[] getStatusStates() {
        return new Report.Status[]{Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK};
    }

    @Override
    public float getScoreH() {
        // Returns ratioR, the float at bytes 1488..1492.
        return this.ratioR;
    }

    @Override
    public long getIntervalA() {
        // Returns endOffset, the 32-bit value at bytes 1404..1408.
        return this.endOffset;
    }

    @Override
    public long getLevelJ() {
        // Returns levelZ, the single byte at 1506; getLevelL returns the byte at 1507.
        return this.levelZ;
    }

    @Override
    public long[] getWaveformA() {
        return this.waveformA;
    }

    @Override
    public long getLevelL() {
        return this.levelA0;
    }

    @Override
    public String[] getBucketLimits() {
        // A constant eight-entry label set, the same for every report.
        return new String[]{"4", "16", "64", "256", "1024", "4096", "16384", "65536"};
    }

    @Override
    public long getCountU() {
        // Returns tallyS, the 16-bit value at bytes 1492..1494. Report divides it by 4096000 to
        // get the rate for its amplitude computations.
        return this.tallyS;
    }

    @Override
    public float getDefaultStep() {
        // Returns zero for every report, as do getDefaultRatio, getMaxRange, getMinRange,
        // getDefaultScale and getMinScore.
        return 0.0f;
    }

    @Override
    public Report.Status[] getPeriodStates() {
        // Sixteen OK states, twice the length of the other two status arrays.
        return new Report.Status[]{Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK};
    }

    @Override
    public BigInteger getSerialNumber() {
        return this.sessionID;
    }

    @Override
    public long getReadingA() {
        return this.tallyY;
    }

    @Override
    public long getReadingY() {
        return this.tallyW;
    }

    @Override
    public long[] getWaveformB() {
        return this.waveformB;
    }

    @Override
    public float getScoreU() {
        return this.ratioF;
    }

    @Override
    public float getScoreV() {
        return this.ratioH;
    }

    @Override
    public float getDefaultRatio() {
        return 0.0f;
    }

    @Override
    public long[] getWaveformD() {
        return this.waveformD;
    }

    @Override
    public float getMaxRange() {
        return 0.0f;
    }

    @Override
    public int[] getLevelIndices() {
        // Returns bucketsB, the eight 16-bit values at bytes 1352..1368; getRatings returns
        // bucketsA, from bytes 1336..1352.
        return this.bucketsB;
    }

    @Override
    public boolean isComplete() {
        return this.loaded;
    }

    @Override
    public float getScoreR() {
        return this.ratioP;
    }

    @Override
    public float getScoreG() {
        return this.ratioE;
    }

    @Override
    public float getScoreO() {
        return this.ratioM;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public float getScoreM() {
        return this.ratioK;
    }

    @Override
    public float getScoreF() {
        return this.ratioD;
    }

    @Override
    public float getMinRange() {
        return 0.0f;
    }

    @Override
    public byte[] getRawData() {
        // Drops the four trailing checksum bytes, giving bytes 0..1508 for the CRC check in
        // Report. It needs rawData, which is set only when loaded is set.
        return Arrays.copyOf(this.rawData, this.rawData.length - 4);
    }

    @Override
    public long getPrimaryCount() {
        // Integer division of the 32-bit value at bytes 1392..1396 by 6000, so the remainder is
        // lost: 125999 gives 20.
        return this.durationTicks / 6000;
    }

    @Override
    public long getReadingW() {
        return this.tallyU;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public byte[] getData() {
        // Returns the stored buffer itself, checksum bytes included.
        return this.rawData;
    }

    @Override
    public float getScoreI() {
        return this.ratioG;
    }

    @Override
    public int[] getRatings() {
        return this.bucketsA;
    }

    @Override
    public long getSampleCount() {
        // Returns the stored checksum from bytes 1508..1512, not a count of samples.
        return this.checksum;
    }

    @Override
    public String getName() {
        return this.note;
    }

    @Override
    public long getReadingX() {
        return this.tallyV;
    }

    @Override
    public float getScoreS() {
        return this.ratioQ;
    }

    @Override
    public long getValueA() {
        return this.minValue;
    }

    @Override
    public long getEndTime() {
        // Returns maxValue, the 32-bit value at bytes 1380..1384.
        return this.maxValue;
    }

    @Override
    public float getScoreL() {
        return this.ratioJ;
    }

    @Override
    public int[] getBucketCounts() {
        return this.waveformA1;
    }

    @Override
    public long getValueC() {
        return this.statA;
    }

    @Override
    public long getValueE() {
        return this.statC;
    }

    @Override
    public long getSecondaryCount() {
        // Returns startOffset, the 32-bit value at bytes 1400..1404.
        return this.startOffset;
    }

    @Override
    public long getIntervalB() {
        return this.spanValue;
    }

    @Override
    public int[] getCombinedCounts() {
        return this.waveformA1;
    }

    @Override
    public float getDefaultScale() {
        return 0.0f;
    }

    @Override
    public float getScoreP() {
        return this.ratioN;
    }

    @Override
    public float getScoreN() {
        return this.ratioL;
    }

    @Override
    public float getScoreK() {
        return this.ratioI;
    }

    @Override
    public long getValueD() {
        return this.statB;
    }

    @Override
    public float getScoreQ() {
        return this.ratioO;
    }

    @Override
    public String[] getRangeLabels() {
        // The same sixteen constant labels that getCategoryLabels returns.
        return new String[]{"<5", "5-10", "10-15", "15-20", "20-25", "25-30", "30-35", "35-40", "40-45", "45-50", "50-55", "55-60", "60-65", "65-70", "70-75", ">75"};
    }

    @Override
    public String[] getCategoryLabels() {
        return new String[]{"<5", "5-10", "10-15", "15-20", "20-25", "25-30", "30-35", "35-40", "40-45", "45-50", "50-55", "55-60", "60-65", "65-70", "70-75", ">75"};
    }

    @Override
    public String[] getScaleLabels() {
        return new String[]{"8e3", "32e3", "131e3", "524e3", "2.1e6", "8M", "32e6", "67e6"};
    }

    @Override
    public float getMinScore() {
        return 0.0f;
    }

    /**
     * Report calls this only with exactly 1512 bytes. A shorter buffer throws once a read starts
     * past its end, and reads that run only partly past the end get zeros from Arrays.copyOfRange
     * padding.
     */
    public ParsedReport(byte[] bytes) {
        int counter = 0;
        this.loaded = false;
        this.packedA = new long[84];
        this.packedB = new long[84];
        this.packedC = new long[72];
        this.packedD = new long[72];
        this.waveformA1 = new int[16];
        this.bucketsA = new int[8];
        this.bucketsB = new int[8];
        long ts0 = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter, counter + 4)).longValue();
        // Java evaluates arguments left to right, so counter += 4 moves the offset to 4 before
        // counter + 4 is taken, and this reads bytes 4..8. The same idiom advances the offset
        // through most of the later fields.
        long ts1 = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4)).longValue();
        counter += 4;
        // 84 words each for A and B cover bytes 8..680, then 72 each for C and D cover bytes
        // 680..1256.
        for (int i = 0; i < this.packedA.length; ++i) {
            this.packedA[i] = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter, counter + 4));
            counter += 4;
        }
        for (int i = 0; i < this.packedB.length; ++i) {
            this.packedB[i] = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter, counter + 4));
            counter += 4;
        }
        for (int i = 0; i < this.packedC.length; ++i) {
            this.packedC[i] = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter, counter + 4));
            counter += 4;
        }
        for (int i = 0; i < this.packedD.length; ++i) {
            this.packedD[i] = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter, counter + 4));
            counter += 4;
        }
        // Three text fields: 32 bytes of code at 1256, then 16 bytes each of label and note at
        // 1288 and 1304. Each is cut at its first zero byte.
        this.code = ByteCodec.readUtf8(Arrays.copyOfRange(bytes, counter, counter + 32));
        this.label = ByteCodec.readUtf8(Arrays.copyOfRange(bytes, counter += 32, counter + 16));
        this.note = ByteCodec.readUtf8(Arrays.copyOfRange(bytes, counter += 16, counter + 16));
        counter += 16;
        // copyOfRange(bytes, counter, ++counter) takes one byte and advances the offset by one,
        // covering bytes 1320..1336. The Long goes through a string to become an int, which always
        // fits because a byte is at most 255.
        for (int i = 0; i < this.waveformA1.length; ++i) {
            this.waveformA1[i] = Integer.valueOf(ByteCodec.readUInt8(Arrays.copyOfRange(bytes, counter, ++counter)) + "");
        }
        // Each 16-bit value is at most 65535, so the string-to-int conversion cannot overflow.
        for (int i = 0; i < this.bucketsA.length; ++i) {
            this.bucketsA[i] = Integer.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter, counter + 2)) + "");
            counter += 2;
        }
        for (int i = 0; i < this.bucketsB.length; ++i) {
            this.bucketsB[i] = Integer.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter, counter + 2)) + "");
            counter += 2;
        }
        // The 64-bit serial at bytes 1368..1376 is kept as a BigInteger because it can exceed
        // Long.MAX_VALUE.
        this.sessionID = ByteCodec.readUInt64(Arrays.copyOfRange(bytes, counter, counter + 8));
        // From here each 32-bit field starts where the previous one ended: startTime at 1376,
        // maxValue at 1380, durationTicks at 1392, and startOffset through statC at 1400..1432.
        this.startTime = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 8, counter + 4));
        this.maxValue = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4)).longValue();
        ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4)).longValue();
        this.durationTicks = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4)).longValue();
        this.startOffset = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.endOffset = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.spanValue = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.minValue = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.recordCount = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.statA = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.statB = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.statC = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        // Fifteen little-endian floats, from ratioD at 1432 through ratioR at 1488. Each += 4
        // steps past the field just read.
        this.ratioD = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioE = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioF = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioG = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioH = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioI = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioJ = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioK = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioL = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioM = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioN = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioO = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioP = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioQ = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        this.ratioR = ByteCodec.readFloatLe(Arrays.copyOfRange(bytes, counter += 4, counter + 4));
        // Seven 16-bit values, tallyS..tallyY, at 1492..1506. The first step is 4 because the
        // previous field is a float.
        this.tallyS = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 4, counter + 2));
        this.tallyT = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 2, counter + 2));
        this.tallyU = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 2, counter + 2));
        this.tallyV = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 2, counter + 2));
        this.tallyW = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 2, counter + 2));
        this.tallyX = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 2, counter + 2));
        this.tallyY = ByteCodec.readUInt16(Arrays.copyOfRange(bytes, counter += 2, counter + 2));
        // Two single bytes at 1506 and 1507; using ++counter as the end bound reads one byte and
        // advances the offset.
        this.levelZ = ByteCodec.readUInt8(Arrays.copyOfRange(bytes, counter += 2, ++counter));
        this.levelA0 = ByteCodec.readUInt8(Arrays.copyOfRange(bytes, counter, ++counter));
        // counter += 4 in the end bound reads bytes 1508..1512 and leaves counter at 1512.
        this.checksum = ByteCodec.readUInt32(Arrays.copyOfRange(bytes, counter, counter += 4));
        // Every read above advances counter by a fixed amount, so it equals 1512 here whenever
        // parsing got this far. The report is then marked loaded and keeps the buffer for getData
        // and getRawData.
        if (counter == 1512) {
            this.loaded = true;
            this.rawData = bytes;
        }
        // A and B become 224 12-bit values each, and C and D become 192 each.
        this.waveformA = ByteCodec.splitBits12(this.packedA);
        this.waveformB = ByteCodec.splitBits12(this.packedB);
        this.waveformC = ByteCodec.splitBits12(this.packedC);
        this.waveformD = ByteCodec.splitBits12(this.packedD);
    }
}
