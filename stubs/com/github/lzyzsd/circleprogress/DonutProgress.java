// Stand-in for DonutProgress of com.github.lzyzsd.circleprogress (not served): a ring filled to progress out of max, with a text in its middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the library's DonutProgress, this stub reads no donut_ layout attributes and draws no
 * percentage text; only text set on the TextView shows.
 */
public class DonutProgress extends TextView
{
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mMax = 100;
    private float mProgress;

    public DonutProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max)
    {
        mMax = max;
        invalidate();
    }

    public void setProgress(float progress)
    {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float inset = mPaint.getStrokeWidth() / 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawOval(mRect, mPaint);
        mPaint.setColor(getCurrentTextColor());
        canvas.drawArc(mRect, -90, mMax > 0 ? 360 * mProgress / mMax : 0, false, mPaint);
        super.onDraw(canvas);
    }
}
