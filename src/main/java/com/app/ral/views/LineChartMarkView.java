/*
 * Marker that lists every line data set's value at the touched x. The title comes from the x
 * formatter, each line pairs a title with that set's y value at x, and the box sits centred above
 * the point.
 */
package com.app.ral.views;

import android.content.Context;
import android.widget.TextView;

import com.app.ral.R;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Marker of the device line charts: the x label, then one line per data set named by titles
 * (same order as the data sets).
 */
public class LineChartMarkView extends MarkerView {
    private final TextView titleTv, contentTv;
    private final ValueFormatter xAxisValueFormatter;
    /**
     * Title i names data set i; if there are fewer titles than sets, the later labels are left
     * blank.
     */
    private final List<String> titles;

    public LineChartMarkView(Context context, ValueFormatter xAxisValueFormatter, List<String> titles) {
        super(context, R.layout.chart_marker_view);
        this.xAxisValueFormatter = xAxisValueFormatter;
        this.titles = titles;
        titleTv = findViewById(R.id.marker_title_tv);
        contentTv = findViewById(R.id.marker_content_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Without a formatter, the title is empty.
        titleTv.setText(xAxisValueFormatter == null ? "" : xAxisValueFormatter.getFormattedValue(e.getX()));
        StringBuilder sb = new StringBuilder();
        Chart chart = getChartView();
        // Value lines are added only for a LineChart that has data; on any other chart the content
        // stays empty.
        if (chart instanceof LineChart && ((LineChart) chart).getData() != null) {
            List<ILineDataSet> sets = ((LineChart) chart).getData().getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                // Finds the entry in this set closest to the touched x, using the touched y to
                // choose among entries with equal x; it returns null, for example, when the set is
                // empty.
                Entry entry = sets.get(i).getEntryForXValue(e.getX(), e.getY());
                // Adds a newline only between lines, never before the first one.
                if (sb.length() > 0) sb.append('\n');
                // A fullwidth colon separates the name from the value. Values show one decimal, so
                // 23.456 becomes 23.5, and a missing entry shows "--". String.format uses the
                // default locale, so the decimal mark may be a comma.
                sb.append(i < titles.size() ? titles.get(i) : "").append("：")
                        .append(entry == null ? "--" : String.format("%.1f", entry.getY()));
            }
        }
        contentTv.setText(sb);
        // The base refresh runs after the texts are set, so the marker is measured with them.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centred above the touched point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
