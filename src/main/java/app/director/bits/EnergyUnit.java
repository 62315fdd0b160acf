/*
 * Energy units with integer codes and conversion between them. Each conversion maps both units to
 * a factor (KWH 3.6e6, GJ 1e9, MWH 3.6e9, GCAL 4.1868e9, J 1) and scales the value by from-factor
 * over to-factor. The String overload parses its input and formats the result with a shared
 * formatter that truncates to a fixed number of decimals. The double overload returns the raw
 * number.
 */
package app.director.bits;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Energy units with their numeric codes - KWH(0), GJ(1), MWH(2), GCAL(3), J(1000)
 */
public enum EnergyUnit {

    KWH(0),
    GJ(1),
    MWH(2),
    GCAL(3),
    J(1000);

    /**
     * Shared by every call of the String conversion, which resets its grouping, rounding and digit
     * settings each time before formatting.
     */
    private static final NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
    private final int value;

    EnergyUnit(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants. An unknown code gives null rather than an exception.
     */
    public static EnergyUnit byInt(int value) {

        for (EnergyUnit target: EnergyUnit.values()) {
            if (target.value == value) {
                return target;
            }
        }
        return null;
    }

    /**
     * Only "0" to "3" are matched. Any other text, including "1000", maps to J, and a null
     * argument throws in the switch.
     */
    public static EnergyUnit byString(String value) {

        switch (value) {
            case "0":
                return KWH;
            case "1":
                return GJ;
            case "2":
                return MWH;
            case "3":
                return GCAL;
            default:
                return J;
        }
    }

    /**
     * Returns null when a unit or the value is null. Non-numeric text throws
     * `NumberFormatException` from `Double.valueOf`. `adjust` is both the minimum and maximum
     * number of decimals in the output.
     */
    public static String fromUnitToUnit(/* VALUE */String value, EnergyUnit from, EnergyUnit to, int adjust) {

        if (from==null || to==null || value==null) {
            return null;
        }

        double result;
        double fromRatio = 1;
        double toRatio = 1;

        // `J` takes the default factor 1. The same table is repeated for `to` below and in the
        // double overload.
        switch (from) {
            case KWH:
                fromRatio = 3600000;
                break;

            case GJ:
                fromRatio = 1000000000;
                break;

            case MWH:
                fromRatio = 3600000000d;
                break;

            case GCAL:
                fromRatio = 4186800000d;
                break;

            default:
                fromRatio = 1;
        }

        switch (to) {
            case KWH:
                toRatio = 3600000;
                break;

            case GJ:
                toRatio = 1000000000;
                break;

            case MWH:
                toRatio = 3600000000d;
                break;

            case GCAL:
                toRatio = 4186800000d;
                break;

            default:
                toRatio = 1;
        }

        // Equal units skip the arithmetic, so the value is only parsed and reformatted.
        if (from.equals(to)) {
            result = Double.valueOf(value);
        } else {

            // Example: 1 GJ to KWH gives 1 / 3600000 * 1000000000 = 277.777…. With `adjust` 2 that
            // prints "277.77".
            result = (Double.valueOf(value) / toRatio) * fromRatio;
        }

        // `RoundingMode.DOWN` truncates toward zero rather than rounding. With grouping off and
        // `Locale.ENGLISH`, output looks like "1234.50", with no thousands separator.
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
     * Same factors and formula as the String overload, but a null unit yields 0 instead of null
     * and no rounding is applied.
     */
    public static double fromUnitToUnit(/* VALUE */double value, EnergyUnit from, EnergyUnit to) {

        if (from==null || to==null) {
            return 0;
        }

        double result;
        double fromRatio = 1;
        double toRatio = 1;

        switch (from) {
            case KWH:
                fromRatio = 3600000;
                break;

            case GJ:
                fromRatio = 1000000000;
                break;

            case MWH:
                fromRatio = 3600000000d;
                break;

            case GCAL:
                fromRatio = 4186800000d;
                break;

            default:
                fromRatio = 1;
        }

        switch (to) {
            case KWH:
                toRatio = 3600000;
                break;

            case GJ:
                toRatio = 1000000000;
                break;

            case MWH:
                toRatio = 3600000000d;
                break;

            case GCAL:
                toRatio = 4186800000d;
                break;

            default:
                toRatio = 1;
        }

        if (from.equals(to)) {
            result = value;
        } else {

            result = (value/ toRatio) * fromRatio;
        }
        return result;
    }
}
