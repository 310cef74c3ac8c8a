/*
 * Marker for the energy bar chart. The x value is used as an index into list to find the time
 * label, the y value is formatted with a kWh suffix, and the box is placed centred above the
 * touched point.
 */
package com.app.ral.room.tesla;

import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Marker of the energy bar chart: the time of the bean behind the bar (by index) and its value.
 */
public class XYMarkerViewEnerge extends MarkerView {
    private final TextView titleTv, contentTv;
    private final ValueFormatter valueFormatter;
    /**
     * Held by reference; it must stay in the same order as the bar entries, because x is used as
     * an index into it.
     */
    private final List<TempTendBean> list;

    public XYMarkerViewEnerge(Context context, ValueFormatter valueFormatter, List<TempTendBean> list) {
        super(context, R.layout.chart_marker_view);
        this.valueFormatter = valueFormatter;
        this.list = list;
        titleTv = findViewById(R.id.marker_title_tv);
        contentTv = findViewById(R.id.marker_content_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Rounding absorbs float error; for example, an x of 2.9999 picks index 3.
        int i = Math.round(e.getX());
        // An index out of range gives an empty title instead of throwing.
        titleTv.setText(i >= 0 && i < list.size() ? list.get(i).time : "");
        contentTv.setText(valueFormatter.getFormattedValue(e.getY()) + " kWh");
        // The base refresh runs after the texts are set, so the marker is measured with the new
        // content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height: a 200 by 80 marker spans from
        // 100 left to 100 right of the point, with its bottom edge on the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
