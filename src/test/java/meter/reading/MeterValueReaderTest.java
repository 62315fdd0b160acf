/*
 * Builds a GET_PIDS reply for the default device whose data carries an energy unit, energy and
 * volume decimal counts and raw accumulated energy and volume. It parses that reply as a Response2
 * and checks that MeterValueReader formats both values with the unit and decimals read from the
 * reply itself.
 */
package meter.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import org.junit.Test;

public class MeterValueReaderTest {

    private final Device device = PayloadCipher.createDefaultConfig();

    /**
     * A record is the PID bytes of the parameter for this device, followed by the value written by
     * ByteCodec.longToLeBytes into length bytes: one byte for the unit and decimal counts, eight
     * for the accumulated totals.
     */
    private byte[] record(MeterParameter parameter, long value, int length) {
        return ByteCodec.concat(ByteUtils.pidToBytes(PidDefinition.fromKey(parameter, device)), ByteCodec.longToLeBytes(value, length));
    }

    @Test
    public void valuesAreShownInTheUnitAndDecimalsTheReplyCarries() {
        byte[] records = ByteCodec.concat(ByteCodec.concat(record(MeterParameter.EnergyUnit, 2, 1), record(MeterParameter.EnergyDecimals, 3, 1)),
                ByteCodec.concat(record(MeterParameter.AccumulatedEnergy, 4_444_200_000L, 8), ByteCodec.concat(record(MeterParameter.VolumeDecimals, 4, 1),
                        record(MeterParameter.AccumulatedVolume, 1_500_000_000_000L, 8))));
        byte[] reply = PayloadCipher.buildReplyWithData(ByteUtils.buildCommandFrame(CommandCode.GET_PIDS), records, device);
        Response2 response = new Response2(reply, device, null, null, null, 0);

        assertTrue(response.hasExtension());
        MeterValueReader values = MeterValueReader.forDevice(response);
        // 4.4442e9 J is 1.2345 MWh, cut to three decimals; volume is in 1e-12 m3.
        assertEquals("1.234", values.readValue(MeterParameter.AccumulatedEnergy).getFormatted());
        assertEquals("1.5000", values.readValue(MeterParameter.AccumulatedVolume).getFormatted());
    }
}
