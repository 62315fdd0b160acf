// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.components.LimitLine), which no
// registry serves: a marker line at one axis value.
package com.github.mikephil.charting.components;

public class LimitLine {

    private final float limit;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }
}
