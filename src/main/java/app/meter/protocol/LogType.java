package app.meter.protocol;

/**
 * Enumeration of different log types supported by the device.
 * <p>
 * Each enum constant maps to a specific integer code and provides helper methods for encoding the
 * log header and resolving the enum from its corresponding code.
 */
public enum LogType {
    /**
     * These codes are the first header byte and are matched by fromCode, so they must stay unique
     * and fit in one byte.
     */
    ERROR_LOG(0),
    MONTHLY_ACCOUNTING_LOG(1),
    YEARLY_ACCOUNTING_LOG(2),
    CHANGE_LOG(3);

    private final int code;

    /**
     * Constructs a log type with an associated integer code.
     *
     * @param code Unique code for the log type.
     */
    LogType(int code) {
        this.code = code;
    }

    /**
     * Finds the log type that corresponds to a given code.
     *
     * @param code The log type code.
     * @return The matching {@link LogType} or null if none matches.
     */
    public static LogType fromCode(int code) {
        // This scans the four constants; an unknown code returns null rather than throwing.
        for (LogType type : LogType.values()) if (type.code == code) return type;
        return null;
    }

    /**
     * Encodes the log header for this type using the specified protocol version and index.
     * <p>
     * The header includes:
     * <ul>
     *     <li>Log type code (1 byte)</li>
     *     <li>Protocol version code (1 byte)</li>
     *     <li>Log index (1 byte)</li>
     *     <li>Reserved byte (0)</li>
     * </ul>
     *
     * @param protocolVersion The protocol version to encode.
     * @param logInxZeroInc   Log index to include in the header.
     * @return A byte array containing the encoded header.
     */
    public byte[] encodeHeader(ProtocolVersion protocolVersion, int logInxZeroInc) {
        byte[] out = new byte[4];
        // Byte 0 is the type and byte 1 the version. PayloadCipher.buildLogResponse builds this
        // same layout for log replies.
        out[0] = (byte) getCode();
        out[1] = (byte) protocolVersion.getCode();
        // Only the low 8 bits of the index are kept, so 300 becomes 44. Byte 3 is reserved and
        // always 0.
        out[2] = (byte) logInxZeroInc;
        out[3] = (byte) 0;
        return out;
    }

    /**
     * Returns the integer code for this log type.
     *
     * @return The log type code.
     */
    public int getCode() {
        return code;
    }
}
