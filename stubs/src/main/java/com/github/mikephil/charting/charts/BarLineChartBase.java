// Stand-in for MPAndroidChart (not served by a registry): a chart with x and y axes; draws grid, labels, data and marker.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean drawBorders;
    /** Plot area in pixels and the value ranges it shows. */
    protected final RectF content = new RectF();
    protected float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }
    public void setGridBackgroundColor(int color) { this.gridBackgroundColor = color; }
    public void setDrawBorders(boolean enabled) { this.drawBorders = enabled; }

    /** The chart never zooms or scrolls: the whole x range is always in view. */
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    /**
     * Does nothing in this stub, unlike MPAndroidChart, where it moves the left edge of the
     * viewport to the given x value.
     */
    public void moveViewToX(float xValue) { }

    /** The y range always fits the data unless the left axis sets bounds. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }

    /** Extra x range shown beyond the data at each side when the axis has no set bounds. */
    protected float xSpace() { return 0f; }

    protected abstract void drawData(Canvas canvas);

    protected float px(float x) { return content.left + (x - xMin) / (xMax - xMin) * content.width(); }
    protected float py(float y) { return content.bottom - (y - yMin) / (yMax - yMin) * content.height(); }

    private void computeRange() {
        float[] r = getData().getRange();
        xMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : r[0] - xSpace();
        xMax = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : r[1] + xSpace();
        // When the x range is empty (for example, one entry at x = 3), this stub shows 3 to 4,
        // which puts the entry at the left edge. MPAndroidChart widens an empty axis range by 1 on
        // each side instead (2 to 4).
        if (!(xMax > xMin)) xMax = xMin + 1;
        float space = (r[3] - r[2]) * 0.1f;
        // Only bounds set on the left axis count here, and bounds set on the right axis are
        // ignored. In MPAndroidChart each y axis keeps its own range.
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : r[2] - space;
        yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum() : r[3] + space;
        // When all y values are equal, the space above is zero, so they sit on the bottom edge (y
        // to y + 1). MPAndroidChart widens such a range by 1 on both sides, which centres them.
        if (!(yMax > yMin)) yMax = yMin + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            drawNoData(canvas);
            return;
        }
        computeRange();
        float gap = dp(5);
        float left = dp(extraOffsets[0]) + gap;
        float top = dp(extraOffsets[1]) + gap;
        float right = dp(extraOffsets[2]) + gap;
        float bottom = dp(extraOffsets[3]) + gap;
        float[] yLabels = axisLeft.computeLabels(yMin, yMax);
        left += labelWidth(axisLeft, yLabels);
        right += labelWidth(axisRight, yLabels);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float h = dp(xAxis.getTextSize()) + gap;
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += h;
            } else {
                bottom += h;
            }
        }
        content.set(left, top, getWidth() - right, getHeight() - bottom);
        if (content.width() <= 0 || content.height() <= 0) return;
        if (drawGridBackground) canvas.drawRect(content, paint(Paint.Style.FILL, gridBackgroundColor, 0));
        drawYAxis(canvas, axisLeft, yLabels, true);
        drawYAxis(canvas, axisRight, yLabels, false);
        drawXAxis(canvas);
        int saved = canvas.save();
        canvas.clipRect(content);
        // Only the data shapes are drawn. MPAndroidChart also draws each entry's value as text
        // above it by default, and this stub draws no such text.
        drawData(canvas);
        canvas.restoreToCount(saved);
        if (drawBorders) canvas.drawRect(content, paint(Paint.Style.STROKE, Color.BLACK, 1));
        drawMarker(canvas);
    }

    private float labelWidth(YAxis axis, float[] labels) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0f;
        paint.setTextSize(dp(axis.getTextSize()));
        float w = 0f;
        for (float v : labels) {
            w = Math.max(w, paint.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
        }
        return w + dp(5);
    }

    private void gridLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        paint(Paint.Style.STROKE, axis.getGridColor(), 1).setPathEffect(axis.getGridDashPathEffect());
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
    }

    private void axisLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) { canvas.drawLine(x1, y1, x2, y2, paint(Paint.Style.STROKE, axis.getAxisLineColor(), axis.getAxisLineWidth())); }

    private void label(Canvas canvas, AxisBase axis, float value, float x, float y, Paint.Align align) {
        paint(Paint.Style.FILL, axis.getTextColor(), 0).setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
        canvas.drawText(axis.getValueFormatter().getAxisLabel(value, axis), x, y, paint);
    }

    /** The right axis shows the left axis's values. */
    private void drawYAxis(Canvas canvas, YAxis axis, float[] values, boolean leftSide) {
        if (!axis.isEnabled()) return;
        float edge = leftSide ? content.left : content.right;
        for (float v : values) {
            float y = py(v);
            if (axis.isDrawGridLinesEnabled()) gridLine(canvas, axis, content.left, y, content.right, y);
            if (axis.isDrawLabelsEnabled()) {
                label(canvas, axis, v, leftSide ? edge - dp(5) : edge + dp(5), y + dp(axis.getTextSize()) / 3,
                        leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
            }
        }
        if (axis.isDrawAxisLineEnabled()) axisLine(canvas, axis, edge, content.top, edge, content.bottom);
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        boolean atTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float edge = atTop ? content.top : content.bottom;
        for (float v : xAxis.computeLabels(xMin, xMax)) {
            float x = px(v);
            if (xAxis.isDrawGridLinesEnabled()) gridLine(canvas, xAxis, x, content.top, x, content.bottom);
            if (xAxis.isDrawLabelsEnabled()) {
                label(canvas, xAxis, v, x, atTop ? edge - dp(5) : edge + dp(5) + dp(xAxis.getTextSize()), Paint.Align.CENTER);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) axisLine(canvas, xAxis, content.left, edge, content.right, edge);
    }

    private void drawMarker(Canvas canvas) {
        if (marker == null || highlight == null || highlight.getDataSetIndex() >= getData().getDataSetCount()) return;
        Entry e = getData().getDataSets().get(highlight.getDataSetIndex()).getEntryForXValue(highlight.getX(), highlight.getY());
        if (e == null) return;
        marker.refreshContent(e, highlight);
        marker.draw(canvas, px(e.getX()), py(e.getY() * phaseY));
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (content.isEmpty()) return null;
        float xValue = xMin + (x - content.left) / content.width() * (xMax - xMin);
        Highlight best = null;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int i = 0; i < getData().getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = getData().getDataSets().get(i);
            Entry e = set.isHighlightEnabled() ? set.getEntryForXValue(xValue, Float.NaN) : null;
            if (e == null) continue;
            float dx = Math.abs(px(e.getX()) - x);
            float dy = Math.abs(py(e.getY()) - y);
            if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
                best = new Highlight(e.getX(), e.getY(), i);
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }
}
