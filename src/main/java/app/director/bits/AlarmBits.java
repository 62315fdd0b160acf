/*
 * Turns a 32-bit alarm mask into an "E01, E03" style label list or a set of alarm numbers, where
 * bit k from the least significant end is alarm k + 1. hasTamperAlert checks whether a device's
 * tamper code appears among those labels.
 */
package app.director.bits;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlarmBits
{

    private final String alarmString;

    public AlarmBits(int bitmask)
    {

        String value = Integer.toBinaryString(bitmask);

        if (value.length() < 32) {

            // Left-pads with zeros to 32 characters; e.g. 5 gives "101" plus 29 leading zeros, and
            // negative masks already have 32 digits.
            value = String.format("%0" + (32 - value.length()) + "d%s", 0, value);
        }

        alarmString = value;
    }

    public static AlarmBits wrap(byte[] data) {

        // Reads the first four bytes little-endian, so 05 00 00 00 gives mask 5; fewer than four
        // bytes throws BufferUnderflowException.
        int alarmBits = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();

        return new AlarmBits(alarmBits);
    }

    public String alarmRepresentation(String defaultValue)
    {

        StringBuilder alarmStringBuilder = new StringBuilder();

        for (int i = alarmString.length(); i > 0; i--) {

            char alarmNum = alarmString.charAt(i - 1);

            if (alarmNum != '0') {

                // Scanning from the string's end visits the lowest bit first, so mask 5 builds
                // "E01, E03, " before the trailing separator is trimmed; no set bits returns
                // defaultValue.
                String alarmNumString = String.valueOf((alarmString.length() - i) + 1);

                if (alarmNumString.length() < 2) {
                    alarmNumString = "0" + alarmNumString;
                }

                alarmStringBuilder.append("E").append(alarmNumString).append(", ");
            }
        }

        String result = alarmStringBuilder.toString();

        result = result.replaceAll(", $", "");

        return (result.length() > 0) ? result : defaultValue;
    }

    public Set<Integer> getActiveAlarms() {

        Set<Integer> alarms = new HashSet<>();
        String revesed = new StringBuilder(alarmString).reverse().toString();

        for(int i = 0; i < revesed.length(); i++) {

            if('1' == revesed.charAt(i)) {
                alarms.add(i + 1);
            }
        }

        return alarms;
    }

    public boolean hasTamperAlert(Device device) {

        boolean hasAlert = false;

        if(device == null) {
            return false;
        }

        Map<String, ErrorCode> errorCodes = device.getErrorCodes();

        if(!errorCodes.containsKey(DeviceAlarm.TamperAlarm.name())) {
            return false;
        }

        // Matches the tamper entry's eCode against the labels case-insensitively; a missing
        // device, entry or eCode means no alert.
        String eCode = device.getErrorCodes().get(DeviceAlarm.TamperAlarm.name()).eCode;

        if(eCode != null) {
            hasAlert = this.alarmRepresentation("").toUpperCase().contains(eCode.toUpperCase());
        }

        return hasAlert;
    }
}
