// Stand-in for MPAndroidChart (not served by a registry): read access to one data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    int getEntryCount();
    T getEntryForIndex(int index);

    /** The entry whose x is nearest xValue; among equal x, the one whose y is nearest closestToY. */
    T getEntryForXValue(float xValue, float closestToY);
    int getColor();
    boolean isHighlightEnabled();
    int getHighLightColor();
}
