/*
 * Rejects any edit whose resulting text would not parse as an integer between the two bounds.
 */
package com.obronex.sonoapp.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 *  Simple number filter, allowing only the values inside
 *  a range of consecutive numbers.
 */
public class RangeInputFilter implements InputFilter {

    private int minValue, maxValue;

    public RangeInputFilter(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Deletions pass without checking, so the field can always be cleared.
        if (start == end)
            return null;
        // Rebuilds the text as it would look after the edit; for example, dest "1" with "5" typed
        // after it gives "15".
        String currentStr = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            int input = Integer.parseInt(currentStr);
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) {
            // Ignore
        }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Bounds may be given in either order, and both ends are inclusive: (10, 1) allows 1
        // through 10.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
