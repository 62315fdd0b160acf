/*
 * Maps the three-bit type code taken from a PID to a value type; codes 0 to 5 match directly, 6
 * also yields STRING, anything else null.
 */
package app.meter.protocol;

public enum DataType {

    FLOAT(0),
    SIGNED_INT(1),
    UNSIGNED_INT(2),
    STRING(3),
    BCD(4),
    DATE(5);

    private final int code;

    DataType(int code) {
        this.code = code;
    }

    public static DataType fromCode(int cd) {
        for (DataType t: values()) {
            if (t.code == cd)
                return t;
        }
        if (cd == 6)
            return STRING;
        return null;
    }
}
