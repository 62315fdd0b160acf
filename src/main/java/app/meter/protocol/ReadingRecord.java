/*
 * Decodes one reading log record whose layout is chosen by getVersion. parse checks the version
 * and the exact length, then chains private helpers, and each helper reads a fixed block at the
 * given offset, stores it and returns the offset after it. Totals and sensor values go through
 * MeterValueReader.formatDisplay into FormattedValue objects. The float getters parse that
 * formatted text back into numbers.
 */
package app.meter.protocol;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import meter.reading.MeterValueReader;
import app.reader.format.FormattedValue;
import app.reader.format.ReadingFormatter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Reading log entry. The payload layout depends on the protocol version:
 * <ul>
 *   <li>Version1 (36 bytes): totals, range A/B, date.</li>
 *   <li>Version2 (68 bytes): totals, cooling, time A/B, range A/B, date.</li>
 *   <li>Version3 (100 bytes): as Version2, plus flow rate and power values with their counts
 *       before the date.</li>
 * </ul>
 */
public class ReadingRecord extends LogEntry {
    /**
     * These formatted values stay null until parse accepts a payload of the matching length.
     */
    private FormattedValue energyTotal;
    private FormattedValue volumeTotal;
    /**
     * parseRangeB fills timeA and timeB, and parseRangeA fills rangeA and rangeB; all four are
     * stored unformatted.
     */
    private long timeA;
    private long timeB;
    private long rangeA;
    private long rangeB;
    private FormattedValue powerA;
    /**
     * The count fields are read as signed 32-bit little-endian ints and widened to long.
     */
    private long powerCount;
    private FormattedValue powerB;
    private long powerBCount;
    private FormattedValue flowRateFiltered;
    private long flowRateFilteredCount;
    private FormattedValue flowRate;
    private long flowRateCount;
    private FormattedValue energyCooling;
    private FormattedValue volumeCooling;
    private Date date;

    ReadingRecord(byte[] payload, Device device, SonoDeviceConfiguration config, ReadingFormatter formatter) {
        super(payload, device, config, formatter);
    }

    /**
     * Reads cooling energy, then cooling volume, 8 bytes each, at bytes 16-31 in Version2 and
     * Version3.
     */
    private int parseCooling(byte[] payload, int offset) {
        byte[] tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long energy = ByteCodec.readUInt64(tempBuf).longValue();
        tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long volume = ByteCodec.readUInt64(tempBuf).longValue();
        energyCooling = MeterValueReader.formatDisplay(source, MeterParameter.AccumulatedEnergyCooling, (double) energy, null);
        volumeCooling = MeterValueReader.formatDisplay(source, MeterParameter.AccumulatedVolumeCooling, (double) volume, null);
        return offset;
    }

    /**
     * Reads the 4-byte seconds value that ends every layout, at offset 32, 64 or 96 for Version1,
     * 2 and 3.
     */
    private int parseDate(byte[] payload, int offset) {
        final byte[] tempBuf = new byte[4];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        // Seconds are scaled to the milliseconds Date expects, so 1 becomes 1000 ms after the
        // epoch.
        date = new Date(ByteCodec.readUInt32(tempBuf) * 1000L);
        return offset;
    }

    /**
     * Always the first block, at offset 0: total energy in bytes 0-7 and total volume in bytes
     * 8-15.
     */
    private int parseTotals(byte[] payload, int offset) {
        byte[] tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long energy = ByteCodec.readUInt64(tempBuf).longValue();
        tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long volume = ByteCodec.readUInt64(tempBuf).longValue();
        energyTotal = MeterValueReader.formatDisplay(source, MeterParameter.AccumulatedEnergy, (double) energy, null);
        volumeTotal = MeterValueReader.formatDisplay(source, MeterParameter.AccumulatedVolume, (double) volume, null);
        return offset;
    }

    /**
     * Flow rate + power sensors fields.
     */
    private int parseFlowAndPower(byte[] payload, int offset) {
        // The block is four pairs of a 4-byte float and a 4-byte count, 32 bytes in all, which is
        // bytes 64-95 in Version3. The two buffers are reused because each pair is consumed before
        // the next copy.
        byte[] tempBuf = new byte[4];
        byte[] tempBuf2 = new byte[4];

        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        System.arraycopy(payload, offset, tempBuf2, 0, tempBuf2.length);
        offset += tempBuf2.length;

        // The first pair fills flowRate and flowRateCount, the second flowRateFiltered and its
        // count, the third powerA and powerCount, and the fourth powerB and powerBCount.
        this.flowRate = MeterValueReader.formatDisplay(source, MeterParameter.FlowRateFiltered, (double) ByteCodec.readFloatLe(tempBuf), null);
        this.flowRateCount = ByteBuffer.wrap(tempBuf2).order(ByteOrder.LITTLE_ENDIAN).getInt();

        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        System.arraycopy(payload, offset, tempBuf2, 0, tempBuf2.length);
        offset += tempBuf2.length;
        this.flowRateFiltered = MeterValueReader.formatDisplay(source, MeterParameter.FlowRateFiltered, (double) ByteCodec.readFloatLe(tempBuf), null);
        this.flowRateFilteredCount = ByteBuffer.wrap(tempBuf2).order(ByteOrder.LITTLE_ENDIAN).getInt();

        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        System.arraycopy(payload, offset, tempBuf2, 0, tempBuf2.length);
        offset += tempBuf2.length;

        powerA = MeterValueReader.formatDisplay(source, MeterParameter.PowerFiltered, (double) ByteCodec.readFloatLe(tempBuf), null);
        powerCount = ByteBuffer.wrap(tempBuf2).order(ByteOrder.LITTLE_ENDIAN).getInt();

        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        System.arraycopy(payload, offset, tempBuf2, 0, tempBuf2.length);
        offset += tempBuf2.length;

        powerB = MeterValueReader.formatDisplay(source, MeterParameter.PowerFiltered, (double) ByteCodec.readFloatLe(tempBuf), null);
        powerBCount = ByteBuffer.wrap(tempBuf2).order(ByteOrder.LITTLE_ENDIAN).getInt();

        return offset;
    }

