package app.alarm.evaluate;

import static org.junit.Assert.assertEquals;

import app.crypto.params.Report;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import diagnostics.alarms.Severity;
import diagnostics.alarms.ThresholdKey;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class AlarmEvaluatorTest {
    // Offsets in a 1512-byte format-5 record.
    private static final int RATIO_K = 1460, RATIO_M = 1468, RATIO_Q = 1484, TALLY_U = 1496, TALLY_V = 1498;

    private final Map<String, Integer> noFlags = new HashMap<>();
    private final Map<ThresholdKey, Double> limits = new EnumMap<>(ThresholdKey.class);

    private static Report report(int[] floatOffsets, float floatValue, int tallyV) {
        return report(floatOffsets, floatValue, TALLY_V, tallyV);
    }

    private static Report report(int[] floatOffsets, float floatValue, int tallyOffset, int tally) {
        ByteBuffer buffer = ByteBuffer.allocate(1512).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(4, (short) 5);
        for (int offset : floatOffsets) {
            buffer.putFloat(offset, floatValue);
        }
        buffer.putShort(tallyOffset, (short) tally);
        return new Report(buffer.array());
    }

    private static void assertAttention(AlarmType expected, AlarmReport result) {
        assertEquals(Collections.singletonList(expected), result.getMessages());
        assertEquals(Severity.ATTENTION, result.getStatus());
    }

    @Test
    public void lowSignalNoiseRatioGivesItsOwnAttention() {
        limits.put(ThresholdKey.SignalNoiseRatioTooLowAttentionLimit, 5.0);
        Report report = report(new int[]{RATIO_Q}, 1.0f, 0);
        assertAttention(AlarmType.SignalNoiseRatioTooLowAttention,
                new FlowAlarmEvaluator().evaluateFlow(noFlags, limits, report, report, null));
    }

    @Test
    public void bothDualSlopeSidesOutOfRangeGiveCircuitAttention() {
        limits.put(ThresholdKey.Zx0DSA0AttentionLimitMax, 5.0);
        limits.put(ThresholdKey.Zx0DSA1AttentionLimitMax, 5.0);
        Report report = report(new int[]{RATIO_K, RATIO_M}, 10.0f, 0);
        assertAttention(AlarmType.DualSlopeCircuitAttention,
                new CircuitAlarmEvaluator().evaluateTemperatureAndClock(noFlags, limits, report, report, null));
    }

    @Test
    public void watchdogResetCountAtLimitGivesAttention() {
        limits.put(ThresholdKey.SystemWatchdogResetCountAttentionLimit, 3.0);
        Report report = report(new int[0], 0f, 3);
        assertAttention(AlarmType.SystemWatchdogResetCountAttention,
                new DiagnosticEvaluator().evaluateDiagnostics(noFlags, limits, report, report, null));
    }

    /** A brown-out reset count above its limit gives attention, not alarm. */
    @Test
    public void brownOutResetCountAboveLimitGivesAttention() {
        limits.put(ThresholdKey.SystemBrownOutResetCountAttentionLimit, 3.0);
        Report report = report(new int[0], 0f, TALLY_U, 4);
        assertAttention(AlarmType.SystemBrownOutResetCountAttention,
                new BatteryAlarmEvaluator().evaluateBattery(noFlags, limits, report, report, null));
    }

    /** A min tolerance without its max tolerance gives no glue finding. */
    @Test
    public void applyMinToleranceAloneGivesNoGlueFinding() {
        limits.put(ThresholdKey.TxUpApplyMinTolerance, 1.0);
        Report report = report(new int[0], 0f, 0);
        assertEquals(Collections.emptyList(),
                new SignalAlarmEvaluator().evaluateSignals(noFlags, limits, report, report, null).getMessages());
    }
}
