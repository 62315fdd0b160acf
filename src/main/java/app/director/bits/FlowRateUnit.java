/*
 * Flow-rate units with integer codes and conversion between them. Both units map to a factor
 * (cubic metres per hour 3600, litres per hour 3600000, cubic metres per second 1). The value is
 * divided by the from-factor and multiplied by the to-factor. `NONE` marks an unknown unit and
 * makes conversions give null or 0. The String overload formats its result with a shared,
 * truncating formatter; the double overload returns the raw number.
 */
package app.director.bits;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public enum FlowRateUnit {
    /**
     * Code -1, returned by `byString` for unknown text and refused by both conversions.
     */
    NONE(-1),
    CUBIC_METRES_PER_HOUR(0),
    LITRE_PER_HOURS(1),
    CUBIC_METRES_PER_SECOND(2);

    private static final NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
    private final int value;

    FlowRateUnit(int value) {
        this.value = value;
    }

    public static FlowRateUnit byInt(int value) {

        for (FlowRateUnit target: FlowRateUnit.values()) {
            if (target.value == value) {
                return target;
            }
        }
        return null;
    }

    /**
     * Unlike `EnergyUnit.byString`, unmatched text falls back to `NONE` rather than a real unit. A
     * null argument throws in the switch.
     */
    public static FlowRateUnit byString(String value) {

        switch (value) {
            case "0":
                return CUBIC_METRES_PER_HOUR;
            case "1":
                return LITRE_PER_HOURS;
            case "2":
                return CUBIC_METRES_PER_SECOND;
            default:
                return NONE;
        }
    }

    /**
     * Returns null for null or `NONE` units or a null value. Non-numeric text throws
     * `NumberFormatException`. `adjust` fixes the number of decimals shown.
     */
    public static String fromUnitToUnit(/* VALUE */String value, FlowRateUnit from, FlowRateUnit to, int adjust) {

        if (from==NONE || from==null || to==NONE || to==null) {
            return null;
        }
        if (value==null) { return null; }
        double result;
        double fromRatio = 1;
        double toRatio = 1;

        // `CUBIC_METRES_PER_SECOND` takes the default factor 1.
        switch (from) {
            case CUBIC_METRES_PER_HOUR:
                fromRatio = 3600;
                break;

            case LITRE_PER_HOURS:
                fromRatio = 3600000;
                break;

            default:
                fromRatio = 1;
        }

        switch (to) {
            case CUBIC_METRES_PER_HOUR:
                toRatio = 3600;
                break;

            case LITRE_PER_HOURS:
                toRatio = 3600000;
                break;

            default:
                toRatio = 1;
        }

        if (from.equals(to)) {
            result = Double.valueOf(value);
        } else {

            // Example: 2.5 m³/h to L/h gives 2.5 / 3600 * 3600000 = 2500. With `adjust` 1 that
            // prints "2500.0". From m³/s to m³/h, the value is multiplied by 3600.
            result = (Double.valueOf(value) / fromRatio) * toRatio;
        }

        // Decimals beyond `adjust` are cut toward zero, not rounded. The English locale gives a
        // '.' separator, and grouping is switched off.
        formatter.setGroupingUsed(false);
        formatter.setRoundingMode(RoundingMode.DOWN);
        formatter.setMinimumFractionDigits(adjust);
        formatter.setMaximumFractionDigits(adjust);
        return formatter.format(result);
    }

    public int getValue() {
        return value;
    }

    /**
     * Same factors and direction as the String overload, but invalid units yield 0 and the result
     * is not rounded.
     */
    public static double fromUnitToUnit(/* VALUE */double value, FlowRateUnit from, FlowRateUnit to) {

        if (from==NONE || from==null || to==NONE || to==null) {
            return 0;
        }

        double result;
        double fromRatio = 1;
        double toRatio = 1;

        switch (from) {
            case LITRE_PER_HOURS:
                fromRatio = 3600000;
                break;

            case CUBIC_METRES_PER_HOUR:
                fromRatio = 3600;
                break;

            default:
                fromRatio = 1;
        }

        switch (to) {
            case LITRE_PER_HOURS:
                toRatio = 3600000;
                break;

            case CUBIC_METRES_PER_HOUR:
                toRatio = 3600;
                break;

            default:
                toRatio = 1;
        }

        if (from.equals(to)) {
            result = value;
        } else {

            result = (value / fromRatio) * toRatio;
        }
        return result;
    }
}
