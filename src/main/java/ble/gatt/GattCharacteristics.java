/*
 * Holds the UUIDs of the GATT services, characteristics and descriptor this program uses, and
 * looks characteristics up on a connected BluetoothGatt. Each typed getter passes a service UUID
 * and a characteristic UUID to findCharacteristic, so a missing gatt, service or characteristic
 * all surface as null. hasRequiredCharacteristics combines four of those getters to check a
 * device, and describeUuid and describeCharacteristic turn UUIDs into readable labels.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * GATT services and characteristics
 */
public class GattCharacteristics {

    public static class Descriptors {
        public static final UUID clientConfigDescriptor =
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    public static class Services {
        public static final UUID primaryService =
                UUID.fromString("89A46800-74A0-11E4-9F58-0002A5D5C51B");
        public static final UUID secondaryService =
                UUID.fromString("E58B5900-74A8-11E4-BAB3-0002A5D5C51B");
    }

    public static class Characteristics {
        public static final UUID serialPortTimeout =
                UUID.fromString("306A87AF-BF9B-4E5C-8AEE-7FD12552FA94");
        public static final UUID transmitBuffer =
                UUID.fromString("6CCA48EF-054F-4223-9FB6-2BDF54FA286B");
        public static final UUID receiveBuffer =
                UUID.fromString("8398A9BC-A852-4491-8E1A-BB208345B47F");
        public static final UUID bytesAvailable =
                UUID.fromString("F048ABF6-3315-4D59-BAD7-7E23AC18EE85");
        public static final UUID wakeUp =
                UUID.fromString("11FFE2A0-718C-11E4-9520-0002A5D5C51B");

        /**
         * A missing characteristic yields the quoted text 'null' rather than an exception;
         * otherwise the label comes from describeUuid.
         */
        public static String describeCharacteristic(BluetoothGattCharacteristic c) {
            if (c == null)
                return "'null'";
            return describeUuid(c.getUuid());
        }

        /**
         * Known characteristic UUIDs map to a single-quoted label, so the receive buffer UUID
         * gives 'receive buffer'. Any other UUID, including both service UUIDs, falls back to
         * UUID.toString, which is the lowercase canonical form.
         */
        public static String describeUuid(UUID uuid) {
            if (uuid.equals(serialPortTimeout))
                return "'serial port timeout'";
            if (uuid.equals(transmitBuffer))
                return "'transmit buffer'";
            if (uuid.equals(receiveBuffer))
                return "'receive buffer'";
            if (uuid.equals(bytesAvailable))
                return "'bytes available'";
            if (uuid.equals(wakeUp))
                return "'wake up'";
            else
                return uuid.toString();
        }
    }

    public static BluetoothGattCharacteristic getTransmitBufferCharacteristic(
            BluetoothGatt gatt) {
        return findCharacteristic(gatt, Services.primaryService, Characteristics.transmitBuffer);
    }

    public static BluetoothGattCharacteristic getReceiveBufferCharacteristic(
            BluetoothGatt gatt) {
        return findCharacteristic(gatt, Services.primaryService, Characteristics.receiveBuffer);
    }

    /**
     * Wake up is the only characteristic looked up under the secondary service; searching the
     * primary service for it would return null.
     */
    public static BluetoothGattCharacteristic getWakeUpCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, Services.secondaryService, Characteristics.wakeUp);
    }

    public static BluetoothGattCharacteristic getBytesAvailableCharacteristic(
            BluetoothGatt gatt) {
        return findCharacteristic(gatt, Services.primaryService, Characteristics.bytesAvailable);
    }

    public static BluetoothGattCharacteristic getSerialPortTimeoutCharacteristic(
            BluetoothGatt gatt) {
        return findCharacteristic(gatt, Services.primaryService,
                Characteristics.serialPortTimeout);
    }

    /**
     * True only when transmit buffer, receive buffer, wake up and bytes available all resolve. The
     * serial port timeout characteristic is not part of the check, so a device lacking it still
     * passes. The && chain stops at the first null.
     */
    public static boolean hasRequiredCharacteristics(BluetoothGatt gatt) {
        boolean allExist = (getTransmitBufferCharacteristic(gatt) != null) &&
                (getReceiveBufferCharacteristic(gatt) != null) &&
                (getWakeUpCharacteristic(gatt) != null) &&
                (getBytesAvailableCharacteristic(gatt) != null);

        return allExist;
    }

    /**
     * Returns null at the first missing step: a null gatt, a service the gatt does not report, or
     * a service without the characteristic.
     */
    private static BluetoothGattCharacteristic findCharacteristic(
            BluetoothGatt gatt,
            UUID serviceUuid,
            UUID characteristicUuid)
    {
        if (gatt == null) {
           return null;
        }

        BluetoothGattService service =
                gatt.getService(serviceUuid);
        if (service == null)
            return null;

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUuid);

        return characteristic;
    }
}
