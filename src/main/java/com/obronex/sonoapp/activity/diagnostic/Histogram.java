/*
 * Renders three horizontal bar charts from one manual diagnosis report, one per tab of a view
 * pager. onCreate reads the report from the intent and gives the pager an inner adapter. For each
 * page, the adapter copies a label array and a count array from the report into lists, then calls
 * setupChart with that page's status array and two thresholds. setupChart styles the chart and
 * builds its bars through createChartData, which turns counts into rounded percentages and colours
 * each bar by its status. It then adds threshold lines and a two-entry legend.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.github.mikephil.charting.charts.HorizontalBarChart;

import app.crypto.params.Report;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the battery, noise and signal discard histograms of the manual diagnosis, one tab each.
 */
public class Histogram extends Activity {

    /**
     * Assigned in onCreate before the pager gets its adapter, then read by every page the adapter
     * inflates.
     */
    private Report diagnosis;

    /**
     * Configures one static chart with touch off and only the left value axis kept. keys, values
     * and states are matched by index when createChartData builds the bars.
     */
    private void
            setupChart(HorizontalBarChart mChart, ArrayList<String> keys, ArrayList<Integer> values, Report.Status[] states,
                       float greenThreshold, float redThreshold) {

        // changing default text of mChart while data not available
        mChart.setNoDataText(getString(R.string.activity_diagnostic_advanced_no_chart_data_available));

        // hiding description text
        mChart.setDescription("");

        // disabling right axis
        mChart.getAxisRight().setEnabled(false);

        // setting x asis position
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // setting touch disabled
        mChart.setTouchEnabled(false);

        // setting gridbaackround to false
        mChart.setDrawGridBackground(false);

        // Only the value axis loses its grid lines; the category axis keeps the library defaults.
        mChart.getAxisLeft().setDrawGridLines(false);

        // Data goes in before the limit lines and legend are added, and the single redraw happens
        // at the end.
        mChart.setData(createChartData(keys, values, states));

        // A threshold of exactly 0 counts as absent, so no line can be drawn at 0. Any other
        // value, negative included, adds a line on the x axis.
        if (greenThreshold != 0) {
            mChart.getXAxis().addLimitLine(new LimitLine(greenThreshold));
        }
        if (redThreshold != 0) {
            mChart.getXAxis().addLimitLine(new LimitLine(redThreshold));

        }

        // The custom legend always shows the same two entries, using the same two colours
        // createChartData chooses between, whatever statuses the page holds.
        int colors[] = {getResources().getColor(R.color.ok_color), getResources().getColor(R.color.attention_color)};
        String labels[] = {getString(R.string.activity_diagnostic_diagnosis_ok_label), getString(R.string.activity_diagnostic_diagnosis_attention_label)};
        mChart.getLegend().setCustom(colors, labels);

        mChart.invalidate();
    }

