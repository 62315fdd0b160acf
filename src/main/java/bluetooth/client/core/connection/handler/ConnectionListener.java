package bluetooth.client.core.connection.handler;

/**
 * Events of a BluetoothClientHandler connection. They arrive on the connection's own threads, not
 * on the UI thread.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onConnectionFailed();

    /**
     * length is the number of valid bytes at the start of data.
     */
    void onDataReceived(byte[] data, int length);
}
