/*
 * Draws a circular progress ring whose sweep is currentCount/maxCount of a full turn, stroked with
 * a sweep gradient running blue, deep sky blue, then green. Call setMaxCount before
 * setCurrentCount, because the current value is clamped against whatever max is stored at that
 * moment; setCurrentCount then invalidates so onDraw redraws the arc.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class SuppliesProgressView extends View {

    /**
     * Gradient stops, matched one-to-one with the three positions computed in onDraw.
     */
    private static final int[] SECTION_COLORS = {Color.BLUE, 0xFF00BFFF, Color.GREEN};
    private Paint mPaint;
    private float maxCount;
    private float currentCount;


    public SuppliesProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SuppliesProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuppliesProgressView(Context context) {
        this(context, null);
    }

    private void init(Context context) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initPaint();

        // For example, 30 of 60 gives 0.5.
        float fraction = currentCount / maxCount;
        float[] section_position = new float[3];
         if (fraction > 0) {
             section_position[0] = 0;
             // With 0.5, the stops are 0, 0.25 and 0.5, so the full colour run fits inside the
             // drawn half-turn.
             section_position[1] = fraction / 2;
             section_position[2] = fraction;
         }
        SweepGradient sweepGradient = new SweepGradient((float) getMeasuredWidth() /2, (float) getMeasuredHeight()/2, SECTION_COLORS, section_position);
        Matrix matrix = new Matrix();
        // Turns the gradient's zero angle to sit near the arc's start at -95 degrees, so blue
        // begins where the stroke begins.
        matrix.setRotate(-100, (float) getMeasuredWidth() / 2, (float) getMeasuredHeight() / 2);
        sweepGradient.setLocalMatrix(matrix);
        mPaint.setShader(sweepGradient);
        // Insets the oval 20px on each side so the 10px stroke and its round caps stay inside the
        // view.
        RectF oval = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredHeight() - 20);
        canvas.drawArc(oval, -95, 360 * fraction, false, mPaint);
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.BLUE);
    }

    private int dipToPx(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero: 15 dip at density 2 gives 30.5, which truncates to 30.
        return (int)(dip * density + (dip >= 0 ? 0.5F : -0.5F));
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
    }

    public void setCurrentCount(float count) {
        currentCount  = Math.min(count, this.maxCount);
        // Values of 100 or more drop by 3: a max of 120 and a count of 150 give 120, then 117.
        currentCount  = 100 <= currentCount ? currentCount - 3 : currentCount;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int mWidth;
        int mHeight;

        if (modeWidth == MeasureSpec.EXACTLY || modeWidth == MeasureSpec.AT_MOST) {
            mWidth = sizeWidth;
        } else {
            mWidth = 0;
        }

        // Height falls back to 15dp unless the parent demands an exact size.
        if (modeHeight == MeasureSpec.AT_MOST || modeHeight == MeasureSpec.UNSPECIFIED) {
            mHeight = dipToPx(15);
        } else {
            mHeight = sizeHeight;
        }

        setMeasuredDimension(mWidth, mHeight);
    }
}
