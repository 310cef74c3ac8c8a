// Stand-in for MPAndroidChart (not served by a registry): a line chart View.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {
    private static final float CUBIC_INTENSITY = 0.2f;

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Each set as a polyline (smoothed in CUBIC_BEZIER mode), optionally filled down to the axis, plus a highlight line. */
    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < getData().getDataSetCount(); s++) {
            ILineDataSet set = getData().getDataSets().get(s);
            int count = (int) Math.ceil(set.getEntryCount() * phaseX);
            if (count == 0) continue;
            float[] xs = new float[count];
            float[] ys = new float[count];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = px(e.getX());
                ys[i] = py(e.getY() * phaseY);
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            boolean smooth = set.getMode() == LineDataSet.Mode.CUBIC_BEZIER;
            for (int i = 1; i < count; i++) {
                if (smooth) {
                    int pp = Math.max(i - 2, 0), n = Math.min(i + 1, count - 1);
                    path.cubicTo(xs[i - 1] + (xs[i] - xs[pp]) * CUBIC_INTENSITY, ys[i - 1] + (ys[i] - ys[pp]) * CUBIC_INTENSITY,
                            xs[i] - (xs[n] - xs[i - 1]) * CUBIC_INTENSITY, ys[i] - (ys[n] - ys[i - 1]) * CUBIC_INTENSITY, xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) drawFill(canvas, set, path, xs[0], xs[count - 1]);
            canvas.drawPath(path, paint(Paint.Style.STROKE, set.getColor(), set.getLineWidth()));
            for (int i = 0; set.isDrawCirclesEnabled() && i < count; i++) {
                canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), paint(Paint.Style.FILL, set.getCircleColor(i), 0));
                if (set.isDrawCircleHoleEnabled()) {
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()) / 2, paint(Paint.Style.FILL, Color.WHITE, 0));
                }
            }
            // Only a vertical highlight line is drawn. MPAndroidChart line sets also draw a
            // horizontal line through the highlighted entry by default.
            if (highlight != null && highlight.getDataSetIndex() == s && set.isHighlightEnabled()) {
                float hx = px(highlight.getX());
                canvas.drawLine(hx, content.top, hx, content.bottom, paint(Paint.Style.STROKE, set.getHighLightColor(), 1));
            }
        }
    }

    private void drawFill(Canvas canvas, ILineDataSet set, Path line, float firstX, float lastX) {
        float base = py(Math.max(yMin, Math.min(yMax, 0f)));
        Path fill = new Path(line);
        fill.lineTo(lastX, base);
        fill.lineTo(firstX, base);
        fill.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            int saved = canvas.save();
            canvas.clipPath(fill);
            drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
            drawable.draw(canvas);
            canvas.restoreToCount(saved);
        } else {
            paint(Paint.Style.FILL, set.getColor(), 0).setAlpha(85);
            canvas.drawPath(fill, paint);
        }
    }
}
