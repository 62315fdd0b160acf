/*
 * Runs on the main handler to log and re-read the wake-up characteristic held by its
 * ReadDelayTask; the result returns to onCharacteristicRead.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothApp;
import ble.gatt.GattCharacteristics.Characteristics;

class ReadStarter implements Runnable {
    final ReadDelayTask task;

    ReadStarter(ReadDelayTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Starting read for " + Characteristics.describeUuid(task.characteristic.getUuid()));
        task.gatt.readCharacteristic(task.characteristic);
    }
}
