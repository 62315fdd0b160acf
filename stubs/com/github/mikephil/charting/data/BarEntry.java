// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.data.BarEntry), which no registry
// serves: one bar value at one x index.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
