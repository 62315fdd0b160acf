/*
 * Drives one GATT connection from connect to data exchange and turns GATT callbacks into
 * DeviceListener events. A connect triggers service discovery, and discovery enables notifications
 * on the bytes-available characteristic. The descriptor write then sets a serial-port timeout of
 * 300, and that write's success reports onConnected. Each bytes-available notification either
 * reads the receive buffer, whose value goes to onData, or writes 0x01 to the wake-up
 * characteristic and polls it every 300 ms until it no longer reads 1, then reports onReady. Most
 * GATT requests are posted to the main handler, while delays run on one scheduler thread shared by
 * all instances.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.bluetooth.BluetoothApp;
import app.reader.errors.ErrorCode;
import ble.gatt.GattCharacteristics;
import ble.gatt.GattCharacteristics.Characteristics;
import ble.gatt.GattCharacteristics.Descriptors;
import ble.gatt.StatusRecord;
import app.meter.protocol.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class GattCallbackHandler extends BluetoothGattCallback
{
    /**
     * Shared by all handlers; the delayed tasks scheduled here only post back to the main handler
     * and never issue GATT calls on this thread.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final DeviceListener listener;
    private final IncompleteRequestListener requestListener;
    /**
     * Set when a wake-up write is started, and cleared by a successful data read or by
     * resetDeferredWrite. A further wake-up record while it is set counts as an incomplete
     * request.
     */
    private boolean writeDeferred = false;
    /**
     * True only from a successful write of the bytes-available notification descriptor until the
     * next connection state change.
     */
    private boolean notificationsEnabled = false;
    /**
     * Marks that the one retry of a failed transmit or wake-up write is in flight; any successful
     * write clears it.
     */
    private boolean writeRetryPending = false;

    public GattCallbackHandler(DeviceListener listener, IncompleteRequestListener requestListener) {
        this.listener = listener;
        this.requestListener = requestListener;
    }

    /**
     * Enables notifications on the bytes-available characteristic in two steps: the local
     * setCharacteristicNotification, then a write of ENABLE_NOTIFICATION_VALUE to its client
     * configuration descriptor. A true result from writeDescriptor only means the write was
     * started; its outcome arrives in onDescriptorWrite. Each failure along the way is only
     * logged, with no listener event.
     */
    private void enableNotifications(final BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = GattCharacteristics.getBytesAvailableCharacteristic(gatt);
        if (characteristic != null) {
            int props = characteristic.getProperties();
            if ((props | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                boolean success = gatt.setCharacteristicNotification(characteristic, true);
                if(success) {

                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Descriptors.clientConfigDescriptor);
                    if(descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean orderSuccess = gatt.writeDescriptor(descriptor);
                        if (orderSuccess) {
                            BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", "enable notification for " + Characteristics.describeUuid(characteristic.getUuid()) + " succeeded");
                        } else {
                            BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "unable to mark notifications as enabled!");
                        }
                    } else {
                        BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "enable notification for " + Characteristics.describeUuid(characteristic.getUuid()) + " failed - descriptor was null");
                    }
                } else {
                    BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "enable notification for " + Characteristics.describeUuid(characteristic.getUuid()) + " failed");
                }
            } else {
                BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", Characteristics.describeUuid(characteristic.getUuid()) + " does not support notifications" );
            }
        } else {
            BluetoothApp.getInstance().getLogger().error("SonoBluetoothDeviceGatt", "cannot enable notification for null characteristic!");
        }
    }

    /**
     * Formats a status as its name plus its number. For example, 5 gives
     * "BluetoothGatt.GATT_INSUF_AUTHENTICATION(5)" and 132 gives "NO ERROR CODE(132)".
     */
    private String gattStatusName(int status) {
        return formalGattName(status) + "(" + status + ")";
    }

    /**
     * Any status outside this table, including 132 and the codes checked on disconnect, maps to
     * "NO ERROR CODE".
     */
    private String formalGattName(int status) {
        String name;
        switch(status)
        {
            case(0): name = "BluetoothGatt.GATT_SUCCESS"; break;
            case(1): name = "BluetoothGatt.GATT_INVALID_HANDLE"; break;
            case(2): name = "BluetoothGatt.GATT_READ_NOT_PERMIT"; break;
            case(3): name = "BluetoothGatt.GATT_WRITE_NOT_PERMIT"; break;
            case(4): name = "BluetoothGatt.GATT_INVALID_PDU"; break;
            case(5): name = "BluetoothGatt.GATT_INSUF_AUTHENTICATION"; break;
            case(6): name = "BluetoothGatt.GATT_REQ_NOT_SUPPORTED"; break;
            case(7): name = "BluetoothGatt.GATT_INVALID_OFFSET"; break;
            case(8): name = "BluetoothGatt.GATT_INSUF_AUTHORIZATION"; break;
            case(133): name = "BluetoothGatt.GATT_ERROR"; break;
            default: name = "NO ERROR CODE"; break;
        }
        return name;
    }

    /**
     * Builds one log line. An unknown newState leaves out the state text, and any non-success
     * status raises the level from debug to warn.
     */
    private void logConnectionState(int status, int newState) {
        String message = "Connection state change - GATT status: " +gattStatusName(status);
        switch (newState) {
            case (BluetoothGatt.STATE_DISCONNECTED): message += " and newState: BluetoothProfile.STATE_DISCONNECTED"; break;
            case (BluetoothGatt.STATE_CONNECTING): message += " and newState: BluetoothProfile.STATE_CONNECTING"; break;
            case (BluetoothGatt.STATE_CONNECTED): message += " and newState: BluetoothProfile.STATE_CONNECTED"; break;
            case (BluetoothGatt.STATE_DISCONNECTING): message += " and newState: BluetoothProfile.STATE_DISCONNECTING"; break;
            default: break;
        }
        if(status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", message);
        } else {
            BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", message);
        }
    }

    /**
     * Writes a 16-bit value to the serial-port timeout characteristic. If that characteristic is
     * missing, nothing is written and onConnected never follows, since that event comes from this
     * write's callback.
     */
    private void setSerialTimeout(BluetoothGatt gatt, short value) {
        BluetoothGattCharacteristic timeoutSetting = GattCharacteristics.getSerialPortTimeoutCharacteristic(gatt);
        if(timeoutSetting == null) {
            return;
        }
        // little-endian 16-bit value
        byte[] newValue = new byte[2];
        // For 300 (0x012C) this gives 0x2C, then 0x01.
        newValue[0] = (byte) (value & 0x0000FF);
        newValue[1] = (byte) ((value & 0x00FF00) >> 8);
        timeoutSetting.setValue(newValue);
        boolean success = gatt.writeCharacteristic(timeoutSetting);
        if (success) {
            BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Serial Port Timeout is set to " + value);
        } else {
            BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Failed to set Serial Port Timeout to " + value);
        }
    }

    /**
     * Clears the wake-up guard, so the next wake-up record writes the wake-up characteristic again
     * rather than reporting an incomplete request.
     */
    protected void resetDeferredWrite() {
        writeDeferred = false;
    }

    /**
     * Runs the notification setup directly on the calling thread, unlike the discovery path, which
     * posts it to the main handler.
     */
    public void startNotifications(BluetoothGatt gatt) {
        enableNotifications(gatt);
    }

    protected boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String prettyName = Characteristics.describeCharacteristic(characteristic);
        BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", prettyName + " have changed : " + ByteUtils.toHexWithSeparators(characteristic.getValue()));
        // Only bytes-available notifications are acted on; changes to other characteristics are
        // just logged.
        if (characteristic.getUuid().equals(Characteristics.bytesAvailable)) {
            StatusRecord statusRecord = StatusRecord.parse(characteristic.getValue());
            // do we have some bytes to read?
            BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", prettyName + " have bytes available : " + statusRecord.getCode() + " with timeout : " + statusRecord.isEnabled());
            // A clear flag with a non-zero code starts a read of the receive buffer. A set flag or
            // a zero code takes the wake-up path instead.
            if (!statusRecord.isEnabled() && statusRecord.getCode() != 0) {
                BluetoothApp.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final BluetoothGattCharacteristic characteristic = GattCharacteristics.getReceiveBufferCharacteristic(gatt);
                        if (characteristic == null) {
                            BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "receiveBuffer is null!");
                            // A missing receive-buffer characteristic reports GENERAL_FAILURE,
                            // while a refused read request reports FAILED_BLUETOOTH.
                            listener.onError(ErrorCode.GENERAL_FAILURE);
                        } else {
                            boolean orderSuccess = gatt.readCharacteristic(characteristic);
                            if (!orderSuccess) {
                                BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "Couldn't read receiveBuffer");
                                listener.onError(ErrorCode.FAILED_BLUETOOTH);
                            }
                        }
                    }
                });
            } else {
                // Only one wake-up write is made per request. While an earlier one still waits for
                // a data read, a further wake-up record reports the request as incomplete.
                if (writeDeferred) {
                    BluetoothApp.getInstance().getLogger().error("SonoBluetoothDeviceGatt", "Request is incomplete...");
                    requestListener.onRequestIncomplete();
                } else {
                    writeDeferred = true;
                    BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Deferred writing for awaking...");
                    BluetoothApp.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGattCharacteristic characteristic = GattCharacteristics.getWakeUpCharacteristic(gatt);
                            if (characteristic != null) {
                                // Writing 0x01 starts the wake-up; on success,
                                // onCharacteristicWrite schedules a read of the same
                                // characteristic.
                                characteristic.setValue(new byte[]{(byte) 0x01});
                                boolean orderSuccess = gatt.writeCharacteristic(characteristic);
                                if (!orderSuccess) {
                                    BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "unable to start a wake up write");
                                }
                            } else {
                                BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "wakeUp is null!");
                            }
                        }
                    });
                }
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String prettyName = Characteristics.describeCharacteristic(characteristic);
        BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", prettyName + " have read with status " + gattStatusName(status) + " : " + ByteUtils.toHexWithSeparators(characteristic.getValue()));
        // Any non-success read status, for every characteristic, reports
        // FAILED_CHARACTERISTIC_BLUETOOTH.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(Characteristics.wakeUp)) {
                byte[] temp = characteristic.getValue();
                // Only a non-empty value whose first byte is 1 means the wake-up is still running;
                // null, empty or any other first byte ends it.
                Boolean value = temp != null && temp.length > 0 && temp[0] == (byte) 1;
                if (value) {
                    // Polls the wake-up characteristic every 300 ms until it reads back something
                    // other than 1, then reports onReady.
                    scheduler.schedule(new ReadDelayTask(this, characteristic, gatt), 300L, TimeUnit.MILLISECONDS);
                } else {
                    BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Wake up signal has ended!");
                    listener.onReady();
                }
            } else if (characteristic.getUuid().equals(Characteristics.serialPortTimeout)) {
                // Decodes little-endian, matching setSerialTimeout, so bytes 0x2C 0x01 read back
                // as 300. It needs at least two bytes, or getShort throws.
                ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                short value = buffer.getShort();
                BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Serial Port Timeout is " + value);
            } else if (characteristic.getUuid().equals(Characteristics.bytesAvailable)) {
                // reads of bytes available are ignored
            } else {
                // Any other characteristic read here is taken as received data, which also
                // releases the wake-up guard.
                writeDeferred = false;
                listener.onData(characteristic.getValue());
            }
        } else {
            listener.onError(ErrorCode.FAILED_CHARACTERISTIC_BLUETOOTH);
        }
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String prettyName = Characteristics.describeCharacteristic(characteristic);
        BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", prettyName + " have written with status " + gattStatusName(status) + " : " + ByteUtils.toHexWithSeparators(characteristic.getValue()));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write clears the retry flag, so a later failure can be retried once
            // again.
            writeRetryPending = false;
            if (characteristic.getUuid().equals(Characteristics.wakeUp)) {
                // The read after 300 ms starts the wake-up polling that onCharacteristicRead
                // continues.
                scheduler.schedule(new ReadAfterWriteTask(this, characteristic, gatt), 300L, TimeUnit.MILLISECONDS);
            } else if (characteristic.getUuid().equals(Characteristics.serialPortTimeout)) {
                // Success of the serial timeout write is the last setup step and reports the
                // connection as usable.
                listener.onConnected();
            }
        } else {
            BluetoothApp.getInstance().getLogger().error("SonoBluetoothDeviceGatt", "onCharacteristicWrite for " + prettyName + " didn't succeed, but had status: " + gattStatusName(status));

            // Only transmit-buffer and wake-up writes are retried or reported; failed writes to
            // other characteristics are only logged.
            boolean isRequestCharacteristic = characteristic.getUuid().equals(Characteristics.transmitBuffer) || characteristic.getUuid().equals(Characteristics.wakeUp);
            // For example, a transmit write fails with 132, so the flag is set and the same
            // characteristic is written again after 400 ms. If that retry fails with any status,
            // onError is reported. Other first failures are only logged.
            if (writeRetryPending && isRequestCharacteristic) {
                BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Gatt problem with status: " + gattStatusName(status));
                listener.onError(ErrorCode.FAILED_CHARACTERISTIC_BLUETOOTH);
            } else if (status == 132 && isRequestCharacteristic) {
                // retry the write once
                writeRetryPending = true;
                scheduler.schedule(new WriteRetryTask(this, characteristic, gatt), 400L, TimeUnit.MILLISECONDS);
            }
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
        logConnectionState(status, newState);
        // Every state change clears the flag, so notifications have to be set up again after a
        // reconnect.
        notificationsEnabled = false;
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", " - discovering....");
            BluetoothApp.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // discoverServices is issued from the main handler, and its result arrives in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                }
            });
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", " - disconnecting....");
            BluetoothApp.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // These three codes are only logged; the listener outcome depends only on
                    // whether the status is success.
                    boolean connectingFailed = (status == 22 || status == 62 || status == 34);
                    if(connectingFailed) {
                        BluetoothApp.getInstance().getLogger().warn("SonoBluetoothDeviceGatt", "connecting failed.");
                    }
                    // On a non-success status, onConnectFailed comes before onDisconnected. In
                    // both cases the GATT is closed before onDisconnected.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onConnectFailed();
                    }
                    gatt.close();
                    listener.onDisconnected();
                }
            });
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", "written descriptor with status: " + gattStatusName(status));
        // The nested checks turn a null descriptor or characteristic into null, which never equals
        // bytesAvailable, so such writes are ignored.
        if(Characteristics.bytesAvailable.equals(descriptor != null ? descriptor.getCharacteristic() != null ? descriptor.getCharacteristic().getUuid() : null : null)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notificationsEnabled = true;
                // enable timeout for bytes available notification
                setSerialTimeout(gatt, (short) 300);

            } else if (status == 5 || status == 15) {
                BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Waiting for broadcast about device getting bounded...");

            } else {
                BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceGatt", "Gatt problem with status: " + gattStatusName(status));
                listener.onConnectFailed();
            }
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", "discovered with status: " + gattStatusName(status));
        // A failed discovery is only logged, and the connection goes on without notifications.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothApp.getInstance().getLogger().debug("SonoBluetoothDeviceGatt", " - discovered....");
            BluetoothApp.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    enableNotifications(gatt);
                }
            });
        }
        super.onServicesDiscovered(gatt, status);
    }
}
