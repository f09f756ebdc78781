// Stand-in for ArcProgress of com.github.lzyzsd.circleprogress (not served): an open arc filled to progress out of max, with the progress, its suffix and a bottom text.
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
 * Unlike the library's ArcProgress, which extends View, reads arc_ attributes from the layout and
 * paints its own text, this stub ignores those attributes and shows its text through TextView.
 */
public class ArcProgress extends TextView
{
    private static final float ARC_ANGLE = 270;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mMax = 100;
    private int mProgress;
    private String mSuffixText = "";
    private String mBottomText = "";

    public ArcProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMax(int max)
    {
        mMax = max;
        updateText();
    }

    public void setProgress(int progress)
    {
        mProgress = progress;
        updateText();
    }

    public void setSuffixText(String suffixText)
    {
        mSuffixText = suffixText;
        updateText();
    }

    public void setBottomText(String bottomText)
    {
        mBottomText = bottomText;
        updateText();
    }

    private void updateText()
    {
        setText(mProgress + mSuffixText + "\n" + mBottomText);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float inset = mPaint.getStrokeWidth() / 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float start = 90 + (360 - ARC_ANGLE) / 2;
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, start, ARC_ANGLE, false, mPaint);
        mPaint.setColor(getCurrentTextColor());
        canvas.drawArc(mRect, start, mMax > 0 ? ARC_ANGLE * mProgress / mMax : 0, false, mPaint);
        super.onDraw(canvas);
    }
}
