/*
 * Decodes a little-endian status record from a module into an update status, an error status, a
 * battery voltage and four averaged radio metrics, and answers two checks on them. Fields start at
 * defaults, so a partial record still leaves values in place. The error status is read only when
 * the update is Completed. The voltage and metrics are read only for NoError, NoResponceFromCloud
 * or NotRegisteredInCloud.
 */
package app.meter.log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModuleStatus implements Serializable {
    public enum UpdateStatus {
        StatusNotAvailable  (0),
        UpdateInProgress    (1),
        Completed           (2);
        private final byte value;
        UpdateStatus(int value) { this.value = (byte)value; }

        /**
         * Returns null for an unknown byte, which the constructor then treats as not Completed.
         */
        public static UpdateStatus byValue(int value) {
            for (UpdateStatus t : UpdateStatus.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }
        public byte getValue() { return value; }
    }

    public enum ErrorStatus {
        NoError ( 0 ),
        NoSimCard ( 1),
        NoNetwork (2),
        NoResponceFromCloud (3),
        NotRegisteredInCloud ( 4 );

        private final byte value;
        ErrorStatus(int value) { this.value = (byte)value; }

        public static ErrorStatus byValue(int value) {
            for (ErrorStatus t : ErrorStatus.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }
        public byte getValue() { return value; }
    }


    private ModuleStatus.UpdateStatus status;
    private ModuleStatus.ErrorStatus errorStatus;
    private Integer  batteryVoltage;
    private Float avgTxPower;
    private Float avgSnr;
    private Float avgEcl;
    private Float avgRssi;

    public ModuleStatus(byte[] bytes) {
        // These defaults stay in place when parsing stops early: NoSimCard, with all numbers zero.
        errorStatus = ErrorStatus.NoSimCard;
        batteryVoltage = 0;
        avgTxPower = 0.0f;
        avgSnr = 0.0f;
        avgEcl = 0.0f;
        avgRssi = 0.0f;

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;

        // Layout: byte 0 is the update status, byte 1 the error status and bytes 2 to 3 the
        // voltage, followed by four 4-byte floats at offsets 4, 8, 12 and 16, so a full record is
        // 20 bytes. The absolute gets throw IndexOutOfBoundsException past the end of the array.
        status = UpdateStatus.byValue(byteBuffer.get(offset));
        offset += 1;
        if (status == UpdateStatus.Completed) {
            errorStatus = ErrorStatus.byValue(byteBuffer.get(offset));
            offset += 1;

            if(errorStatus == ErrorStatus.NoError || errorStatus == ErrorStatus.NoResponceFromCloud || errorStatus == ErrorStatus.NotRegisteredInCloud) {
                // only the low 16 bits hold the battery voltage
                batteryVoltage = byteBuffer.getInt(offset) & 0xffff;
                // Advances by only 2 because the int read above spans bytes 2 to 5, but only its
                // low two bytes, little-endian bytes 2 and 3, are kept; for example, bytes 0x10
                // 0x0E give 3600.
                offset += 2;

                avgTxPower = byteBuffer.getFloat(offset);
                offset += 4;
                avgSnr = byteBuffer.getFloat(offset);
                offset += 4;
                avgEcl = byteBuffer.getFloat(offset);
                offset += 4;
                avgRssi = byteBuffer.getFloat(offset);
            }
        }
    }

    public Float getAvgEcl() {
        return avgEcl;
    }
    public Float getAvgRssi() {
        return avgRssi;
    }
    public Float getAvgSnr() {
        return avgSnr;
    }
    public Float getAvgTxPower() {
        return avgTxPower;
    }
    public Integer getBatteryVoltage() {
        return batteryVoltage;
    }
    public ErrorStatus getErrorStatus() { return errorStatus; }
    public UpdateStatus getStatus() { return status; }

    public boolean hasPoorSignalQuality(){
        // An average ECL of 1 or more counts as poor signal. avgEcl is never null here, as the
        // constructor always sets it.
        if(avgEcl >= 1){
            return true;
        }
        return false;
    }

    public boolean isConnected(){
        // NoResponceFromCloud does not count as connected, although its metrics are parsed.
        if(errorStatus == ErrorStatus.NoError || errorStatus == ErrorStatus.NotRegisteredInCloud ){
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String s1 = "Status        : " + status;
        String s2 = "Error Status  : " + errorStatus;
        String s3 = "batteryVoltage: " + batteryVoltage;
        String s4 = "avgTxPower    : " + avgTxPower;
        String s5 = "avgSnr        : " + avgSnr;
        String s6 = "avgEcl        : " + avgEcl;
        String s7 = "avgRssi        : " + avgRssi;

        return "\n" + s1 + "\n"
                + s2 + "\n"
                + s3 + "\n"
                + s4 + "\n"
                + s5 + "\n"
                + s6 + "\n"
                + s7 + "\n";
    }

}
