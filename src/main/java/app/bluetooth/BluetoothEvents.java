/*
 * Callbacks a director sends its owner, each carrying the sender so stale directors can be told
 * apart.
 */
package app.bluetooth;

import app.meter.protocol.Response2;
import meter.reading.Operation;

public interface BluetoothEvents {
    void onError(Operation operation, DirectorControl controller);

    void onDisconnected(DirectorControl controller);

    void onMessage(Response2 message, DirectorControl controller);
}
