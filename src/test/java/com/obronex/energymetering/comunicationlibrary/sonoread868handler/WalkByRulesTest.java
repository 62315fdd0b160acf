/*
 * Tests the walk-by reading path, which has three parts. TelegramParser turns radio telegrams into
 * listener calls with the meter address, description, error flag and an active flag.
 * SonoRead868Handler polls, checks the CRC of each radio frame and feeds the telegram inside it to
 * the parser. The route store tracks which listed meters a route has found, which readings are ad
 * hoc and which routes are finished. The shared listener records each call as one string, so the
 * tests compare both the content and the order of the calls.
 */
package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.meter.log.DeviceInfo;
import app.meter.log.Route;
import bluetooth.client.core.connection.handler.BluetoothClientHandler;
import bravarix.storage.RouteDatabase;

@RunWith(RobolectricTestRunner.class)
public class WalkByRulesTest {
    // Short header: ID 12345678 (BCD, LSB first) at 4..7, type 4 at 9, CI 0x7A, status at 12.
    private static final byte[] SHORT = {0x14, 0x44, 0x5A, 0x6B, 0x78, 0x56, 0x34, 0x12, 0x01, 0x04, 0x7A,
            0x2A, 0x00, 0x00, 0x00, 0x04, 0x06, (byte) 0xD2, 0x04, 0x00, 0x00};
    // Long header: the link layer names an adapter (90000001, type 0x37); the meter 87654321,
    // type 7 and status follow CI 0x72 at 11..14, 18 and 20.
    private static final byte[] LONG = {0x16, 0x44, 0x5A, 0x6B, 0x01, 0x00, 0x00, (byte) 0x90, 0x01, 0x37, 0x72,
            0x21, 0x43, 0x65, (byte) 0x87, 0x5A, 0x6B, 0x01, 0x07, 0x2A, 0x08, 0x00, 0x00};

    /**
     * Filled in call order; JUnit makes a new test object per method, so each test starts with an
     * empty list.
     */
    private final List<String> readings = new ArrayList<>();
    /**
     * Joins address, description, error and active with spaces; the raw bytes are dropped, so only
     * those four fields are compared.
     */
    private final TelegramListener listener = (address, description, error, raw, active) ->
            readings.add(address + " " + description + " " + error + " " + active);

    @Test
    public void telegramsGiveTheMeterOfTheirHeaderAndTheErrorFlag() {
        TelegramParser parser = new TelegramParser(listener);
        parser.parseTelegram(SHORT, false);
        parser.parseTelegram(LONG, false);
        // Changing status byte 12 from 0x00 to 0x08 makes the same meter report an error, so the
        // third expected entry differs from the first only in its error flag.
        byte[] failing = SHORT.clone();
        failing[12] = 0x08;
        parser.parseTelegram(failing, false);
        byte[] notSent = SHORT.clone();
        notSent[1] = 0x46;                  // not SND_NR: ignored
        parser.parseTelegram(notSent, false);
        byte[] cut = Arrays.copyOf(LONG, 22);
        // The first byte is the length minus one, as in SHORT (0x14 for 21 bytes) and LONG (0x16
        // for 23 bytes), so 21 keeps the 22-byte cut consistent.
        cut[0] = 21;                        // a long header needs 23 bytes
        parser.parseTelegram(cut, false);
        // Only three of the five telegrams give a reading. LONG names the meter after CI 0x72
        // rather than the adapter in its link layer, and its status byte 0x08 sets the error flag.
        assertEquals(Arrays.asList("12345678 Heat Meter Outlet false false", "87654321 Water Meter true false",
                "12345678 Heat Meter Outlet true false"), readings);
    }

    @Test
    public void activeOnlyAfterTenTelegramsFlaggedUpAndUntilTenAreNot() {
        TelegramParser parser = new TelegramParser(listener);
        for (int i = 0; i < 10; i++) {
            parser.parseTelegram(SHORT, true);
        }
        for (int i = 0; i < 10; i++) {
            parser.parseTelegram(SHORT, false);
        }
        // The active flag turns on only with the tenth flagged telegram (entry 9, not 8). After
        // that it turns off only with the tenth unflagged one (entry 19), so entry 18 still
        // reports true.
        assertTrue(readings.get(8).endsWith("false") && readings.get(9).endsWith("true"));
        assertTrue(readings.get(18).endsWith("true") && readings.get(19).endsWith("false"));
    }

