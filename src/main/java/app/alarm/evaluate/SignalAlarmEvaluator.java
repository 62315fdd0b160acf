/*
 * Builds one AlarmReport for a Report's receive-signal and transmit-cable checks from register
 * flags, smoothed readings A to H and configured limits. The stages run in order: cable faults per
 * direction, then a glue-degradation check per direction that compares smoothed C and F with the
 * previous report, then receive-signal missing or low messages. The last stage depends on the
 * earlier ones through the report status. The two static helpers supply that stage's
 * missing-signal tests.
 */
package app.alarm.evaluate;

import java.util.Map;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;

/**
 * Evaluate signal strength and cable issues.
 */
public class SignalAlarmEvaluator {

    /**
     * The down direction tests smoothed B against the missing limit. How a missing key is treated
     * is decided by AlarmUtils.isBelowLimit.
     */
    static boolean isRxDownSignalMissing(Map<ThresholdKey, Double> configuredLimits,
            Report current) {
        return AlarmUtils.isBelowLimit(
                current.getSmoothedB(),
                configuredLimits,
                ThresholdKey.RxDownSignalMissingAttentionLimit);
    }

    /**
     * This is the up counterpart of the helper above, reading smoothed A instead of B.
     */
    static boolean isRxUpSignalMissing(Map<ThresholdKey, Double> configuredLimits,
            Report current) {
        return AlarmUtils.isBelowLimit(
                current.getSmoothedA(),
                configuredLimits,
                ThresholdKey.RxUpSignalMissingAttentionLimit);
    }