    /**
     * Read range A and range B (u64 each).
     *
     * @param payload payload
     * @param offset  offset
     * @return new offset
     */
    private int parseRangeA(byte[] payload, int offset) {
        // In Version1 this block sits at bytes 16-31, and in Version2 and Version3 at bytes 48-63.
        byte[] tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long rangeA = ByteCodec.readUInt64(tempBuf).longValue();
        tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long rangeB = ByteCodec.readUInt64(tempBuf).longValue();
        this.rangeA = rangeA;
        this.rangeB = rangeB;
        return offset;
    }

    /**
     * Read time A and time B (u64 each).
     *
     * @param payload payload
     * @param offset  offset
     * @return new offset
     */
    private int parseRangeB(byte[] payload, int offset) {
        // Only Version2 and Version3 call this, at bytes 32-47 after the cooling block.
        byte[] tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long timeA = ByteCodec.readUInt64(tempBuf).longValue();
        tempBuf = new byte[8];
        System.arraycopy(payload, offset, tempBuf, 0, tempBuf.length);
        offset += tempBuf.length;
        long timeB = ByteCodec.readUInt64(tempBuf).longValue();
        this.timeA = timeA;
        this.timeB = timeB;
        return offset;
    }

    public String getPowerBText() {
        return powerB.getFormatted();
    }

    public long getPowerCount() {
        return powerCount;
    }

    /**
     * Parses the formatted text with Float.valueOf, so the result keeps the formatter's rounding
     * and throws NumberFormatException if the text is not a plain number.
     */
    public float getPowerAValue() {
        return Float.valueOf(powerA.getFormatted());
    }

    public String getPowerAText() {
        return powerA.getFormatted();
    }

    public long getTimeA() {
        return timeA;
    }

    public long getTimeB() {
        return timeB;
    }

    public long getRangeA() {
        return rangeA;
    }

    public long getRangeB() {
        return rangeB;
    }

    @Override
    public void parse(byte[] payload) {
        // If the version is unset or not one of the three, the record stays unparsed with every
        // field at its default.
        if (getVersion() == null || (!getVersion().equals(ProtocolVersion.Version1) && !getVersion().equals(ProtocolVersion.Version2) && !getVersion().equals(ProtocolVersion.Version3))) {
            return;
        }
        // The length must match exactly: 16+16+4 = 36 for Version1, 16*4+4 = 68 for Version2, and
        // 68+32 = 100 for Version3.
        if (getVersion().equals(ProtocolVersion.Version1) && payload.length != 36) {
            return;
        }
        if (getVersion().equals(ProtocolVersion.Version2) && payload.length != 68) {
            return;
        }
        if (getVersion().equals(ProtocolVersion.Version3) && payload.length != 100) {
            return;
        }
        if (getVersion().equals(ProtocolVersion.Version1)) {
            // Nested calls run innermost first, and each one takes the offset returned by the call
            // inside it: totals 0-16, range 16-32, date 32-36. Changing the nesting order shifts
            // every block.
            parseDate(payload, parseRangeA(payload, parseTotals(payload, 0)));
        } else if (getVersion().equals(ProtocolVersion.Version2)) {
            // Version2 order: totals at 0, cooling at 16, time at 32, range at 48, date at 64.
            parseDate(payload, parseRangeA(payload, parseRangeB(payload, parseCooling(payload, parseTotals(payload, 0)))));
        } else if (getVersion().equals(ProtocolVersion.Version3)) {
            // Version3 adds flow and power at 64-96, between range and date, which moves the date
            // to 96.
            parseDate(payload, parseFlowAndPower(payload, parseRangeA(payload, parseRangeB(payload, parseCooling(payload, parseTotals(payload, 0))))));
        }
    }

    /**
     * Cooling fields are set only for Version2 and Version3, and flow and power fields only for
     * Version3. Their Value and Text getters need such a record, or they dereference null.
     */
    public FormattedValue getEnergyCooling() {
        return energyCooling;
    }

    public float getEnergyCoolingValue() {
        return Float.valueOf(energyCooling.getFormatted());
    }

    public FormattedValue getVolumeCooling() {
        return volumeCooling;
    }

    public float getVolumeCoolingValue() {
        return Float.valueOf(volumeCooling.getFormatted());
    }

    public Date getDate() {
        return date;
    }

    public FormattedValue getEnergyTotal() {
        return energyTotal;
    }

    public float getEnergyTotalValue() {
        return Float.valueOf(energyTotal.getFormatted());
    }

    public FormattedValue getVolumeTotal() {
        return volumeTotal;
    }

    public float getVolumeTotalValue() {
        return Float.valueOf(volumeTotal.getFormatted());
    }

    public long getFlowRateFilteredCount() {
        return flowRateFilteredCount;
    }

    public float getFlowRateFilteredValue() {
        return Float.valueOf(flowRateFiltered.getFormatted());
    }

    public String getFlowRateFilteredText() {
        return flowRateFiltered.getFormatted();
    }

    public long getFlowRateCount() {
        return flowRateCount;
    }

    public float getFlowRateValue() {
        return Float.valueOf(flowRate.getFormatted());
    }

    public String getFlowRateText() {
        return flowRate.getFormatted();
    }

    public long getPowerBCount() {
        return powerBCount;
    }

    public float getPowerBValue() {
        return Float.valueOf(powerB.getFormatted());
    }
}
