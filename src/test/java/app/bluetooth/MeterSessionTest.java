package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.director.bits.AccessLevel;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.PidValue;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.LogType;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.PrimaryRecord;
import app.meter.protocol.ProtocolVersion;
import app.meter.protocol.Response2;
import app.reader.command.LogCommand;
import app.reader.command.PidListCommand;
import app.reader.command.SetPidCommand;
import app.reader.command.SingleCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.errors.ListResult;
import com.google.gson.Gson;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.SonoBaseActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.ErrorMessages;
import com.obronex.sonoapp.view.Header;
import meter.reading.MeterProfile;
import meter.reading.Operation;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Whole meter sessions against the simulated meter (-Dsono.simulatedMeter=true), from
 * SonoBaseActivity.sendRequest to onReply, as the screens run them.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterSessionTest {

    /** A screen: sends with sendRequest, takes replies in onReply and errors in onCommError. */
    public static class Screen extends SonoBaseActivity {
        final List<Response2> replies = new ArrayList<>();
        final List<EnumResult> errors = new ArrayList<>();
        boolean repliedOnMainThread = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new Header(this, null));
        }

        @Override
        protected void onReply(Response2 reply) {
            repliedOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            replies.add(reply);
        }

        @Override
        protected void onCommError(EnumResult error) {
            errors.add(error);
        }

        void send(MeterProfile profile) {
            sendRequest(profile, "test");
        }

        Response2 lastReply() {
            return replies.get(replies.size() - 1);
        }
    }

    private ActivityController<Screen> opened;
    private Screen screen;

    /** Stores the backend's firmware definition as a firmware download does, then opens a screen. */
    @Before
    public void setUp() throws Exception {
        try (Reader json = new FileReader(new File("stubs/backend/data/firmwares/firmware_137.json"))) {
            App.getInstance().saveFirmware(new Gson().fromJson(json, Device.class));
        }
        opened = Robolectric.buildActivity(Screen.class).setup();
        screen = opened.get();
    }

    /** Runs the main looper while the simulated meter answers on its own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void send(MeterProfile profile) {
        screen.send(profile);
    }

    private static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void appStarts() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(app.isTestBuild());
        assertNotNull(App.getInstance().getBluetoothController());
        assertNotNull(Realm.getDefaultInstance());
        assertTrue(new File(app.getFilesDir(), "firmwares/firmware_137").isFile());
        // Switched on while a screen is visible.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // The licence date is the package file's date plus one year. Robolectric writes that file
        // when the test starts, so the check finds the app unexpired and shows no dialog.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(new File(app.getApplicationInfo().sourceDir).lastModified());
        expiry.add(Calendar.YEAR, 1);
        assertEquals(expiry.getTime(), app.getBuildDate());
        assertTrue(new Date().before(app.getBuildDate()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Bluetooth was off when the app became visible, so it is switched off when it is hidden.
        opened.pause().stop();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void readSessionDeliversTheAccountingLog() throws Exception {
        send(new LogCommand(LogType.MONTHLY_ACCOUNTING_LOG, ProtocolVersion.Latest, 1,
                new PidListCommand(MeterParameter.EnergyUnit, MeterParameter.EnergyDecimals, MeterParameter.VolumeDecimals,
                        MeterParameter.FlowRateUnit, MeterParameter.FlowRateDecimals, MeterParameter.PowerDecimals)));
        await(() -> screen.replies.size() == 2 || !screen.errors.isEmpty());

        assertTrue(screen.errors.toString(), screen.errors.isEmpty());
        assertTrue(screen.repliedOnMainThread);
        assertEquals(AccessLevel.INSTALLATION, screen.lastReply().getOriginator());
        PrimaryRecord record = (PrimaryRecord) screen.lastReply().getLogEntry();
        assertEquals(ProtocolVersion.Version1, record.getVersion());
        assertNotNull(record.getDate());
        assertEquals(2, record.getRangeA());
    }

    @Test
    public void writeSessionIsAnswered() throws Exception {
        // As SupplyReturn sends it.
        send(new SingleCommand() {
            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION};
            }

            @Override
            public byte[] buildRequest(Device device) {
                return ByteUtils.buildCommandFrameWithPayload(CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION, new byte[]{0x01});
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        });
        await(() -> !screen.replies.isEmpty() || !screen.errors.isEmpty());

        assertTrue(screen.errors.toString(), screen.errors.isEmpty());
        assertEquals(CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION_REPLY, screen.lastReply().getCommandType());
    }

    @Test
    public void moduleCommandIsAnsweredThroughTheModuleResponse() throws Exception {
        send(new MeterProfile() {
            @Override
            public byte[] buildRequest(int page, Device device) {
                if (page == 0) {
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.MODULE_COMMAND, ByteUtils.stripFirstByte(
                            ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS,
                                    ByteUtils.encodeParamVarargs(PidDefinition.fromKey(MeterParameter.FWVersion, device)))));
                }
                return page == 1 ? ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE) : null;
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{CommandCode.MODULE_COMMAND, CommandCode.REQUEST_MODULE_RESPONSE};
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        });
        await(() -> screen.replies.size() == 2 || !screen.errors.isEmpty());

        assertTrue(screen.errors.toString(), screen.errors.isEmpty());
        assertEquals(CommandCode.MODULE_COMMAND_REPLY, screen.replies.get(0).getCommandType());
        assertEquals(CommandCode.GET_PIDS_REPLY, screen.lastReply().getNested().getCommandType());
        assertTrue(screen.lastReply().getNested().isLengthValid());
    }

    @Test
    public void writeAboveTheMetersAccessLevelIsRefused() throws Exception {
        send(new SetPidCommand(new PidValue(MeterParameter.SerialNumber, "12345678")));
        await(() -> !screen.errors.isEmpty());

        assertEquals(ErrorCode.TOO_LOW_ACCESS_LEVEL, screen.errors.get(0).getCode());
        assertEquals(String.format(screen.getString(R.string.error_wrong_access_level),
                screen.getAccessLevelName(AccessLevel.INSTALLATION), screen.getAccessLevelName(AccessLevel.CALIBRATION_AND_FACTORY)), alertText());
    }

    @Test
    public void unknownPidIsRefusedByTheMeter() throws Exception {
        // A PID of another firmware table (FileFirmwareSource's AccumulatedVolumePulse_I), sent as ManualInput sends raw frames.
        send(new SingleCommand() {
            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{CommandCode.GET_PID};
            }

            @Override
            public byte[] buildRequest(Device device) {
                return ByteUtils.buildFrameWithPayload("0x0000", ByteUtils.hexToBytes("18303401"));
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        });
        await(() -> !screen.errors.isEmpty());

        assertEquals(ErrorCode.INVALID_PID, screen.errors.get(0).getCode());
        assertEquals(ErrorMessages.getErrorMessage(screen, ErrorCode.INVALID_PID), alertText());
    }

    @Test
    public void dongleChooserStoresTheChoiceAndResends() throws Exception {
        // A scan that found two dongles, as BluetoothController hands it on.
        ListResult found = Operation.resultOfList(Arrays.asList("IR2BLE-1", "IR2BLE-2"));
        found.setHandler(new PidListCommand(MeterParameter.SerialNumber));
        screen.onError(found);

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IR2BLE-2", BluetoothApp.getInstance().getPreferredDongle());
        await(() -> !screen.replies.isEmpty() || !screen.errors.isEmpty());
        assertTrue(screen.errors.toString(), screen.errors.isEmpty());
    }

    @Test
    public void bluetoothOffPromptsToEnableIt() throws Exception {
        BluetoothAdapter.getDefaultAdapter().disable();
        send(new PidListCommand(MeterParameter.SerialNumber));

        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // Declined: Bluetooth stays off.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(ErrorCode.MISSING_BLUETOOTH, screen.errors.get(0).getCode());
    }
}
