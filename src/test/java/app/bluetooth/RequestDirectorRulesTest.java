/*
 * Tests RequestDirector against a fake DeviceApi whose behaviour is set by the test's fields.
 * connect posts onConnected to the main handler only while connects is true. send records each
 * frame and posts a reply built by PayloadCipher. The BluetoothEvents sink collects errors and
 * replies, and calls continueSending after each message. Each test starts the director with one
 * queued request, then advances the Robolectric main looper through idle, so posted callbacks and
 * timers run in simulated time.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bluetooth2.DeviceApi;
import app.bluetooth2.SonoDeviceRequest;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.Response2;
import app.reader.command.PidListCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.errors.ListResult;
import com.google.gson.Gson;
import com.obronex.sonoapp.util.App;
import meter.reading.MeterProfile;
import meter.reading.Operation;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RequestDirector's rules, over a link whose connect and replies the test decides; the replies
 * come from the simulated meter.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestDirectorRulesTest {
    /**
     * Every frame handed to send, in order; tests pick frames by position and read byte 2 as the
     * command code, as send itself does.
     */
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * Operations reported through onError; firstError casts the first one to EnumResult, so a
     * different result type there throws ClassCastException.
     */
    private final List<Operation> errors = new ArrayList<>();
    private final List<Response2> replies = new ArrayList<>();
    /**
     * Counts startDiscovery calls; the short-reply test expects exactly one.
     */
    private int discoveries;
    private int disconnects;
    /**
     * When false, connect keeps the listener but never reports onConnected, leaving the director
     * waiting for its connect timeout or for an error the test raises itself.
     */
    private boolean connects = true;
    /**
     * When non-null, this array is returned for every frame instead of a built reply.
     */
    private byte[] shortReply;
    /**
     * Packed as a 4-byte little-endian int into the reply to GET_ALARM_E_CODE; for example 1 << 11
     * becomes the bytes 00 08 00 00.
     */
    private int alarmFlags;
    /**
     * Listener from the last connect call; replies posted by send are delivered through it, so
     * send only works after connect has stored it.
     */
    private ResponseListener callback;

    private final DeviceApi link = new DeviceApi() {
        @Override
        public void startDiscovery() {
            discoveries++;
        }

        @Override
        public void pause() {
        }

        @Override
        public void disconnect() {
            disconnects++;
        }

        @Override
        public void connect(ResponseListener listener) {
            callback = listener;
            if (connects) {
                // Posted rather than called, so the connection completes only when the test idles
                // the looper, after start has returned.
                BluetoothApp.getMainHandler().post(listener::onConnected);
            }
        }

        @Override
        public void send(byte[] frame) {
            sent.add(frame);
            Device meter = PayloadCipher.createDefaultConfig();
            // Reply choice: the fixed short reply if set, otherwise an alarm-flags reply for
            // GET_ALARM_E_CODE, otherwise the simulated meter's default reply to the frame.
            byte[] reply = shortReply != null ? shortReply
                    : frame[2] == CommandCode.GET_ALARM_E_CODE.getCode()
                    ? PayloadCipher.buildReplyWithData(frame, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(alarmFlags).array(), meter)
                    : PayloadCipher.buildDefaultReply(frame, meter);
            // Delivered on a later looper turn, not inside send, so the director never receives a
            // reply while it is still sending.
            BluetoothApp.getMainHandler().post(() -> callback.onData(reply));
        }
    };

    private final BluetoothEvents events = new BluetoothEvents() {
        @Override
        public void onError(Operation operation, DirectorControl sender) {
            errors.add(operation);
        }

        @Override
        public void onDisconnected(DirectorControl sender) {
        }

        @Override
        public void onMessage(Response2 message, DirectorControl sender) {
            replies.add(message);
            // Without this call the director would not be told to move on after a reply.
            sender.continueSending();
        }
    };

    /**
     * A read of the serial number only; the dongle test expects this same instance back as the
     * chooser's handler.
     */
    private final MeterProfile read = new PidListCommand(MeterParameter.SerialNumber);
    private RequestDirector director;

    @Before
    public void setUp() throws Exception {
        // Loads a firmware description from the stubs folder, relative to the working directory,
        // into the App singleton before the director is built.
        try (Reader json = new FileReader(new File("stubs/backend/data/firmwares/firmware_137.json"))) {
            App.getInstance().saveFirmware(new Gson().fromJson(json, Device.class));
        }
        director = new RequestDirector(link, events);
        // Every test starts with this one request queued; tamperResetReplyGoesStraightOn clears it
        // first.
        director.enqueue(new SonoDeviceRequest(read));
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks due within the span and advances the simulated clock by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ErrorCode firstError() {
        return ((EnumResult) errors.get(0)).getCode();
    }

    @Test
    public void shortRepliesAreResentTenTimesThenFail() {
        // A 3-byte reply to every frame, which the director never accepts.
        shortReply = new byte[3];
        director.start();
        idle(2000);

        // Eleven frames: the first send plus ten resends, all on the single connection from one
        // discovery.
        assertEquals(11, sent.size());
        assertEquals(1, discoveries);
        assertEquals(ErrorCode.FAILED_BLUETOOTH, firstError());
    }

    @Test
    public void connectTimesOutAfterTwentySeconds() {
        connects = false;
        director.start();
        // connect never reports success, so no error is raised at 19 s; by 20.5 s the timeout has
        // raised FAILED_BLUETOOTH.
        idle(19000);
        assertTrue(errors.isEmpty());

        idle(1500);
        assertEquals(ErrorCode.FAILED_BLUETOOTH, firstError());
    }

    @Test
    public void tamperAlarmAddsTheStatusStepAndMarksTheRecords() {
        // Only bit 11 is set, giving the int 0x800.
        alarmFlags = 1 << 11; // E12, the meter's TamperAlarm code
        director.start();
        idle(1000);

        // The fourth frame sent is a GET_PID, which is the extra step the alarm adds before the
        // request completes.
        assertEquals(CommandCode.GET_PID.getCode(), sent.get(3)[2]);
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(replies.get(0).isComplete());
    }

    @Test
    public void tamperResetReplyGoesStraightOn() {
        // Drops the serial-number read, so only the anonymous TAMPER_RESET command runs.
        director.stopAndClear();
        // A command with one record, a bare TAMPER_RESET frame and no fields to read.
        director.enqueue(new SonoDeviceRequest(new app.reader.command.SingleCommand() {
            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{CommandCode.TAMPER_RESET};
            }

            @Override
            public byte[] buildRequest(Device device) {
                return app.meter.protocol.ByteUtils.buildCommandFrame(CommandCode.TAMPER_RESET);
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        }));
        director.start();
        idle(1000);

        // The last frame sent is the reset itself, and neither onMessage nor onError is reached.
        assertEquals(CommandCode.TAMPER_RESET.getCode(), sent.get(sent.size() - 1)[2]);
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void idleLinkIsDisconnectedAfterAMinute() throws Exception {
        // The idle disconnect is measured in wall-clock time, so this test takes over a minute to
        // run.
        director.start();
        idle(1000);
        assertEquals(1, replies.size());
        assertEquals(0, disconnects);

        // The idle timer runs on real time.
        Thread.sleep(60500);
        assertEquals(1, disconnects);
    }

    @Test
    public void dongleChooserGetsTheNamesAndTheRequest() {
        connects = false;
        director.start();
        // The test raises the dongle-name list itself through the stored listener, since connect
        // never reported success.
        callback.onError(Operation.resultOfList(Arrays.asList("IR2BLE-1", "IR2BLE-2")));

        ListResult choice = (ListResult) errors.get(0);
        assertEquals(Arrays.asList("IR2BLE-1", "IR2BLE-2"), choice.getNames());
        assertEquals(read, choice.getHandler());
        // The chooser resends the request itself, so the queue is dropped.
        idle(25000);
        // Even after 25 s, past the 20 s connect timeout, no second error arrives.
        assertEquals(1, errors.size());
    }
}
