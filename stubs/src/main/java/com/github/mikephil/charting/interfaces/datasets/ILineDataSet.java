// Stand-in for MPAndroidChart (not served by a registry): one line of a line chart.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet extends IDataSet<Entry> {
    LineDataSet.Mode getMode();
    float getLineWidth();
    boolean isDrawCirclesEnabled();
    float getCircleRadius();
    int getCircleColor(int index);
    boolean isDrawCircleHoleEnabled();
    boolean isDrawFilledEnabled();
    Drawable getFillDrawable();
}
