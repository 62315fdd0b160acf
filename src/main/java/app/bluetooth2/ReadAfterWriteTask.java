/*
 * Runs on the shared scheduler 300 ms after a successful wake-up write. It only posts a
 * ReadAfterWriteStarter to the main handler, so the read of the stored characteristic is issued
 * there through the stored GATT.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.bluetooth.BluetoothApp;

class ReadAfterWriteTask implements Runnable {
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;

    ReadAfterWriteTask(GattCallbackHandler handler, BluetoothGattCharacteristic characteristic,
                       BluetoothGatt gatt) {
        this.characteristic = characteristic;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        BluetoothApp.getMainHandler().post(new ReadAfterWriteStarter(this));
    }
}
