package app.bluetooth2;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.BluetoothApp;
import app.bluetooth.ResponseListener;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PayloadCipher;
import meter.reading.Operation;
import app.reader.errors.ErrorCode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Simulates a device without using the radio. Every callback runs on one shared scheduler thread
 * after a fixed delay, and reaches the listener given to connect.
 */
public class MockBluetoothDevice
    implements DeviceApi, ScanListener, BondCallback, IncompleteRequestListener, DeviceListener {
    /**
     * Static, so all instances share this single thread and their delayed callbacks never run
     * concurrently.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ResponseListener callback;
    /**
     * The module's reply to the last MODULE_COMMAND, handed out by REQUEST_MODULE_RESPONSE. The
     * simulated module is the simulated meter itself.
     */
    private byte[] moduleReply;

    /**
     * A new simulated meter (one an app start) holds none of the values written to an earlier one.
     */
    public MockBluetoothDevice() {
        PayloadCipher.forgetWrittenValues();
    }

    @Override
    public void send(byte[] data) {
        BluetoothApp.getInstance().getLogger().info("MockSonoBluetoothDevice", "sending " + data.length + " bytes...");

        // the mock answers with a reply built from its default configuration
        var payload = PayloadCipher.buildDefaultReply(data, PayloadCipher.createDefaultConfig());
        int command = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
        if (command == CommandCode.MODULE_COMMAND.getCode()) {
            // The nested frame has no gateway byte; the request's own is put back in front.
            byte[] nested = Arrays.copyOfRange(data, 4, data.length - 4);
            nested[0] = data[0];
            int nestedCommand = ((nested[1] & 0xff) << 8) | (nested[2] & 0xff);
            // The module's version reply holds the version alone, without the meter's identification.
            moduleReply = nestedCommand == CommandCode.GET_PARAMETER_VERSION.getCode()
                    ? PayloadCipher.buildReplyWithData(nested, PayloadCipher.PARAMETER_VERSION, PayloadCipher.createDefaultConfig())
                    : PayloadCipher.buildModuleReply(nested, PayloadCipher.createDefaultConfig());
        } else if (command == CommandCode.REQUEST_MODULE_RESPONSE.getCode()) {
            payload = PayloadCipher.buildReplyWithData(data, moduleReply, PayloadCipher.createDefaultConfig());
        }
        // A frame the meter cannot read (bad CRC) gets no reply; the dongle then reads nothing.
        final byte[] reply = payload != null ? payload : new byte[0];

        // The reply arrives through onData 150 ms later, so connect must have set the callback
        // first.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                onData(reply);
            }
        }, 150, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onError(ErrorCode error) {
        // Like the other relays, this needs connect to have run, or callback is still null.
        this.callback.onError(Operation.resultOf(error));
    }

    @Override
    public void onReady() {
        this.callback.onWakeUp();
    }

    @Override
    public void onConnected() {
        this.callback.onConnected();
    }

    @Override
    public void onData(byte[] data) {
        this.callback.onData(data);
    }

    @Override
    public void onBonded() {
        // called when we've got a successful bond
        BluetoothApp.getInstance().getLogger().info("MockSonoBluetoothDevice", "got bonded...");
    }

    @Override
    public void disconnect() {
        BluetoothApp.getInstance().getLogger().info("MockSonoBluetoothDevice", "disconnecting...");
    }

    @Override
    public void startDiscovery() {
    }

    @Override
    public void onRequestIncomplete() {
        this.callback.onError(Operation.resultOf(ErrorCode.NO_METER_DEVICE));
    }

    @Override
    public void connect(ResponseListener callback) {
        BluetoothApp.getInstance().getLogger().info("MockSonoBluetoothDevice", "connecting...");
        // Stored before scheduling, because the timed steps below read it. The sequence is 300 ms
        // to onDeviceFound, then 200 ms to onConnected, so about 500 ms in all.
        this.callback = callback;

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Null is accepted because this class's onDeviceFound ignores its argument.
                onDeviceFound(null);
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    @Override
    public void pause() {
    }

    @Override
    public void onScanComplete(List<String> devices) {
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onConnectFailed() {
    }

    @Override
    public void onDisconnected() {
    }
}
