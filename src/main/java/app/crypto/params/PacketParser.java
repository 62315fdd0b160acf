/*
 * Decodes a 1528-byte record into typed fields and serves them through the DiagnosisView getters.
 * The constructor walks the bytes once with a running position. It reads each field with ByteCodec
 * from a small copied slice and then advances by that field's width, so each field's offset
 * depends on the widths of all fields before it. Four raw tables of 32-bit words are passed
 * through ByteCodec.splitBits12 to build the waveform arrays. The getters return the stored
 * fields, fixed label and status arrays, or, in getCombinedCounts, the 23 bucket counts regrouped
 * into 15.
 */
package app.crypto.params;

import static app.crypto.params.Report.Status.ATTENTION;
import static app.crypto.params.Report.Status.OK;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Reads one fixed-layout binary record in the constructor and exposes its fields through
 * DiagnosisView. The getters hand out the parsed fields and arrays directly, with no per-call
 * copies.
 */
public class PacketParser implements DiagnosisView, Serializable{
    
    /**
     * Set to true by the constructor only when the running position ends at 1528. isComplete
     * reports this flag, and data is assigned under the same condition.
     */
    private boolean valid = false;
    /**
     * Filled in read order A, B, C, D with one 32-bit value per entry. The lengths fix how many
     * bytes each loop consumes: 84 entries take 336 bytes and 72 entries take 288.
     */
    private long[] rawTableA = new long[84];
    private long[] rawTableB = new long[84];
    private long[] rawTableC = new long[72];
    private long[] rawTableD = new long[72];
    private String label;
    /**
     * Holds one byte per entry, 23 entries, in the same order as the 23 ranges from
     * getRangeLabels. getCombinedCounts folds these into 15 slots.
     */
    private int[] counts = new int[23];
    private String serial;
    private String model;
    /**
     * Each holds eight 16-bit values, exposed by getRatings and getLevelIndices. Eight is also the
     * length of the scale labels, the bucket limits and both eight-entry status arrays.
     */
    private int[] groupsA = new int[8];
    private int[] groupsB = new int[8];
    /**
     * Read as an unsigned 64-bit value into a BigInteger, so it is not bound to the signed range
     * of long. getSerialNumber returns it.
     */
    private BigInteger modulus;
    private long baseValue;
    private long offsetValue;
    private long limitValue;
    private long spanValue;
    private long stepValue;
    private long gainValue;
    private long biasValue;
    private long scaleValue;
    private long thresholdA;
    private long thresholdB;
    private long thresholdC;
    private float floatA;
    private float floatB;
    private float floatC;
    private float floatD;
    private float floatE;
    private float floatF;
    private float floatG;
    private float floatH;
    private float floatI;
    private float floatJ;
    private float floatK;
    private float floatL;
    private float floatM;
    private float floatN;
    private float floatO;
    private long shortA;
    private long shortB;
    private long shortC;
    private long shortD;
    private long shortE;
    private long shortF;
    private long shortG;
    private long byteA;
    private long byteB;
    /**
     * Declared final, so every constructor path must assign it. It holds the last four bytes of
     * the layout, which getRawData leaves out.
     */
    private final long stamp;
    /**
     * Exposed directly by getWaveformA through getWaveformD.
     */
    private long[] tableA;
    private long[] tableB;
    private long[] tableC;
    private long[] tableD;
    /**
     * Holds the caller's array itself, not a copy, and stays null unless the layout check passes.
     */
    private byte[] data;
    
