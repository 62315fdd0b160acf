/*
 * Derives battery and power conditions for one report into a new AlarmReport. Each of these checks
 * can add a message with its severity: a temperature-histogram share check, alarm bits looked up
 * by name through the bitmap, a voltage reading under a limit, and a brown-out reset count over a
 * limit. The blocks run in a fixed order and are independent, except where an else-if gives one
 * message priority over another.
 */
package app.alarm.evaluate;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;
import java.util.Map;

public class BatteryAlarmEvaluator {

    public AlarmReport evaluateBattery(Map<String, Integer> bitmap, Map<ThresholdKey, Double> thresholds, Report report, Report lastReport, Report lastMid) {
        AlarmReport alarmReport = new AlarmReport();

        if(AlarmUtils.allParametersPresent(thresholds, ThresholdKey.BatteryTemperatureMediumBinFrom, ThresholdKey.BatteryTemperatureMediumBinTo, ThresholdKey.BatteryTemperatureHighBinFrom, ThresholdKey.BatteryTemperatureHighBinTo, ThresholdKey.BatteryAverageTemperatureLimit)) {
            int[] temperatureCounts = report.getCountsA();
            // Threshold bin numbers are one-based, so subtracting 1 turns them into array indices;
            // for example, bins 2..2 and 3..4 become indices 1..1 and 2..3.
            int mediumFrom = thresholds.get(ThresholdKey.BatteryTemperatureMediumBinFrom).intValue() - 1;
            int mediumTo = thresholds.get(ThresholdKey.BatteryTemperatureMediumBinTo).intValue() - 1;
            int highFrom = thresholds.get(ThresholdKey.BatteryTemperatureHighBinFrom).intValue() - 1;
            int highTo = thresholds.get(ThresholdKey.BatteryTemperatureHighBinTo).intValue() - 1;
            double mediumCount = 0, highCount = 0, total = 0, percentage1, percentage2;

            for (int i = 0; i < temperatureCounts.length; i++) {
                total += temperatureCounts[i];
                // The total covers every bin, not only the two ranges. If the ranges overlap, a
                // shared bin counts only as medium because of the else-if.
                if (i >= mediumFrom && i <= mediumTo) {
                    mediumCount += temperatureCounts[i];
                } else if (i >= highFrom && i <= highTo) {
                    highCount += temperatureCounts[i];
                }
            }

            // With no counts at all, both divisions give NaN, the comparison below is false and
            // nothing is added.
            percentage1 = mediumCount / total;
            percentage2 = highCount / total;

            boolean firstRangeHigher, criticalAttention1;

            // The combined share is taken as a percentage. For example, counts {10,20,30,40} with
            // the ranges above give 0.2 and 0.7, so 90 is compared with the limit; since 0.2 <
            // 0.7, the high-range message is chosen.
            criticalAttention1 = ((percentage1 + percentage2) * 100) > thresholds.get(ThresholdKey.BatteryAverageTemperatureLimit);
            firstRangeHigher = percentage1 >= percentage2;

            if (criticalAttention1) {
                if (firstRangeHigher) {
                    alarmReport.setStatus(Severity.ATTENTION);
                    alarmReport.addMessage(AlarmType.BatteryAverageTemperaturMediumAttention);
                } else {
                    alarmReport.setStatus(Severity.ATTENTION);
                    alarmReport.addMessage(AlarmType.BatteryAverageTemperaturHighAttention);
                }
            }
        }

        // Empty takes priority over low, so at most one of the two is reported; the consumption
        // bit is checked separately.
        if (AlarmUtils.isAlarmFlagSet("BatteryEmptyAlarm", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.BatteryEmptyAlarm);
        } else if (AlarmUtils.isAlarmFlagSet("BatteryLowAlarm", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.BatteryLowAlarm);
        }
        if (AlarmUtils.isAlarmFlagSet("BatteryConsumptionAlarm", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.BatteryConsumptionAlarm);
        }

        boolean BatteryVoltageLevelAttention = AlarmUtils.isBelowLimit(report.getTallyS(), thresholds, ThresholdKey.BatteryVoltageLevelAttentionLimit);

        // The voltage alarm bit outranks the computed attention from the S tally being under its
        // limit.
        if (AlarmUtils.isAlarmFlagSet("BatteryVoltageLevelAlarm", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.BatteryVoltageLevelAlarm);
        } else if (BatteryVoltageLevelAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.BatteryVoltageLowAttention);
        }

        boolean SystemBrownOutResetCountAttention = AlarmUtils.exceedsLimit(report.getTallyU(), thresholds, ThresholdKey.SystemBrownOutResetCountAttentionLimit);
        if (SystemBrownOutResetCountAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.SystemBrownOutResetCountAttention);
        }

        return alarmReport;
    }
}
