/*
 * Drives a queue of device requests over a Bluetooth transport one telegram at a time. start()
 * opens a connection under a 20-second timeout, and onConnected() begins sending the head request.
 * Each onData() reply is decoded and checked, then answered with the next telegram, handed to the
 * BluetoothEvents listener for a decision, or turned into an error. The head request leaves the
 * queue once it yields no further telegram, and the next one starts with a fresh sequence, retry
 * count and session key. When the queue drains, the transport is paused and the keep-alive timer
 * later disconnects it.
 */
package app.bluetooth;

import android.os.CountDownTimer;

import app.bluetooth2.DeviceApi;
import app.bluetooth2.SonoDeviceRequest;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.Operation;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.errors.ListResult;
import app.reader.format.ReadingFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestDirector implements ResponseListener, DirectorControl {

    /**
     * The head element is the request in progress; requests leave only through sendNext's
     * remove(0) or a clear().
     */
    private final List<SonoDeviceRequest> queue = Collections.synchronizedList(new ArrayList<SonoDeviceRequest>());
    private final DeviceApi transport;
    private final BluetoothEvents listener;
    private final StateHolder state = new StateHolder();
    /**
     * Scheduled when the queue drains or stop() is called and cancelled by start(); on timeout
     * workListener disconnects the transport.
     */
    private final DebounceTimer keepAliveTimer;
    /**
     * Guards a connection attempt: started by start(), cancelled on connect, on finish or on a
     * ListResult error; after 20 seconds it reports FAILED_BLUETOOTH.
     */
    private final CountDownTimer connectTimer;
    /**
     * Index of the next telegram within the head request; the reply to telegram n is decoded as
     * sequence n + 1, and the index is reset to 0 whenever a new request begins.
     */
    private int sequence = 0;
    /**
     * Retries used for the current telegram, capped at 10 in retryBluetoothWrite and cleared after
     * each accepted reply or new request.
     */
    private int retryCount = 0;
    /**
     * Taken from a reply's extension and handed back to transformTelegram for the rest of the
     * current request; null at request start.
     */
    private ReadingFormatter sessionKey;

    private DebounceTimer.Callback2 workListener = new DebounceTimer.Callback2() {

        @Override
        public void onTimeout() {
            BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "no more work and no errors. Disconnecting device");
            transport.disconnect();
        }
    };

    public RequestDirector(DeviceApi transport, BluetoothEvents responseListener) {

        this.transport = transport;
        this.listener = responseListener;
        keepAliveTimer = new DebounceTimer(workListener, 60000);
        connectTimer = new CountDownTimer(20000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                BluetoothApp.getInstance().getLogger().error("SonoRequestDirector", "Connection attempt to dongle timed out");
                // Goes through onError, which drops FAILED_BLUETOOTH while Connected or
                // Disconnected, so a timeout reaches the listener only while Connecting or Busy.
                onError(Operation.resultOf(ErrorCode.FAILED_BLUETOOTH));
            }
        };
    }

    /**
     * Sends the head request's telegram for the current sequence, or, when that is null, settles
     * the request: its status decides between moving on to the next request and reporting an
     * error.
     */
    private void sendNext() {

        if(queue.isEmpty()) {
            state.setState(StateHolder.State.Connected);

            return;
        }

        SonoDeviceRequest req = queue.get(0);
        final byte[] requestData = req.generateTelegram(sequence);

        if (requestData == null) {

            ErrorCode status = req.getResponseStatus(sequence);

            // Removed before the status check, so both success and failure end this request.
            queue.remove(0);

            if (ErrorCode.NONE.equals(status)) {

                if(queue.isEmpty()) {

                    state.setState(StateHolder.State.Connected);
                    // Nothing left to send: the link is paused and the keep-alive scheduled, which
                    // disconnects unless start() cancels it first.
                    keepAliveTimer.schedule();
                    transport.pause();
                } else {

                    BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Execute next request");

                    // Each request numbers its telegrams from 0 and starts without a session key;
                    // the recursion also settles a next request that yields null at once.
                    sequence = 0;
                    retryCount = 0;
                    sessionKey = null;
                    sendNext();
                }
            } else {

                onError(Operation.resultOf(status));
            }
        } else {

            // Busy keeps start() from reconnecting while a telegram is in flight.
            state.setState(StateHolder.State.Busy);
            transport.send(requestData);
        }
    }

    /**
     * Schedules a resend of the current telegram on the main handler after 100 ms and returns
     * true, or returns false once 10 retries are used; e.g. the 5th call also starts discovery,
     * and the 11th returns false without resending.
     */
    private boolean retryBluetoothWrite() {

        if (retryCount < 10) {

            retryCount++;

            if (retryCount == 5) {
                transport.startDiscovery();
            }

            BluetoothApp.getMainHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "retrying bluetooth write...");
                    sendNext();
                }
            }, 100);

            return true;
        }

        return false;
    }

    @Override
    public void onError(Operation op) {

        // A finished operation is read as an EnumResult; NO_METER_DEVICE is absorbed while retries
        // remain.
        if(op.isFinished() && ((EnumResult)op).getCode() == ErrorCode.NO_METER_DEVICE &&
             retryBluetoothWrite()) {
            return;
        }

        if (!queue.isEmpty()) {
            // Tags the error with the head request's transport before it reaches the listener.
            op.setHandler(queue.get(0).getTransport());
        }

        if(op instanceof ListResult) {
            // A ListResult error abandons every queued request and any pending connect timeout.
            queue.clear();
            connectTimer.cancel();
        }

        // FAILED_BLUETOOTH is reported only while Connecting or Busy; when Connected or
        // Disconnected it is dropped.
        if(op.isFinished() && ((EnumResult)op).getCode() == ErrorCode.FAILED_BLUETOOTH && (
                state.getState().equals(StateHolder.State.Connected) ||
                state.getState().equals(StateHolder.State.Disconnected) )
                ) {
            return;
        }

        // Passes this director as DirectorControl so the listener can resume with
        // continueSending() or halt with stop().
        listener.onError(op, this);
    }

    @Override
    public void continueSending() {

        sendNext();
    }

    @Override
    public void onWakeUp() {

        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Woke up.");
        sendNext();
    }

    @Override
    public void onConnected() {

        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Connected.");
        state.setState(StateHolder.State.Connected);
        connectTimer.cancel();

        // Counters are reset only when there is work; an empty queue leaves the link Connected and
        // idle.
        if (!queue.isEmpty()) {

            sequence = 0;
            retryCount = 0;
            sessionKey = null;
            sendNext();
        }
    }

    @Override
    public void onFinished() {

        connectTimer.cancel();
        state.setState(StateHolder.State.Disconnected);
        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "did finish directing...");
        listener.onDisconnected(this);
    }

    @Override
    public void onData(byte[] data) {

        // Replies arriving with no active request are ignored.
        if (queue.isEmpty()) {
            return;
        }

        SonoDeviceRequest request = queue.get(0);
        Response2 response;

        // Anything under 8 bytes counts as a failed read: resend, or report FAILED_BLUETOOTH once
        // 10 retries are used.
        if (data.length < 8) {

            if(!retryBluetoothWrite()) {
                onError(Operation.resultOf(ErrorCode.FAILED_BLUETOOTH));
            }

            return;
        }

        try {

            // The reply to telegram n must carry sequence n + 1, and the session key from earlier
            // replies is passed along for decoding.
            response = request.transformTelegram(sequence + 1, data, sessionKey);
        } catch (SonoDeviceRequest.TelegramException e) {

            onError(e.getError());

            return;
        }

        //Check for errors and if this is a valid response
        if ((response != null) && response.isError() && ((response.getError() == app.meter.protocol.ErrorCode.CRC32_FAILED) || (response.getError() ==  app.meter.protocol.ErrorCode.BAD_CMD_PAYLOAD_DATA))) {

            // For this reply type the sequence steps back one, never below 0, so the resend
            // regenerates the previous telegram; e.g. sequence 3 resends telegram 2.
            if ((response.getCommandType() != null) && response.getCommandType().equals(CommandCode.REQUEST_MODULE_RESPONSE_REPLY)) {

                if (sequence > 0) {
                    sequence--;
                }
            }

            //Retry write on error
            if(retryBluetoothWrite()) {
                return;
            }
        }

        // Reached for a good reply or once retries for a CRC or payload error run out; e.g. after
        // telegram 2 is answered, sequence becomes 3 and the retry budget resets to 10.
        sequence++;
        retryCount = 0;

        if (response != null) {

            if(response.isIncomplete()) {

                // A malformed response fails with its command code in hex and its payload length,
                // e.g. "0x1f - 4".
                if(!response.isValid()) {

                    ErrorCode errorCode = ErrorCode.INVALID_TELEGRAM;
                    StringBuilder message = new StringBuilder();

                    message.append("0x").append(Integer.toHexString(response.getCommandType().getCode()));
                    message.append(" - ").append(response.getPayload().length);
                    errorCode.setDescription(message.toString());
                    onError(Operation.resultOf(errorCode));

                    return;
                }

                // A tamper-reset reply needs no listener decision; the next telegram is sent at
                // once.
                if(CommandCode.TAMPER_RESET_REPLY.equals(response.getCommandType())) {
                    sendNext();
                    return;
                }

                if(response.hasExtension()) {
                    sessionKey = response.getExtension();
                }

                // Otherwise sending waits until the listener calls continueSending() or stop(); a
                // response the request does not accept fails as PID_MISSING.
                if(request.needsRetry(response)) {

                    listener.onMessage(response, this);
                } else {

                    onError(Operation.resultOf(ErrorCode.PID_MISSING));
                }
            } else if (response.isError()) {

                // Error in response. Failed.
                EnumResult op = Operation.resultOf(ErrorCode.GENERAL_FAILURE);

                // The device's error code goes into the description, e.g. "ID: 7".
                op.getCode().setDescription("ID: " + response.getError().getCode());
                onError(op);
            } else {

                // A response that is neither incomplete nor an error lets the request
                // continue.
                sendNext();
            }
        }
    }

    /**
     * Adding alone does not connect; start() does, though a request added during sending is picked
     * up when those ahead of it finish.
     */
    public void enqueue(SonoDeviceRequest request) {

        queue.add(request);
        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Adding request(" + queue.size() + ")");
    }

    /**
     * Reconnects unless a telegram is in flight, so even a Connected or Connecting director
     * restarts the 20-second timeout and cancels any pending keep-alive disconnect.
     */
    public void start() {

        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Starting(" + state.getState().toString() + ")...");

        if (queue.isEmpty()) {
            BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Starting - But queue is empty");
            return;
        }

        if(!state.getState().equals(StateHolder.State.Busy)) {

            BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Starting - Is Disconnected");

            state.setState(StateHolder.State.Connecting);
            keepAliveTimer.cancel();
            connectTimer.cancel();
            connectTimer.start();
            transport.connect(this);
        }
    }

    public void stopAndClear() {

        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Stopping and clearing queue...");
        queue.clear();
        stop();
    }

    /**
     * Leaves the queue and sequence intact and returns to Connected, so continueSending() can
     * resume the head request; otherwise the keep-alive disconnects unless start() cancels it.
     */
    @Override
    public void stop() {

        if(state.getState().equals(StateHolder.State.Disconnected)) {
            return;
        }

        BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "Stopping...");
        keepAliveTimer.schedule();
        state.setState(StateHolder.State.Connected);
    }

    /**
     * Holds the director's connection phase, starting at Disconnected, and logs every transition.
     */
    private static class StateHolder {

        private StateHolder.State state = StateHolder.State.Disconnected;

        private enum State {

            Disconnected,
            Connecting,
            Connected,
            Busy
        }

        public void setState(StateHolder.State state) {

            BluetoothApp.getInstance().getLogger().info("SonoRequestDirector", "----- Change State from " + this.state + " to " + state + " ----- ");
            this.state = state;
        }

        public StateHolder.State getState() {
            return state;
        }
    }
}
