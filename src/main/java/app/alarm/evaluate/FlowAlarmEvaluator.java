/*
 * Evaluates flow and measurement conditions for one report, using the previous report and the
 * thresholds, and collects every hit into one AlarmReport. Alarm bits, found through the
 * name-to-bit map, are reported directly. Derived conditions come from report values and limits:
 * high flow, empty pipe, air bubbles, low signal-to-noise or high noise, enclosure temperature and
 * humidity rise. The empty-pipe result and the RxSignalMissingAlarm bit are worked out first and
 * reused: they raise empty-pipe and air-bubble hits to alarm and suppress the noise checks. A
 * missing threshold key turns a derived check off instead of failing.
 */
package app.alarm.evaluate;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;
import java.util.Map;

public class FlowAlarmEvaluator {

    public AlarmReport evaluateFlow(Map<String, Integer> bitmap, Map<ThresholdKey, Double> thresholds, Report report, Report lastReport, Report lastMid) {
        AlarmReport alarmReport = new AlarmReport();

        // The FlowRateHighAlarm bit outranks the computed attention, so at most one flow-rate
        // message is added.
        boolean flowAttention = AlarmUtils.exceedsLimit(report.getRatioF(), thresholds, ThresholdKey.FlowRateHighAttentionLimit);
        if (AlarmUtils.isAlarmFlagSet("FlowRateHighAlarm", report, bitmap) ) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.FlowRateHighAlarm);
        } else if (flowAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.FlowRateHighAttention);
        }
        // The bits below are independent. Each set bit adds its own message, all at alarm severity
        // except the legal warning.
        if (AlarmUtils.isAlarmFlagSet("ReverseFlowAlarm", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.ReverseFlowAlarm);
        }

        if (AlarmUtils.isAlarmFlagSet("DeltaTError", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.DeltaTError);
        }
        if (AlarmUtils.isAlarmFlagSet("TemperatureInhibitAccumulation", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.TemperatureInhibitAccumulation);
        }

        if (AlarmUtils.isAlarmFlagSet("DifferenceTemperatureAlarmNegative", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.DifferenceTemperatureAlarmNegative);
        }
        if (AlarmUtils.isAlarmFlagSet("DifferenceTemperatureAlarmHigh", report, bitmap)) {
            alarmReport.setStatus(Severity.ALARM);
            alarmReport.addMessage(AlarmType.DifferenceTemperatureAlarmHigh);
        }
        if (AlarmUtils.isAlarmFlagSet("DifferenceTemperatureLegalWarning", report, bitmap)) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.DifferenceTemperatureLegalWarning);
        }

        boolean isEmptyPipe;
        boolean rxSignalMissing = AlarmUtils.isAlarmFlagSet("RxSignalMissingAlarm", report, bitmap);
        // Empty pipe is tested only when SignalAlarmEvaluator reports the down or up receive
        // signal missing. Both smoothed values must then grow beyond the previous report's value
        // times the factor; for example, factor 1.5 and previous 100 need more than 150.
        // lastReport is dereferenced here, so it must not be null on this path.
        if(SignalAlarmEvaluator.isRxDownSignalMissing(thresholds, report) || SignalAlarmEvaluator.isRxUpSignalMissing(thresholds, report)) {
            if(AlarmUtils.allParametersPresent(thresholds, ThresholdKey.EmptyPipeFactor)) {
                Double emptyPipeFactor = thresholds.get(ThresholdKey.EmptyPipeFactor);
                isEmptyPipe = (report.getSmoothedE() > (lastReport.getSmoothedE() * emptyPipeFactor)) && (report.getSmoothedH() > (lastReport.getSmoothedH() * emptyPipeFactor));
            } else {
                isEmptyPipe = false;
            }
        } else {
            isEmptyPipe = false;
        }
        if (isEmptyPipe) {
            // A set RxSignalMissingAlarm bit turns the hit into an alarm; otherwise it stays an
            // attention. The same rule applies to air bubbles below.
            if(rxSignalMissing) {
                alarmReport.setStatus(Severity.ALARM);
                alarmReport.addMessage(AlarmType.EmptyPipeAlarm);
            } else {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.EmptyPipeAttention);
            }
        }

        boolean isAirBubbles;
        // All eight distance factors and both limits must be present, otherwise no air-bubble
        // check is done.
        if(AlarmUtils.allParametersPresent(thresholds, ThresholdKey.RequiredsqHistData,
                                            ThresholdKey.HistDataFactorArray_1, ThresholdKey.HistDataFactorArray_2, ThresholdKey.HistDataFactorArray_3, ThresholdKey.HistDataFactorArray_4,
                                            ThresholdKey.HistDataFactorArray_5, ThresholdKey.HistDataFactorArray_6, ThresholdKey.HistDataFactorArray_7, ThresholdKey.HistDataFactorArray_8, ThresholdKey.AirbubblesInPipeAttentionLimit)) {
            int[] counts1 = report.getBucketsA();
            double sqHistData = 0;
            for (int i : counts1) {
                sqHistData += i;
            }
            // The histogram sum must exceed the required amount of data before its shape is
            // judged. With fewer than two bins, nothing is left once the first bin is dropped.
            if(sqHistData>thresholds.get(ThresholdKey.RequiredsqHistData)) {

                // Check if the array is valid
                if (counts1.length < 2) { isAirBubbles = false; } else {
                    // Find the array section from the second value to the end
                    int[] valuesArray = java.util.Arrays.copyOfRange(counts1, 1, counts1.length);

                    // Find the index of the highest value in the valuesArray
                    int HIndex = 0;
                    // Starting from Integer.MIN_VALUE makes the first bin win at once. The <=
                    // comparison means a tie moves HIndex to the last bin holding the maximum.
                    int highestValue = Integer.MIN_VALUE;
                    for (int i = 0; i < valuesArray.length; i++) {
                        if (highestValue <= valuesArray[i]) {
                            highestValue = valuesArray[i];
                            HIndex = i;
                        }
                    }

                    // Create the distanceArray to represent distances from HIndex
                    int[] distanceArray = new int[valuesArray.length];
                    // The peak and its two direct neighbours all get distance 1, so the central
                    // part spans up to three bins. Every other bin gets its absolute offset from
                    // the peak.
                    distanceArray[HIndex] = 1;
                    for (int i = 0; i < distanceArray.length; i++) {
                        if (i < HIndex) {
                            distanceArray[i] = HIndex - i;
                        } else if (i > HIndex) {
                            distanceArray[i] = i - HIndex;
                        }
                    }

                    // Create the intermediateArray by multiplying valuesArray by the corresponding threshold factor
                    double[] intermediateArray = new double[valuesArray.length];
                    for (int i = 0; i < intermediateArray.length; i++) {
                        int distance = distanceArray[i];
                        double factor = 0.0; // Default factor if not in HistDataFactorArray
                        // Offsets above 8 keep factor 0, so those bins add nothing to either part.
                        switch (distance) {
                            case 1: factor = thresholds.get(ThresholdKey.HistDataFactorArray_1); break;
                            case 2: factor = thresholds.get(ThresholdKey.HistDataFactorArray_2); break;
                            case 3: factor = thresholds.get(ThresholdKey.HistDataFactorArray_3); break;
                            case 4: factor = thresholds.get(ThresholdKey.HistDataFactorArray_4); break;
                            case 5: factor = thresholds.get(ThresholdKey.HistDataFactorArray_5); break;
                            case 6: factor = thresholds.get(ThresholdKey.HistDataFactorArray_6); break;
                            case 7: factor = thresholds.get(ThresholdKey.HistDataFactorArray_7); break;
                            case 8: factor = thresholds.get(ThresholdKey.HistDataFactorArray_8); break;
                        }
                        intermediateArray[i] = valuesArray[i] * factor;
                    }

                    // Calculate the sum of the central and distant parts and check the percentage against the critical limit
                    double centralPart = 0, distantPart = 0;
                    // For example, values {0,5,20,10,2} put the peak at index 2, with distances
                    // {2,1,1,1,2}. With factors 1 and 1, the central part is 35 and the distant
                    // part 2, so 2/37 gives about 5.4 percent.
                    for (int i = 0; i < distanceArray.length; i++) {
                        if (distanceArray[i] == 1) {
                            centralPart += intermediateArray[i];
                        } else {
                            distantPart += intermediateArray[i];
                        }
                    }

                    // If every weighted bin is zero, this is 0/0, which gives NaN, and the
                    // comparison below is false.
                    double percentageOutsideCentralPart = (distantPart / (distantPart + centralPart)) * 100;
                    isAirBubbles = percentageOutsideCentralPart>thresholds.get(ThresholdKey.AirbubblesInPipeAttentionLimit);
                }
            } else {isAirBubbles = false;}
        } else {isAirBubbles = false;}
        if (isAirBubbles) {
            if(rxSignalMissing) {
                alarmReport.setStatus(Severity.ALARM);
                alarmReport.addMessage(AlarmType.AirbubblesInPipeAlarm);
            } else {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.AirbubblesInPipeAttention);
            }
        }

        // Both values are computed up front, but the noise messages are considered only when
        // neither an empty pipe nor the rx-missing bit was found. The SignalNoiseRatioTooLow bit
        // then outranks the low-ratio attention, which outranks the noise-level attention.
        boolean noiseLevelLimit = AlarmUtils.isBelowLimit(report.getRatioQ(), thresholds, ThresholdKey.SignalNoiseRatioTooLowAttentionLimit);
        boolean NoiseLevelAttention = AlarmUtils.exceedsLimit(report.getRatioR(), thresholds, ThresholdKey.NoiseLevelAttentionLimit);
        if (!isEmptyPipe && !rxSignalMissing) {
            if (AlarmUtils.isAlarmFlagSet("SignalNoiseRatioTooLow", report, bitmap)) {
                alarmReport.setStatus(Severity.ALARM);
                alarmReport.addMessage(AlarmType.SignalNoiseRatioTooLow);
            }
            else if (noiseLevelLimit) {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.SignalNoiseRatioTooLowAttention);
            } else if (NoiseLevelAttention) {
                alarmReport.setStatus(Severity.ATTENTION);
                alarmReport.addMessage(AlarmType.NoiseLevelAttention);
            }
        }

        // getRatioI is compared with two separate keys, and each hit adds its own attention.
        boolean EnclosureTemperatureLowAttention = AlarmUtils.isBelowLimit(report.getRatioI(), thresholds, ThresholdKey.EnclosureTemperatureLowAttention);
        if (EnclosureTemperatureLowAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.EnclosureTemperatureLowAttention);
        }
        boolean EnclosureTemperatureHighAttention = AlarmUtils.exceedsLimit(report.getRatioI(), thresholds, ThresholdKey.EnclosureTemperatureHighAttention);
        if (EnclosureTemperatureHighAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.EnclosureTemperatureHighAttention);
        }

        boolean HumidityLevelMediumAttention;
        if(AlarmUtils.allParametersPresent(thresholds, ThresholdKey.HumidityLevelMediumAttentionLimit)) {
            // This flags a rise: the current Y tally must exceed the previous report's tally plus
            // the limit, so 40 + 5 needs more than 45. lastReport must not be null when the key is
            // present.
            HumidityLevelMediumAttention = (report.getTallyY()) > (lastReport.getTallyY() + thresholds.get(ThresholdKey.HumidityLevelMediumAttentionLimit));
        } else {HumidityLevelMediumAttention=false;}
        if (HumidityLevelMediumAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.HumidityLevelMediumAttention);
        }

        boolean HumidityLevelHighAttention;
        if(AlarmUtils.allParametersPresent(thresholds, ThresholdKey.HumidityLevelHighAttentionLimit)) {
            // This is checked independently of the medium rule, so a rise beyond both limits adds
            // both messages.
            HumidityLevelHighAttention = (report.getTallyY()) > (lastReport.getTallyY() + thresholds.get(ThresholdKey.HumidityLevelHighAttentionLimit));
        } else {HumidityLevelHighAttention=false;}
        if (HumidityLevelHighAttention) {
            alarmReport.setStatus(Severity.ATTENTION);
            alarmReport.addMessage(AlarmType.HumidityLevelHighAttention);
        }

        return alarmReport;
    }
}
