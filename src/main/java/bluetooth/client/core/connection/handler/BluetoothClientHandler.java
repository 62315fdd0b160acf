package bluetooth.client.core.connection.handler;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Classic Bluetooth (RFCOMM) client. connect returns at once; a worker thread opens the socket,
 * reports onConnected or onConnectionFailed, then reads until the link ends and reports
 * onDisconnected. disconnect closes the socket, which ends the reader the same way.
 */
public class BluetoothClientHandler {
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    // The socket being opened or in use, and the one whose connect succeeded.
    private BluetoothSocket socket;
    private volatile BluetoothSocket connectedSocket;

    public void addListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connectedSocket != null;
    }

    /**
     * Throws only if the socket cannot be created; a failed connect is reported to the listeners.
     */
    public synchronized void connect(BluetoothDevice device, UUID uuid) throws IOException {
        final BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(uuid);
        if (socket != null) {
            close(socket);
        }
        socket = newSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(newSocket);
            }
        }, "BluetoothClientHandler").start();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            close(socket);
            socket = null;
        }
    }

    /**
     * Returns false when not connected or when the write fails.
     */
    public boolean send(byte[] data) {
        BluetoothSocket current = connectedSocket;
        if (current == null) {
            return false;
        }
        try {
            OutputStream out = current.getOutputStream();
            synchronized (this) {
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void runConnection(BluetoothSocket current) {
        try {
            current.connect();
        } catch (IOException e) {
            close(current);
            if (isReplaced(current)) {
                return;
            }
            for (ConnectionListener listener : listeners) {
                listener.onConnectionFailed();
            }
            return;
        }

        connectedSocket = current;
        for (ConnectionListener listener : listeners) {
            listener.onConnected();
        }

        byte[] buffer = new byte[1024];
        try {
            InputStream in = current.getInputStream();
            int length;
            while ((length = in.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, length);
                for (ConnectionListener listener : listeners) {
                    listener.onDataReceived(data, length);
                }
            }
        } catch (IOException e) {
            // The link ended: closed by disconnect or lost on the device side.
        }

        close(current);
        synchronized (this) {
            if (socket == current) {
                socket = null;
            }
            if (connectedSocket == current) {
                connectedSocket = null;
            }
        }
        if (isReplaced(current)) {
            return;
        }
        for (ConnectionListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /**
     * True when a later connect has taken the place of this socket; its end is then not reported.
     */
    private synchronized boolean isReplaced(BluetoothSocket current) {
        return socket != null && socket != current;
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            // Nothing more can be done with a socket that fails to close.
        }
    }
}
