/*
 * Issues the delayed read of a characteristic on the main handler, logging its name first. It is
 * used after a successful wake-up write, and the read's result arrives in onCharacteristicRead.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothApp;
import ble.gatt.GattCharacteristics.Characteristics;

class ReadAfterWriteStarter implements Runnable {
    final ReadAfterWriteTask task;

    ReadAfterWriteStarter(ReadAfterWriteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Starting read for "
                + Characteristics.describeUuid(task.characteristic.getUuid()));
        task.gatt.readCharacteristic(task.characteristic);
    }
}
