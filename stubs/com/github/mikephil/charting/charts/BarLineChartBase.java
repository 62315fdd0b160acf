// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.charts.Chart and BarLineChartBase),
// which no registry serves. It keeps the data, axes and legend it is given and draws them plainly
// with a Canvas: no animation, touch, zoom or highlighting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {

    private T data;
    private String noDataText = "No chart data available.";
    private String description = "Description";
    /**
     * The touch, y-scaling and auto-scale flags are only stored: nothing here reads touchEnabled
     * or scaleYEnabled, and autoScaleMinMaxEnabled only comes back through its getter, whereas the
     * library changes gesture handling and axis ranges with them.
     */
    private boolean touchEnabled = true;
    private boolean drawGridBackground = true;
    private boolean autoScaleMinMaxEnabled = false;
    private boolean scaleYEnabled = true;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    /** The widest x range shown at once, 0 for all; and the first x index shown. */
    protected float visibleXRangeMaximum = 0;
    protected float viewX = 0;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMaxEnabled = enabled;
    }

    public boolean isAutoScaleMinMaxEnabled() {
        return autoScaleMinMaxEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    public void moveViewToX(float xIndex) {
        this.viewX = Math.max(0, xIndex);
        invalidate();
    }

    /**
     * Only schedules a redraw; the library also recomputes the data's minimum, maximum and axis
     * ranges before redrawing.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Draws the data sets into the content area. */
    protected abstract void drawData(Canvas canvas, RectF content);

    /** Number of x positions: the x labels, or more when an entry lies beyond them. */
    protected int getXCount() {
        int count = data.getXValCount();
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                count = Math.max(count, set.getYVals().get(i).getXIndex() + 1);
            }
        }
        return count;
    }

    protected String getXLabel(int xIndex) {
        List<String> xVals = data.getXVals();
        return xIndex >= 0 && xIndex < xVals.size() ? xVals.get(xIndex) : String.valueOf(xIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = textPaint.getTextSize();
        boolean empty = true;
        if (data != null) {
            for (DataSet<?> set : data.getDataSets()) {
                empty &= set.getEntryCount() == 0;
            }
        }
        if (empty) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        // Legend items: the custom ones, else one per labelled data set.
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (legend.getCustomLabels() != null) {
            for (int i = 0; i < legend.getCustomLabels().length; i++) {
                colors.add(legend.getCustomColors()[i]);
                labels.add(legend.getCustomLabels()[i]);
            }
        } else {
            for (DataSet<?> set : data.getDataSets()) {
                if (set.getLabel() != null) {
                    colors.add(set.getColor(0));
                    labels.add(set.getLabel());
                }
            }
        }
        // Lay the legend out in rows under the chart.
        List<Float> rowWidths = new ArrayList<>();
        float rowWidth = 0;
        for (String label : labels) {
            float itemWidth = 2 * pad + textPaint.measureText(label);
            if (legend.isWordWrapEnabled() && rowWidth > 0 && rowWidth + itemWidth > getWidth() - 2 * pad) {
                rowWidths.add(rowWidth);
                rowWidth = 0;
            }
            rowWidth += itemWidth;
        }
        if (rowWidth > 0) {
            rowWidths.add(rowWidth);
        }
        float legendTop = getHeight() - pad / 2 - rowWidths.size() * pad * 1.5f;
        RectF content = new RectF(pad, pad, getWidth() - pad, legendTop - pad);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawData(canvas, content);
        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, content.right, content.bottom, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        int row = 0;
        float y = legendTop + pad;
        boolean center = legend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER;
        float x = center && !rowWidths.isEmpty() ? (getWidth() - rowWidths.get(0)) / 2 : pad;
        rowWidth = 0;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.size(); i++) {
            float itemWidth = 2 * pad + textPaint.measureText(labels.get(i));
            if (rowWidth > 0 && rowWidth + itemWidth > rowWidths.get(row) + 1) {
                row++;
                rowWidth = 0;
                y += pad * 1.5f;
                x = center ? (getWidth() - rowWidths.get(row)) / 2 : pad;
            }
            paint.setColor(colors.get(i));
            canvas.drawRect(x, y - pad * 0.8f, x + pad * 0.8f, y, paint);
            canvas.drawText(labels.get(i), x + pad * 1.2f, y, textPaint);
            x += itemWidth;
            rowWidth += itemWidth;
        }
    }
}
