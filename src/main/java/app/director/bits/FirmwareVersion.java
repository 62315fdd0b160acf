/*
 * Maps known firmware identification strings to constants, looked up from raw bytes or text.
 */
package app.director.bits;

public enum FirmwareVersion
{
    FW014C2600    ("014C2600"),
    FW014C2606    ("014C2606"),
    FW014C2608    ("014C2608"),
    FW014C2610    ("014C2610"),
    FW014C2616    ("014C2616"),
    FW014C2620    ("014C2620"),
    FW014C2624    ("014C2624"),
    FW014C2628    ("014C2628"),
    FW014C2638    ("014C2638"),
    FW014C2653    ("014C2653"),
    FW014C2654    ("014C2654");

    private final String identificationStr;

    FirmwareVersion(String identification)
    {
        this.identificationStr = identification;
    }

    public static FirmwareVersion byBytes(byte[] identification)
    {
        // Decodes with the platform default charset, then trims surrounding whitespace and control
        // characters such as trailing zero bytes, so padded input still matches.
        String identificationStr = new String(identification).trim();

        return byString(identificationStr);
    }

    public static FirmwareVersion byString(String identification)
    {
        // Linear scan with an exact, case-sensitive match; an unmatched or null identification
        // returns null.
        for(FirmwareVersion version : FirmwareVersion.values() )
        {
            if(version.identificationStr.equals(identification) )
                return version;
        }

        return null;
    }

    public final String getIdentification()
    {
        return this.identificationStr;
    }
}
