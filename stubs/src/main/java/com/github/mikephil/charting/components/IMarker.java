// Stand-in for MPAndroidChart (not served by a registry): what a chart shows at a highlighted entry.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Unlike the library's interface, this has no getOffsetForDrawingAtPoint.
 */
public interface IMarker {
    MPPointF getOffset();
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the entry at pixel (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