    /**
     * Evaluate RX/TX signal and cable issues.
     */
    public AlarmReport evaluateSignals(Map<String, Integer> alarmFlagRegister,
            Map<ThresholdKey, Double> configuredLimits, Report currentReport,
            Report previousReport, Report original) {
        AlarmReport alarmReport = new AlarmReport();

        // These two register flags steer severity later. rxSignalMissing gates the cable messages,
        // and together with rxSignalLevelLow it raises glue and receive messages from ATTENTION to
        // ALARM.
        boolean rxSignalMissing = AlarmUtils.isAlarmFlagSet("RxSignalMissingAlarm", currentReport, alarmFlagRegister);
        boolean rxSignalLevelLow = AlarmUtils.isAlarmFlagSet("RxSignalLevelLow", currentReport, alarmFlagRegister);

        boolean upstreamTransducerCableAlarm = AlarmUtils.isAlarmFlagSet(
                "UpstreamTransducerCableAlarm", currentReport, alarmFlagRegister);
        boolean downstreamTransducerCableAlarm = AlarmUtils.isAlarmFlagSet(
                "DownstreamTransducerCableAlarm", currentReport, alarmFlagRegister);

        // These stay false unless the tail gate below passes, so a failed gate leaves every
        // upstream cable result false.
        boolean txUpCableShortedAlarm = false;
        boolean txUpConnectorOpenAlarm = false;
        boolean txUpCableOpenAlarm = false;

        // Smoothed E below the tail limit opens the upstream cable checks; otherwise smoothed C is
        // not examined at all.
        if (AlarmUtils.isBelowLimit(
                currentReport.getSmoothedE(),
                configuredLimits,
                ThresholdKey.TxTailCableIssueAttentionLimit)) {
            double currC = currentReport.getSmoothedC();
            txUpCableShortedAlarm = AlarmUtils.exceedsLimit(
                    currC,
                    configuredLimits,
                    ThresholdKey.TxCableShortedAttentionLimitMin);
            // The connector-open and cable-open tests each need C to pass both a min and a max
            // check, while cable-shorted needs only a min check. Nothing here stops these windows
            // from overlapping; the message chain below picks one.
            txUpConnectorOpenAlarm = AlarmUtils.exceedsLimit(
                    currC,
                    configuredLimits,
                    ThresholdKey.TxConnectorOpenAttentionLimitMin)
                    && AlarmUtils.isBelowLimit(
                            currC,
                            configuredLimits,
                            ThresholdKey.TxConnectorOpenAttentionLimitMax);
            txUpCableOpenAlarm = AlarmUtils.exceedsLimit(
                    currC,
                    configuredLimits,
                    ThresholdKey.TxCableOpenAttentionLimitMin)
                    && AlarmUtils.isBelowLimit(
                            currC,
                            configuredLimits,
                            ThresholdKey.TxCableOpenAttentionLimitMax);
        }

        boolean txDownCableShortedAlarm = false;
        boolean txDownConnectorOpenAlarm = false;
        boolean txDownCableOpenAlarm = false;

        if (AlarmUtils.isBelowLimit(
                currentReport.getSmoothedH(),
                configuredLimits,
                ThresholdKey.TxTailCableIssueAttentionLimit)) {
            // Downstream mirrors upstream, gated by smoothed H against the same tail limit. It
            // tests smoothed F against the same shared keys.
            double smoothedF = currentReport.getSmoothedF();
            txDownCableShortedAlarm = AlarmUtils.exceedsLimit(
                    smoothedF,
                    configuredLimits,
                    ThresholdKey.TxCableShortedAttentionLimitMin);
            txDownConnectorOpenAlarm = AlarmUtils.exceedsLimit(
                    smoothedF,
                    configuredLimits,
                    ThresholdKey.TxConnectorOpenAttentionLimitMin)
                    && AlarmUtils.isBelowLimit(
                            smoothedF,
                            configuredLimits,
                            ThresholdKey.TxConnectorOpenAttentionLimitMax);
            txDownCableOpenAlarm = AlarmUtils.exceedsLimit(
                    smoothedF,
                    configuredLimits,
                    ThresholdKey.TxCableOpenAttentionLimitMin)
                    && AlarmUtils.isBelowLimit(
                            smoothedF,
                            configuredLimits,
                            ThresholdKey.TxCableOpenAttentionLimitMax);
        }

        // Cable messages need the RxSignalMissingAlarm flag; without it the cable results above
        // are ignored. Within each direction only the first true case, in the order shorted, open,
        // connector open, transducer flag, adds a message, so this block adds at most one message
        // per direction.
        if (rxSignalMissing) {
            // The upstream cable message is raised by the downstream flag and vice versa
            if (txUpCableShortedAlarm) {
                alarmReport.addMessage(AlarmType.TxUpCableShortedAlarm);
                alarmReport.setStatus(Severity.ALARM);
            } else if (txUpCableOpenAlarm) {
                alarmReport.addMessage(AlarmType.TxUpCableOpenAlarm);
                alarmReport.setStatus(Severity.ALARM);
            } else if (txUpConnectorOpenAlarm) {
                alarmReport.addMessage(AlarmType.TxUpConnectorOpenAlarm);
                alarmReport.setStatus(Severity.ALARM);
            } else if (downstreamTransducerCableAlarm) {
                alarmReport.addMessage(AlarmType.UpstreamTransducerCableAlarm);
                alarmReport.setStatus(Severity.ALARM);
            }

            // The downstream chain runs independently of the upstream one, so both directions can
            // add a message in one call.
            if (txDownCableShortedAlarm) {
                alarmReport.addMessage(AlarmType.TxDownCableShortedAlarm);
                alarmReport.setStatus(Severity.ALARM);
            } else if (txDownCableOpenAlarm) {
                alarmReport.addMessage(AlarmType.TxDownCableOpenAlarm);
                alarmReport.setStatus(Severity.ALARM);
            } else if (txDownConnectorOpenAlarm) {
                alarmReport.addMessage(AlarmType.TxDownConnectorOpenAlarm);
                alarmReport.setStatus(Severity.ALARM);
            } else if (upstreamTransducerCableAlarm) {
                alarmReport.addMessage(AlarmType.DownstreamTransducerCableAlarm);
                alarmReport.setStatus(Severity.ALARM);
            }
        }

        // When the tolerance key is present, C must have risen by more than the tolerance since
        // the previous report. With a previous value of 10.0 and a tolerance of 1.5, a current
        // 11.6 passes and 11.5 does not. previousReport is dereferenced here, so it must be
        // non-null whenever the key is present.
        boolean txUpDegradedAdhesiveGlueIssue = AlarmUtils.allParametersPresent(
                configuredLimits, ThresholdKey.TxUpApplyMaxTolerance)
                ? currentReport.getSmoothedC() > previousReport.getSmoothedC() + configuredLimits.get(ThresholdKey.TxUpApplyMaxTolerance)
                : false;
        // The rise alone is not enough; smoothed D must also pass exceedsLimit for the glue limit.
        if (txUpDegradedAdhesiveGlueIssue
                && AlarmUtils.exceedsLimit(currentReport.getSmoothedD(), configuredLimits, ThresholdKey.TxUpDegradedAdhesiveGlueLimit)) {
            // Either receive flag raises the glue finding to ALARM; with neither flag it stays
            // ATTENTION.
            if (rxSignalMissing || rxSignalLevelLow) {
                alarmReport.setStatus(Severity.ALARM);
                alarmReport.addMessage(AlarmType.TxUpDegradedAdhesiveGlueAlarm);
            } else {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.TxUpDegradedAdhesiveGlueAttention);
            }
        }

