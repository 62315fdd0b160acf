// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.data.ChartData), which no registry
// serves: the x labels and the data sets of one chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<String> xVals;
    private final List<T> dataSets = new ArrayList<>();

    public ChartData(List<String> xVals) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
    }

    /** Labels "from" .. "to - 1". */
    public static List<String> generateXVals(int from, int to) {
        List<String> xVals = new ArrayList<>();
        for (int i = from; i < to; i++) {
            xVals.add(String.valueOf(i));
        }
        return xVals;
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public T getDataSetByLabel(String label, boolean ignorecase) {
        for (T set : dataSets) {
            if (ignorecase ? label.equalsIgnoreCase(set.getLabel()) : label.equals(set.getLabel())) {
                return set;
            }
        }
        return null;
    }

    public int getIndexOfDataSet(T dataSet) {
        return dataSets.indexOf(dataSet);
    }

    @SuppressWarnings("unchecked")
    public void addEntry(Entry e, int dataSetIndex) {
        // An index out of range is skipped silently here, whereas MPAndroidChart also logs an
        // error.
        if (dataSetIndex >= 0 && dataSetIndex < dataSets.size()) {
            ((DataSet<Entry>) dataSets.get(dataSetIndex)).addEntry(e);
        }
    }
}
