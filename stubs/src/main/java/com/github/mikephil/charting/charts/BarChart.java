// Stand-in for MPAndroidChart (not served by a registry): a bar chart View.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    /**
     * This always widens the x range by half a bar on each side, which the library does only after
     * setFitBars(true).
     */
    @Override protected float xSpace() { return getData().getBarWidth() / 2; }

    /** Bars of barWidth centred on their x, from 0 (or the axis bottom) to y; the highlighted one tinted. */
    @Override
    protected void drawData(Canvas canvas) {
        float half = getData().getBarWidth() / 2;
        float base = py(Math.max(yMin, Math.min(yMax, 0f)));
        for (int s = 0; s < getData().getDataSetCount(); s++) {
            IBarDataSet set = getData().getDataSets().get(s);
            int count = (int) Math.ceil(set.getEntryCount() * phaseX);
            for (int i = 0; i < count; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = py(e.getY() * phaseY);
                RectF bar = new RectF(px(e.getX() - half), Math.min(top, base), px(e.getX() + half), Math.max(top, base));
                canvas.drawRect(bar, paint(Paint.Style.FILL, set.getColor(), 0));
                if (highlight != null && highlight.getDataSetIndex() == s && highlight.getX() == e.getX() && set.isHighlightEnabled()) {
                    paint(Paint.Style.FILL, set.getHighLightColor(), 0).setAlpha(120);
                    canvas.drawRect(bar, paint);
                }
            }
        }
    }
}
