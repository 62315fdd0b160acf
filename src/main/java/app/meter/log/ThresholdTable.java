/*
 * Pairs a list of alarm thresholds with a modification time, both exposed to Gson under the same
 * names as the fields.
 */
package app.meter.log;

import diagnostics.alarms.AlarmConfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThresholdTable {

    @Expose
    @SerializedName("thresholds")
    private final List<AlarmConfig> thresholds;

    @Expose
    @SerializedName("modifiedTime")
    private final long modifiedTime;

    public ThresholdTable(List<AlarmConfig> thresholds, long modifiedTime) {
        // Stores the given list reference as is, so later changes to that list show through
        // getThresholds.
        this.thresholds = thresholds;
        this.modifiedTime = modifiedTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public List<AlarmConfig> getThresholds() {
        return thresholds;
    }
}
