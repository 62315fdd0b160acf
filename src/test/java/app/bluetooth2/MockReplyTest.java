/*
 * Checks that the simulated meter in PayloadCipher answers request frames with replies that
 * Response2 can parse. reply builds the answer with a fresh default configuration and parses it
 * against the meter field. The three tests cover the protocol-version reply, a multi-PID reply and
 * a single-PID reply.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.ProtocolVersion;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import org.junit.Test;

/**
 * The simulated meter answers the session's request frames, as MockBluetoothDevice.send passes
 * them on, with replies that the session reads back.
 */
public class MockReplyTest {
    private final Device meter = PayloadCipher.createDefaultConfig();

    private Response2 reply(byte[] request) {
        // The reply is built against its own default configuration, but parsed with the shared
        // meter; both come from createDefaultConfig. The last argument is left null.
        return new Response2(PayloadCipher.buildDefaultReply(request, PayloadCipher.createDefaultConfig()), meter, null);
    }

    @Test
    public void versionReplyCarriesTheProtocolVersion() {
        Response2 response = reply(ByteUtils.buildCommandFrame(CommandCode.GET_PARAMETER_VERSION));
        assertEquals(CommandCode.GET_PARAMETER_VERSION_REPLY, response.getCommandType());
        // The payload decodes to a protocol version whose major number is 137.
        assertEquals(137, ProtocolVersion.fromBytes(response.getPayload()).getMajor());
    }

    @Test
    public void pidListReplyCarriesEveryRequestedValue() {
        // The request carries two PIDs resolved through the meter configuration; the reply must
        // pass the length check and contain both.
        Response2 response = reply(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.Configuration, meter),
                        PidDefinition.fromKey(MeterParameter.FWVersion, meter))));
        assertTrue(response.isLengthValid());
        assertEquals("1.06.00", response.getStringValue(MeterParameter.FWVersion));
        assertTrue(response.containsParam(MeterParameter.Configuration));
    }

    @Test
    public void singlePidReplyCarriesItsValue() {
        Response2 response = reply(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.TamperStatus, meter))));
        // The simulated meter reports TamperStatus as 0.
        assertEquals(Long.valueOf(0), response.getLongValue(MeterParameter.TamperStatus));
    }
}
