/*
 * Offers the pulse output types Heat, Cool, ValveNc and ValveNo as radio list dialog items, each
 * with a byte value 1 to 4 and a string resource for its label.
 */
package app.meter.log;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;

public enum PulseOutputType implements RadioListDialog.RadioItem {
    Heat(1),
    Cool(2),
    ValveNc(3),
    ValveNo(4);

    private final byte mValue;

    PulseOutputType(int value) {
        mValue = (byte)value;
    }

    /**
     * Returns null for any byte outside 1 to 4.
     */
    public static PulseOutputType byID(byte id) {
        for (PulseOutputType f : PulseOutputType.values()) {
            if (f.mValue == id) {
                return f;
            }
        }
        return null;
    }

    /**
     * Only "1" maps to Heat, and every other string, including "3" and "4", yields Cool, so
     * ValveNc and ValveNo never come from here. A null argument throws NullPointerException.
     */
    public static PulseOutputType byString(String s) {
        if (s.equals("1")) {
            return Heat;
        } else {
            return Cool;
        }
    }

    @Override
    public int getLocalizedName() {
        // Checks constants in order, and anything not matched earlier falls through to the ValveNo
        // label.
        if (this.equals(Heat))
            return R.string.activity_configure_module_pulse_out_output_type_heat;
        else if (this.equals(Cool))
            return R.string.activity_configure_module_pulse_out_output_type_cool;
        else if (this.equals(ValveNc))
            return R.string.activity_configure_module_pulse_out_output_type_valve_nc;
        else
            return R.string.activity_configure_module_pulse_out_output_type_valve_no;
    }

    public byte getValue() {
        return mValue;
    }
}