    /**
     * Wraps a telegram in the handler's frame: a 4-byte header whose byte 2 is the frame length,
     * byte 4 the 8-byte block plus telegram length, the telegram at 12, and a big-endian CRC16
     * over all but the last two bytes. For LONG the frame is 4+8+23+2 = 37 bytes and byte 4 is 31;
     * goodCrc false flips the low CRC bit.
     */
    private static byte[] radioFrame(byte[] telegram, boolean goodCrc) {
        byte[] frame = new byte[4 + 8 + telegram.length + 2];
        frame[0] = 0x01;
        frame[1] = (byte) 0xFE;
        frame[2] = (byte) frame.length;
        frame[3] = 0x10;
        frame[4] = (byte) (8 + telegram.length);
        System.arraycopy(telegram, 0, frame, 12, telegram.length);
        int crc = new Crc16().crc16(frame, frame.length - 2) ^ (goodCrc ? 0 : 1);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    @Test
    public void thePollFrameCarriesItsCrcAndRepliesAreTakenOnlyWithAValidOne() {
        // The poll header 01 FE 06 10 has CRC 0x4509; its length byte 6 counts the 4 header bytes
        // plus the 2 CRC bytes, as frame[2] does in radioFrame.
        assertEquals(0x4509, new Crc16().crc16(new byte[]{0x01, (byte) 0xFE, 0x06, 0x10}, 4));
        SonoRead868Handler handler = new SonoRead868Handler();
        handler.initialize(RuntimeEnvironment.getApplication(), new BluetoothClientHandler(), listener);
        // The first frame has a bad CRC and gives no reading; the second is valid, so the loop
        // contributes exactly one reading.
        for (boolean good : new boolean[]{false, true}) {
            handler.pollDevice();           // the reply to each poll is parsed from its start
            byte[] frame = radioFrame(LONG, good);
            handler.onDataReceived(frame, frame.length);
        }
        handler.pollDevice();               // a valid frame with one trailing byte in the same chunk
        byte[] frame = radioFrame(LONG, true);
        // The chunk is one byte longer than the frame, yet the frame's reading still arrives.
        handler.onDataReceived(Arrays.copyOf(frame, frame.length + 1), frame.length + 1);
        handler.shutdown();
        // One entry comes from the valid frame in the loop and one from the frame with the
        // trailing byte; the bad-CRC frame contributes nothing.
        assertEquals(Arrays.asList("87654321 Water Meter true false", "87654321 Water Meter true false"), readings);
    }

    @Test
    public void aRouteIsOpenUntilFinishedAndThenListedForUpload() {
        RouteDatabase routes = App.getInstance().getDataManager();
        // An empty name means no route is open.
        assertEquals("", routes.getActiveRouteName());
        routes.createRoute("North", Arrays.asList(new DeviceInfo("12345678", "Main Street 1", "1000", "Town", "", DeviceInfo.DeviceStatus.NotFound),
                new DeviceInfo("23456789", "Main Street 2", "1000", "Town", "", DeviceInfo.DeviceStatus.NotFound)));
        Screens.waitFor(() -> routes.getNotFoundItems().size() == 2, 5000);   // items are written on a thread
        assertEquals("North", routes.getActiveRouteName());
        // getRoutes lists only finished routes, so the open route North is not in it yet.
        assertTrue(routes.getRoutes().isEmpty());

        // The error-flagged reading of listed meter 12345678 marks it found with an error;
        // hasError is still true below, after the error-free repeat.
        routes.onReading("12345678", "Heat Meter Outlet", true, SHORT, false);
        routes.onReading("12345678", "Heat Meter Outlet", false, SHORT, false);   // a repeat changes nothing
        // 87654321 is not in the route, so it becomes the single ad hoc item; its first,
        // error-free reading is kept and the flagged one after it does not change it.
        routes.onReading("87654321", "Water Meter", false, LONG, false);
        routes.onReading("87654321", "Water Meter", true, LONG, false);
        // 23456789 got no reading, so it stays not found.
        assertEquals("23456789", routes.getNotFoundItems().get(0).secondaryaddress);
        DeviceInfo found = routes.getFoundItems().get(0);
        assertTrue(found.secondaryaddress.equals("12345678") && found.hasError);
        assertEquals(1, routes.getAdHocItems().size());
        assertFalse(routes.getAdHocItems().get(0).hasError);

        // Finishing closes the route: the active name empties, the found list empties, and North
        // is listed once with all three items (found, not found and ad hoc).
        routes.finishRoute();
        assertEquals("", routes.getActiveRouteName());
        assertTrue(routes.getFoundItems().isEmpty());
        List<Route> finished = routes.getRoutes();
        assertEquals(1, finished.size());
        assertEquals(3, finished.get(0).getItems().size());
        // Listed again in a new route: the reading marks the new item, the finished row keeps its error.
        routes.createRoute("South", Arrays.asList(new DeviceInfo("12345678", "Main Street 1", "1000", "Town", "", DeviceInfo.DeviceStatus.NotFound)));
        Screens.waitFor(() -> routes.getNotFoundItems().size() == 1, 5000);
        routes.onReading("12345678", "Heat Meter Outlet", false, SHORT, false);
        assertEquals(1, routes.getFoundItems().size());
        // getRoutes still holds only North, since South is open.
        assertTrue(routes.getRoutes().get(0).getItems().get(0).hasError);
        // Deleting by North's identifier leaves no finished route.
        routes.deleteRoute(finished.get(0).getIdentifier());
        assertTrue(routes.getRoutes().isEmpty());
    }
}
