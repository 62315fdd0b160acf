/*
 * Operations a caller drives on a meter connection, real or simulated.
 */
package app.bluetooth2;

import app.bluetooth.ResponseListener;

public interface DeviceApi {
    void startDiscovery();

    void pause();

    void disconnect();

    void connect(ResponseListener callback);

    void send(byte[] data);
}
