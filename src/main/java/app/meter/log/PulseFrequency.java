/*
 * Offers pulse output frequencies Freq1Hz to Freq5Hz as radio list dialog items, each holding its
 * number as a byte and a string resource for its label. A constant can be looked up from a stored
 * byte with byID or from a one-digit string with byString.
 */
package app.meter.log;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;

public enum PulseFrequency implements RadioListDialog.RadioItem {
    Freq1Hz(1),
    Freq2Hz(2),
    Freq3Hz(3),
    Freq4Hz(4),
    Freq5Hz(5);

    private final byte mValue;

    PulseFrequency(int value) {
        mValue = (byte)value;
    }

    /**
     * Returns null for any byte outside 1 to 5.
     */
    public static PulseFrequency byID(byte id) {
        for (PulseFrequency f : PulseFrequency.values()) {
            if (f.mValue == id) {
                return f;
            }
        }
        return null;
    }

    /**
     * Any string other than "1" to "5", such as "7" or "", falls back to Freq5Hz; a null argument
     * throws NullPointerException in the string switch.
     */
    public static PulseFrequency byString(String id) {
        switch (id) {
            case "1":
                return Freq1Hz;
            case "2":
                return Freq2Hz;
            case "3":
                return Freq3Hz;
            case "4":
                return Freq4Hz;
            case "5":
                return Freq5Hz;
            default:
                return Freq5Hz;
        }
    }

    @Override
    public int getLocalizedName() {
        // Maps each constant to its string resource ID; the closing return 0 is reached only if no
        // case matched.
        switch (this) {
            case Freq1Hz:
                return R.string.activity_configure_module_pulse_out_frequency_1_hz;
            case Freq2Hz:
                return R.string.activity_configure_module_pulse_out_frequency_2_hz;
            case Freq3Hz:
                return R.string.activity_configure_module_pulse_out_frequency_3_hz;
            case Freq4Hz:
                return R.string.activity_configure_module_pulse_out_frequency_4_hz;
            case Freq5Hz:
                return R.string.activity_configure_module_pulse_out_frequency_5_hz;
        }
        return 0;
    }

    public byte getValue() {
        return mValue;
    }
}
