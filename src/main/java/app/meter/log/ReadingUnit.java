/*
 * Lists the nine units a reading can use, from Liter to GigaCalories, with byte values 1 to 9 and
 * a string resource label for the radio list dialog.
 */
package app.meter.log;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;

public enum ReadingUnit implements RadioListDialog.RadioItem {
    Liter(1),
    CubicMeter(2),
    WattHour(3),
    KiloWattHour(4),
    MegaWattHour(5),
    MegaJoule(6),
    GigaJoule(7),
    MegaCalories(8),
    GigaCalories(9);

    private final byte mValue;

    ReadingUnit(int value) {
        mValue = (byte)value;
    }

    /**
     * Unlike the other byte lookups, an unknown byte such as 0 or 10 falls back to MegaWattHour
     * instead of null, so callers always receive a unit.
     */
    public static ReadingUnit byID(byte id) {
        for (ReadingUnit unit: ReadingUnit.values()) {
            if (unit.mValue == id) {
                return unit;
            }
        }
        return MegaWattHour;
    }

    @Override
    public int getLocalizedName() {
        // GigaCalories and the default branch share one label, so the switch returns a resource ID
        // on every path.
        switch (this) {
            case Liter: return R.string.unit_liter;
            case CubicMeter: return R.string.unit_cubic_meters;
            case WattHour: return R.string.unit_watt_hours;
            case KiloWattHour: return R.string.unit_kilo_watt_hours;
            case MegaWattHour: return R.string.unit_mega_watt_hours;
            case MegaJoule: return R.string.unit_mega_joule;
            case GigaJoule: return R.string.unit_giga_joule;
            case MegaCalories: return R.string.unit_mega_calorie;
            case GigaCalories: // Default
            default: return R.string.unit_giga_calorie;
        }
    }

    public byte getValue() {
        return mValue;
    }
}
