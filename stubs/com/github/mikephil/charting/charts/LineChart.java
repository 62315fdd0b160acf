// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.charts.LineChart), which no registry
// serves: draws each data set as a plain line against its left or right axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Unlike MPAndroidChart, which handles touch, zoom and animation and puts several evenly spaced
 * labels and grid lines on each axis, this stub writes only the minimum and maximum of each y axis
 * and the first and last x label, and draws a single middle grid line.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        float density = getResources().getDisplayMetrics().density;
        int count = getXCount();
        float range = Math.max(1, count - 1);
        if (visibleXRangeMaximum > 0 && visibleXRangeMaximum < range) {
            range = visibleXRangeMaximum;
        }
        float from = Math.max(0, Math.min(viewX, count - 1 - range));
        float to = from + range;
        // Room for the axis labels.
        float labelWidth = textPaint.measureText("-0000");
        if (getAxisLeft().isEnabled()) content.left += labelWidth;
        if (getAxisRight().isEnabled()) content.right -= labelWidth;
        if (getXAxis().isEnabled()) {
            if (getXAxis().getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= textPaint.getTextSize() * 1.5f;
            } else {
                content.top += textPaint.getTextSize() * 1.5f;
            }
        }
        float[][] minMax = new float[2][];
        for (YAxis.AxisDependency side : YAxis.AxisDependency.values()) {
            YAxis axis = side == YAxis.AxisDependency.LEFT ? getAxisLeft() : getAxisRight();
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (LineDataSet set : getData().getDataSets()) {
                if (set.getAxisDependency() != side) continue;
                for (Entry e : set.getYVals()) {
                    if (!isAutoScaleMinMaxEnabled() || (e.getXIndex() >= from && e.getXIndex() <= to)) {
                        min = Math.min(min, e.getVal());
                        max = Math.max(max, e.getVal());
                    }
                }
            }
            if (min > max) {
                min = 0;
                max = 1;
            }
            if (axis.isStartAtZeroEnabled()) {
                min = Math.min(0, min);
                max = Math.max(0, max);
            }
            if (min == max) {
                min -= 1;
                max += 1;
            }
            minMax[side.ordinal()] = new float[]{min, max};
            if (axis.isEnabled()) {
                boolean left = side == YAxis.AxisDependency.LEFT;
                textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = left ? content.left - density * 2 : content.right + density * 2;
                canvas.drawText(format(max), x, content.top + textPaint.getTextSize(), textPaint);
                canvas.drawText(format(min), x, content.bottom, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0xFFBBBBBB);
        canvas.drawRect(content, paint);
        if (getAxisLeft().isEnabled() && getAxisLeft().isDrawGridLinesEnabled()) {
            canvas.drawLine(content.left, content.centerY(), content.right, content.centerY(), paint);
        }
        if (getXAxis().isEnabled()) {
            float y = getXAxis().getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? content.bottom + textPaint.getTextSize() * 1.2f : content.top - textPaint.getTextSize() * 0.3f;
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getXLabel((int) from), content.left, y, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(getXLabel((int) to), content.right, y, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        for (LimitLine limit : getXAxis().getLimitLines()) {
            float x = content.left + (limit.getLimit() - from) / range * content.width();
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : getData().getDataSets()) {
            float[] mm = minMax[set.getAxisDependency().ordinal()];
            Path path = new Path();
            paint.setStyle(Paint.Style.STROKE);
            // Circles take this line colour here, whereas MPAndroidChart draws them in the data
            // set's own circle colours.
            paint.setColor(set.getColor(0));
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setPathEffect(set.getDashPathEffect());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getYVals().get(i);
                float x = content.left + (e.getXIndex() - from) / range * content.width();
                float y = content.bottom - (e.getVal() - mm[0]) / (mm[1] - mm[0]) * content.height();
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, set.getCircleRadius() * density, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(format(e.getVal()), x, y - density * 3, textPaint);
                }
            }
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
        }
        canvas.restore();
    }

    private static String format(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
