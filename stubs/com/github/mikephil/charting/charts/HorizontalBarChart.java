// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.charts.HorizontalBarChart), which no
// registry serves: one horizontal bar per x index, the first at the bottom, labelled on the left.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Unlike MPAndroidChart, which handles touch, zoom and animation and labels its value axis at
 * several steps, this stub only scales bars from zero to the largest value, writes that maximum
 * alone above the bars and draws every limit line in plain red.
 */
public class HorizontalBarChart extends BarLineChartBase<BarData> {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        int count = getXCount();
        float max = 0;
        for (BarDataSet set : getData().getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
            }
        }
        if (max == 0) {
            max = 1;
        }
        float labelWidth = 0;
        if (getXAxis().isEnabled()) {
            for (int i = 0; i < count; i++) {
                labelWidth = Math.max(labelWidth, textPaint.measureText(getXLabel(i)));
            }
            labelWidth += textPaint.getTextSize() / 2;
        }
        float valueWidth = textPaint.measureText(" " + (long) max);
        float left = content.left + labelWidth;
        float width = content.right - valueWidth - left;
        if (getAxisLeft().isEnabled()) {
            content.top += textPaint.getTextSize() * 1.2f;
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf((long) max), left + width, content.top - textPaint.getTextSize() * 0.2f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        float rowHeight = content.height() / count;
        for (int i = 0; i < count && getXAxis().isEnabled(); i++) {
            float y = content.bottom - (i + 0.5f) * rowHeight + textPaint.getTextSize() / 3;
            canvas.drawText(getXLabel(i), content.left, y, textPaint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : getData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getYVals().get(i);
                float bottom = content.bottom - e.getXIndex() * rowHeight - rowHeight * 0.15f;
                float right = left + e.getVal() / max * width;
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, bottom - rowHeight * 0.7f, right, bottom, paint);
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(" " + (long) e.getVal(), right, bottom - rowHeight * 0.35f + textPaint.getTextSize() / 3, textPaint);
                }
            }
        }
        paint.setColor(Color.RED);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        for (LimitLine limit : getXAxis().getLimitLines()) {
            float y = content.bottom - (limit.getLimit() + 0.5f) * rowHeight;
            canvas.drawLine(left, y, left + width, y, paint);
        }
    }
}
