package com.obronex.sonoapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obronex.sonoapp.R;

/**
 *  A simple custom implementation of ProgressBar
 *  with an added divider line which position can be set on the fly,
 *  creating the feel of "error marker".
 */
public class ProgressBarWithLine extends ProgressBar {

    private Paint linePaint;
    private int linePosition;

    public ProgressBarWithLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(context);
    }

    private void initPaint(Context context) {
        linePaint = new Paint();
        final float lineWidth = context.getResources().getDimension(R.dimen.progress_line_width);
        linePaint.setColor(getResources().getColor(android.R.color.black));
        linePaint.setStrokeWidth(lineWidth);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float progressRatio = (float)linePosition / getMax();
        final float x = progressRatio * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), linePaint);
    }

    /**
     * Sets the new linePosition.
     *
     * NOTE: keep in mind that call to setLinePosition() will not actually
     *       redraw the View.
     */
    public void setLinePosition(int progress) {
        this.linePosition = progress;
    }
}
