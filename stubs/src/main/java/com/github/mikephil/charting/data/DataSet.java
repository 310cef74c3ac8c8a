// Stand-in for MPAndroidChart (not served by a registry): entries of one series and its look.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected final List<T> entries;
    private int color = Color.rgb(140, 234, 255);
    private boolean highlightEnabled = true;
    private int highLightColor = Color.rgb(255, 187, 115);

    /** The label names the set in a legend, which these charts do not draw. */
    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    @Override public int getEntryCount() { return entries.size(); }
    @Override public T getEntryForIndex(int index) { return entries.get(index); }

    /**
     * A linear scan, so entries need not be sorted; the library binary-searches entries sorted by
     * x.
     */
    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T best = null;
        for (T e : entries) {
            float d = best == null ? -1 : Math.abs(e.getX() - xValue) - Math.abs(best.getX() - xValue);
            if (d < 0 || (d == 0 && Math.abs(e.getY() - closestToY) < Math.abs(best.getY() - closestToY))) best = e;
        }
        return best;
    }

    public void setColor(int color) { this.color = color; }
    @Override public int getColor() { return color; }

    /** Value labels and legend forms are not drawn (the app turns value labels off). */
    public void setDrawValues(boolean enabled) { }
    public void setValueTextSize(float size) { }
    public void setFormLineWidth(float width) { }
    public void setFormSize(float size) { }
    public void setHighlightEnabled(boolean enabled) { this.highlightEnabled = enabled; }
    @Override public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setHighLightColor(int color) { this.highLightColor = color; }
    @Override public int getHighLightColor() { return highLightColor; }
}
