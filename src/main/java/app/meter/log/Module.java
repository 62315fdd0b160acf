/*
 * Module kind enum with integer ids 0 to 10. It offers lookups from an int or its decimal text, a
 * check for pulse-input variants, and localized names read from string resources through the App
 * instance's context.
 */
package app.meter.log;

import android.content.Context;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

public enum Module {
    NONE(0),
    USB(1),
    RADIO_WITH_TWO_PULSE_IN(2),
    WIRED_M_BUS_WITH_2_PULSE_IN(3),
    WIRED_RS485_MODBUS_WITH_ONE_PULSE_IN(4),
    WIRED_RS485_MODBUS_WITH_TWO_PULSE_OUT(5),
    OUT_0_TO_10V(6),
    RADIO_WITH_OUT_0_TO_10V(7),
    TWO_PULSE_IN(8),
    TWO_PULSE_OUT(9),
    NB_IOT(10);

    private final int mId;

    /**
     * mId is the value returned by getValue and matched by both lookups.
     */
    Module(int id) { mId = id; }

    /**
     * Returns null for ids outside 0 to 10.
     */
    public static Module byID(int id) {
        for (Module t : Module.values()) {
            if(t.mId == id){
                return t;
            }
        }
        return null;
    }

    /**
     * Parses id as a decimal int first. Text that is not a number, such as "usb", returns null, as
     * does a number with no matching constant, such as "11".
     */
    public static Module byString(String id) {
        try {
            Integer id_int = Integer.parseInt(id);
            for (Module t : Module.values()) {
                if (t.mId == id_int) {
                    return t;
                }
            }

        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    public int getValue() {
        return mId;
    }

    /**
     * Returns true for RADIO_WITH_TWO_PULSE_IN, WIRED_M_BUS_WITH_2_PULSE_IN,
     * WIRED_RS485_MODBUS_WITH_ONE_PULSE_IN and TWO_PULSE_IN; every other constant, the pulse-out
     * ones included, gives false.
     */
    public boolean hasPulseIn(){
        if(equals(RADIO_WITH_TWO_PULSE_IN) || equals(WIRED_M_BUS_WITH_2_PULSE_IN)
                || equals(WIRED_RS485_MODBUS_WITH_ONE_PULSE_IN) || equals(TWO_PULSE_IN)){
            return true;
        }
        return false;
    }

    /**
     * Returns the localized module name; modules without own text fall back to "none".
     */
    @Override
    public String toString() {
        Context context = App.getInstance().getApplicationContext();
        String name = context.getString(R.string.module_none);
        // Adding a constant needs no new case here, because without one it keeps the module_none
        // text set above.
        switch (this){
            case NONE:
                name = context.getString(R.string.module_none);
                break;
            case USB:
                name = context.getString(R.string.module_usb);
                break;
            case RADIO_WITH_TWO_PULSE_IN:
                name = context.getString(R.string.module_014c2609);
                break;
            case WIRED_M_BUS_WITH_2_PULSE_IN:
                name = context.getString(R.string.module_014c2607);
                break;
            case WIRED_RS485_MODBUS_WITH_ONE_PULSE_IN:
                break;
            case WIRED_RS485_MODBUS_WITH_TWO_PULSE_OUT:
                break;
            case OUT_0_TO_10V:
                break;
            case RADIO_WITH_OUT_0_TO_10V:
                break;
            case TWO_PULSE_IN:
                name = context.getString(R.string.module_014c2611);
                break;
            case TWO_PULSE_OUT:
                name = context.getString(R.string.module_014c2629);
                break;
            case NB_IOT:
                name = context.getString(R.string.module_014c2639);
                break;
        }

        return name;
    }
}
