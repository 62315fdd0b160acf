/*
 * Checks that a set-PID command builds one request per index, each carrying one parameter's PID
 * and its encoded value. It also checks that the default reply to that request is recognised, and
 * that an index past the last value yields null.
 */
package app.reader.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.PidValue;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.Response2;
import java.util.Arrays;
import org.junit.Test;

public class SetPidCommandTest {

    @Test
    public void eachIndexSetsOnePidWithItsEncodedValue() {
        Device device = PayloadCipher.createDefaultConfig();
        SetPidCommand command = new SetPidCommand(new PidValue(MeterParameter.EnergyUnit, "3"),
                new PidValue(MeterParameter.AccumulatedVolumePulse_I, "0.5"));
        // Index 1 selects the second value, so the request carries AccumulatedVolumePulse_I and
        // 0.5 and not EnergyUnit; bytes 5 to 12 hold the PID and then the value.
        byte[] request = command.buildRequest(1, device);

        // PID 0x0024309D and the float 0.5, both little-endian.
        assertEquals("9D302400" + "0000003F", ByteUtils.toHex(Arrays.copyOfRange(request, 5, 13)));
        Response2 reply = new Response2(PayloadCipher.buildDefaultReply(request, device), device, null, null, null, 1);
        assertEquals(CommandCode.SET_PID_REPLY, reply.getCommandType());
        assertTrue(command.isSupported(reply));
        // With two values, index 2 is past the end, so no request is built.
        assertNull(command.buildRequest(2, device));
    }
}