    public PacketParser(byte[] rawBytes)
    {
        // Each read copies exactly the field width with Arrays.copyOfRange and then adds that
        // width to pos. The two steps must stay paired, because a read without its advance shifts
        // every later field. Arrays.copyOfRange pads with zero bytes when the end passes the input
        // length, and throws when the start does.
        int pos = 0;
        long val1 = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        long val2 = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        for (int i=0; i<rawTableA.length; i++){
            rawTableA[i] = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        }
        
        for (int i=0; i<rawTableB.length; i++){
            rawTableB[i] = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        }
        
        for (int i=0; i<rawTableC.length; i++){
            rawTableC[i] = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        }
        
        // copied but not consumed: the position does not advance here
        Arrays.copyOfRange(rawBytes, pos, pos + 128);
        
        for (int i=0; i<rawTableD.length; i++){
            rawTableD[i] = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        }
        
        // This 32-byte text field starts at offset 1256: 8 bytes of leading words plus 336 + 336 +
        // 288 + 288 for the four tables. The 128-byte slice above does not move pos, so it adds
        // nothing to this offset.
        label = ByteCodec.readUtf8(Arrays.copyOfRange(rawBytes, pos, pos + 32)); pos += 32;
        
        for (int i=0; i<counts.length; i++){
            // Each byte value becomes an int by way of its decimal string form.
            counts[i] = Integer.valueOf(String.valueOf(ByteCodec.readUInt8(Arrays.copyOfRange(rawBytes, pos, pos + 1)))); pos += 1;
        }
        
        // skip one unused byte
        pos += 1;
        
        // Two 16-byte text fields. getLabel serves serial and getName serves model.
        serial = ByteCodec.readUtf8(Arrays.copyOfRange(rawBytes, pos, pos + 16)); pos += 16;
        
        model = ByteCodec.readUtf8(Arrays.copyOfRange(rawBytes, pos, pos + 16)); pos += 16;
        
        for (int i=0; i<groupsA.length; i++){
            // Each 16-bit value is converted through its decimal string, like the counts. Each
            // loop consumes 16 bytes.
            groupsA[i] = Integer.valueOf(String.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)))); pos += 2;
        }
        
        for (int i=0; i<groupsB.length; i++){
            groupsB[i] = Integer.valueOf(String.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)))); pos += 2;
        }
        
        // pos is 1376 here: 1312 after the counts and the skipped byte, plus 32 for the two text
        // fields and 32 for the two 16-bit groups.
        modulus = ByteCodec.readUInt64(Arrays.copyOfRange(rawBytes, pos, pos + 8)); pos += 8;
        
        // Fourteen consecutive 32-bit words follow, at offsets 1384 through 1439, each held as a
        // long.
        baseValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        offsetValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        long val3 = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        long maybeTotal2 = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        limitValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        spanValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        stepValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        long stepSumPw = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        gainValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        biasValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        scaleValue = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        thresholdA = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        thresholdB = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        thresholdC = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        // Seventeen floats follow, read with readFloatLe, at offsets 1440 through 1507.
        floatA = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatB = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatC = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatD = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatE = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatF = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatG = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatH = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatI = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatJ = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatK = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatL = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatM = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatN = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        floatO = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        float floatP = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        float floatQ = ByteCodec.readFloatLe(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        // Seven 16-bit values occupy offsets 1508 to 1521. The two single bytes follow at 1522 and
        // 1523.
        shortA = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        shortB = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        shortC = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        shortD = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        shortE = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        shortF = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        shortG = ByteCodec.readUInt16(Arrays.copyOfRange(rawBytes, pos, pos + 2)); pos += 2;
        
        byteA = ByteCodec.readUInt8(Arrays.copyOfRange(rawBytes, pos, pos + 1)); pos += 1;
        
        byteB = ByteCodec.readUInt8(Arrays.copyOfRange(rawBytes, pos, pos + 1)); pos += 1;
        
        // The final 32-bit value sits at offsets 1524 to 1527, which leaves pos at 1528.
        stamp = ByteCodec.readUInt32(Arrays.copyOfRange(rawBytes, pos, pos + 4)); pos += 4;
        
        // the raw bytes are kept only when the whole layout was consumed
        if (pos == 1528L) {
            valid = true;
            this.data = rawBytes;
        }
        
        // This runs after the check, so the waveform tables are built whether or not the record
        // was marked complete.
        tableA = ByteCodec.splitBits12(rawTableA);
        tableB = ByteCodec.splitBits12(rawTableB);
        tableC = ByteCodec.splitBits12(rawTableC);
        tableD = ByteCodec.splitBits12(rawTableD);
    }
    
    @Override
    public boolean isComplete()
    {
        return valid;
    }
    /**
     * Returns a new 15-entry array on each call. It lines up with the slots of getCombinedCounts
     * and with the 15 entries of getPeriodStates.
     */
    @Override
    public String[] getCategoryLabels()
    {
        return new String[]{"<-20", "0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", ">60"};
    }
    
    /**
     * Returns 23 labels, one per entry of getBucketCounts in the same order. getCombinedCounts
     * shows how the first five and last six ranges collapse into the 15 categories.
     */
    @Override
    public String[] getRangeLabels()
    {
        return new String[]{
                "<-20",
                "-20 to -15",
                "-15 to -10",
                "-10 to -5",
                "-5 to 0",
                "0 to 5",
                "5 to 10",
                "10 to 15",
                "15 to 20",
                "20 to 25",
                "25 to 30",
                "30 to 35",
                "35 to 40",
                "40 to 45",
                "45 to 50",
                "50 to 55",
                "55 to 60",
                "60 to 65",
                "65 to 70",
                "70 to 75",
                "75 to 80",
                "80 to 85",
                ">85"
        };
    }
    
    /**
     * Returns eight entries, the same count as getBucketLimits and the two 16-bit groups.
     */
    @Override
    public String[] getScaleLabels()
    {
        return new String[]{"8e3", "32e3", "131e3", "524e3", "2.1e6", "8M", "32e6", "67e6"};
    }
    
    @Override
    public String[] getBucketLimits()
    {
        return new String[]{"4", "16", "64", "256", "1024", "4096", "16384", "65536"};
    }
    
    /**
     * Returns the counts array itself. A caller that writes into it also changes what
     * getCombinedCounts later sums.
     */
    @Override
    public int[] getBucketCounts()
    {
        return counts;
    }
    
    /**
     * This getter and the range and score limits below return fixed constants that do not depend
     * on the parsed record.
     */
    @Override
    public float getDefaultRatio()
    {
        return 0.5f;
    }
    
    @Override
    public float getDefaultStep()
    {
        return 4.5f;
    }
    
    @Override
    public float getDefaultScale()
    {
        return 2.5f;
    }
    
    @Override
    public float getMinRange()
    {
        return 0f;
    }
    
    @Override
    public float getMaxRange()
    {
        return 13.5f;
    }
    
    @Override
    public float getMinScore()
    {
        return 0f;
    }
    
    /**
     * Each score getter returns one of floatA to floatO. The letter in the getter name does not
     * follow read order: getScoreH returns floatO, the fifteenth float read, and getScoreF returns
     * floatA, the first.
     */
    @Override
    public float getScoreH()
    {
        return floatO;
    }
    
    @Override
    public float getScoreG()
    {
        return floatB;
    }
    
    @Override
    public float getScoreL()
    {
        return floatG;
    }
    
    @Override
    public float getScoreN()
    {
        return floatI;
    }
    
    @Override
    public float getScoreI()
    {
        return floatD;
    }
    
    @Override
    public float getScoreS()
    {
        return floatN;
    }
    
    @Override
    public float getScoreP()
    {
        return floatK;
    }
    
    @Override
    public float getScoreK()
    {
        return floatF;
    }
    
    @Override
    public float getScoreU()
    {
        return floatC;
    }
    
    @Override
    public float getScoreO()
    {
        return floatJ;
    }
    
    @Override
    public float getScoreQ()
    {
        return floatL;
    }
    
    @Override
    public float getScoreF()
    {
        return floatA;
    }
    
    @Override
    public float getScoreM()
    {
        return floatH;
    }
    
    @Override
    public float getScoreR()
    {
        return floatM;
    }
    
    @Override
    public float getScoreV()
    {
        return floatE;
    }
    
    
    @Override
    public int[] getRatings()
    {
        return groupsA;
    }
    
    @Override
    public int[] getLevelIndices()
    {
        return groupsB;
    }
    
    /**
     * Text getters map as follows: getName returns model, getCode returns label (the first text
     * field), and getLabel returns serial.
     */
    @Override
    public String getName()
    {
        return model;
    }
    
    @Override
    public String getCode()
    {
        return label;
    }
    
    @Override
    public String getLabel()
    {
        return serial;
    }
    
    /**
     * Returns the BigInteger built from the 64-bit field at offset 1376.
     */
    @Override
    public BigInteger getSerialNumber()
    {
        return modulus;
    }
    
    /**
     * Returns a new eight-entry array on each call, with the first five positions OK and the last
     * three ATTENTION. getAlertStates splits the other way: three ATTENTION, then five OK.
     */
    @Override
    public Report.Status[] getStatusStates()
    {
        return new Report.Status[]{OK, OK, OK, OK, OK, ATTENTION, ATTENTION, ATTENTION};
    }
    
    @Override
    public Report.Status[] getAlertStates()
    {
        return new Report.Status[]{ATTENTION, ATTENTION, ATTENTION, OK, OK, OK, OK, OK};
    }
    
    /**
     * Returns 15 entries with ATTENTION only at the two ends, matching the "<-20" and ">60"
     * categories of getCategoryLabels.
     */
    @Override
    public Report.Status[] getPeriodStates()
    {
        return new Report.Status[]{ATTENTION, OK, OK, OK, OK, OK, OK, OK, OK, OK, OK, OK, OK, OK, ATTENTION};
    }
    
    /**
     * Builds a new 15-slot array. Slot 0 copies counts[0], and slot 1 sums counts[1] to counts[4].
     * Slots 2 to 13 copy counts[5] to counts[16] one to one, and slot 14 sums counts[17] to
     * counts[22]. For example, counts[1..4] = 1, 2, 3, 4 gives slot 1 = 10, filed under the
     * category label "0".
     */
    @Override
    public int[] getCombinedCounts()
    {
        int[] combined = new int[15];
        combined[0] = counts[0];
        combined[1] = counts[1] + counts[2] + counts[3] + counts[4];
        combined[2] = counts[5];
        combined[3] = counts[6];
        combined[4] = counts[7];
        combined[5] = counts[8];
        combined[6] = counts[9];
        combined[7] = counts[10];
        combined[8] = counts[11];
        combined[9] = counts[12];
        combined[10] = counts[13];
        combined[11] = counts[14];
        combined[12] = counts[15];
        combined[13] = counts[16];
        combined[14] = counts[17] + counts[18] + counts[19] + counts[20] + counts[21] + counts[22];
        return combined;
    }
    
    /**
     * These accessors return the 32-bit words as long. getStartTime and getEndTime return the
     * first two words after the 64-bit value, at offsets 1384 and 1388.
     */
    @Override
    public long getStartTime()
    {
        return baseValue;
    }
    
    @Override
    public long getEndTime()
    {
        return offsetValue;
    }
    
    @Override
    public long getPrimaryCount()
    {
        return limitValue;
    }
    
    @Override
    public long getSecondaryCount()
    {
        return spanValue;
    }
    
    @Override
    public long getIntervalA()
    {
        return stepValue;
    }
    
    @Override
    public long getIntervalB()
    {
        return gainValue;
    }
    
    @Override
    public long getValueA()
    {
        return biasValue;
    }
    
    @Override
    public long getValueB()
    {
        return scaleValue;
    }
    
    @Override
    public long getValueC()
    {
        return thresholdA;
    }
    
    @Override
    public long getValueD()
    {
        return thresholdB;
    }
    
    @Override
    public long getValueE()
    {
        return thresholdC;
    }
    
    /**
     * The reading getters draw from the seven 16-bit fields out of read order. getCountU returns
     * shortA, the first one read, and getReadingX returns shortG, the last.
     */
    @Override
    public long getReadingV()
    {
        return shortB;
    }
    
    @Override
    public long getReadingX()
    {
        return shortG;
    }
    
    @Override
    public long getReadingZ()
    {
        return shortF;
    }
    
    @Override
    public long getReadingY()
    {
        return shortE;
    }
    
    @Override
    public long getReadingW()
    {
        return shortC;
    }
    
    @Override
    public long getReadingA()
    {
        return shortD;
    }
    
    @Override
    public long getCountU()
    {
        return shortA;
    }
    
    /**
     * Returns the first of the two single-byte fields, at offset 1522. getLevelL returns the
     * second.
     */
    @Override
    public long getLevelJ()
    {
        return byteA;
    }
    
    @Override
    public long getLevelL()
    {
        return byteB;
    }
    
    /**
     * Returns stamp, read from the last four bytes of the layout.
     */
    @Override
    public long getSampleCount()
    {
        return stamp;
    }
    
    /**
     * Returns the array built by splitBits12 from rawTableA, not a copy.
     */
    @Override
    public long[] getWaveformA()
    {
        return tableA;
    }
    
    @Override
    public long[] getWaveformB()
    {
        return tableB;
    }
    
    @Override
    public long[] getWaveformC()
    {
        return tableC;
    }
    
    @Override
    public long[] getWaveformD()
    {
        return tableD;
    }
    
    /**
     * Returns null when isComplete is false, because data is assigned only when the layout check
     * passes. Otherwise it returns the caller's original array.
     */
    @Override
    public byte[] getData()
    {
        return data;
    }
    
    /**
     * Returns a copy of data without its last four bytes. For a 1528-byte input these are the
     * stamp bytes at offsets 1524 to 1527, so the copy is 1524 bytes long. It relies on isComplete
     * being true, since data is otherwise null.
     */
    @Override
    public byte[] getRawData()
    {
        return Arrays.copyOf(data, data.length-4);
    }
}
