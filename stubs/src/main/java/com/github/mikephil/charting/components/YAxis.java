// Stand-in for MPAndroidChart (not served by a registry): a y axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** No zero line is drawn (the app turns it off). */
    public void setDrawZeroLine(boolean enabled) { }
}
