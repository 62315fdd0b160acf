/*
 * Decodes one daily-log record from a meter's raw byte payload and keeps the values as fields that
 * Gson can serialize. The constructor walks the payload with a shared cursor, index[0], reading
 * each field whose bit is set in mask in LogFieldBit bit order, and then a trailing timestamp.
 * getFloat, getInteger and getLong each read little-endian bytes at the cursor and advance it.
 * Values are converted as they are read: energy and flow into the caller's units, volume and power
 * by fixed divisors, and error bits into text. equals and hashCode cover every exposed field.
 */
package app.meter.log;

import android.content.Context;

import com.obronex.sonoapp.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.director.bits.AlarmBits;
import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;

import java.io.Serializable;
import java.util.Calendar;

public class LogItem implements Serializable {
    private final double CUBIC_METRES_PER_SECOND_TO_CUBIC_METRES_PER_HOUR = 3600;
    /**
     * Divisor for power, minimum power and maximum power; for example, 1500 read from the payload
     * becomes 1.5.
     */
    private final double W_TO_KW = 1000;
    @SerializedName("energy")
    @Expose
    private double energy;
    @SerializedName("volume")
    @Expose
    private double volume;
    @SerializedName("flowRate")
    @Expose
    private double flowRate;
    @SerializedName("power")
    @Expose
    private double power;
    @SerializedName("returnTemperature")
    @Expose
    private double returnTemperature;
    @SerializedName("supplyTemperature")
    @Expose
    private double supplyTemperature;
    @SerializedName("minimumDifferenceTemperature")
    @Expose
    private double minimumDifferenceTemperature;
    @SerializedName("minimumDifferenceTemperatureTimestamp")
    @Expose
    private long minimumDifferenceTemperatureTimestamp;
    @SerializedName("maximumDifferenceTemperature")
    @Expose
    private double maximumDifferenceTemperature;
    @SerializedName("maximumDifferenceTemperatureTimestamp")
    @Expose
    private long maximumDifferenceTemperatureTimestamp;
    @SerializedName("minimumFlowRate")
    @Expose
    private double minimumFlowRate;
    @SerializedName("minimumFlowRateTimestamp")
    @Expose
    private long minimumFlowRateTimestamp;
    @SerializedName("maximumFlowRate")
    @Expose
    private double maximumFlowRate;
    @SerializedName("maximumFlowRateTimestamp")
    @Expose
    private long maximumFlowRateTimestamp;
    /**
     * Starts empty rather than null, so equals and hashCode can call its methods when ERRORS is
     * absent from the mask.
     */
    @SerializedName("errorCodes")
    @Expose
    private String errorCodes = "";
    @SerializedName("minimumPower")
    @Expose
    private double minimumPower;
    @SerializedName("minimumPowerTimestamp")
    @Expose
    private long minimumPowerTimestamp;
    @SerializedName("maximumPower")
    @Expose
    private double maximumPower;
    @SerializedName("maximumPowerTimestamp")
    @Expose
    private long maximumPowerTimestamp;
    @SerializedName("logTimestamp")
    @Expose
    private long logTimestamp;
    /**
     * Kept so readers can tell which fields were decoded; an unset bit leaves its field at 0 (or
     * "" for errorCodes), which looks the same as a real zero reading.
     */
    @SerializedName("mask")
    @Expose
    private final int mask;
    /**
     * Stored as enum names, not enum values; the constructor calls name() on both arguments, so
     * neither may be null.
     */
    @SerializedName("energyUnit")
    @Expose
    private String energyUnit;
    @SerializedName("flowRateUnit")
    @Expose
    private String flowRateUnit;

