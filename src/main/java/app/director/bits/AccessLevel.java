/*
 * Maps numeric access-level codes to named levels, from 0 for no access up to 4 for end users.
 */
package app.director.bits;

public enum AccessLevel {

    NO_ACCESS (0),
    CALIBRATION_AND_FACTORY (1),
    RE_VERIFICATION (2),
    INSTALLATION (3),
    END_USER (4),
    ;

    private final int value;
    private AccessLevel (int v) {
        value = v;
    }

    /**
     * Linear search over all levels; any code outside 0 to 4 returns null, so callers must check.
     */
    public static AccessLevel byInt(int val) {

        for(AccessLevel level : AccessLevel.values()) {

            if(level.value == val) {
                return level;
            }
        }

        return null;
    }

    public int getValue() {
        return value;
    }
}
