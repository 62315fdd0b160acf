/*
 * Stands in for the walk-by wM-Bus receiver: the 868 MHz radio that the walk-by screens reach as a
 * paired classic-Bluetooth device named "MBWBLUE..." over an RFCOMM socket, which can't be had.
 *
 * It holds its own list of meters in radio range. Each poll frame the app sends
 * (01 FE 06 10 + CRC16) is answered with one radio frame carrying the wM-Bus telegram of the next
 * meter in the list, in turn:
 *   01 FE <frame length> 10 | <L> 00 00 00 00 00 <status> <RSSI> <telegram> | <CRC16 hi> <CRC16 lo>
 * where L counts the 8 block bytes plus the telegram, and the CRC16 (the receiver's table CRC,
 * polynomial 0x3D65) runs over everything before it. A telegram has the short header
 * (CI 0x7A: ID and device type in the link layer, status byte 12) or the long header
 * (CI 0x72: meter ID, manufacturer, version, device type and status after the CI), and one
 * energy record. Frames that aren't a valid poll are ignored.
 *
 * It is given the socket and its two stream ends (in tests through Robolectric's Bluetooth
 * shadows); when the app closes the socket the receiver ends the link, as the radio link does.
 */
package stubs.walkby;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WalkByReceiver {
    private static final int POLL_COMMAND = 0x10;
    private static final int MANUFACTURER = 0x6B5A; // "ZZZ", a made-up maker code

    /** A meter in range: its 8-digit ID as printed, wM-Bus device type, error state and header form. */
    public static class Meter {
        final String id;
        final int deviceType;
        final boolean error;
        final boolean longHeader;
        final long energyKwh;

        public Meter(String id, int deviceType, boolean error, boolean longHeader, long energyKwh) {
            this.id = id;
            this.deviceType = deviceType;
            this.error = error;
            this.longHeader = longHeader;
            this.energyKwh = energyKwh;
        }
    }

    private final List<Meter> meters;
    private int next = 0;
    private int polls = 0;

    public WalkByReceiver(List<Meter> meters) {
        this.meters = new ArrayList<>(meters);
    }

    public synchronized int getPollCount() {
        return polls;
    }

    /**
     * Serves one connection on its own thread until the socket is closed by the app.
     */
    public void serve(final BluetoothSocket socket, final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                boolean wasConnected = false;
                try {
                    while (!wasConnected || socket.isConnected()) {
                        wasConnected |= socket.isConnected();
                        if (fromApp.available() > 0) {
                            byte[] chunk = new byte[fromApp.available()];
                            received.write(chunk, 0, fromApp.read(chunk));
                            byte[] reply = answer(received);
                            if (reply != null) {
                                toApp.write(reply);
                                toApp.flush();
                            }
                        } else {
                            Thread.sleep(10);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // The link is gone.
                }
                try {
                    toApp.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }, "WalkByReceiver");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes complete frames off the front of what was received; a valid poll gets the next
     * meter's radio frame.
     */
    private synchronized byte[] answer(ByteArrayOutputStream received) {
        byte[] data = received.toByteArray();
        int start = 0;
        byte[] reply = null;
        while (data.length - start >= 3) {
            if ((data[start] & 0xFF) != 0x01 || (data[start + 1] & 0xFF) != 0xFE) {
                start++;
                continue;
            }
            int length = data[start + 2] & 0xFF;
            if (length < 6 || data.length - start < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(data, start, start + length);
            start += length;
            int crc = crc16(frame, length - 2);
            boolean valid = (frame[length - 2] & 0xFF) == crc >> 8 && (frame[length - 1] & 0xFF) == (crc & 0xFF);
            if (valid && (frame[3] & 0xFF) == POLL_COMMAND) {
                polls++;
                if (!meters.isEmpty()) {
                    reply = radioFrame(meters.get(next));
                    next = (next + 1) % meters.size();
                }
            }
        }
        received.reset();
        received.write(data, start, data.length - start);
        return reply;
    }

    private static byte[] radioFrame(Meter meter) {
        byte[] telegram = telegram(meter);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(0xFE);
        out.write(4 + 8 + telegram.length + 2);
        out.write(POLL_COMMAND);
        out.write(8 + telegram.length);
        out.write(new byte[5], 0, 5);
        out.write(0x00);         // receiver status
        out.write(-62 & 0xFF);   // RSSI, dBm
        out.write(telegram, 0, telegram.length);
        byte[] frame = out.toByteArray();
        int crc = crc16(frame, frame.length);
        frame = Arrays.copyOf(frame, frame.length + 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /**
     * An SND_NR telegram, CRC blocks already removed as the radio does, with one record:
     * DIF 0x04 (32-bit integer), VIF 0x06 (energy in kWh).
     */
    private static byte[] telegram(Meter meter) {
        byte[] id = bcdId(meter.id);
        int status = meter.error ? 0x08 : 0x00;  // 0x08: permanent error
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);              // L, set below
        t.write(0x44);           // C: SND_NR
        t.write(MANUFACTURER & 0xFF);
        t.write(MANUFACTURER >> 8);
        if (meter.longHeader) {
            // The link layer names the radio adapter (its own ID, type 0x37), the meter follows the CI.
            t.write(new byte[]{0x01, 0x00, 0x00, (byte) 0x90, 0x01, 0x37, 0x72}, 0, 7);
            t.write(id, 0, 4);
            t.write(MANUFACTURER & 0xFF);
            t.write(MANUFACTURER >> 8);
            t.write(0x01);
            t.write(meter.deviceType);
        } else {
            t.write(id, 0, 4);
            t.write(0x01);       // version
            t.write(meter.deviceType);
            t.write(0x7A);
        }
        t.write(0x2A);           // access number
        t.write(status);
        t.write(0x00);           // configuration: not encrypted
        t.write(0x00);
        t.write(0x04);
        t.write(0x06);
        for (int i = 0; i < 4; i++) {
            t.write((int) (meter.energyKwh >> (8 * i)));
        }
        byte[] bytes = t.toByteArray();
        bytes[0] = (byte) (bytes.length - 1);
        return bytes;
    }

    /** The printed ID "12345678" goes on air as BCD, least significant byte first: 78 56 34 12. */
    private static byte[] bcdId(String id) {
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) Integer.parseInt(id.substring(6 - 2 * i, 8 - 2 * i), 16);
        }
        return out;
    }

    /** CRC16, polynomial 0x3D65, initial 0, no reflection: the check the receiver's frames carry. */
    static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x3D65 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
