/*
 * Checks a PID-list exchange without a meter: the request built for the default device is answered
 * by PayloadCipher's default reply and wrapped in a Response2. The values of the three requested
 * parameters are then read back through MeterValueReader. A parameter that the firmware does not
 * know resolves to an error code instead.
 */
package app.reader.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.Response2;
import app.reader.errors.ErrorCode;
import meter.reading.MeterValueReader;
import org.junit.Test;

public class PidListCommandTest {

    @Test
    public void getPidsIsAnsweredByTheMockAndReadByParameter() {
        Device device = PayloadCipher.createDefaultConfig();
        PidListCommand command = new PidListCommand(MeterParameter.FWVersion, MeterParameter.Configuration, MeterParameter.HourCounterOK);
        // The last argument is the same request index that built the request, as SetPidCommandTest
        // also does with index 1.
        Response2 response = new Response2(PayloadCipher.buildDefaultReply(command.buildRequest(0, device), device), device, null, null, null, 0);

        assertEquals(CommandCode.GET_PIDS_REPLY, response.getCommandType());
        assertTrue(command.isSupported(response));
        MeterValueReader values = MeterValueReader.forDevice(response);
        assertEquals("1.06.00", values.readValue(MeterParameter.FWVersion).getFormatted());
        assertEquals("ACAACBACAAABCABAAAABBBB", values.readValue(MeterParameter.Configuration).getFormatted());
        long hours = Long.parseLong(values.readValue(MeterParameter.HourCounterOK).getFormatted());
        // The hour counter is checked as a range, so any count from 2000 through 2003 passes
        // rather than one exact value.
        assertTrue(hours >= 2000 && hours <= 2003);
        // The only parameter of this command is unknown to the default device's firmware, so
        // resolving index 0 yields UNKNOWN_PID_IN_FIRMWARE.
        assertEquals(ErrorCode.UNKNOWN_PID_IN_FIRMWARE, new PidListCommand(MeterParameter.TemperatureSupplyLimitBiFunctional).resolveState(0, device));
    }
}
