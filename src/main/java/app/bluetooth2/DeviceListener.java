/*
 * Connection lifecycle and data events delivered to a Bluetooth device implementation.
 */
package app.bluetooth2;

import app.reader.errors.ErrorCode;

interface DeviceListener {
    void onConnectFailed();

    void onError(ErrorCode error);

    void onReady();

    void onConnected();

    void onDisconnected();

    void onData(byte[] data);
}
