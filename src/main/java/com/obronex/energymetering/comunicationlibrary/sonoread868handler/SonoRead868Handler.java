/*
 * Drives request-reply polling of a radio receiver over a Bluetooth link and passes decoded radio
 * telegrams to a TelegramParser. initialize wires up the Bluetooth client, parser and CRC, then
 * starts SonoRead868Service, and each run of that service calls pollDevice, which clears the parse
 * state and sends a fixed request frame. Replies arrive through onDataReceived, which buffers the
 * bytes, walks a header state machine, checks the trailing CRC and forwards radio telegrams
 * through handleRadioTelegram. Polling repeats every 15 s through TimeoutTimer, or about once a
 * minute through an AlarmManager alarm after setPolling(false) or a failed send; shutdown cancels
 * both.
 */
package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

import bluetooth.client.core.connection.handler.BluetoothClientHandler;
import bluetooth.client.core.connection.handler.ConnectionListener;

public class SonoRead868Handler extends Service implements ConnectionListener, Parcelable, TimeoutTimer.TimeoutListener {
        private Context context;

        /**
         * Accumulates every chunk of the current reply from index 0; resetParser empties it by
         * zeroing bufferLength, and onDataReceived refuses any chunk that would bring the total to
         * 300 or more.
         */
        private byte[] buffer = new byte[300];
        private int bufferLength = 0;

        /**
         * While true, onDataReceived still appends incoming bytes but parses none. It starts true
         * and only resetParser clears it, so bytes that arrive before the first poll, or after a
         * finished or failed reply, are dropped at the next reset.
         */
        private boolean stopped = true;
        /**
         * Total reply length taken from the frame's length byte, counting the four header bytes
         * and the two trailing CRC bytes.
         */
        private int expectedLength = 0;
        private enum TelegramType {
                NoTelegramType,
                RadioTelegram2,
                FirmwareVersion
        }

        private TelegramType telegramType = TelegramType.NoTelegramType;

        private enum ParseState {
            StartSign0x01,
            StartSign0xFE,
            CommandLength,
            Command,
            CheckForError,
            DataReady
        }
    /**
     * Persists across onDataReceived calls, so a header split over several chunks resumes where
     * the previous chunk stopped.
     */
    private ParseState parseState = ParseState.StartSign0x01;

        private TelegramParser telegramParser = null;
       private Intent intent = null;
       private Crc16 crc = null;
       private BluetoothClientHandler bluetoothClient = null;
       private TimeoutTimer timeoutTimer = null;
       /**
        * Set by initialize and returned by CREATOR; this is how SonoRead868Service gets this
        * handler back out of the intent.
        */
       private static SonoRead868Handler mInstance;
       private AlarmManager am = null;
       private PendingIntent pi = null;
        /**
         * Gates the send in pollDevice; initialize and setPolling set it and shutdown clears it.
         */
        private boolean started = false;
        /**
         * Set when the reply carries the 0xFF error byte; it suppresses the immediate re-poll that
         * 255 or more buffered bytes would otherwise trigger.
         */
        private boolean parsingErrorOccurred = false;

        public SonoRead868Handler() {
        }


    /**
     * Receives the reply without its four frame header bytes, with the CRC bytes still at the end.
     * The first byte gives the length to use, the next eight bytes form a header whose byte 6
     * equal to 0xFE sets the step direction, and bytes 8 up to that length are the radio telegram.
     * Example: data.length 30 with data[0] = 28 passes both size checks and hands bytes 8 to 27 to
     * parseTelegram.
     */
    private void handleRadioTelegram(byte[] data) {
        int length;
        boolean up = false;
        byte[] headerData;

        length = ((int)data[0] & 0xFF );

        if(data.length > 8) {
            headerData = Arrays.copyOfRange(data, 0, 8);
        }
        else{
            Log.e("SonoRead868Handler","Wrong frame size");
            return;
        }

        // The length must leave at least one telegram byte after the eight-byte header and must
        // not run past the received data, otherwise copyOfRange would pad the telegram with zeros.
        if(length <= 8 || data.length < length){
            Log.e("SonoRead868Handler","Wrong frame size");
            return;
        }

        if (headerData[6] == (byte) 0xFE) {
            up = true;
        }

        byte[] radioTelegramData = Arrays.copyOfRange(data, 8, length);

        // up steps TelegramParser's counter up or down; the counter stays between 0 and 10,
        // reaching 10 makes the listener's isActive true and falling back to 0 makes it false.
        telegramParser.parseTelegram(radioTelegramData, up);
    }

    /**
     * Must run before each request: the CommandLength step ORs into expectedLength and so needs it
     * at zero, and the buffer must fill from index 0 again.
     */
    private void resetParser(){
            expectedLength = 0;
            bufferLength = 0;
            stopped = false;
            parseState = ParseState.StartSign0x01;

            telegramType = TelegramType.NoTelegramType;
            parsingErrorOccurred = false;
    }

