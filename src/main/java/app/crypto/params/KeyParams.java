/*
 * Parses a fixed-layout binary parameter block into fields and exposes them through the
 * DiagnosisView getters. The constructor is the only place bytes are read. It walks one running
 * offset through the input, cuts each field out with Arrays.copyOfRange and passes the slice to a
 * ByteCodec reader, so the order of the reads is the layout. After the last field it checks the
 * offset, keeps the input array and sets the valid flag, then derives the four expanded arrays.
 * The getters return what the constructor stored, plus fixed label arrays and status arrays filled
 * with OK.
 */
package app.crypto.params;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Decodifica um pacote binario de parametros.
 *
 * Estrutura:
 *    - 2 palavras uint32 de cabecalho (lidas e descartadas)
 *    - roundKeys[84], auxKeys[84], tableA[72], tableB[72] uint32
 *    - Textos: seedText(32), nonceText(16), tagText(16)
 *    - counts[16] uint8, steps[8] uint16, levels[8] uint16
 *    - modulus uint64, seguido de 17 escalares uint32 (6 deles descartados)
 *    - 15 floats
 *    - minA/minB/maxA/maxB/minC/maxC/bias uint16
 *    - flagA/flagB uint8, checksum uint32
 *    - Arrays derivados: expandedA, expandedB, expandedC, expandedD
 *
 * O pacote so e marcado como valido (e os bytes guardados) quando o checksum comeca no offset 1520.
 */

public class KeyParams implements DiagnosisView, Serializable {

    /**
     * Only the constructor's offset check sets this to true; isComplete reports it.
     */
    private boolean valid = false;

    // Principais arrays decodificados
    private long[] roundKeys = new long[84];

    private long[] auxKeys = new long[84];

    private long[] tableA = new long[72];
    private long[] tableB = new long[72];

    private String seedText;
    private String nonceText;
    private String tagText;

    // Histogramas / buckets
    private int[] counts = new int[16];   // uint8 -> preenchidos como int
    private int[] steps = new int[8];     // uint16
    private int[] levels = new int[8];    // uint16

    // Escalares
    private BigInteger modulus;
    /**
     * The uint32 scalars are held in long because a uint32 can exceed Integer.MAX_VALUE.
     */
    private long blockSize;
    private long rounds;
    private long window;
    private long offset;
    private long step;
    private long limit;
    private long span;
    private long depth;
    private long width;
    private long height;
    private long capacity;


    private float alpha, beta, gamma, delta, epsilon;
    private float zeta, eta, theta, iota, kappa;
    private float lambda, mu, nu, xi, ratioR;

    private long minA, minB, maxA, maxB, minC, maxC, bias;
    private long flagA, flagB;

    /**
     * Declared final, so the constructor must assign it exactly once, even though the offset is
     * not advanced past it.
     */
    private final long checksum;


    /**
     * Holds the caller's array itself, not a copy, and stays null unless the offset check passes;
     * getData and getRawData read it.
     */
    private byte[] data;

  // === Arrays derivados ===
    private long[] expandedA; // derivado de roundKeys
    private long[] expandedB; // derivado de auxKeys
    private long[] expandedC; // derivado de tableA
    private long[] expandedD; // derivado de tableB