    /**
     * index is a one-element array used as an in/out cursor: on entry index[0] is where this
     * record starts, and on return it points past the bytes consumed, so a caller can decode
     * back-to-back records by passing the same array again. context is used only for the no-errors
     * text in the ERRORS branch.
     */
    public LogItem(Context context, byte[] data, int[] index, int mask, EnergyUnit energyUnit, FlowRateUnit flowRateUnit) {
        this.mask = mask;
        this.energyUnit = energyUnit.name();
        this.flowRateUnit = flowRateUnit.name();
        // ENERGY
        if (((mask >> LogFieldBit.ENERGY.getBit()) & 0x01) == 1 && data.length >= index[0] + 8) {
            long lEnergy = getLong(data, index);
            // Treats the 8-byte value as joules and converts it into the caller's energy unit.
            energy = EnergyUnit.fromUnitToUnit(lEnergy, EnergyUnit.J, energyUnit);
        }
        // VOLUME
        if (((mask >> LogFieldBit.VOLUME.getBit()) & 0x01) == 1 && data.length >= index[0] + 8) {
            // Divides the raw 8-byte integer by 10^12; a raw 2,500,000,000,000 gives 2.5.
            volume = (double) (getLong(data, index)) / 1E12;
        }
        // FLOW
        if (((mask >> LogFieldBit.FLOW.getBit()) & 0x01) == 1 && data.length >= index[0] + 4) {
            float fFlow = getFloat(data, index);
            // Treats the float as cubic metres per second and converts it into the caller's flow
            // unit; the minimum and maximum flow blocks below do the same.
            flowRate = FlowRateUnit.fromUnitToUnit(fFlow, FlowRateUnit.CUBIC_METRES_PER_SECOND, flowRateUnit);
        }
        // POWER
        if (((mask >> LogFieldBit.POWER.getBit()) & 0x01) == 1 && data.length >= index[0] + 4) {
            float fPower = getFloat(data, index);
            power = fPower / W_TO_KW;
        }
        // RETURN_TEMPERATURE
        if (((mask >> LogFieldBit.RETURN_TEMPERATURE.getBit()) & 0x01) == 1 && data.length >= index[0] + 4) {
            float fReturnTemperature = getFloat(data, index);
            returnTemperature = fReturnTemperature;
        }
        // SUPPLY_TEMPERATURE
        if (((mask >> LogFieldBit.SUPPLY_TEMPERATURE.getBit()) & 0x01) == 1 && data.length >= index[0] + 4) {
            float fSupplyTemperature = getFloat(data, index);
            supplyTemperature = fSupplyTemperature;
        }
        // MINIMUM_DIFFERENCE_TEMPERATURE
        if (((mask >> LogFieldBit.MINIMUM_DIFFERENCE_TEMPERATURE.getBit()) & 0x01) == 1 && data.length >= index[0] + 4 + 4) {
            float fMinimumDifferenceTemperature = getFloat(data, index);
            minimumDifferenceTemperature = fMinimumDifferenceTemperature;
            minimumDifferenceTemperatureTimestamp = getInteger(data, index);
        }
        // MAXIMUM_DIFFERENCE_TEMPERATURE
        if (((mask >> LogFieldBit.MAXIMUM_DIFFERENCE_TEMPERATURE.getBit()) & 0x01) == 1 && data.length >= index[0] + 4 + 4) {
            float fMaximumDifferenceTemperature = getFloat(data, index);
            maximumDifferenceTemperature = fMaximumDifferenceTemperature;
            maximumDifferenceTemperatureTimestamp = getInteger(data, index);
        }
        // MINIMUM_FLOW
        if (((mask >> LogFieldBit.MINIMUM_FLOW.getBit()) & 0x01) == 1 && data.length >= index[0] + 4 + 4) {
            float fMinimumFlowRate = getFloat(data, index);
            minimumFlowRate = FlowRateUnit.fromUnitToUnit(fMinimumFlowRate, FlowRateUnit.CUBIC_METRES_PER_SECOND, flowRateUnit);
            minimumFlowRateTimestamp = getInteger(data, index);
        }
        // MAXIMUM_FLOW
        if (((mask >> LogFieldBit.MAXIMUM_FLOW.getBit()) & 0x01) == 1 && data.length >= index[0] + 4 + 4) {
            float fMaximumFlowRate = getFloat(data, index);
            maximumFlowRate = FlowRateUnit.fromUnitToUnit(fMaximumFlowRate, FlowRateUnit.CUBIC_METRES_PER_SECOND, flowRateUnit);
            maximumFlowRateTimestamp = getInteger(data, index);
        }
        // ERRORS
        if (((mask >> LogFieldBit.ERRORS.getBit()) & 0x01) == 1 && data.length >= index[0] + 4) {
            // Passes the 32-bit word to AlarmBits, which renders it as text, along with the
            // localized no-errors string from context.
            int iError = getInteger(data, index);
            AlarmBits alarmBits = new AlarmBits(iError);
            errorCodes = alarmBits.alarmRepresentation(context.getString(R.string.no_errors));
        }
        // MINIMUM_POWER
        if (((mask >> LogFieldBit.MINIMUM_POWER.getBit()) & 0x01) == 1 && data.length >= index[0] + 4 + 4) {
            float fMinimumPower = getFloat(data, index);
            minimumPower = fMinimumPower / W_TO_KW;
            minimumPowerTimestamp = getInteger(data, index);
        }
        // MAXIMUM_POWER
        if (((mask >> LogFieldBit.MAXIMUM_POWER.getBit()) & 0x01) == 1 && data.length >= index[0] + 4 + 4) {
            float fMaximumPower = getFloat(data, index);
            maximumPower = fMaximumPower / W_TO_KW;
            maximumPowerTimestamp = getInteger(data, index);
        }
        // TIMESTAMP
        if (data.length >= index[0] + 4) {
            logTimestamp = getInteger(data, index);
            // logTimestamp is already a long here, so the multiply cannot overflow int; the value
            // read is a signed int, so a set top bit gives a negative time.
            logTimestamp *= 1000; // convert to milliseconds
            Calendar calendar = Calendar.getInstance();
            // Adds the default zone's raw offset and the daylight offset in effect now, not at the
            // logged time; for example, 1,000 seconds becomes 1,000,000 ms, plus 3,600,000 in a
            // zone one hour ahead of UTC with no daylight saving.
            logTimestamp += calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        }
    }

