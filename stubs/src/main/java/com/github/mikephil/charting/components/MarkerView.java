// Stand-in for MPAndroidChart (not served by a registry): a marker made from a layout, drawn at the highlighted entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import java.lang.ref.WeakReference;

public class MarkerView extends RelativeLayout implements IMarker {
    private WeakReference<Chart> chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Where the marker's top left goes relative to the entry; (0, 0) unless overridden. */
    @Override public MPPointF getOffset() { return new MPPointF(0f, 0f); }
    public void setChartView(Chart chart) { chartView = new WeakReference<>(chart); }
    public Chart getChartView() { return chartView == null ? null : chartView.get(); }

    /** Subclasses fill their views, then call this to measure and lay the marker out. */
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** getOffset moved so the marker stays inside the chart. */
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF o = getOffset();
        Chart chart = getChartView();
        float w = chart == null ? Float.MAX_VALUE : chart.getWidth(), h = chart == null ? Float.MAX_VALUE : chart.getHeight();
        return new MPPointF(Math.max(-posX, Math.min(o.x, w - posX - getWidth())),
                Math.max(-posY, Math.min(o.y, h - posY - getHeight())));
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF o = getOffsetForDrawingAtPoint(posX, posY);
        int saved = canvas.save();
        canvas.translate(posX + o.x, posY + o.y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
