// Stand-in for MPAndroidChart (not served by a registry): data of a bar chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) { super(dataSets); }

    /** In x units. */
    public void setBarWidth(float width) { this.barWidth = width; }
    public float getBarWidth() { return barWidth; }
}
