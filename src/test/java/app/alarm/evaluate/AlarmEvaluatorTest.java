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
    private static final int RATIO_K = 1460, RATIO_M = 1468, RATIO_Q = 1484, TALLY_V = 1498;

    private final Map<String, Integer> noFlags = new HashMap<>();
    private final Map<ThresholdKey, Double> limits = new EnumMap<>(ThresholdKey.class);

    private static Report report(int[] floatOffsets, float floatValue, int tallyV) {
        ByteBuffer buffer = ByteBuffer.allocate(1512).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(4, (short) 5);
        for (int offset : floatOffsets) {
            buffer.putFloat(offset, floatValue);
        }
        buffer.putShort(TALLY_V, (short) tallyV);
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
}
