/*
 * Holds one configured alarm threshold, read from JSON by Gson through the exposed fields, plus
 * the layout IDs, meter sizes and low/high settings it applies to. supportsConfiguration matches a
 * device only when all three lists contain its value. ThresholdMapper uses it to pick which
 * thresholds apply.
 */
package diagnostics.alarms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Configured alarm threshold. StructLayouts (int[]) and Meters (char[]) can be specified
 */
public class AlarmConfig {

    /**
     * Key under which ThresholdMapper stores this entry's value.
     */
    @Expose
    @SerializedName("threshold")
    private ThresholdKey threshold;

    @Expose
    @SerializedName("value")
    private double value;

    /**
     * Each of the three arrays must be non-null before any supports check, because the loops
     * iterate them directly.
     */
    @Expose
    @SerializedName("struct_layout_ids")
    private int[] structLayoutIds;

    @Expose
    @SerializedName("meter_sizes")
    private char[] meterSizes;

    @Expose
    @SerializedName("low_high")
    private String[] lowHigh;

    /**
     * The arrays are stored by reference, so later changes by the caller show through.
     */
    public AlarmConfig(ThresholdKey threshold, double value, int[] structLayoutIds, char[] meterSizes, String[] lowHigh) {
        this.threshold = threshold;
        this.value = value;
        this.structLayoutIds = structLayoutIds;
        this.meterSizes = meterSizes;
        this.lowHigh = lowHigh;
    }

    public String[] getLowHigh() {
        return lowHigh;
    }

    public char[] getMeterSizes() {
        return meterSizes;
    }

    public int[] getStructLayoutIds() {
        return structLayoutIds;
    }

    public ThresholdKey getThreshold() {
        return threshold;
    }

    public double getValue() {
        return value;
    }

    /**
     * This short-circuits, so the meter and low/high lists are not scanned once the layout fails.
     */
    public boolean supportsConfiguration(int id, char meter, String lowHigh) {
        return supportsLayout(id) && supportsMeter(meter) && supportsLowHigh(lowHigh);
    }

    /**
     * This is a linear scan; an empty array matches nothing and returns false.
     */
    public boolean supportsLayout(int id) {
        for (int testId : this.structLayoutIds) {
            if (testId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching uses equals, so it is case-sensitive.
     */
    public boolean supportsLowHigh(String id) {
        for (String testID : this.lowHigh) {
            if (testID.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean supportsMeter(char meter) {
        for (char testMeter : this.meterSizes) {
            if (testMeter == meter) {
                return true;
            }
        }
        return false;
    }

}
