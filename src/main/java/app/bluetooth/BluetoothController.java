/*
 * Coordinates Bluetooth sessions between activities and a RequestDirector. The constructor picks a
 * mock or real transport from isTestBuild and gives the director this object as its event sink, so
 * it needs BluetoothApp.getInstance() to be set already. requestConnection queues a meter request
 * and then either asks the user to enable Bluetooth, which returns through onActivityResult with
 * code 54321, or starts the director. The director's callbacks are reposted to the main thread.
 * There they reach the registered listeners only when the sender is the current director, and they
 * decide whether it keeps sending or stops.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;

import app.bluetooth2.DeviceApi;
import app.bluetooth2.MockBluetoothDevice;
import app.bluetooth2.RealBluetoothDevice;
import app.bluetooth2.SonoDeviceRequest;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.Operation;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.errors.ListResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothController implements BluetoothEvents {
    private final DeviceApi transport;
    private RequestDirector director;
    private static final Handler mainHandler = BluetoothApp.getMainHandler();
    /**
     * Iteration is always wrapped in synchronized(listeners), as Collections.synchronizedList
     * requires for traversal.
     */
    private final List<BluetoothListener> listeners = Collections.synchronizedList(new ArrayList<BluetoothListener>());

    public BluetoothController() {
        if (BluetoothApp.getInstance().isTestBuild()) {
            this.transport = new MockBluetoothDevice();
        } else {
            this.transport = new RealBluetoothDevice();
        }

        this.director = new RequestDirector(transport, this);
    }

    /**
     * Posting runs director.start on the main thread whatever thread the caller is on.
     */
    private void startSession() {
        BluetoothController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "execute. Calling Start");
                director.start();
            }
        });
    }

    private boolean isBluetoothUnavailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        return (adapter == null || !adapter.isEnabled());
    }

    @Override
    public void onError(final Operation result, final DirectorControl sender) {
        BluetoothController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the current director's errors reach the listeners. For any other sender,
                // listeners hear only INVALID_TELEGRAM and the sender is stopped.
                if (director == sender) {
                    synchronized (listeners) {
                        for (BluetoothListener listener : listeners) {
                            listener.onError(result);
                        }
                    }

                    MeterProfile handler = result.getHandler();
                    // Decides the next step: a finished result whose profile accepts the error
                    // code stops the director, a ListResult also stops it, and anything else
                    // continues with the next request. For example, an unfinished EnumResult leads
                    // to continueSending.
                    boolean shouldContinue =
                        result.isFinished() &&
                        handler != null &&
                        handler.acceptsError(((EnumResult)result).getCode());

                    if (shouldContinue) {
                        director.stop();
                    } else if (result instanceof ListResult) {
                        director.stop();
                    } else {
                        director.continueSending();
                    }
                } else {
                    if (result instanceof EnumResult && ((EnumResult)result).getCode().equals(ErrorCode.INVALID_TELEGRAM)) {
                        synchronized (listeners) {
                            for (BluetoothListener listener : listeners) {
                                listener.onError(result);
                            }
                        }

                    }

                    BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "Stopping...");
                    sender.stop();
                }

            }
        });
    }

    @Override
    public void onDisconnected(final DirectorControl sender) {
        BluetoothController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect from the current director stops it. A disconnect reported by any
                // other sender restarts the current director.
                if (director == sender) {
                    director.stop();
                } else {
                    BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "didDisconnect. Calling Start");
                    director.start();
                }
            }
        });
    }

    @Override
    public void onMessage(final Response2 response, final DirectorControl sender) {
        BluetoothController.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // allOk stays true unless the current director sends a non-error response. So
                // error responses, and every response from another sender, end in sender.stop.
                boolean allOk = true;
                if (director == sender) {
                    synchronized (listeners) {
                        for (BluetoothListener listener : listeners) {
                            listener.onMessage(response);
                        }
                    }

                    if (!response.isError()) {
                        allOk = false;
                        sender.continueSending();
                    }
                }

                if (allOk) {
                    BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "Stopping...");
                    sender.stop();
                }
            }
        });
    }

    public void onActivityResult(int request, int result, Intent data) {
        // 54321 matches the code used in requestConnection; the result code is ignored and the
        // adapter state is checked directly instead.
        if (request == 54321) {
            if (isBluetoothUnavailable()) {
                synchronized (listeners) {
                    for (BluetoothListener listener : listeners) {
                        // A disabled or missing adapter is reported to the listeners as
                        // MISSING_BLUETOOTH, and no session starts.
                        listener.onError(Operation.resultOf(ErrorCode.MISSING_BLUETOOTH));
                    }
                }

                return;
            }

            startSession();
        }
    }

    public void requestConnection(MeterProfile meter, Activity activity) {

        BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "Post request from: " + activity.getClass().getSimpleName());

        // The request is queued before the Bluetooth check, so it is already waiting if the user
        // has to enable Bluetooth first. A null meter only starts or resumes the session.
        if (meter != null){
            director.enqueue(new SonoDeviceRequest(meter));
        }

        if (isBluetoothUnavailable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 54321);
        } else {
            startSession();
        }
    }

    public void register(BluetoothListener listener) {
        BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "Register: " + listener.getClass().getSimpleName());
        // The contains check keeps each listener from being called twice per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(BluetoothListener listener) {
        BluetoothApp.getInstance().getLogger().log("SonoBluetooth", "Unregister: " + listener.getClass().getSimpleName());
        // stopAndClear runs on every unregister, even when other listeners remain or the listener
        // was never registered.
        director.stopAndClear();
        listeners.remove(listener);
    }
}
