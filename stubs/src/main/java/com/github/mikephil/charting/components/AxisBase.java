// Stand-in for MPAndroidChart (not served by a registry): axis range, label and grid settings.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private final DefaultValueFormatter defaultFormatter = new DefaultValueFormatter(0);
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private int gridColor = Color.GRAY;
    private DashPathEffect gridDashEffect;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private int labelCount = 6;
    private boolean forceLabels;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private Float axisMinimum;
    private Float axisMaximum;

    /** Label values between min and max: labelCount evenly spaced when forced, else a round step. */
    public float[] computeLabels(float min, float max) {
        int count = labelCount;
        double interval;
        if (forceLabels) {
            interval = (max - min) / (double) (count - 1);
        } else {
            double raw = (max - min) / (double) count;
            if (granularityEnabled) {
                // In MPAndroidChart the granularity only sets the smallest step, and the step is
                // not rounded up to a multiple of it as here.
                interval = Math.ceil(raw / granularity - 1e-6) * granularity;
            } else {
                // MPAndroidChart rounds the raw step to one significant digit and only lifts
                // leading digits above 5 to the next power of ten. So steps such as 3 or 4 times a
                // power of ten occur there, while this stub snaps to 1, 2, 5 or 10.
                double mag = Math.pow(10, Math.floor(Math.log10(raw)));
                double n = raw / mag;
                interval = (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * mag;
            }
        }
        if (!(interval > 0) || Double.isInfinite(interval)) {
            return new float[]{min};
        }
        defaultFormatter.setup(interval >= 1 ? 0 : (int) Math.ceil(-Math.log10(interval)));
        double first = forceLabels ? min : Math.ceil(min / interval) * interval;
        int n = (int) Math.floor((max - first) / interval + 1e-6) + 1;
        float[] values = new float[Math.max(n, 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * interval);
        }
        return values;
    }

    public void setValueFormatter(ValueFormatter f) { this.valueFormatter = f; }

    /** The formatter set, else one with as many decimals as the label step needs. */
    public ValueFormatter getValueFormatter() { return valueFormatter != null ? valueFormatter : defaultFormatter; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public int getGridColor() { return gridColor; }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() { return gridDashEffect; }
    public void setAxisLineColor(int color) { this.axisLineColor = color; }
    public int getAxisLineColor() { return axisLineColor; }

    /** In dp. */
    public void setAxisLineWidth(float width) { this.axisLineWidth = width; }
    public float getAxisLineWidth() { return axisLineWidth; }
    public void setLabelCount(int count) { setLabelCount(count, false); }

    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, Math.min(25, count));
        this.forceLabels = force;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) { this.granularityEnabled = enabled; }
    public void setAxisMinimum(float min) { this.axisMinimum = min; }
    public void setAxisMaximum(float max) { this.axisMaximum = max; }

    /** Null when the range follows the data. */
    public Float getAxisMinimum() { return axisMinimum; }
    public Float getAxisMaximum() { return axisMaximum; }
}
