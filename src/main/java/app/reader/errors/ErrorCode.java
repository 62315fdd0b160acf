/*
 * Lists the result codes of reader operations. Each carries a primary and secondary access level,
 * both null at first, and a description that starts empty; all three are set at runtime through
 * setters.
 */
package app.reader.errors;

import app.director.bits.AccessLevel;

public enum ErrorCode {

    /**
     * The constructor arguments run from 0 to 23 in declaration order, matching ordinal().
     */
    NONE(0),
    PID_MISSING(1),
    RESPONSE_MISSING(2),
    MISSING_BLUETOOTH(3),
    FAILED_BLUETOOTH(4),
    NO_BLUETOOTH_DEVICE(5),
    INVALID_DATA_RECEIVED(6),
    INVALID_TELEGRAM(7),
    GENERAL_FAILURE(8),
    NO_METER_DEVICE(9),
    INVALID_PID(10),
    UNKNOWN_FIRMWARE(11),
    WRITE_BEFORE_SET(12),
    UNKNOWN_PID_IN_FIRMWARE(13),
    DISABLED_FEATURE(14),
    TOO_LOW_ACCESS_LEVEL(15),
    FAILED_DESCRIPTOR_BLUETOOTH(16),
    FAILED_CHARACTERISTIC_BLUETOOTH(17),
    TAMPER_ALERT(18),
    ONGOING_TAMPER_ALERT(19),
    NO_MODULE(20),
    UNKNOWN_MODULE(21),
    UNSUPPORTED_MANUFACTURER(22),
    USE_APP_ACTIVE(23),
    ;

    /**
     * Each enum constant is a single shared instance, so a value set here is seen by every user of
     * that constant in the process.
     */
    private AccessLevel primary = null;
    private AccessLevel secondary = null;
    private String description = "";

    // the numeric code is not stored
    ErrorCode(int code) {
    }

    public AccessLevel getPrimary() {
        return primary;
    }

    public String getDescription() {
        return description;
    }

    public AccessLevel getSecondary() {
        return secondary;
    }

    public void setPrimary(AccessLevel primary) {
        this.primary = primary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSecondary(AccessLevel secondary) {
        this.secondary = secondary;
    }
}
