/*
 * Static helpers for the alarm evaluators. Limit checks look the limit up in the thresholds map.
 * Flag checks find an alarm's bit position by name and test that bit in the report's serial. A
 * missing key or name makes each check return false.
 */
package app.alarm.evaluate;

import app.crypto.params.Report;
import diagnostics.alarms.ThresholdKey;
import java.util.Map;

public class AlarmUtils {

    public static boolean allParametersPresent(Map<ThresholdKey, Double> thresholds, ThresholdKey... keys) {
        for (ThresholdKey key : keys) {
            if (thresholds.get(key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Comparisons are strict, so a value equal to the limit does not count as a hit.
     */
    public static boolean exceedsLimit(double value, Map<ThresholdKey, Double> thresholds, ThresholdKey key) {
        return allParametersPresent(thresholds, key) && value > thresholds.get(key);
    }

    public static boolean isBelowLimit(double value, Map<ThresholdKey, Double> thresholds, ThresholdKey key) {
        return allParametersPresent(thresholds, key) && value < thresholds.get(key);
    }

    public static boolean isBitSet(Report report, Integer id) {
        return report.getSerial().testBit(id);
    }

    public static boolean isAlarmFlagSet(String alarmName, Report report, Map<String, Integer> bitmap) {
        return bitmap.containsKey(alarmName) && isBitSet(report, bitmap.get(alarmName));
    }
}
