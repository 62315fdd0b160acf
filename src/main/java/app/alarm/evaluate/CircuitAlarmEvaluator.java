/*
 * Builds one AlarmReport for a single Report's measurement circuits. It compares converter ratios
 * M and N, dual-slope ratios K and M, and tallies V and X with optional configured min/max limits,
 * and looks up named flags through AlarmUtils.isAlarmFlagSet. In each range-checked group a set
 * flag gives an ALARM-severity message, and otherwise an out-of-range reading gives an
 * ATTENTION-severity message. Supply and return temperature defects depend on flags alone. Every
 * group writes into the same report in a fixed order, so one call can add several messages and set
 * the status several times.
 */
package app.alarm.evaluate;

import java.util.Map;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;

/**
 * Evaluate temperature, clock, and flow circuit limit alarms.
 */
public class CircuitAlarmEvaluator {

    /**
     * Groups run one after another with no early return, so a flag or limit breach in one group
     * never skips the checks of later groups.
     */
    public AlarmReport evaluateTemperatureAndClock(Map<String, Integer> alarmFlagRegister,
            Map<ThresholdKey, Double> configuredLimits, Report currentReport,
            Report previousReport, Report original) {
        // Returned with no addMessage call made when no flag is set and no reading breaches a
        // present limit.
        AlarmReport alarmReport = new AlarmReport();

        // A/D→R converter range
        boolean r0OutOfRangeMax = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.AdcToRScaleA0AttentionLimitMax)
                && currentReport.getRatioM() > configuredLimits.get(ThresholdKey.AdcToRScaleA0AttentionLimitMax);
        // Each bound is compared only when allParametersPresent accepts its key, so a missing max
        // still lets the min test apply, and the reverse. Comparisons are strict: with a max of
        // 100.0, a ratioM of 100 is in range and 101 is not.
        boolean r0OutOfRangeMin = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.AdcToRScaleA0AttentionLimitMin)
                && currentReport.getRatioM() < configuredLimits.get(ThresholdKey.AdcToRScaleA0AttentionLimitMin);
        // A breach of either bound marks that converter as out of range. The A0 and A1 results are
        // kept apart so the branches below can tell which converter failed.
        boolean r0OutOfRange = r0OutOfRangeMax || r0OutOfRangeMin;

        boolean r1OutOfRangeMax = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.AdcToRScaleA1AttentionLimitMax)
                && currentReport.getRatioN() > configuredLimits.get(ThresholdKey.AdcToRScaleA1AttentionLimitMax);
        boolean r1OutOfRangeMin = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.AdcToRScaleA1AttentionLimitMin)
                && currentReport.getRatioN() < configuredLimits.get(ThresholdKey.AdcToRScaleA1AttentionLimitMin);
        boolean r1OutOfRange = r1OutOfRangeMax || r1OutOfRangeMin;

        // Temperature circuit alarms
        if (AlarmUtils.isAlarmFlagSet("TemperatureCircuitAlarm", currentReport, alarmFlagRegister)) {
            // Exactly one converter out of range names that converter. Both out, or neither out
            // while the circuit flag is set, falls back to the generic circuit message; for
            // example, r0 true and r1 false gives AdcToRScaleA0Alarm.
            if (r0OutOfRange && !r1OutOfRange) {
                alarmReport.addMessage(AlarmType.AdcToRScaleA0Alarm);
            } else if (!r0OutOfRange && r1OutOfRange) {
                alarmReport.addMessage(AlarmType.AdcToRScaleA1Alarm);
            } else {
                alarmReport.addMessage(AlarmType.TemperatureCircuitAlarm);
            }
            // ALARM is set whichever of the three messages was chosen, because the flag decides
            // severity and the ranges only pick the message.
            alarmReport.setStatus(Severity.ALARM);
        } else if (r0OutOfRange || r1OutOfRange) {
            // This branch is reached only without the circuit flag, so at least one converter is
            // out of range here. The same one-versus-both rule picks the attention message, and
            // both out gives TemperatureCircuitAttention.
            if (r0OutOfRange && !r1OutOfRange) {
                alarmReport.addMessage(AlarmType.AdcToRScaleA0Attention);
            } else if (!r0OutOfRange && r1OutOfRange) {
                alarmReport.addMessage(AlarmType.AdcToRScaleA1Attention);
            } else {
                alarmReport.addMessage(AlarmType.TemperatureCircuitAttention);
            }
            alarmReport.setStatus(Severity.ATTENTION);
        }

        // Dual slope circuit limits
        boolean dsa0DefectMax = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.Zx0DSA0AttentionLimitMax)
                && currentReport.getRatioK() > configuredLimits.get(ThresholdKey.Zx0DSA0AttentionLimitMax);
        boolean dsa0DefectMin = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.Zx0DSA0AttentionLimitMin)
                && currentReport.getRatioK() < configuredLimits.get(ThresholdKey.Zx0DSA0AttentionLimitMin);
        boolean dsa0Defect = dsa0DefectMax || dsa0DefectMin;

        // This pair reads getRatioM, the same value tested against the A0 converter limits above,
        // so one ratioM reading can feed both the converter result and the dual-slope result.
        boolean dsa1DefectMax = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.Zx0DSA1AttentionLimitMax)
                && currentReport.getRatioM() > configuredLimits.get(ThresholdKey.Zx0DSA1AttentionLimitMax);
        boolean dsa1DefectMin = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.Zx0DSA1AttentionLimitMin)
                && currentReport.getRatioM() < configuredLimits.get(ThresholdKey.Zx0DSA1AttentionLimitMin);
        boolean dsa1Defect = dsa1DefectMax || dsa1DefectMin;

        // This follows the converter pattern: the DualSlopeCircuitAlarm flag selects ALARM, and
        // the two defect results only choose which message is added.
        if (AlarmUtils.isAlarmFlagSet("DualSlopeCircuitAlarm", currentReport, alarmFlagRegister)) {
            if (dsa0Defect && !dsa1Defect) {
                alarmReport.addMessage(AlarmType.Zx0DSA0Alarm);
            } else if (!dsa0Defect && dsa1Defect) {
                alarmReport.addMessage(AlarmType.Zx0DSA1Alarm);
            } else {
                alarmReport.addMessage(AlarmType.DualSlopeCircuitAlarm);
            }
            alarmReport.setStatus(Severity.ALARM);
        } else if (dsa0Defect || dsa1Defect) {
            if (dsa0Defect && !dsa1Defect) {
                alarmReport.addMessage(AlarmType.Zx0DSA0Attention);
            } else if (!dsa0Defect && dsa1Defect) {
                alarmReport.addMessage(AlarmType.Zx0DSA1Attention);
            } else {
                alarmReport.addMessage(AlarmType.DualSlopeCircuitAttention);
            }
            alarmReport.setStatus(Severity.ATTENTION);
        }

        // Main clock deviation
        boolean mainClockDeviationMax = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.MainClockDeviationAttentionLimitMax)
                && currentReport.getTallyV() > configuredLimits.get(ThresholdKey.MainClockDeviationAttentionLimitMax);
        boolean mainClockDeviationMin = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.MainClockDeviationAttentionLimitMin)
                && currentReport.getTallyV() < configuredLimits.get(ThresholdKey.MainClockDeviationAttentionLimitMin);
        // The comparisons are strict here as well, so a tallyV equal to either limit is not a
        // deviation.
        boolean mainClockDeviation = mainClockDeviationMax || mainClockDeviationMin;

        // The flag takes precedence: a set flag reports MainClockDeviationAlarm even when tallyV
        // is inside its limits, and the attention message is then not added.
        if (AlarmUtils.isAlarmFlagSet("MainClockDeviationAlarm", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.MainClockDeviationAlarm);
        } else if (mainClockDeviation) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.MainClockDeviationAttention);
        }

        // RCO clock deviation alarm
        if (AlarmUtils.isAlarmFlagSet("RCOClockDeviationAlarm", currentReport, alarmFlagRegister)) {
            // This flag has no limit counterpart and sets ATTENTION rather than ALARM.
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.RCOClockDeviationAlarm);
        }

        // Flow circuit operation point
        boolean dischargeParamMax = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.FlowCircuirOperationpointAttentionLimitMax)
                && currentReport.getTallyX() > configuredLimits.get(ThresholdKey.FlowCircuirOperationpointAttentionLimitMax);
        boolean dischargeParamMin = AlarmUtils.allParametersPresent(configuredLimits, ThresholdKey.FlowCircuirOperationpointAttentionLimitMin)
                && currentReport.getTallyX() < configuredLimits.get(ThresholdKey.FlowCircuirOperationpointAttentionLimitMin);
        // Tally X is compared with the FlowCircuirOperationpoint limits; a breach without the
        // matching flag gives the attention message below.
        boolean dischargeParameter = dischargeParamMax || dischargeParamMin;

        if (AlarmUtils.isAlarmFlagSet("FlowCircuirOperationpointAlarm", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.FlowCircuirOperationpointAlarm);
        } else if (dischargeParameter) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.FlowCircuirOperationpointAttention);
        }

        // Supply temperature defects and circuit alarms
        if (AlarmUtils.isAlarmFlagSet("TemperatureSupplyDefectShort", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureSupplyDefectShort);
        }

        // The supply and return checks are independent ifs, so each set flag adds its own message.
        // For example, short and open flags both set add both messages.
        if (AlarmUtils.isAlarmFlagSet("TemperatureSupplyDefectOpen", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureSupplyDefectOpen);
        }

        if (AlarmUtils.isAlarmFlagSet("TemperatureSupplyCircuitAlarmLow", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureSupplyCircuitAlarmLow);
        }

        if (AlarmUtils.isAlarmFlagSet("TemperatureSupplyCircuitAlarmHigh", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureSupplyCircuitAlarmHigh);
        }

        // Return temperature defects and circuit alarms
        if (AlarmUtils.isAlarmFlagSet("TemperatureReturnDefectShort", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureReturnDefectShort);
        }

        if (AlarmUtils.isAlarmFlagSet("TemperatureReturnDefectOpen", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureReturnDefectOpen);
        }

        if (AlarmUtils.isAlarmFlagSet("TemperatureReturnCircuitAlarmLow", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureReturnCircuitAlarmLow);
        }

        if (AlarmUtils.isAlarmFlagSet("TemperatureReturnCircuitAlarmHigh", currentReport, alarmFlagRegister)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureReturnCircuitAlarmHigh);
        }

        return alarmReport;
    }
}
