/*
 * Receives errors and messages that BluetoothController forwards from its current director.
 */
package app.bluetooth;

import app.meter.protocol.Response2;
import meter.reading.Operation;

public interface BluetoothListener {
    void onError(Operation operation);

    void onMessage(Response2 response);
}
