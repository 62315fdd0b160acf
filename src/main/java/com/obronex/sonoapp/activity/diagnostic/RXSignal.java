/*
 * Overlays a manual diagnosis report on a fingerprint report in two line charts: a down chart from
 * getPackedB and an up chart from getPackedA. onCreate reads both reports from the intent, then
 * bindCharts fills each chart through setupChart. setupChart builds one solid fingerprint line and
 * one dashed manual line via buildLineDataSet, which starts from createStyledDataSet.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.Activity;
import android.os.Bundle;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.github.mikephil.charting.charts.LineChart;

import app.crypto.params.Report;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.Arrays;

public class RXSignal extends Activity {

    private Report fingerprintDiagnosis;
    private Report manualDiagnosis;

    private LineChart rxDnChart;
    private LineChart rxUpChart;

    /**
     * Starts an empty data set on the left axis with circles, value labels and dashes off. Callers
     * add the entries and may turn dashing back on afterwards.
     */
    private LineDataSet createStyledDataSet(String label, float width, int color) {

        LineDataSet dataSet = new LineDataSet(null, label);

        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setLineWidth(width);
        dataSet.setColor(color);
        dataSet.setCircleRadius(1);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.disableDashedLine();

        return dataSet;
    }

    private LineDataSet buildLineDataSet(String label, long[] data, int color, float width, boolean dash) {

        LineDataSet dataSet = createStyledDataSet(label, width, color);

        // Each sample becomes an entry at x index i. The long is converted to float, so magnitudes
        // above 2^24 lose exactness.
        for (int i = 0; i < data.length; i++) {
            dataSet.addEntry(new Entry(data[i], i));
        }

        if (dash) {
            // Dashes of length 20 with gaps of 10 and phase 0, overriding the solid default set in
            // createStyledDataSet.
            dataSet.enableDashedLine(20F, 10F, 0);
        }

        return dataSet;
    }

    /**
     * Both axes are hidden and the y range rescales to the data, so the chart shows the curves'
     * shape rather than readable values.
     */
    private void setupChart(final LineChart mChart, long[] datasetManual, long[] datasetFp, String manualLabel, String fpLabel) {

        // changing default text of mChart while data not available
        mChart.setNoDataText(getString(R.string.activity_diagnostic_advanced_no_chart_data_available));

        // hiding description text
        mChart.setDescription("");

        // disabling right axis
        mChart.getAxisRight().setEnabled(false);

        // setting x asis position
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mChart.setTouchEnabled(true);

        // setting gridbaackround to false
        mChart.setDrawGridBackground(false);

        mChart.setAutoScaleMinMaxEnabled(true);

        mChart.getAxisLeft().setStartAtZero(false);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getXAxis().setEnabled(false);

        // The x labels are generated from the manual series length alone, one per index starting
        // at 0.
        LineData mChartData = new LineData(ChartData.generateXVals(0, datasetManual.length));

        // The fingerprint set is added first, so the dashed manual line is drawn over the solid
        // black line.
        mChartData.addDataSet(buildLineDataSet(fpLabel, datasetFp, getResources().getColor(android.R.color.black), 2.0F, false));
        mChartData.addDataSet(buildLineDataSet(manualLabel, datasetManual, getResources().getColor(R.color.chart_color_1), 1.5F, true));

        mChart.setData(mChartData);

        // The redraw is posted to run 200 ms later from the chart's message queue, instead of
        // immediately.
        mChart.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChart.invalidate();
            }
        }, 200);
    }

    private void bindCharts() {
        rxDnChart = (LineChart) findViewById(R.id.chart_rxdn);
        rxUpChart = (LineChart) findViewById(R.id.chart_rxup);

        // Both reports' getters are called without a null check, so both intent extras must be
        // present.
        setupChart(rxDnChart, manualDiagnosis.getPackedB(), fingerprintDiagnosis.getPackedB(), getString(R.string.activity_diagnostic_advanced_rxsignalview_chart_label_rxdn), getString(R.string.activity_diagnostic_advanced_rxsignalview_chart_label_fprxdn));

        App.getInstance().getLogger().log("RXSignal", "Manual down: " + Arrays.toString(manualDiagnosis.getPackedB()));
        App.getInstance().getLogger().log("RXSignal", "Fingerprint down: " + Arrays.toString(fingerprintDiagnosis.getPackedB()));

        setupChart(rxUpChart, manualDiagnosis.getPackedA(), fingerprintDiagnosis.getPackedA(), getString(R.string.activity_diagnostic_advanced_rxsignalview_chart_label_rxup), getString(R.string.activity_diagnostic_advanced_rxsignalview_chart_label_fprxup));

        App.getInstance().getLogger().log("RXSignal", "Manual up: " + Arrays.toString(manualDiagnosis.getPackedA()));
        App.getInstance().getLogger().log("RXSignal", "Fingerprint up: " + Arrays.toString(fingerprintDiagnosis.getPackedA()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("RXSignal", "onCreate this Activity.");

        setContentView(R.layout.activity_diagnostic_rxsignal);

        // Both extras must be read before bindCharts, which uses them at once.
        fingerprintDiagnosis = (Report) getIntent().getSerializableExtra("DIAGNOSIS_FP");
        manualDiagnosis = (Report) getIntent().getSerializableExtra("DIAGNOSIS_MANUAL");

        bindCharts();
    }
}