    /**
     * Byte i is shifted left by 8*i, so the first byte is least significant: bytes 00 00 80 3F
     * form 0x3F800000, which Float.intBitsToFloat reads as 1.0. There is no bounds check here; the
     * constructor's length tests guard each call.
     */
    private float getFloat(byte[] data, int[] index) {
        long retVal = 0;

        for (int i = 0; i < 4; i++) {
            retVal += ((long) (data[index[0] + i] & 0xFF)) << (8 * i);
        }
        index[0] = index[0] + 4;
        return Float.intBitsToFloat((int) retVal);
    }

    /**
     * Uses the same little-endian assembly as getFloat; the cast keeps the low 32 bits, so bytes
     * FF FF FF FF give -1.
     */
    private int getInteger(byte[] data, int[] index) {
        long retVal = 0;

        for (int i = 0; i < 4; i++) {
            retVal += ((long) (data[index[0] + i] & 0xFF)) << (8 * i);
        }
        index[0] = index[0] + 4;
        return (int) retVal;
    }

    /**
     * Reads eight bytes, least significant first; a last byte of 0x80 or more sets the sign bit,
     * so the result is negative.
     */
    private long getLong(byte[] data, int[] index) {
        long retVal = 0;

        for (int i = 0; i < 8; i++) {
            retVal += ((long) (data[index[0] + i] & 0xFF)) << (8 * i);
        }
        index[0] = index[0] + 8;
        return retVal;
    }

