/*
 * Lists the selectable update intervals, each holding its length in seconds as a byte (15, 30 and
 * 60). Values are looked up by byte or by text, and each supplies a string resource id for display
 * in a radio list.
 */
package app.meter.log;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog.RadioItem;

/**
 * Update interval values, in seconds
 */
public enum UpdateInterval implements RadioItem {
    Interval15Seconds(0x0F),
    Interval30Seconds(0x1E),
    Interval60Seconds(0x3C);

    private final byte mValue;

    UpdateInterval(int value) {
        // All three values are below 128, so the cast keeps them positive.
        mValue = (byte) value;
    }

    /**
     * Scans the constants in declaration order and returns null when none has this byte.
     */
    public static UpdateInterval byID(byte id) {
        for (UpdateInterval updateInterval : values()) {
            if (updateInterval.mValue == id)
                return updateInterval;
        }

        return null;
    }

    /**
     * Gets the update interval value from String
     *
     * @param value String value of the update interval
     * @return the {@link UpdateInterval}
     */
    public static UpdateInterval byString(String value) {
        // Any text other than "15", "30" or "60" falls back to the 60-second interval; a null
        // argument throws NullPointerException from the string switch.
        switch (value) {
            case "15":
                return Interval15Seconds;

            case "30":
                return Interval30Seconds;

            case "60":
                return Interval60Seconds;

            default:
                return Interval60Seconds;
        }
    }

    @Override
    public int getLocalizedName() {
        switch (this) {
            case Interval15Seconds:
                return R.string.activity_configure_module_pulse_out_update_interval_15_sec;

            case Interval30Seconds:
                return R.string.activity_configure_module_pulse_out_update_interval_30_sec;

            case Interval60Seconds:
                return R.string.activity_configure_module_pulse_out_update_interval_60_sec;

            // Unreachable with the current constants; a new constant without its own case would
            // get the 15-second label.
            default:
                return R.string.activity_configure_module_pulse_out_update_interval_15_sec;
        }
    }

    public byte getValue() {
        return mValue;
    }
}