    public KeyParams(byte[] data) {
        // One cursor is shared by every read below, and each read advances it by that field's
        // width, so adding or reordering a read shifts every later field.
        int off = 0;

        // The two header words are read only to move the cursor past the first 8 bytes; their
        // values are never used.
        long magic = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        long version = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        // roundKeys
        for (int i = 0; i < roundKeys.length; i++) {
            roundKeys[i] = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        }

        // auxKeys
        for (int i = 0; i < auxKeys.length; i++) {
            auxKeys[i] = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        }

        // tableA
        for (int i = 0; i < tableA.length; i++) {
            tableA[i] = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        }

        // tableB
        for (int i = 0; i < tableB.length; i++) {
            tableB[i] = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        }

        // seedText (32)
        seedText = ByteCodec.readUtf8(Arrays.copyOfRange(data, off, off + 32)); off += 32;

        // nonceText (16)
        nonceText = ByteCodec.readUtf8(Arrays.copyOfRange(data, off, off + 16)); off += 16;

        // tagText (16)
        tagText = ByteCodec.readUtf8(Arrays.copyOfRange(data, off, off + 16)); off += 16;

        // counts (16 x uint8)
        for (int i = 0; i < counts.length; i++) {
            long v = ByteCodec.readUInt8(Arrays.copyOfRange(data, off, off + 1)); off += 1;
            // A uint8 or uint16 value fits in an int; it is converted through its decimal string,
            // for example 300 becomes "300" and then 300.
            counts[i] = Integer.valueOf(String.valueOf(v));
        }

        // steps (8 x uint16)
        for (int i = 0; i < steps.length; i++) {
            long v = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
            steps[i] = Integer.valueOf(String.valueOf(v));
        }

        // levels (8 x uint16)
        for (int i = 0; i < levels.length; i++) {
            long v = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
            levels[i] = Integer.valueOf(String.valueOf(v));
        }

        // modulus (uint64)
        modulus = ByteCodec.readUInt64(Arrays.copyOfRange(data, off, off + 8)); off += 8;

        // scalars sequenciais (uint32)
        blockSize = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        rounds = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;


        // reserved padding
        long reserved5 = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        long reserved6 = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        window = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        // reserved padding
        long reserved8 = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        offset = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        step = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        // reserved 11-13
        long reserved11 = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        long reserved12 = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        long reserved13 = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        limit = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        span = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        depth = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        width = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        height = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        capacity = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        // floats (15x)
        alpha = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        beta = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        gamma = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        delta = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        epsilon = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        zeta = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        eta = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        theta = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        iota = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        kappa = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        lambda = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        mu = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        nu = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        xi = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;
        ratioR = ByteCodec.readFloatLe(Arrays.copyOfRange(data, off, off + 4)); off += 4;

        // valores uint16
        minA = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
        minB = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
        maxA = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
        maxB = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
        minC = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
        maxC = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;
        bias = ByteCodec.readUInt16(Arrays.copyOfRange(data, off, off + 2)); off += 2;

        flagA = ByteCodec.readUInt8(Arrays.copyOfRange(data, off, off + 1)); off += 1;
        flagB = ByteCodec.readUInt8(Arrays.copyOfRange(data, off, off + 1)); off += 1;

        // checksum (o offset nao avanca)
        checksum = ByteCodec.readUInt32(Arrays.copyOfRange(data, off, off + 4));

        // validacao totalSize: offset onde comeca o checksum
        int totalSize = off;

        // The fixed widths add up to 1520. That is 8 header bytes, then arrays of 336, 336, 288
        // and 288 bytes, 64 bytes of text, 16+16+16 for counts, steps and levels, 8 for modulus,
        // 68 for 17 scalars, 60 for 15 floats, 14 for the uint16 values and 2 for the flags. A
        // complete walk therefore stops with the cursor on the checksum at 1520.
        if (totalSize == 1520) {
            // tudo ok
            valid = true;
            this.data = data;
        }

        // expanded arrays
        expandedA = ByteCodec.splitBits12(roundKeys);
        expandedB = ByteCodec.splitBits12(auxKeys);
        expandedC = ByteCodec.splitBits12(tableA);
        expandedD = ByteCodec.splitBits12(tableB);
    }

    // Getters dos campos escalares / tabelas
    @Override public boolean isComplete() { return valid; }
    @Override public BigInteger getSerialNumber() { return modulus; }

    /**
     * These getters, like getLevelIndices, getBucketCounts and getRatings, return the internal
     * arrays themselves, so a caller that writes into them changes this object.
     */
    @Override public long[] getWaveformA() { return expandedA; }
    @Override public long[] getWaveformB() { return expandedB; }
    @Override public long[] getWaveformC() { return expandedC; }
    @Override public long[] getWaveformD() { return expandedD; }

    @Override public int[] getLevelIndices() { return levels; }
    @Override public String getCode() { return seedText; }
    @Override public String getLabel() { return nonceText; }
    @Override public String getName() { return tagText; }

    @Override public int[] getBucketCounts() { return counts; }
    @Override public int[] getRatings() { return steps; }

    @Override public long getStartTime() { return blockSize; }
    @Override public long getEndTime() { return rounds; }

    @Override public long getPrimaryCount() { return window; }
    @Override public long getSecondaryCount() { return offset; }
    @Override public long getIntervalA() { return step; }
    @Override public long getIntervalB() { return limit; }

