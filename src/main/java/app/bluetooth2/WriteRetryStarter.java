/*
 * Runs on the main handler and writes the same characteristic object again, logging a warning
 * first; the outcome returns to onCharacteristicWrite.
 */
package app.bluetooth2;

import app.bluetooth.BluetoothApp;
import ble.gatt.GattCharacteristics.Characteristics;

class WriteRetryStarter implements Runnable {
    final WriteRetryTask task;

    WriteRetryStarter(WriteRetryTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "Retrying write for " + Characteristics.describeUuid(task.characteristic.getUuid()));
        task.gatt.writeCharacteristic(task.characteristic);
    }
}
