/*
 * Checks log-entry parsing in Response2. ask parses the simulated meter's reply to a request,
 * optionally with a ReadingFormatter session that supplies units. The first test reads error-log
 * and change-log entries from the simulated meter. The second builds accounting-log replies by
 * hand for versions 1 to 3, and checks how each is read and formatted.
 */
package app.reader.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.ErrorLogEntry;
import app.meter.protocol.LogType;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.ProtocolVersion;
import app.meter.protocol.ReadingRecord;
import app.meter.protocol.Response2;
import app.meter.protocol.SecondaryRecord;
import app.meter.protocol.StatusRecord;
import app.reader.format.ReadingFormatter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class LogCommandTest {

    private final Device device = PayloadCipher.createDefaultConfig();

    private Response2 ask(byte[] request, ReadingFormatter session) {
        // The session goes in as the fifth argument; replies without a session pass null.
        return new Response2(PayloadCipher.buildDefaultReply(request, device), device, null, null, session, 0);
    }

    @Test
    public void errorAndChangeEntriesFromTheMock() {
        LogCommand errors = new LogCommand(LogType.ERROR_LOG, ProtocolVersion.Latest, 1);
        // The request is built for index 0 against the default configuration.
        Response2 reply = ask(errors.buildRequest(0, device), null);
        assertTrue(errors.isSupported(reply));
        ErrorLogEntry error = (ErrorLogEntry) reply.getLogEntry();
        // The simulated meter's error entry has time 3, error id 2 and state OFF.
        assertEquals(3, error.getEpochTime());
        assertEquals(2, error.getErrorId());
        assertEquals(ErrorLogEntry.OnOffState.OFF, error.getState());

        // The change-log entry has timestamp 1, operating state AccumulatedEnergy and counter 4.
        StatusRecord change = (StatusRecord) ask(new LogCommand(LogType.CHANGE_LOG, ProtocolVersion.Latest, 1).buildRequest(0, device), null).getLogEntry();
        assertEquals(1, change.getTimestamp());
        assertEquals(MeterParameter.AccumulatedEnergy, change.getOperatingState());
        assertEquals(Integer.valueOf(4), change.getCounter());
    }

    @Test
    public void accountingEntriesAreReadByVersionWithTheSessionUnits() {
        // The session's units come from an earlier reply: MWh with 2 decimals, power 2 decimals.
        ReadingFormatter session = ask(new PidListCommand(MeterParameter.EnergyUnit, MeterParameter.EnergyDecimals, MeterParameter.VolumeDecimals,
                MeterParameter.FlowRateUnit, MeterParameter.FlowRateDecimals, MeterParameter.PowerDecimals).buildRequest(0, device), null).getExtension();
        ProtocolVersion[] versions = {ProtocolVersion.Version1, ProtocolVersion.Version2, ProtocolVersion.Version3};
        for (int v = 1; v <= 3; v++) {
            // Sized as a 4-byte header, 32 bytes per version, and a 4-byte timestamp: 40 bytes for
            // version 1, 72 for version 2 and 104 for version 3.
            ByteBuffer body = ByteBuffer.allocate(4 + 32 * v + 4).order(ByteOrder.LITTLE_ENDIAN);
            // The header's first byte is 2 only for version 2, and its second byte is the version.
            body.put((byte) (v == 2 ? 2 : 1)).put((byte) v).put((byte) 0).put((byte) 0);
            body.putLong(7_200_000_000L).putLong(2_500_000_000_000L);
            // Versions 2 and 3 add four more longs, a 32-byte block per version.
            if (v > 1) body.putLong(3_600_000_000L).putLong(1_000_000_000_000L).putLong(11).putLong(12);
            body.putLong(21).putLong(22);
            // Version 3 adds four float-int pairs, another 32 bytes.
            if (v > 2) body.putFloat(1).putInt(31).putFloat(1).putInt(32).putFloat(2500).putInt(33).putFloat(1).putInt(34);
            // The timestamp in seconds, read back below as 1_700_000_000_000 milliseconds.
            body.putInt(1_700_000_000);
            byte[] header = new byte[4];
            // Splits off the header so that the CRC is computed over the entry alone; the log is
            // then header, entry and CRC.
            body.flip();
            body.get(header);
            byte[] entry = new byte[body.remaining()];
            body.get(entry);
            byte[] payload = ByteUtils.appendCrc(entry);
            byte[] log = new byte[4 + payload.length];
            System.arraycopy(header, 0, log, 0, 4);
            System.arraycopy(payload, 0, log, 4, payload.length);
            // Wrapped as a GET_LOG_REPLY frame without its gateway byte, and parsed with the
            // session's units.
            Response2 reply = new Response2(ByteUtils.stripFirstByte(ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_LOG_REPLY, log)), device, null, null, session, 0);

            ReadingRecord record = (ReadingRecord) reply.getLogEntry();
            // Only version 2, whose header starts with byte 2, yields a SecondaryRecord.
            assertEquals(v == 2, record instanceof SecondaryRecord);
            assertEquals(versions[v - 1], record.getVersion());
            // With the session units, 7_200_000_000 reads as "2.00" and 2_500_000_000_000 as
            // "2.5000".
            assertEquals("2.00", record.getEnergyTotal().getFormatted());
            assertEquals("2.5000", record.getVolumeTotal().getFormatted());
            // 22 is the last long before the timestamp in every version.
            assertEquals(22, record.getRangeB());
            assertEquals(1_700_000_000_000L, record.getDate().getTime());
            if (v > 1) assertEquals(12, record.getTimeB());
            // The float 2500 in the third pair is shown as "2.50".
            if (v > 2) assertEquals("2.50", record.getPowerAText());
        }
    }
}
