// Stand-in for MPAndroidChart (not served by a registry): a View holding chart data, highlight, marker and animation.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T data;
    protected Highlight highlight;
    protected IMarker marker;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    /** Left, top, right, bottom, in dp. */
    protected final float[] extraOffsets = new float[4];
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DefaultValueFormatter defaultValueFormatter = new DefaultValueFormatter(1);
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    /**
     * This description is kept but never drawn. MPAndroidChart draws its text ("Description Label"
     * by default) in the lower right corner of the chart.
     */
    private Description description = new Description();
    /**
     * The legend settings have no effect in this stub. MPAndroidChart draws a legend of the data
     * sets by default.
     */
    private final Legend legend = new Legend();

    public Chart(Context context) { this(context, null); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data) {
        this.data = data;
        this.highlight = null;
        if (data != null && data.getEntryCount() > 0) {
            float[] r = data.getRange();
            float ref = data.getEntryCount() < 2 ? Math.max(Math.abs(r[2]), Math.abs(r[3])) : Math.abs(r[3] - r[2]);
            defaultValueFormatter.setup(ref > 0 ? Math.max(0, (int) Math.ceil(-Math.log10(ref)) + 2) : 2);
        }
        invalidate();
    }

    public T getData() { return data; }
    /** Drops the data, so the no-data text shows. */
    public void clear() { setData(null); }

    /** Value formatter with decimals fitting the data's range. */
    public ValueFormatter getDefaultValueFormatter() { return defaultValueFormatter; }
    public void setNoDataText(String text) { this.noDataText = text; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        System.arraycopy(new float[]{left, top, right, bottom}, 0, extraOffsets, 0, 4);
    }

    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }
    public Description getDescription() { return description; }
    public void setDescription(Description description) { this.description = description; }
    public Legend getLegend() { return legend; }
    public void setMarker(IMarker marker) { this.marker = marker; }

    /** Highlights an entry (null clears) and redraws, showing the marker there. */
    public void highlightValue(Highlight h) { this.highlight = h; invalidate(); }
    public void animateX(int durationMillis) { runPhaseAnimation(durationMillis, true); }
    public void animateY(int durationMillis) { runPhaseAnimation(durationMillis, false); }

    private void runPhaseAnimation(int durationMillis, boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            if (x) phaseX = (float) a.getAnimatedValue();
            else phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    protected boolean hasData() { return data != null && data.getEntryCount() > 0; }
    protected float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    /** The shared paint, set up for one drawing call. */
    protected Paint paint(Paint.Style style, int color, float strokeWidthDp) {
        paint.setStyle(style);
        paint.setColor(color);
        paint.setStrokeWidth(dp(strokeWidthDp));
        return paint;
    }

    /** The entry nearest a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** A tap highlights the nearest entry; tapping it again clears the highlight. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasData()) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            highlightValue(h != null && h.equalTo(highlight) ? null : h);
            performClick();
        }
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    protected void drawNoData(Canvas canvas) {
        paint(Paint.Style.FILL, Color.rgb(247, 189, 51), 0).setTextSize(dp(12));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