        // This is the downstream counterpart: it compares smoothed F with the previous report,
        // then smoothed G with its glue limit.
        boolean txDownDegradedAdhesiveGlueIssue = AlarmUtils.allParametersPresent(
                configuredLimits, ThresholdKey.TxDownApplyMaxTolerance)
                ? currentReport.getSmoothedF() > previousReport.getSmoothedF() + configuredLimits.get(ThresholdKey.TxDownApplyMaxTolerance)
                : false;
        if (txDownDegradedAdhesiveGlueIssue
                && AlarmUtils.exceedsLimit(currentReport.getSmoothedG(), configuredLimits, ThresholdKey.TxDownDegradedAdhesiveGlueLimit)) {
            if (rxSignalMissing || rxSignalLevelLow) {
                alarmReport.setStatus(Severity.ALARM);
                alarmReport.addMessage(AlarmType.TxDownDegradedAdhesiveGlueAlarm);
            } else {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.TxDownDegradedAdhesiveGlueAttention);
            }
        }

        // Rx signal condition messages
        if (alarmReport.getStatus() == Severity.OK) {
            // This stage is reached only while the status is still OK, so a cable or glue finding
            // above leaves the receive signals unreported in this call.
            boolean rxUpSignalMissing = isRxUpSignalMissing(configuredLimits, currentReport);
            boolean rxDownSignalMissing = isRxDownSignalMissing(configuredLimits, currentReport);
            boolean rxUpSignalLow = AlarmUtils.isBelowLimit(
                    currentReport.getSmoothedA(),
                    configuredLimits,
                    ThresholdKey.RxUpSignalLowAttentionLimit);
            boolean rxDownSignalLow = AlarmUtils.isBelowLimit(
                    currentReport.getSmoothedB(),
                    configuredLimits,
                    ThresholdKey.RxDownSignalLowAttentionLimit);
            // Missing outranks low: when any missing test or flag holds, low readings are not
            // reported even if they are true.
            if (rxUpSignalMissing || rxDownSignalMissing || rxSignalMissing) {
                // The register flag, not the readings, chooses ALARM; the readings only choose the
                // message. One side missing names that side, and both sides missing, or neither
                // with only the flag set, gives RxSignalMissingAlarm.
                if (rxSignalMissing) {
                    if (rxUpSignalMissing && !rxDownSignalMissing) {
                        alarmReport.addMessage(AlarmType.RxUpSignalMissingAlarm);
                    } else if (!rxUpSignalMissing && rxDownSignalMissing) {
                        alarmReport.addMessage(AlarmType.RxDownSignalMissingAlarm);
                    } else {
                        alarmReport.addMessage(AlarmType.RxSignalMissingAlarm);
                    }
                    alarmReport.setStatus(Severity.ALARM);
                } else {
                    // Without the flag, at least one reading is missing here, so the generic
                    // attention message means both sides are missing.
                    if (rxUpSignalMissing && !rxDownSignalMissing) {
                        alarmReport.addMessage(AlarmType.RxUpSignalMissingAttention);
                    } else if (!rxUpSignalMissing && rxDownSignalMissing) {
                        alarmReport.addMessage(AlarmType.RxDownSignalMissingAttention);
                    } else {
                        alarmReport.addMessage(AlarmType.RxSignalMissingAttention);
                    }
                    alarmReport.setStatus(Severity.ATTENTION);
                }
            } else if (rxUpSignalLow || rxDownSignalLow || rxSignalLevelLow) {
                // Low levels follow the same rule. With the flag set, only smoothed A low gives
                // RxUpSignalLevelLowAlarm, while both low or the flag alone gives
                // RxSignalLevelLowAlarm.
                if (rxSignalLevelLow) {
                    if (rxUpSignalLow && !rxDownSignalLow) {
                        alarmReport.addMessage(AlarmType.RxUpSignalLevelLowAlarm);
                    } else if (!rxUpSignalLow && rxDownSignalLow) {
                        alarmReport.addMessage(AlarmType.RxDownSignalLowAlarm);
                    } else {
                        alarmReport.addMessage(AlarmType.RxSignalLevelLowAlarm);
                    }
                    alarmReport.setStatus(Severity.ALARM);
                } else {
                    if (rxUpSignalLow && !rxDownSignalLow) {
                        alarmReport.addMessage(AlarmType.RxUpSignalLowAttention);
                    } else if (!rxUpSignalLow && rxDownSignalLow) {
                        alarmReport.addMessage(AlarmType.RxDownSignalLowAttention);
                    } else {
                        alarmReport.addMessage(AlarmType.RxSignalLevelLowAttention);
                    }
                    alarmReport.setStatus(Severity.ATTENTION);
                }
            }
        }

        return alarmReport;
    }
}
