/*
 * Checks communication activity and connection status for one report. When a previous mid report
 * is given, it computes how much three wrapping counters have grown since then. It divides each
 * growth by the elapsed whole minutes and compares that per-minute rate with a per-channel limit.
 * A set consumption bit raises each hit from attention to alarm. A separate check adds a
 * connection attention when the level reading is zero and a subtitle is present, choosing the
 * wired or wireless message by the report's note.
 */
package app.alarm.evaluate;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;
import java.util.Map;

public class CommAlarmEvaluator {
    // Difference of two readings of a 32-bit counter that may have wrapped around
    private long counterDelta(long newVal, long oldVal) {
        // Integer.MAX_VALUE*2L+2 is 2^32, one more than the largest unsigned 32-bit value. The 2L keeps the
        // arithmetic in long so it does not overflow int.
        if (newVal < oldVal) return (Integer.MAX_VALUE*2L + 2) - oldVal + newVal;
        // With no wrap, the plain difference is used. With a wrap, old 4294967290 and new 5 give
        // 4294967296 - 4294967290 + 5 = 11.
        return newVal - oldVal;
    }
    public AlarmReport evaluateCommunication(Map<String, Integer> bitmap, Map<ThresholdKey, Double>thresholds, Report report, Report lastReport, Report lastMid) {
        AlarmReport alarmReport = new AlarmReport();

        // This escalation flag is read from the BatteryConsumptionAlarm bit. It is computed once
        // and shared by all three counter checks.
        boolean BatteryEmptyAlarm = AlarmUtils.isAlarmFlagSet("BatteryConsumptionAlarm", report, bitmap);

        if (lastMid  != null) {
            double minutesPassed = (report.getStartTime() - lastMid.getStartTime())/60.0;
            // Math.round turns the elapsed minutes into a whole count; for example, 1770/60 = 29.5
            // rounds to 30. A count of zero or less skips the rate checks, which also avoids
            // dividing by zero.
            long minutesPassedLong = Math.round(minutesPassed);
            if (minutesPassedLong>0) {
                long BytesSent1count = counterDelta(report.getStatA(), lastMid.getStatA());
                long BytesSent2count = counterDelta(report.getStatB(), lastMid.getStatB());
                long BytesReceived3count = counterDelta(report.getStatC(), lastMid.getStatC());
                // Long division truncates the rate (95 over 30 minutes gives 3) before it is
                // compared with the limit.
                if (AlarmUtils.allParametersPresent(thresholds, ThresholdKey.ModuleCommTotalBytesCounterAttentionLimit) && BytesSent1count / minutesPassedLong > thresholds.get(ThresholdKey.ModuleCommTotalBytesCounterAttentionLimit)) {
                    if (BatteryEmptyAlarm) {
                        alarmReport.addMessage(AlarmType.ModuleCommTotalBytesCounterAlarm);
                        alarmReport.setStatus(Severity.ALARM);
                    } else {
                        alarmReport.addMessage(AlarmType.ModuleCommTotalBytesCounterAttention);
                        alarmReport.setStatus(Severity.ATTENTION);
                    }
                }

                if (AlarmUtils.allParametersPresent(thresholds, ThresholdKey.IRCommTotalBytesCounterAttentionLimit) && BytesSent2count / minutesPassedLong > thresholds.get(ThresholdKey.IRCommTotalBytesCounterAttentionLimit)) {
                    if (BatteryEmptyAlarm) {
                        alarmReport.addMessage(AlarmType.IRCommTotalBytesCounterAlarm);
                        alarmReport.setStatus(Severity.ALARM);
                    } else {
                        alarmReport.addMessage(AlarmType.IRCommTotalBytesCounterAttention);
                        alarmReport.setStatus(Severity.ATTENTION);
                    }
                }

                if (AlarmUtils.allParametersPresent(thresholds,ThresholdKey.WiredCommTotalBytesCounterAttentionLimit) && BytesReceived3count / minutesPassedLong > thresholds.get(ThresholdKey.WiredCommTotalBytesCounterAttentionLimit)) {
                    if (BatteryEmptyAlarm) {
                        alarmReport.addMessage(AlarmType.WiredCommTotalBytesCounterAlarm);
                        alarmReport.setStatus(Severity.ALARM);
                    } else {
                        alarmReport.addMessage(AlarmType.WiredCommTotalBytesCounterAttention);
                        alarmReport.setStatus(Severity.ATTENTION);
                    }
                }
            }
        }

        // A null or empty subtitle means no connection attention; the null check must come first,
        // since isEmpty is called on the result.
        if (report.getLevelA0() == 0 && report.getSubtitle() != null && !report.getSubtitle().isEmpty()) {
            if ("014U2005".equals(report.getNote())) { // Wireless
                alarmReport.addMessage(AlarmType.ModuleConnectionStatusWirelessAttention);
            } else {
                alarmReport.addMessage(AlarmType.ModuleConnectionStatusWiredAttention);
            }
            alarmReport.setStatus(Severity.ATTENTION);
        }

        return alarmReport;
    }
}
