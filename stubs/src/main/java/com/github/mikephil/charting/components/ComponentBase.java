// Stand-in for MPAndroidChart (not served by a registry): common switches of chart parts.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    /** In dp. */
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int color) { this.textColor = color; }
    public int getTextColor() { return textColor; }
    public void setTextSize(float size) { this.textSize = Math.max(6f, Math.min(24f, size)); }
    public float getTextSize() { return textSize; }
}
