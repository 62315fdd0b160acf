/*
 * The delayed step of wake-up polling: scheduled 300 ms after the wake-up characteristic reads 1,
 * it posts a ReadStarter to the main handler to read it again.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.bluetooth.BluetoothApp;

class ReadDelayTask implements Runnable {
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;

    ReadDelayTask(GattCallbackHandler handler, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        this.characteristic = characteristic;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        BluetoothApp.getMainHandler().post(new ReadStarter(this));
    }
}
