// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.data.LineData), which no registry
// serves: the lines of a line chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData extends ChartData<LineDataSet> {

    public LineData() {
        super(null);
    }

    public LineData(List<String> xVals) {
        super(xVals);
    }
}
