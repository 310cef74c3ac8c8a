// Stand-in for MPAndroidChart (not served by a registry): the data sets of a chart and their value range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> dataSets;

    public ChartData(List<T> dataSets) { this.dataSets = dataSets == null ? new ArrayList<>() : dataSets; }
    public List<T> getDataSets() { return dataSets; }
    public int getDataSetCount() { return dataSets.size(); }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** {xMin, xMax, yMin, yMax} over all entries; NaN when there are none. */
    public float[] getRange() {
        float[] r = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                r[0] = Float.isNaN(r[0]) ? e.getX() : Math.min(r[0], e.getX());
                r[1] = Float.isNaN(r[1]) ? e.getX() : Math.max(r[1], e.getX());
                r[2] = Float.isNaN(r[2]) ? e.getY() : Math.min(r[2], e.getY());
                r[3] = Float.isNaN(r[3]) ? e.getY() : Math.max(r[3], e.getY());
            }
        }
        return r;
    }
}