    /**
     * Schedule a repeating alarm that starts the polling service every minute.
     *
     */
    private void scheduleAlarm() {
        // Reuses the service intent built in initialize, so context and intent must already be
        // set; the first delivery comes about 60 s from now, and each delivery starts
        // SonoRead868Service and so triggers one poll.
        pi = PendingIntent.getService(context, 0,
                intent, 0);
        // Schedule the alarm!
        am = (AlarmManager)  context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * 60, 1000 * 60, pi);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing because the reading side ignores the parcel and returns the static mInstance,
     * so the service gets the handler most recently stored by initialize, or null if initialize
     * has not run.
     */
    public void writeToParcel(Parcel dest, int flags) {

    }

    // Unparcelling hands back the current handler instance
    public static final Parcelable.Creator<SonoRead868Handler> CREATOR
            = new Parcelable.Creator<SonoRead868Handler>() {
        public SonoRead868Handler createFromParcel(Parcel in) {
            return mInstance;
        }

        public SonoRead868Handler[] newArray(int size) {
            return new SonoRead868Handler[size];
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnected() {

    }

    // Called when the timeout expires: restarts the timer and the polling service.
    @Override
    public void onTimeout() {

        // TimeoutTimer.start cancels any pending task before it schedules a new 15000 ms one, so
        // each expiry arms the next and polling repeats every 15 s; a null timer, as left by
        // shutdown, is created anew here.
        if (timeoutTimer != null) {
            timeoutTimer.start();
        }
        else {
            timeoutTimer = new TimeoutTimer(this, 15000);
            timeoutTimer.start();
        }
        // Each service run calls pollDevice once; this uses context and intent and so relies on
        // initialize having run.
        context.startService(intent);
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
            int i;
            String msg;

        // Check if buffer is large enough to receive the new data.
            if ((bufferLength + length) < buffer.length) {
                System.arraycopy(data, 0, buffer, bufferLength, length);
                bufferLength += length;
            }
            else {
                bufferLength = 255;
                stopped = true;
            }

            // Header bytes are read from the incoming chunk itself (index i within data), while
            // buffer holds the whole reply for the CRC check and the payload.
            i = 0;
            while (i < length && stopped == false)
            {
                switch (parseState){
                    case StartSign0x01:
                        if (data[i++] == (byte) 0x01) {
                            parseState = ParseState.StartSign0xFE;
                        } else {
                            msg = "Wrong header HeaderByte0x01";
                            Log.e("SonoRead868Handler", msg);
                            stopped = true;
                        }
                        break;
                    case StartSign0xFE:
                        if(data[i++] == (byte) 0xFE){
                            parseState = ParseState.CommandLength;
                        }else{
                            msg = "Wrong header HeaderByte0xFE";
                            Log.e("SonoRead868Handler", msg);
                            stopped = true;
                        }
                        break;
                    case CommandLength:
                        // Add length byte to the expected length (zero after a reset)
                        expectedLength = (expectedLength | data[i]) & 0xFF;
                        parseState = ParseState.Command;
                        i++;
                        break;
                    case Command:
                        // 0x10 marks a radio telegram reply and 0x09 a firmware version reply; any
                        // other command byte ends parsing.
                        if (data[i] == (byte) 0x10) {
                            telegramType = TelegramType.RadioTelegram2;
                            parseState = ParseState.CheckForError;
                        }else if(data[i]  == (byte) 0x9) {
                            telegramType = TelegramType.FirmwareVersion;
                            parseState = ParseState.CheckForError;
                        }else{
                            msg = "Wrong header HeaderByte0x10";
                            Log.e("SonoRead868Handler", msg);
                            stopped = true;
                        }
                        i++;
                        break;
                    case CheckForError:
                        // The index is not advanced; DataReady moves it to the end of the buffer
                        if (data[i] == (byte) 0xFF) {
                            msg = "Wrong header HeaderByteCheckForError";
                            Log.e("SonoRead868Handler", msg);
                            stopped = true;
                            parsingErrorOccurred = true;
                        }
                        else{
                            parseState = ParseState.DataReady;
                        }
                        break;
                    case DataReady:
                        // Setting i to bufferLength, which is never less than length, ends the
                        // loop for this chunk. If fewer than expectedLength bytes are buffered,
                        // parseState stays DataReady and the check repeats on the next chunk.
                        i = bufferLength;
                        if(bufferLength >= expectedLength && expectedLength >= 2){
                            int crcRemoteCalc = 0;
                            int crcRemoteHighByte = 0;
                            // The last two frame bytes hold the CRC, high byte first. Masking
                            // after the shift removes the byte's sign extension: 0xA1 reads as
                            // -95, the shift gives 0xFFFFA100 and the mask 0xA100. With a low byte
                            // of 0x3C the stored value is 0xA13C, and the frame is accepted only
                            // if crc16 over the bytes before it returns exactly that.
                            crcRemoteCalc = crc.crc16(buffer, expectedLength - 2);
                            crcRemoteHighByte = buffer[expectedLength-2];
                            crcRemoteHighByte = (crcRemoteHighByte << 8) & 0xFFFF;
                            int crcRemoteLowByte = buffer[expectedLength-1];
                            crcRemoteLowByte = (crcRemoteLowByte & 0xFF);
                            int crcRemote =  crcRemoteCalc - (crcRemoteHighByte | crcRemoteLowByte);
                            if(crcRemote == 0 ){
                                // Skip the frame header
                                byte[] dataTemp = Arrays.copyOfRange(buffer, 4, expectedLength);
                                // Firmware version replies pass the CRC check but are not used
                                // further; the copied data still ends with the two CRC bytes.
                                switch (telegramType) {
                                    case FirmwareVersion:
                                        break;
                                    case RadioTelegram2:
                                        handleRadioTelegram(dataTemp);
                                        break;
                                    default:
                                        msg = "Not a supported Telegram type";
                                        Log.e("SonoRead868Handler", msg);
                                        break;
                                }
                            }

                            // A complete frame ends parsing until the next pollDevice, whether the
                            // CRC matched or not.
                            i = bufferLength;
                            stopped = true;
                        }
                        break;
                }
            }
            // With 255 or more bytes buffered, including the forced 255 from an overflowing chunk,
            // this starts the service for an immediate new poll unless an error byte was seen.
            if ((bufferLength >= 255) && !parsingErrorOccurred){
                context.startService(intent);
            }
    }



    @Override
    public void onConnectionFailed() {
        Log.e("Bluetooth","Failed to connect");
    }

    /**
     * on=false switches from the 15 s timer to the minute alarm; on=true cancels the alarm and,
     * unless a timer task is pending, polls at once and arms the timer. started is set before the
     * context check, so it becomes true even when the call returns early.
     */
    public void setPolling(boolean on) {
        started = true;
        if(null == context){
            Log.e("SonoRead868Handler", "Error the context is not set");
            return;
        }
        if(!on){
            if (timeoutTimer != null && timeoutTimer.isRunning()) {
                timeoutTimer.stop();
            }
            scheduleAlarm();
        }
        else {
            if(am != null){
                am.cancel(pi);
                am = null;
            }
            if (timeoutTimer != null) {
                if (!timeoutTimer.isRunning()) {
                    context.startService(intent);
                    timeoutTimer.start();
                }
            }
            else {
                timeoutTimer = new TimeoutTimer(this, 15000);
                context.startService(intent);
                timeoutTimer.start();
            }
        }
    }

    /**
     * Called on SonoRead868Service's worker thread. The first four bytes follow the header layout
     * that onDataReceived expects in replies: 0x01, 0xFE, a length byte equal to the frame size of
     * 6, and command 0x10.
     */
    public void pollDevice() {
            byte[] poll = new byte[6];

            poll[0] = (byte) 0x01;
            poll[1] = (byte) 0xFE;
            poll[2] = (byte) 0x06;
            poll[3] = (byte) 0x10;
            poll[4] = (byte) 0x45;
            poll[5] = (byte) 0x09;

            resetParser();

            if(bluetoothClient != null) {
                if (started) {
                    // A failed send arms the minute alarm, and the 15 s timer, if running, keeps
                    // going.
                    if (!bluetoothClient.send(poll)) {
                        scheduleAlarm();
                        Log.e("Bluetooth", "Connection lost");
                    }
                }
            }
    }

    /**
     * Returns false and changes nothing when either argument is null. mInstance must be set before
     * it goes into the bundle because CREATOR hands back that field. The service started here
     * polls without waiting for the timer, and the timer started last schedules the next poll 15 s
     * later.
     */
    public boolean initialize(Context ct, BluetoothClientHandler bluetoothClientHandler, TelegramListener listener) {
            if (bluetoothClientHandler == null) {
                Log.e("SonoRead868Handler", "mBluetoothClientHandler not set");
                return false;
            }
            if (ct == null) {
                Log.e("SonoRead868Handler", "Context is null");
                return false;
            }

            if(timeoutTimer == null){
                timeoutTimer = new TimeoutTimer(this, 15000);
            }

            mInstance = this;

            telegramParser = new TelegramParser(listener);
            this.bluetoothClient = bluetoothClientHandler;
            crc = new Crc16();

            context = ct;
            started = true;
            this.bluetoothClient.addListener(this);

            Bundle b = new Bundle();
            b.putParcelable("mSonoRead868Handler",mInstance);
            intent = new Intent(context,SonoRead868Service.class);
            intent.putExtra("bundle",b);

            context.startService(intent);
            timeoutTimer.start();
            return true;
        }

    /**
     * Detaches from the Bluetooth client, stops the service, cancels the alarm and drops the
     * timer, and returns true in every case. After this, setPolling logs an error and returns, and
     * pollDevice sends nothing because the client is null.
     */
    public boolean shutdown() {
        if (bluetoothClient != null) {
            bluetoothClient.removeListener(this);
            bluetoothClient = null;
        }
        if(context != null) {
            context.stopService(intent);
            context = null;
        }

        if(am != null){
            am.cancel(pi);
            am = null;
        }

        if(timeoutTimer != null){
            timeoutTimer.stop();
            timeoutTimer = null;
        }
        started = false;
        return true;
    }
}
