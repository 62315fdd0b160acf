package app.core.storage.local.cache;

import bluetooth.client.core.connection.handler.BluetoothClientHandler;

/**
 * The app's walk-by receiver connection (App.getStore). Readings are recorded while the receiver
 * is connected: connecting starts the reading and Pause ends it by disconnecting.
 */
public class Store extends BluetoothClientHandler {
    public boolean isRecording() {
        return isConnected();
    }
}