    @Override public long getValueA() { return span; }
    @Override public long getValueB() { return depth; }
    @Override public long getValueC() { return width; }
    @Override public long getValueD() { return height; }
    @Override public long getValueE() { return capacity; }

    /**
     * The score getters do not follow the order in which the floats are read. For example,
     * getScoreH returns the fifteenth float, ratioR, and getScoreU returns the third, gamma.
     * getScoreP returns nu and getScoreQ returns mu.
     */
    @Override public float getScoreF() { return alpha; }
    @Override public float getScoreG() { return beta; }
    @Override public float getScoreH() { return ratioR; }
    @Override public float getScoreI() { return delta; }
    @Override public float getScoreK() { return zeta; }
    @Override public float getScoreL() { return eta; }
    @Override public float getScoreM() { return theta; }
    @Override public float getScoreN() { return iota; }
    @Override public float getScoreO() { return kappa; }
    @Override public float getScoreP() { return nu; }
    @Override public float getScoreQ() { return mu; }
    @Override public float getScoreU() { return gamma; }
    @Override public float getScoreV() { return epsilon; }
    @Override public float getScoreS() { return xi; }
    @Override public float getScoreR() { return lambda; }

    /**
     * These return the uint16 values in read order (minA, minB, maxA, maxB, minC, maxC, then
     * bias), followed by the two flags and the checksum read at offset 1520.
     */
    @Override public long getCountU() { return minA; }
    @Override public long getReadingV() { return minB; }
    @Override public long getReadingW() { return maxA; }
    @Override public long getReadingX() { return maxB; }
    @Override public long getReadingY() { return minC; }
    @Override public long getReadingZ() { return maxC; }

    @Override public long getReadingA() { return bias; }
    @Override public long getLevelJ() { return flagA; }
    @Override public long getLevelL() { return flagB; }
    @Override public long getSampleCount() { return checksum; }

    @Override public byte[] getData() { return data; }

    // exporta os dados ignorando o checksum final: retorna data menos os ultimos 4 bytes.
    @Override public byte[] getRawData() { return Arrays.copyOf(data, data.length - 4); }

    @Override
    public String[] getBucketLimits() {
        // Returns eight limits, each four times the one before, from 4 to 65536, in a new array on
        // each call.
        return new String[] { "4", "16", "64", "256", "1024", "4096", "16384", "65536" };
    }

    @Override
    public Report.Status[] getStatusStates() {
        // Each status method builds a new array on every call and fills every slot with OK: 8
        // entries here, 16 for periods and 8 for alerts.
        Report.Status[] res = new Report.Status[8];
        Arrays.fill(res, Report.Status.OK);
        return res;
    }

    @Override
    public Report.Status[] getPeriodStates() {
        Report.Status[] res = new Report.Status[16];
        Arrays.fill(res, Report.Status.OK);
        return res;
    }

    @Override
    public Report.Status[] getAlertStates() {
        Report.Status[] res = new Report.Status[8];
        Arrays.fill(res, Report.Status.OK);
        return res;
    }

    // getters adicionais para rotulos / escalas
    @Override public float getMinScore() { return 0f; }
    @Override public float getMaxRange() { return 0f; }
    @Override public float getDefaultScale() { return 0f; }
    @Override public float getDefaultStep() { return 0f; }
    @Override public float getDefaultRatio() { return 0f; }
    @Override public float getMinRange() { return 0f; }

    /**
     * Returns eight constant scale labels in a new array on each call.
     */
    @Override public String[] getScaleLabels() { return new String[]{"8e3","32e3","131e3","524e3","2.1e6","8M","32e6","67e6"}; }
    /**
     * The category and range labels are identical 16-entry sets, the same length as the counts
     * array.
     */
    @Override public String[] getCategoryLabels() {
        return new String[]{"<5","5-10","10-15","15-20","20-25","25-30","30-35","35-40",
                "40-45","45-50","50-55","55-60","60-65","65-70","70-75",">75"};
    }
    @Override public String[] getRangeLabels() {
        return new String[]{"<5","5-10","10-15","15-20","20-25","25-30","30-35","35-40",
                "40-45","45-50","50-55","55-60","60-65","65-70","70-75",">75"};
    }

    /**
     * Returns the same counts array as getBucketCounts, so a change made through one getter shows
     * through the other.
     */
    @Override public int[] getCombinedCounts() { return counts; }

}