    /**
     * Compares every serialized field, including mask and both unit names; Double.compare counts
     * NaN as equal to itself and 0.0 as unequal to -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogItem logItem = (LogItem) o;

        if (logTimestamp != logItem.logTimestamp) return false;
        if (energy != logItem.energy) return false;
        if (Double.compare(logItem.volume, volume) != 0) return false;
        if (Double.compare(logItem.flowRate, flowRate) != 0) return false;
        if (Double.compare(logItem.power, power) != 0) return false;
        if (Double.compare(logItem.returnTemperature, returnTemperature) != 0) return false;
        if (Double.compare(logItem.supplyTemperature, supplyTemperature) != 0) return false;
        if (Double.compare(logItem.minimumDifferenceTemperature, minimumDifferenceTemperature) != 0)
            return false;
        if (minimumDifferenceTemperatureTimestamp != logItem.minimumDifferenceTemperatureTimestamp)
            return false;
        if (Double.compare(logItem.maximumDifferenceTemperature, maximumDifferenceTemperature) != 0)
            return false;
        if (maximumDifferenceTemperatureTimestamp != logItem.maximumDifferenceTemperatureTimestamp)
            return false;
        if (Double.compare(logItem.minimumFlowRate, minimumFlowRate) != 0) return false;
        if (minimumFlowRateTimestamp != logItem.minimumFlowRateTimestamp) return false;
        if (Double.compare(logItem.maximumFlowRate, maximumFlowRate) != 0) return false;
        if (maximumFlowRateTimestamp != logItem.maximumFlowRateTimestamp) return false;
        if (!errorCodes.equals(logItem.errorCodes)) return false;
        if (Double.compare(logItem.minimumPower, minimumPower) != 0) return false;
        if (minimumPowerTimestamp != logItem.minimumPowerTimestamp) return false;
        if (Double.compare(logItem.maximumPower, maximumPower) != 0) return false;
        if (maximumPowerTimestamp != logItem.maximumPowerTimestamp) return false;
        if (mask != logItem.mask) return false;
        if (!energyUnit.equals(logItem.energyUnit)) return false;
        return flowRateUnit.equals(logItem.flowRateUnit);

    }

    public double getEnergy() {
        return energy;
    }

    public String getErrorCodes() {
        return errorCodes;
    }

    public double getFlowRate() {
        return flowRate;
    }

    public long getLogTimestamp() {
        return logTimestamp;
    }

    public int getMask() {
        return mask;
    }

    public double getMaximumDifferenceTemperature() {
        return maximumDifferenceTemperature;
    }

    public long getMaximumDifferenceTemperatureTimestamp() {
        return maximumDifferenceTemperatureTimestamp;
    }

    public double getMaximumFlowRate() {
        return maximumFlowRate;
    }

    public long getMaximumFlowRateTimestamp() {
        return maximumFlowRateTimestamp;
    }

    public double getMaximumPower() {
        return maximumPower;
    }

    public long getMaximumPowerTimestamp() {
        return maximumPowerTimestamp;
    }

    public double getMinimumDifferenceTemperature() {
        return minimumDifferenceTemperature;
    }

    public long getMinimumDifferenceTemperatureTimestamp() {
        return minimumDifferenceTemperatureTimestamp;
    }

    public double getMinimumFlowRate() {
        return minimumFlowRate;
    }

    public long getMinimumFlowRateTimestamp() {
        return minimumFlowRateTimestamp;
    }

    public double getMinimumPower() {
        return minimumPower;
    }

    public long getMinimumPowerTimestamp() {
        return minimumPowerTimestamp;
    }

    public double getPower() {
        return power;
    }

    public double getReturnTemperature() {
        return returnTemperature;
    }

    public double getSupplyTemperature() {
        return supplyTemperature;
    }

    public double getVolume() {
        return volume;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, starting from 17. Each double adds the low 32 bits of
        // its bit pattern, with 0.0 mapped to 0; each long is folded by XORing its high and low
        // halves.
        int result;
        long temp;
        result = 31 * 17 + (int) (logTimestamp ^ (logTimestamp >>> 32));
        temp = energy != 0.0d ? Double.doubleToLongBits(energy) : 0L;
        result = 31 * result + (int) temp;
        temp = volume != 0.0d ? Double.doubleToLongBits(volume) : 0L;
        result = 31 * result + (int) temp;
        temp = flowRate != 0.0d ? Double.doubleToLongBits(flowRate) : 0L;
        result = 31 * result + (int) temp;
        temp = power != 0.0d ? Double.doubleToLongBits(power) : 0L;
        result = 31 * result + (int) temp;
        temp = returnTemperature != 0.0d ? Double.doubleToLongBits(returnTemperature) : 0L;
        result = 31 * result + (int) temp;
        temp = supplyTemperature != 0.0d ? Double.doubleToLongBits(supplyTemperature) : 0L;
        result = 31 * result + (int) temp;
        temp = minimumDifferenceTemperature != 0.0d ? Double.doubleToLongBits(minimumDifferenceTemperature) : 0L;
        result = 31 * result + (int) temp;
        result = 31 * result + (int) (minimumDifferenceTemperatureTimestamp ^ (minimumDifferenceTemperatureTimestamp >>> 32));
        temp = maximumDifferenceTemperature != 0.0d ? Double.doubleToLongBits(maximumDifferenceTemperature) : 0L;
        result = 31 * result + (int) temp;
        result = 31 * result + (int) (maximumDifferenceTemperatureTimestamp ^ (maximumDifferenceTemperatureTimestamp >>> 32));
        temp = minimumFlowRate != 0.0d ? Double.doubleToLongBits(minimumFlowRate) : 0L;
        result = 31 * result + (int) temp;
        result = 31 * result + (int) (minimumFlowRateTimestamp ^ (minimumFlowRateTimestamp >>> 32));
        temp = maximumFlowRate != 0.0d ? Double.doubleToLongBits(maximumFlowRate) : 0L;
        result = 31 * result + (int) temp;
        result = 31 * result + (int) (maximumFlowRateTimestamp ^ (maximumFlowRateTimestamp >>> 32));
        result = 31 * result + errorCodes.hashCode();
        temp = minimumPower != 0.0d ? Double.doubleToLongBits(minimumPower) : 0L;
        result = 31 * result + (int) temp;
        result = 31 * result + (int) (minimumPowerTimestamp ^ (minimumPowerTimestamp >>> 32));
        temp = maximumPower != 0.0d ? Double.doubleToLongBits(maximumPower) : 0L;
        result = 31 * result + (int) temp;
        result = 31 * result + (int) (maximumPowerTimestamp ^ (maximumPowerTimestamp >>> 32));
        result = 31 * result + (mask ^ (mask >>> 16));
        result = 31 * result + energyUnit.hashCode();
        result = 31 * result + flowRateUnit.hashCode();
        return result;
    }
}
