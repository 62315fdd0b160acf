/*
 * Scans for Bluetooth LE devices whose advertised name starts with "IR2BLE" and reports either the
 * preferred dongle or, after ten seconds, the names it found. startScan reads the preferred name,
 * clears the shared map, restarts a one-shot timeout and starts the scan with this object as the
 * callback. The timeout runs on a single-thread scheduler shared by all instances. onLeScan
 * records each new matching device by name. When it sees the preferred one, it cancels the
 * timeout, stops the scan and hands the device to the listener. The map is locked because the
 * timeout task runs on the scheduler thread while scan results arrive through the adapter
 * callback.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.bluetooth.BluetoothApp;
import app.reader.errors.ErrorCode;
import ble.gatt.AdvertisingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/* package */ class BleScanner implements BluetoothAdapter.LeScanCallback {
    /**
     * A null adapter makes startScan report MISSING_BLUETOOTH instead of scanning.
     */
    private final BluetoothAdapter adapter;
    /**
     * Keyed by device name, so two devices sharing a name count once; cleared at the start of each
     * scan.
     */
    private final HashMap<String, BluetoothDevice> foundDevices = new HashMap<>();
    private final ScanListener listener;
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The pending end-of-scan task; replaced on each startScan and cancelled when the preferred
     * dongle appears.
     */
    private ScheduledFuture<?> scanTimeout;
    private String preferredName;

    public BleScanner(BluetoothAdapter adapter, ScanListener listener) {
        this.listener = listener;
        this.adapter = adapter;
    }

    public void startScan() {
        BluetoothApp.getInstance().getLogger().info("SonoBluetoothScanner", "scanning...");
        if (adapter != null) {
            preferredName = BluetoothApp.getInstance().getPreferredDongle();
            synchronized (foundDevices) {
                foundDevices.clear();
            }
            final BleScanner self = this;

            // Cancelling the earlier timeout keeps its stopLeScan call from ending this new scan
            // early.
            if (scanTimeout != null) {
                scanTimeout.cancel(false);
            }
            // stop scanning after 10 seconds and report what was found
            scanTimeout = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    adapter.stopLeScan(self);
                    final Set<String> devicesFound;
                    synchronized (foundDevices) {
                        devicesFound = new HashSet<>(foundDevices.keySet());
                    }
                    BluetoothApp.getInstance().getLogger().info("SonoBluetoothScanner", "scanning ended with " + devicesFound.size() + " non-preferred devices...");
                    // A map that holds the preferred name suppresses the list report, since
                    // onLeScan is the path that reports the preferred device.
                    if (!devicesFound.contains(preferredName)) {
                        listener.onScanComplete(new ArrayList<>(devicesFound));
                    }
                }
            }, 10L, TimeUnit.SECONDS);

            adapter.startLeScan(self);
        } else {
            listener.onError(ErrorCode.MISSING_BLUETOOTH);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        AdvertisingData data = AdvertisingData.parse(scanRecord);
        boolean isNew;
        synchronized (foundDevices) {
            // The filter tests the name from the parsed advertising record, but the key and the
            // preferred-name match use device.getName(). For example, an advert named "IR2BLE-7"
            // from an unseen device name is stored, and a repeat of that name is not.
            isNew = !foundDevices.containsKey(device.getName()) && data.getName() != null && data.getName().startsWith("IR2BLE");
            if (isNew) {
                foundDevices.put(device.getName(), device);
            }
        }
        if (isNew) {
            BluetoothApp.getInstance().getLogger().info("SonoBluetoothScanner", "Found bt device: " + device.getName() + " @ " + device.getAddress());

            if (device.getName() != null && device.getName().equals(preferredName)) {
                BluetoothApp.getInstance().getLogger().info("SonoBluetoothScanner", "found preferred dongle...");
                if(scanTimeout != null) {
                    // cancel(true) also interrupts the timeout task if it is already running;
                    // together with stopLeScan this ends the scan at the first preferred match.
                    scanTimeout.cancel(true);
                }
                adapter.stopLeScan(this);
                listener.onDeviceFound(device);
            }
        }
    }
}
