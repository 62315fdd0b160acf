/*
 * Holds one meter parameter identifier: its numeric PID, its write-access level and the
 * MeterParameter it maps to. Instances come from a device's mapping, looked up by number
 * (formatted as eight uppercase hex digits) or by parameter key, and both routes end in findByPid,
 * which compares PID strings exactly. Bit fields inside the PID give the value's data type and
 * length.
 */
package app.meter.protocol;

import app.bluetooth.BluetoothApp;
import app.director.bits.AccessLevel;
import app.director.bits.Device;
import app.director.bits.MappingEntry;
import app.director.bits.MeterParameter;

public class PidDefinition {

    private final int pid;

    private final AccessLevel access;

    private final MeterParameter key;

    public PidDefinition(String pid, int accessLevel, MeterParameter key) {
        // Integer.decode accepts 0x-prefixed hex, decimal or leading-zero octal text, and throws
        // NumberFormatException for text it cannot parse.
        this.pid = Integer.decode(pid);
        this.access = AccessLevel.byInt(accessLevel);
        this.key = key;
    }

    public static String toHexString(int numval) {
        // For example, 26 becomes "0x0000001A"; fromNumber finds a mapping entry only if its PID
        // is written in exactly this form.
        return "0x" + String.format("%08x", numval).toUpperCase();
    }

    public static PidDefinition fromNumber(int num, Device device) {
        String strPid = toHexString(num);
        return findByPid(strPid, device);
    }

    public static PidDefinition fromKey(MeterParameter key, Device device) {
        if (device == null)
            return null;

        MappingEntry mapping = device.getMapping().get(key.name());
        if (mapping == null)
            return null;

        String pid = mapping.getPid();
        return findByPid(pid, device);
    }

    public static PidDefinition findByPid(String pid, Device device) {
        if (device != null) {
            for (String param : device.getMapping().keySet()) {
                MappingEntry entry = device.getMapping().get(param);
                // The first entry whose PID string matches wins; an unknown parameter name ends
                // the search with null rather than trying later entries.
                if (pid.equals(entry.getPid())) {
                    try {
                        MeterParameter key = MeterParameter.valueOf(param);
                        return new PidDefinition(entry.getPid(), entry.getWriteAccess(), key);
                    } catch (IllegalArgumentException ex) {
                        String msg = "Unknown PID key: " + param;
                        BluetoothApp
                                .getInstance()
                                .getLogger()
                                .log("PID", msg);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    // bits 23..25 of the PID encode the data type
    public DataType getDataType() {
        // Shift binds tighter than &, so for 0x01800000 this gives 3, which is STRING.
        int dataTypeInt = pid >> 23 & 0x07;
        DataType dataType = DataType.fromCode(dataTypeInt);
        return dataType;
    }

    public MeterParameter getKey() {
        return key;
    }

    // bits 20..22 of the PID encode the length as a power of two
    public int getLength() {
        // A field value of 3 gives length 8; the range is 1 to 128.
        int lenInt = pid >> 20 & 0x07;
        int len = (int) Math.pow(2, lenInt);
        return len;
    }

    public int getPid() {
        return pid;
    }

    public AccessLevel getAccess() {
        return access;
    }

}
