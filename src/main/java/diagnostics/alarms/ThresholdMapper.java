package diagnostics.alarms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static utility class mapping threshold configurations to single threshold-value pairs
 * for a given layout, meter and low/high setting
 */
public class ThresholdMapper {

    /**
     * When several matching configs share a ThresholdKey, the last one in list order wins. An
     * empty list or no match gives an empty map.
     */
    public static Map<ThresholdKey, Double> getThresholds(List<AlarmConfig> config, int layout, char meter, String lowHigh) {
        Map<ThresholdKey, Double> thresholds = new HashMap<>();

        for (AlarmConfig alarm : config) {
            if (alarm.supportsConfiguration(layout, meter, lowHigh)) {
                thresholds.put(alarm.getThreshold(), alarm.getValue());
            }
        }

        return thresholds;
    }

}