    /**
     * Converts raw counts into one bar data set. Each bar's height is its percentage of the summed
     * counts, each colour follows states by position, and keys become the category labels.
     */
    public BarData createChartData(ArrayList<String> keys, ArrayList<Integer> values, Report.Status[] states) {

        // Kept as a float so the percentage division below is done in floating point.
        float totalAmount = 0;

        for (int i : values) {
            totalAmount += i;
        }

        // Stays empty when the total is 0 or less, so an all-zero histogram yields a data set with
        // no entries instead of NaN heights from 0/0.
        List<BarEntry> yVals1 = new ArrayList<BarEntry>();

        // each bar shows its share of the total in percent
        if (totalAmount > 0) {
            for (int i = 0; i < values.size(); i++) {
                // The count times 100 is int arithmetic, then divided by the float total. For
                // counts [1, 1, 1] the total is 3 and each share is 33.33, which rounds to 33, so
                // the rounded bars can sum to 99 rather than 100.
                float val = values.get(i) * 100 / totalAmount;
                yVals1.add(new BarEntry(Math.round(val), i));
            }
        }

        // The single set gets no label, because setupChart replaces the legend with its own two
        // entries.
        BarDataSet set1 = new BarDataSet(yVals1, null);

        final ArrayList<Integer> colors = new ArrayList<Integer>();

        // Only Report.Status.OK gets the ok colour. Every other status gets the attention colour,
        // null included, since OK.equals(null) is false.
        for (Report.Status state : states) {
            if (Report.Status.OK.equals(state)) {
                colors.add(getResources().getColor(R.color.ok_color));
            } else {
                colors.add(getResources().getColor(R.color.attention_color));
            }
        }

        set1.setColors(colors);

        // The keys list supplies the x labels, so a label and a bar pair up by position.
        return new BarData(keys, set1);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("Histogram", "onCreate this Activity.");

        setContentView(R.layout.activity_diagnostic_histogram);

        // Must run before setAdapter, because instantiateItem dereferences diagnosis for every
        // page it builds. The cast expects the extra to hold a Report.
        diagnosis = (Report) getIntent().getSerializableExtra("DIAGNOSIS_MANUAL");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        HistogramPagerAdapter adapter = new HistogramPagerAdapter(this);

        pager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background));
        // Binding the strip to the pager makes it take its tab captions from the adapter's
        // getPageTitle.
        tabs.setViewPager(pager);

        // Logs each chart family's label and count arrays; Arrays.toString prints "null" for a
        // null array instead of throwing.
        App.getInstance().getLogger().log("Histogram", "Battery keys: " + Arrays.toString(diagnosis.getRangeLabelsA()));
        App.getInstance().getLogger().log("Histogram", "Battery values: " + Arrays.toString(diagnosis.getCountsA()));

        App.getInstance().getLogger().log("Histogram", "Noise keys: " + Arrays.toString(diagnosis.getBucketLabels()));
        App.getInstance().getLogger().log("Histogram", "Noise values: " + Arrays.toString(diagnosis.getBucketsB()));

        App.getInstance().getLogger().log("Histogram", "Signal keys: " + Arrays.toString(diagnosis.getSizeLabels()));
        App.getInstance().getLogger().log("Histogram", "Signal values: " + Arrays.toString(diagnosis.getBucketsA()));

    }

    /**
     * Builds chart pages on demand. Each page's root view is also its key object, which is why
     * isViewFromObject compares by identity and destroyItem casts the object back to a view.
     */
    public class HistogramPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private final Context context;

        public HistogramPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Fixed at three pages. instantiateItem and getPageTitle treat every position other
            // than 0 and 1 as the signal discard page.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final ViewGroup layout;

            // Every branch inflates the same page layout without attaching it, sets a title and
            // fills the chart, then attaches the layout itself with addView.
            if (position == 0) {
                // Battery status histogram
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_diagnostic_horizontal_histogram_page, container, false);

                // Anonymous ArrayList subclasses copy the report's arrays into the list types
                // setupChart takes, boxing each int on the way.
                ArrayList<String> keys = new ArrayList<String>() {{
                   for (String s : diagnosis.getRangeLabelsB()) {add(s);}
                }};
                ArrayList<Integer> values = new ArrayList<Integer>() {{
                   for (int i : diagnosis.getCounts()) {add(i);}
                }};

                TextView chartTitle = (TextView) layout.findViewById(R.id.chart_title);
                chartTitle.setText(getString(R.string.activity_diagnostic_advanced_histograms_battery_chart_title));

                // The battery page colours bars by getLapStatuses and uses getDefaultW and
                // getDefaultY as its two threshold lines.
                setupChart((HorizontalBarChart) layout.findViewById(R.id.chart), keys, values, diagnosis.getLapStatuses(), diagnosis.getDefaultW(), diagnosis.getDefaultY());
                container.addView(layout);
            } else if (position == 1) {
                // Noise level histogram
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_diagnostic_horizontal_histogram_page, container, false);

                ArrayList<String> keys = new ArrayList<String>() {{
                    for (String s : diagnosis.getBucketLabels()) {add(s);}
                }};
                ArrayList<Integer> values = new ArrayList<Integer>() {{
                    for (int i : diagnosis.getBucketsB()) {add(i);}
                }};

                TextView chartTitle = (TextView) layout.findViewById(R.id.chart_title);
                chartTitle.setText(getString(R.string.activity_diagnostic_advanced_histograms_noise_chart_title));

                // The noise page pairs getSegmentStatuses with getDefaultO and getDefaultD0 as
                // thresholds.
                setupChart((HorizontalBarChart) layout.findViewById(R.id.chart), keys, values, diagnosis.getSegmentStatuses(), diagnosis.getDefaultO(), diagnosis.getDefaultD0());
                container.addView(layout);
            } else {
                // Signal discard rate histogram
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_diagnostic_horizontal_histogram_page, container, false);

                ArrayList<String> keys = new ArrayList<String>() {{
                    for (String s : diagnosis.getSizeLabels()) {add(s);}
                }};
                ArrayList<Integer> values = new ArrayList<Integer>() {{
                    for (int i : diagnosis.getBucketsA()) {add(i);}
                }};

                TextView chartTitle = (TextView) layout.findViewById(R.id.chart_title);
                chartTitle.setText(getString(R.string.activity_diagnostic_advanced_histograms_signaldiscard_chart_title));

                // The signal discard page uses getSegmentStatuses2 for colours and getDefaultJ and
                // getDefaultU as thresholds.
                setupChart((HorizontalBarChart) layout.findViewById(R.id.chart), keys, values, diagnosis.getSegmentStatuses2(), diagnosis.getDefaultJ(), diagnosis.getDefaultU());
                container.addView(layout);
            }

            // ViewPager later hands this same object back to isViewFromObject and destroyItem.
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Follows instantiateItem's position mapping, so each tab caption matches the chart on
            // its page.
            if (position == 0) return getString(R.string.activity_diagnostic_advanced_histograms_battery_title);
            else if (position == 1) return getString(R.string.activity_diagnostic_advanced_histograms_noise_title);
            else return getString(R.string.activity_diagnostic_advanced_histograms_signaldiscard_title);
        }
    }
}
