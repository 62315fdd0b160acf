package com.obronex.sonoapp.util;

import android.graphics.drawable.Drawable;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class PickerStyler {

    /**
     * Sets the private mSelectionDivider field by reflection. A null picker or an absent field
     * leaves the default divider.
     */
    public static void setDividerDrawable(NumberPicker picker, Drawable divider) {
        if (picker == null) {
            return;
        }
        for (Field pf : NumberPicker.class.getDeclaredFields()) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, divider);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
