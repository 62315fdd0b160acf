/*
 * Receives scan outcomes: the preferred device, the names found once the scan times out, or an
 * error.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;

import app.reader.errors.ErrorCode;

import java.util.List;

/* package */ interface ScanListener {
    void onDeviceFound(BluetoothDevice device);
    void onScanComplete(List<String> devicesFound);
    void onError(ErrorCode missingBluetooth);
}
