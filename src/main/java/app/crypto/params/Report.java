/*
 * Wraps a raw record in the DiagnosisView parser chosen by the format number at bytes 4..6
 * together with the exact buffer length, and forwards almost every getter to that parser. It adds
 * two cached results of its own. One is eight amplitudes from Spectrum.computeAmplitude over the
 * waveforms, all computed on the first request. The other is a CRC32 check of the record against
 * its stored checksum. When no parser matches, data stays null: isLoaded and getFormatType still
 * work, and every other getter throws NullPointerException.
 */
package app.crypto.params;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Report implements Serializable {
    private DiagnosisView data;
    private int formatType = 0;

    /**
     * Filled once by isChecksumValid. It is not transient, so a serialized Report carries it.
     */
    private Long crcCache = null;

    // Cached results of computeSmoothed()
    private transient double smoothedA, smoothedB, smoothedC, smoothedD, smoothedE, smoothedF, smoothedG, smoothedH;
    /**
     * Transient, so after deserialization it reads false, and the smoothed values, reset to zero,
     * are recomputed on the next request.
     */
    private transient boolean computed = false;

    public enum Status {
        OK,
        ATTENTION
    }

    public Report(byte[] data) {
        // The format is a 16-bit little-endian value. A buffer shorter than four bytes makes
        // copyOfRange throw; four or five bytes are zero-padded.
        int formatInt = Integer.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(data, 4, 6))+"");
        int lengthInt = Integer.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(data, 6, 8))+"");
        // Set before the switch, so getFormatType reports the format even when the length is
        // rejected.
        formatType = formatInt;
        // Each format accepts one exact length: 5 needs 1512 bytes, 6 needs 1520, 7 needs 1528 and
        // 8 needs 1644. Any other format or length leaves data null.
        switch (formatInt) {
            case 5:
                if (data.length == 1512) {
                    this.data = new ParsedReport(data);
                    return;
                }
                return;
            case 6:
                if (data.length == 1520) {
                    this.data = new KeyParams(data);
                    return;
                }
                return;
            case 7:
                if (data.length == 1528) {
                    this.data = new PacketParser(data);
                    return;
                }
                return;
            case 8:
                if (data.length == 1644) {
                    this.data = new Diagnosis(data);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * All eight values are computed in one pass. computed is set only at the end, so an exception
     * part-way leaves it false and the next getter starts over.
     */
    private void computeSmoothed() {
        if (computed) return;
        
        double tallyS = (double)getTallyS();
        // The rate is tallyS divided by 1000 * 2^12 = 4096000; a tallyS of 4096 gives 0.001.
        double divisor = (1000.0 * Math.pow(2, 12));
        double currentRate = tallyS / divisor;
        
        double rangeA, rangeB, rangeF;
        
        // getPackedA returns the unpacked 12-bit waveform, not the raw words. Every call here
        // passes the same tally from getTallyX and the same rate.
        Spectrum.Result r1 = Spectrum.computeAmplitude(getPackedA(), getTallyX(), currentRate);
        rangeA = r1.range;
        smoothedA = r1.amplitude;
        
        Spectrum.Result r2 = Spectrum.computeAmplitude(getPackedB(), getTallyX(), currentRate);
        rangeB = r2.range;
        smoothedB = r2.amplitude;
        
        long[] pC = getPackedC();
        // Waveforms C and D are each cut into three slices by the Limits bounds. The first slice
        // starts at index 2, and the last runs to the array end, which is 192 entries for a
        // format-5 report.
        smoothedC = Spectrum.computeAmplitude(Arrays.copyOfRange(pC, 2, Limits.highLimit), getTallyX(), currentRate).amplitude;
        smoothedD = Spectrum.computeAmplitude(Arrays.copyOfRange(pC, Limits.highLimitNoOffset, Limits.lowLimitCopy), getTallyX(), currentRate).amplitude;
        smoothedE = Spectrum.computeAmplitude(Arrays.copyOfRange(pC, Limits.lowLimit, pC.length), getTallyX(), currentRate).amplitude;
        
        long[] pD = getPackedD();
        Spectrum.Result r6 = Spectrum.computeAmplitude(Arrays.copyOfRange(pD, 2, Limits.highLimit), getTallyX(), currentRate);
        rangeF = r6.range;
        smoothedF = r6.amplitude;
        
        smoothedG = Spectrum.computeAmplitude(Arrays.copyOfRange(pD, Limits.highLimitNoOffset, Limits.lowLimitCopy), getTallyX(), currentRate).amplitude;
        smoothedH = Spectrum.computeAmplitude(Arrays.copyOfRange(pD, Limits.lowLimit, pD.length), getTallyX(), currentRate).amplitude;
        
        computed = true;
    }

    public long getLevelA0() {
        return this.data.getLevelL();
    }

    public String getSubtitle() {
        return this.data.getLabel();
    }

    public float getDefaultD0() {
        return this.data.getMinRange();
    }

    public float getDefaultO() {
        return this.data.getDefaultStep();
    }

    public Status[] getSegmentStatuses() {
        return this.data.getStatusStates();
    }

    public float getRatioR() {
        return this.data.getScoreH();
    }

    public double getSmoothedB() {
        computeSmoothed();
        return smoothedB;
    }

    public int[] getBucketsB() {
        return this.data.getLevelIndices();
    }

    public String[] getBucketLabels() {
        return this.data.getBucketLimits();
    }

    public long[] getPackedB() {
        return this.data.getWaveformB();
    }

    /**
     * Returns the parser's unpacked 12-bit waveform A, not its raw 32-bit words.
     */
    public long[] getPackedA() {
        return this.data.getWaveformA();
    }

    public long getTallyW() {
        return this.data.getReadingY();
    }

    public int[] getBucketsA() {
        return this.data.getRatings();
    }

    public String[] getSizeLabels() {
        return this.data.getScaleLabels();
    }

    public double getSmoothedA() {
        computeSmoothed();
        return smoothedA;
    }

    public long getTallyX() {
        // For a format-5 report this is the 16-bit value at bytes 1502..1504.
        return this.data.getReadingZ();
    }

    public float getRatioQ() {
        return this.data.getScoreS();
    }

    public String getCode() {
        return this.data.getCode();
    }

    public float getDefaultU() {
        return this.data.getDefaultScale();
    }

    public float getDefaultJ() {
        return this.data.getMinScore();
    }

    public Status[] getSegmentStatuses2() {
        return this.data.getAlertStates();
    }

    public float getRatioE() {
        return this.data.getScoreG();
    }

    public long getTallyU() {
        return this.data.getReadingW();
    }

    public long getTallyT() {
        return this.data.getReadingV();
    }

    public long getTallyV() {
        return this.data.getReadingX();
    }

    public float getRatioJ() {
        return this.data.getScoreL();
    }

    public long getStartOffset() {
        return this.data.getSecondaryCount();
    }

    public long getMaxValue() {
        return this.data.getEndTime();
    }

    public float getRatioI() {
        return this.data.getScoreK();
    }

    public float getRatioM() {
        return this.data.getScoreO();
    }

    public float getRatioH() {
        return this.data.getScoreV();
    }

    public float getRatioN() {
        return this.data.getScoreP();
    }

    public float getRatioG() {
        return this.data.getScoreI();
    }

    public long getDurationMinutes() {
        // For a format-5 report this is the 32-bit value at bytes 1392..1396 divided by 6000,
        // truncated.
        return this.data.getPrimaryCount();
    }

    public float getRatioP() {
        return this.data.getScoreR();
    }

    public long getTallyS() {
        return this.data.getCountU();
    }

    public float getRatioO() {
        return this.data.getScoreQ();
    }

    public byte[] getRawData() {
        return this.data.getData();
    }

    /**
     * Returns smoothedF, the amplitude of the first slice of waveform D.
     */
    public double getSmoothedF() {
        computeSmoothed();
        return smoothedF;
    }

    public float getDefaultY() {
        return this.data.getMaxRange();
    }

    public double getSmoothedG() {
        computeSmoothed();
        return smoothedG;
    }

    public float getDefaultW() {
        return this.data.getDefaultRatio();
    }

    public double getSmoothedH() {
        computeSmoothed();
        return smoothedH;
    }

    public String[] getRangeLabelsA() {
        return this.data.getRangeLabels();
    }

    public long[] getPackedD() {
        return this.data.getWaveformD();
    }

    public Status[] getLapStatuses() {
        return this.data.getPeriodStates();
    }

    public long[] getPackedC() {
        return this.data.getWaveformC();
    }

    public int[] getCountsA() {
        return this.data.getBucketCounts();
    }

    public double getSmoothedC() {
        computeSmoothed();
        return smoothedC;
    }

    public BigInteger getSerial() {
        return this.data.getSerialNumber();
    }

    public double getSmoothedD() {
        computeSmoothed();
        return smoothedD;
    }

    public long getRecordCount() {
        return this.data.getValueB();
    }

    public double getSmoothedE() {
        computeSmoothed();
        return smoothedE;
    }

    public long getMinValue() {
        return this.data.getValueA();
    }

    public long getStatC() {
        return this.data.getValueE();
    }

    public long getSpanValue() {
        return this.data.getIntervalB();
    }

    public float getRatioK() {
        return this.data.getScoreM();
    }

    public float getRatioF() {
        return this.data.getScoreU();
    }

    public float getRatioL() {
        return this.data.getScoreN();
    }

    public long getLevelZ() {
        return this.data.getLevelJ();
    }

    public float getRatioD() {
        return this.data.getScoreF();
    }

    public String[] getRangeLabelsB() {
        return this.data.getCategoryLabels();
    }

    public long getStatB() {
        return this.data.getValueD();
    }

    public int[] getCounts() {
        return this.data.getCombinedCounts();
    }

    /**
     * Checks if the CRC checksum is valid.
     * CRC is computed over the data without its last four bytes and should match the stored checksum.
     */
    public boolean isChecksumValid() {
        // The CRC covers the parser's getRawData, which is bytes 0..1508 for a format-5 report. It
        // is computed only on the first call, so later calls reuse that value.
        if (this.crcCache == null) {
            CRC32 crc32 = new CRC32();
            crc32.update(this.data.getRawData());
            this.crcCache = crc32.getValue();
        }

        // For a format-5 report the stored value is read unsigned, so both sides lie in 0..2^32-1
        // and can be compared as longs.
        long storedCrc = this.data.getSampleCount();
        long computedCrc = this.crcCache.longValue();

        return computedCrc == storedCrc;
    }

    public long getStartTime() {
        return this.data.getStartTime();
    }

    public boolean isLoaded() {
        // Returns false instead of throwing when the constructor rejected the buffer.
        if (this.data == null) {
            return false;
        }
        return this.data.isComplete();
    }

    public long getTallyY() {
        return this.data.getReadingA();
    }

    public long getEndOffset() {
        return this.data.getIntervalA();
    }

    public int getFormatType() {
        return formatType;
    }

    public String getNote() {
        return this.data.getName();
    }

    public long getStatA() {
        return this.data.getValueC();
    }
}
