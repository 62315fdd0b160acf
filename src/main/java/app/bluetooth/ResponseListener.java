/*
 * Callbacks a transport uses to report connection, incoming data, errors, wake-up and completion.
 */
package app.bluetooth;

import meter.reading.Operation;

public interface ResponseListener {

    public void onError(Operation operation);
    public void onConnected();
    public void onData(byte[] data);
    public void onFinished();
    public void onWakeUp();
}
