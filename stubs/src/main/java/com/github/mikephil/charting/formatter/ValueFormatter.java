// Stand-in for MPAndroidChart (not served by a registry): turns values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) { return String.valueOf(value); }

    /** Axis labels go through getFormattedValue. */
    public String getAxisLabel(float value, AxisBase axis) { return getFormattedValue(value); }
}
