// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.data.BarData), which no registry
// serves: one set of bars with its x labels.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals);
        addDataSet(dataSet);
    }
}
