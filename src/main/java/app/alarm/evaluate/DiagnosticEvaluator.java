/*
 * Builds one AlarmReport from a Report's integrity and system checks: a checksum compared with a
 * configured expectation, three memory CRC flags, a display overflow flag and a watchdog count
 * limit. The checks form a priority chain. Only the first CRC problem found is reported, and the
 * display and watchdog checks run only when no CRC problem is found.
 */
package app.alarm.evaluate;

import java.util.Map;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;

/**
 * Evaluate diagnostic and memory-related alarms.
 */
public class DiagnosticEvaluator {

    public AlarmReport evaluateDiagnostics(Map<String, Integer> alarmFlagRegister,
            Map<ThresholdKey, Double> configuredLimits, Report currentReport,
            Report previousReport, Report original) {
        AlarmReport alarmReport = new AlarmReport();

        // Diagnostic package CRC
        boolean diagnosticCrcIssue = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.DiagnosticPackageCRCCheck)
                && (currentReport.isChecksumValid() ? 1 : 0)
                        != configuredLimits.get(ThresholdKey.DiagnosticPackageCRCCheck);

        // The 1 or 0 from the checksum is widened to double and compared with the configured
        // value. With a limit of 1.0, an invalid checksum gives 0 != 1.0 and raises
        // DiagnosticCRCAttention; with a limit of 0.0, a valid checksum raises it instead.
        if (diagnosticCrcIssue) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.DiagnosticCRCAttention);
        } else if (AlarmUtils.isAlarmFlagSet("ParameterCRCAlarm", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.ParameterCRCAlarm);
        } else if (AlarmUtils.isAlarmFlagSet("LegalBackupCRCAlarm", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.LegalBackupCRCAlarm);
        } else if (AlarmUtils.isAlarmFlagSet("ProgramCodeCRCAlarm", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.ProgramCodeCRCAlarm);
        } else {
            // Display and system warnings
            boolean displayOverflow = AlarmUtils.isAlarmFlagSet("DisplayOverflow", currentReport, alarmFlagRegister);
            if (displayOverflow) {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.DisplayOverflowAttention);
            }

            // The count test is inclusive, so a tallyV of 5 against a limit of 5.0 raises the
            // attention. Without the key the result is false.
            boolean showWatchdogAttention = AlarmUtils.allParametersPresent(configuredLimits,
                            ThresholdKey.SystemWatchdogResetCountAttentionLimit)
                    ? currentReport.getTallyV()
                            >= configuredLimits.get(ThresholdKey.SystemWatchdogResetCountAttentionLimit)
                    : false;
            if (showWatchdogAttention) {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.SystemWatchdogResetCountAttention);
            }
        }

        return alarmReport;
    }
}
