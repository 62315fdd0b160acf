/*
 * Drives a BLE link to a meter: connect registers a bond-state receiver, then either reconnects to
 * the remembered device or posts a scan to the main thread, and a found device is connected over
 * GATT on a new thread with gattConnector receiving the GATT callbacks. Events come back through
 * the DeviceListener, ScanListener, BondCallback and IncompleteRequestListener methods and are
 * forwarded to the ResponseListener given to connect, so connect must run before any event
 * arrives. The shared device, gatt, retry counter and failed, paused and notified flags decide
 * whether a disconnect retries, reports an error or finishes the session.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.IntentFilter;

import app.bluetooth.BluetoothApp;
import app.bluetooth.ResponseListener;
import ble.gatt.GattCharacteristics;
import meter.reading.Operation;
import app.reader.errors.ErrorCode;

import java.util.List;

public class RealBluetoothDevice
    implements DeviceApi, ScanListener, BondCallback, IncompleteRequestListener, DeviceListener {

    private final BondingReceiver bondReceiver;
    private final BleScanner scanner;
    private final GattCallbackHandler gattConnector;
    /**
     * Guards only the check-and-set of disconnectNotified in notifyDisconnected.
     */
    private final Object lock = new Object();
    private final BluetoothManager bluetoothManager;
    private ResponseListener callback;
    /**
     * Error waiting out the 100 ms delay in onError; setting it to null before the delay ends
     * suppresses the report, as a retry in onDisconnected does.
     */
    private ErrorCode pendingError;
    /**
     * Last device found; kept so a retry reconnects without scanning again, and cleared on a
     * disconnect while paused or when retries run out.
     */
    private BluetoothDevice device = null;
    private BluetoothGatt gatt;

    /**
     * Set by onConnectFailed and cleared by onConnected and connect; while set, the next
     * disconnect retries instead of finishing.
     */
    private boolean connectFailed = false;
    /**
     * Limits callback.onFinished to one call between connect calls, whether the end comes from
     * disconnect or from onDisconnected.
     */
    private boolean disconnectNotified = false;
    private boolean paused = false;
    /**
     * Reconnect attempts left; connect resets it to 5, so at most five retries follow the first
     * failed attempt.
     */
    private int retriesLeft = 5;

    public RealBluetoothDevice() {
        this.bondReceiver = new BondingReceiver(this);

        this.bluetoothManager = (BluetoothManager) BluetoothApp.getInstance().getSystemService(BluetoothApp.BLUETOOTH_SERVICE);

        // Construction fails here instead of leaving a null manager for the later calls.
        if (this.bluetoothManager == null) {
            throw new RuntimeException("Bluetooth is not supported");
        }

        this.scanner = new BleScanner(this.bluetoothManager.getAdapter(), this);
        this.gattConnector = new GattCallbackHandler(this, this);
    }

    /**
     * When fully connected, reports onConnected again; otherwise reuses the remembered device or
     * starts a scan on the scanner, which was built with this object as its listener.
     */
    private void connectOrScan() {
        if (!this.isConnected()) {
            // Read once into a local so the null check and the use see the same value.
            var device = this.device;
            if (device != null) {
                onDeviceFound(device);
            } else {
                BluetoothApp.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        scanner.startScan();
                    }
                });
            }
        } else {
            // already connected, notify the callback that we're still good to go
            this.callback.onConnected();
        }
    }

    private void notifyDisconnected() {
        // Checking and setting the flag under one lock means an explicit disconnect racing a GATT
        // disconnect yields a single onFinished.
        synchronized (lock) {
            if (!this.disconnectNotified) {
                this.callback.onFinished();
            }
            this.disconnectNotified = true;
        }
    }

    @Override
    public void send(byte[] data) {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "sending " + data.length + " bytes...");

        var transmitCharacteristic = GattCharacteristics.getTransmitBufferCharacteristic(gatt);

        // A missing transmit characteristic is reported as FAILED_BLUETOOTH through the callback
        // instead of throwing.
        if (transmitCharacteristic == null) {
            BluetoothApp.getInstance().getLogger().error("RealSonoBluetoothDevice", "Failed to get transmit buffer");
            this.callback.onError(Operation.resultOf(ErrorCode.FAILED_BLUETOOTH));
        } else {
            // The value must be set before writeCharacteristic, which sends the characteristic's
            // current value; a false return means the write was not started.
            transmitCharacteristic.setValue(data);

            if (!this.gatt.writeCharacteristic(transmitCharacteristic)) {
                BluetoothApp.getInstance().getLogger().error("RealSonoBluetoothDevice", "Failed to write Characteristic");
                this.callback.onError(Operation.resultOf(ErrorCode.FAILED_BLUETOOTH));
            }
        }
    }

    @Override
    public void onError(ErrorCode error) {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "didReceive: " + error);
        // queue the error and pass it up to the controller after a small delay,
        // unless it has been cleared in the meantime
        this.pendingError = error;
        BluetoothApp.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, not when it was posted: errors A then B
                // within 100 ms make both runnables report B, and a null set by a retry cancels
                // both.
                if (pendingError != null) {
                    callback.onError(Operation.resultOf(pendingError));
                } else {
                    BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "no error to send...");
                }
            }
        }, 100);
    }

    @Override
    public void onReady() {
        this.callback.onWakeUp();
    }

    @Override
    public void onConnected() {
        // Clearing the flag makes a later disconnect finish the session rather than retry.
        this.connectFailed = false;
        this.callback.onConnected();
    }

    @Override
    public void onDisconnected() {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "didDisconnect");

        // While paused nothing is retried or reported; the next connect clears paused and, with no
        // device remembered, scans again.
        if (this.paused) {
            // just let it disconnect while paused
            this.device = null;
        } else {
            if (this.connectFailed) {
                if (retriesLeft > 0) {
                    // Drops any error queued by onError so the failure that caused this retry is
                    // not reported while reconnecting.
                    this.pendingError = null;

                    // Starting from 5, failures one to five each retry after 500 ms and the sixth
                    // consecutive failed disconnect reports FAILED_BLUETOOTH.
                    BluetoothApp.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "retrying connection...");
                            connectOrScan();
                        }
                    }, 500);

                    retriesLeft--;
                } else {
                    // out of retries, report the failure
                    this.device = null;
                    this.callback.onError(Operation.resultOf(ErrorCode.FAILED_BLUETOOTH));
                }
            } else {
                // A disconnect not preceded by a failed connect ends the session.
                notifyDisconnected();
            }
        }
    }

    @Override
    public void onData(byte[] data) {
        this.callback.onData(data);
    }

    @Override
    public void startDiscovery() {
        // Starts no scan; scans begin only from connectOrScan when no device is remembered.
        gattConnector.resetDeferredWrite();
    }

    @Override
    public void onBonded() {
        if (gattConnector != null) {
            BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "got bonded...");
            // isConnected counts the link as connected only once notifications are enabled, so
            // bonding is a step towards that.
            gattConnector.startNotifications(gatt);
        } else {
            BluetoothApp.getInstance().getLogger().error("RealSonoBluetoothDevice", "got bonded without a handler present!");
        }
    }

    @Override
    public void disconnect() {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "disconnecting...");
        try {
            // The receiver registered in connect is removed first; if Android throws
            // IllegalArgumentException because it is not registered, the outer catch also skips
            // gatt.disconnect.
            BluetoothApp.getInstance().unregisterReceiver(this.bondReceiver);
            if (this.gatt != null) {
                try {
                    this.gatt.disconnect();
                } catch (NullPointerException npe) {
                    BluetoothApp.getInstance().getLogger().error("RealSonoBluetoothDevice", "Caught NPE from android bluetooth subsystems: " + npe.getMessage());
                }
            }
        } catch (IllegalArgumentException argError) {
            // do nothing
        }
        // Runs after either caught exception too, so the caller gets onFinished unless it was
        // already sent.
        notifyDisconnected();
    }

    @Override
    public void onRequestIncomplete() {
        // Reported at once as NO_METER_DEVICE, not through the delayed pendingError path.
        this.callback.onError(Operation.resultOf(ErrorCode.NO_METER_DEVICE));
    }

    @Override
    public void connect(ResponseListener callback) {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "connecting...");
        this.callback = callback;

        // Resets the per-session flags so a reused instance starts fresh: no failure, finish
        // notification allowed again, five retries and not paused.
        this.connectFailed = false;
        this.disconnectNotified = false;
        this.retriesLeft = 5;
        this.paused = false;

        var bondIntent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Bond changes reach onBonded through bondReceiver until disconnect unregisters it.
        BluetoothApp.getInstance().registerReceiver(bondReceiver, bondIntent);

        connectOrScan();
    }

    @Override
    public void pause() {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "Pause");
        this.paused = true;
    }

    @Override
    public void onScanComplete(List<String> devices) {
        // A scan without a connection still ends in onError: a non-empty list is passed on through
        // resultOfList, an empty one becomes NO_BLUETOOTH_DEVICE.
        if (devices.size() > 0) {
            this.callback.onError(Operation.resultOfList(devices));
        } else {
            this.callback.onError(Operation.resultOf(ErrorCode.NO_BLUETOOTH_DEVICE));
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

        // connect off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                var bluetoothDevice = device;
                // gatt is assigned only when connectGatt returns on this thread, so until then
                // send and isConnected see the previous value.
                RealBluetoothDevice.this.device = bluetoothDevice;

                // autoConnect is off; passing gattConnector here means we'll get callbacks in it
                gatt = bluetoothDevice.connectGatt(BluetoothApp.getInstance(), false, gattConnector);
            }
        }).start();
    }

    @Override
    public void onConnectFailed() {
        BluetoothApp.getInstance().getLogger().info("RealSonoBluetoothDevice", "didFailConnecting");
        // Only sets the flag; the retry decision is made by the next onDisconnected.
        this.connectFailed = true;
    }

    /**
     * True only with a remembered device, a gatt, the required characteristics, notifications
     * enabled and a system-reported GATT STATE_CONNECTED; any false makes connectOrScan reconnect
     * or scan.
     */
    public boolean isConnected() {
        if (this.bluetoothManager != null) {
            var bluetoothDevice = this.device;
            if (bluetoothDevice == null) {
                return false;
            }

            if (this.gatt == null) {
                return false;
            }

            if (!GattCharacteristics.hasRequiredCharacteristics(this.gatt)) {
                return false;
            }

            if (!gattConnector.isNotificationsEnabled()) {
                return false;
            }

            // The system query runs last, after the local checks have passed.
            return this.bluetoothManager.getConnectionState(bluetoothDevice, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED;
        } else {
            return false;
        }
    }
}
