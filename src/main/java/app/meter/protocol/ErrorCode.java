/*
 * Error codes a meter reports, and fromCode maps a number back to its constant.
 */
package app.meter.protocol;

public enum ErrorCode {
    NO_ERROR(0),
    PID_INVALID(1),
    PID_NOT_ALLOCATED_IN_RAM_OR_EEPROM(2),
    PID_INVALID_SIZE(3),
    CRC32_FAILED(4),
    FAILED_TO_WRITE_TO_EEPROM(5),
    FAILED_TO_READ_FROM_EEPROM(6),
    TOO_LOW_ACCESS_LEVEL(7),
    TX_BUFFER_FULL(8),
    RAWDATA_FRAME_FULL(9),
    LOG_ITEM_NUMBER_NONEXISTANT(10),
    CRC32_FAILED_ON_LOGENTRY(11),
    UNKNOWN_PCP_ERROR(12),
    BAD_CMD_PAYLOAD_DATA(13),
    ILLEGAL_VALUE(14),
    CMD_NOT_AVAILABLE(15),
    FAIL_SAFE_MODE_ACTIVE(16),
    /**
     * 255 sits apart from the contiguous 0 to 16 range, so lookup has to scan by code and cannot
     * index by ordinal.
     */
    FEATURE_NOT_IMPLEMENTED(255),
    ;


    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Returns null when nothing matches, for example 17 or 254, so callers must check before use.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
