/*
 * Checks Response2 on reply frames made in two ways: by dropping the gateway byte from a built
 * request frame, or by the simulated meter. The tests cover error detection, length checks,
 * single-PID parsing, and a module reply nested inside another reply.
 */
package app.meter.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import meter.reading.MeterValueReader;
import org.junit.Test;

public class Response2Test {

    private final Device device = PayloadCipher.createDefaultConfig();

    /** A reply frame is a request frame without its gateway byte. */
    private static byte[] reply(CommandCode code, byte[] payload) {
        // For example, a 13-byte request frame becomes a 12-byte reply.
        return ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(code, payload));
    }

    @Test
    public void errorReplyIsFlaggedAndNamesTheError() {
        // The error payload byte 13 maps to BAD_CMD_PAYLOAD_DATA.
        Response2 error = new Response2(reply(CommandCode.ERROR_REPLY, new byte[]{13}), device, null);
        assertTrue(error.isError());
        assertEquals(ErrorCode.BAD_CMD_PAYLOAD_DATA, error.getError());
        assertFalse(new Response2(reply(CommandCode.GET_PARAMETER_VERSION_REPLY, new byte[]{1, 0}), device, null).isError());
        // A response built from null data fails the length check.
        assertFalse(new Response2(null, device, null).isLengthValid());
    }

    @Test
    public void getPidReplyFromTheMockHoldsOneRecord() {
        byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID,
                ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.TamperStatus, device)));
        Response2 response = new Response2(PayloadCipher.buildDefaultReply(request, device), device, null);
        assertTrue(response.isLengthValid());
        // A GET_PID reply for one PID holds exactly one parameter id.
        assertEquals(1, response.getParamIds().size());
        assertEquals(Long.valueOf(0), response.getLongValue(MeterParameter.TamperStatus));
    }

    @Test
    public void moduleReplyIsNestedAndReadWithTheModuleMapping() {
        byte[] request = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.FWVersion, device)));
        byte[] moduleReply = PayloadCipher.buildDefaultReply(request, device);
        // The simulated meter's whole reply frame becomes the payload of a module reply. The outer
        // response is parsed with an empty Device, while device is passed as the fourth argument.
        Response2 response = new Response2(reply(CommandCode.REQUEST_MODULE_RESPONSE_REPLY, moduleReply), new Device(), null, device, null, -1);
        assertTrue(response.getParamIds().isEmpty());
        // The outer response has no parameters of its own; FWVersion is read from getNested
        // through a reader for that nested response.
        assertEquals("1.06.00", MeterValueReader.forDevice(response.getNested()).readValue(MeterParameter.FWVersion).getFormatted());
    }
}
