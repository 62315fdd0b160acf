/*
 * Flow direction enum with numeric values 0 to 2, parsed from their decimal text.
 */
package app.meter.log;

public enum FlowDirection {
    SUPPLY(0),
    RETURN(1),
    NOT_SELECTED(2);

    private final int value;
    FlowDirection(int v) {
        this.value = v;
    };

    public static FlowDirection byString(String str) {
        switch (str) {
            case "0":
                return SUPPLY;
            case "1":
                return RETURN;
            case "2":
                return NOT_SELECTED;
        }
        // Any other string, including an empty one, falls back to SUPPLY.
        return SUPPLY;
    }

    public int getValue() { return this.value; }
}
