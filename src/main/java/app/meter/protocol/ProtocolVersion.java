package app.meter.protocol;

/**
 * Enum representing different protocol versions for device communication.
 * <p>
 * Each enum constant is linked to a unique integer code used in protocol
 * encoding. A {@link #Latest} value is provided to represent the most recent
 * version of the protocol.
 */
public enum ProtocolVersion {
    Version1(1),
    Version2(2),
    Version3(3),
    /**
     * 255 is the largest unsigned byte value and sits above every numbered version.
     */
    Latest(255);

    private final int code;

    /**
     * Constructs a {@link ProtocolVersion} with the specified integer code.
     *
     * @param code Integer code associated with the protocol version.
     */
    ProtocolVersion(int code) {
        this.code = code;
    }

    /**
     * Finds the protocol version corresponding to a given integer code.
     *
     * @param code The integer code to match.
     * @return The matching {@link ProtocolVersion} or null if no match is found.
     */
    public static ProtocolVersion fromCode(int code) {
        // The int codes are compared exactly. An unmatched code returns null, so callers must
        // handle a missing version.
        for (ProtocolVersion type : ProtocolVersion.values()) if (type.getCode() == code) return type;
        return null;
    }

    /**
     * Returns the integer code associated with this protocol version.
     *
     * @return The protocol version code.
     */
    public int getCode() {
        return code;
    }
}
