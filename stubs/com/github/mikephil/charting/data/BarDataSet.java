// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.data.BarDataSet), which no registry
// serves: the bars of a bar chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
