/*
 * Shows one device's detail screen: a list of its readable property values, an online or offline
 * icon, and a line chart of up to two temperature series built from the chart data LocalControl
 * holds for the device. onViewCreated fills the list and chart once from LocalControl. After that,
 * the onMessageEvent overloads keep the screen current as property reports, write replies and
 * online or offline messages arrive for the same deviceId. Property messages rewrite the value
 * text of matching rows in the shared datas list and post a list refresh to the UI thread. The
 * chart's x labels and its marker share one formatter and the titles list, so updateChartData must
 * run before setMarkerView.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.WriteStatusDialogFragment;
import com.app.devlib.models.ChartBean;
import com.app.devlib.models.PropertyBaseBean;
import com.app.ral.R;
import com.app.ral.home.adapter.ReadStatusAdapter;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.LineChartMarkView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostDetailFragment extends BaseFragment {
    /**
     * Copy-on-write, so a stream over it in a message handler walks a fixed snapshot even if
     * onViewCreated clears and refills it meanwhile; beans are edited in place through their value
     * field, never replaced.
     */
    private final CopyOnWriteArrayList<PropertyBaseBean> datas = new CopyOnWriteArrayList<>();
    private final String deviceId;
    private final String name;
    private ReadStatusAdapter adapter;
    private LineChart lineChart;
    private ImageView statusView;

    /**
     * Series colours by index: 0 for the suTemp series, 1 for reTemp; the same index picks the
     * fill drawable in updateChartData.
     */
    private final int[] colors = new int[]{
            R.color.orange,
            R.color.blue
    };

    /**
     * Titles in the same order as the chart's data sets, rebuilt by each updateChartData and
     * handed to the marker view; a series skipped for a missing property has no title.
     */
    private final ArrayList<String> titles = new ArrayList<>();
    /**
     * Set by initChart; updateChartData and setMarkerView read them, so initChart must run first.
     */
    private XAxis xAxis;
    private YAxis leftYAxis;

    /**
     * deviceId selects every LocalControl lookup and filters every incoming message; name is only
     * shown as the title text.
     */
    public HostDetailFragment(final String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment can outlive its view, so the rows of an earlier view are dropped first.
        datas.clear();
        datas.addAll(LocalControl.getInstance().getHostReadPropertiesData(deviceId));

        statusView = getView(R.id.status_img);
        // Initial icon from the cached online state; later changes arrive through the
        // OnlineMessage and OfflineMessage handlers.
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ? R.drawable.mode_on : R.drawable.mode_off);
        final ListView statusListView = getView(R.id.status_lv);
        adapter = new ReadStatusAdapter(getActivity(), R.id.text, datas);
        statusListView.setAdapter(adapter);
        // Runs after setAdapter because it measures rows through the adapter; the list gets the
        // full height of its rows, so every row shows without the list scrolling.
        this.fixListViewHeight(statusListView);

        lineChart = getView(R.id.chart);
        initChart(lineChart);
        // At most 10 x labels, without forcing that count, and 5 labels on the left y axis.
        xAxis.setLabelCount(10, false);
        leftYAxis.setLabelCount(5);


        updateChartData();
        // The marker takes the x formatter set by updateChartData, so these two calls keep this
        // order.
        setMarkerView();

        ((TextView) getView(R.id.title_tv)).setText(name);
        getView(R.id.status_iv).setOnClickListener(v -> {
            // With 3 writable properties the dialog is built with 3 * 100 + 100 = 400; with none
            // it gets 100.
            int writeStatusSize = LocalControl.getInstance().getWritePropertiesData(deviceId).size();
            // dialog height grows with the number of writable properties
            WriteStatusDialogFragment writeStatusDialogFragment = new WriteStatusDialogFragment(writeStatusSize * 100 + 100);
            Bundle bundle = new Bundle();
            // The dialog loads the fragment named by this class path and receives deviceId as an
            // argument.
            bundle.putString(WriteStatusDialogFragment.FRAGMENT_PATH, "com.app.ral.home.WriteStatusDetailFragment");
            bundle.putString("deviceId", deviceId);
            writeStatusDialogFragment.setArguments(bundle);
            writeStatusDialogFragment.show(getChildFragmentManager(), "writeStatusDetailDialog");
        });
    }

    /**
     * A series is built only when the device has its property, so the chart holds zero, one or two
     * data sets, and titles is rebuilt in step, so titles.get(k) names data set k. The x formatter
     * installed at the end captures this call's chartBean, so labels follow these samples until
     * the next call replaces it.
     */
    public void updateChartData() {
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
        // itemBeans holds one map per sample; showLineChart reads its suTemp and reTemp keys and
        // the formatter reads its time key.
        ChartBean chartBean = (ChartBean) LocalControl.getInstance().getChartData(deviceId);
        titles.clear();
        for (int i = 0; i < 2; i++) {
            // With only reTemp present, titles holds just the second title and the chart has one
            // blue data set.
            if (LocalControl.getInstance().getProperty(deviceId, i == 0 ? "suTemp" : "reTemp") == null) {
                continue;
            }
            titles.add(i == 0 ? "供水温度" : "回水温度");

            LineDataSet lineDataSet = showLineChart(chartBean.itemBeans, getResources().getColor(colors[i]), i);
            lineDataSet.setFillDrawable(getResources().getDrawable(i == 0 ? R.drawable.fill_orange_area : R.drawable.fill_blue_area));
            lineDataSets.add(lineDataSet);
        }

        LineData lineData = new LineData(lineDataSets);

        lineChart.setData(lineData);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The x value is an entry index; the modulo keeps an out-of-range label request
                // from throwing, e.g. value 12 with 10 items reads item 2. An empty item list
                // has no label, and a missing "time" key fails the null check.
                if (chartBean.itemBeans.isEmpty()) return "";
                return Objects.requireNonNull(chartBean.itemBeans.get((int) value % chartBean.itemBeans.size()).get("time")).toString();
            }
        });
    }

    /**
     * Applies fixed styling and stores the x and left axes in fields. setDrawBorders is called
     * twice and the final false wins. Both y axes start at 0, so values below zero lie outside the
     * drawn range. The legend is configured but then disabled.
     */
    private void initChart(final LineChart lineChart) {
        Description description = new Description();
        description.setEnabled(false);
        lineChart.setDescription(description);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(true);
        lineChart.setDragEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.animateY(2500);
        lineChart.animateX(1500);
        lineChart.setDrawBorders(false);

        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisLeft().enableGridDashedLine(10, 10, 0);

        lineChart.getAxisRight().setEnabled(false);

        xAxis = lineChart.getXAxis();
        leftYAxis = lineChart.getAxisLeft();
        YAxis rightAxis = lineChart.getAxisRight();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0);
        // Granularity 1 keeps x labels on whole numbers, matching the integer entry indices the
        // formatter looks up.
        xAxis.setGranularity(1f);

        leftYAxis.setAxisMinimum(0);
        rightAxis.setAxisMinimum(0);

        Legend mLegend = lineChart.getLegend();
        mLegend.setForm(Legend.LegendForm.LINE);
        mLegend.setTextSize(12);
        mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        mLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        mLegend.setDrawInside(false);
        mLegend.setEnabled(false);
    }

    /**
     * Every series gets the same style: one colour for line and circles, circles and value labels
     * hidden, the area under the curve filled with the drawable chosen in updateChartData, and
     * cubic Bezier smoothing.
     */
    private void initLineDataSet(final LineDataSet lineDataSet, int color) {
        lineDataSet.setColor(color);
        lineDataSet.setCircleColor(color);
        lineDataSet.setLineWidth(1.5f);
        lineDataSet.setCircleRadius(3f);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFormLineWidth(1f);
        lineDataSet.setFormSize(15.f);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
    }

    /**
     * Turns sample maps into entries with x equal to the list index and y equal to the suTemp
     * value (type 0) or reTemp value (type 1). Each value goes through String.valueOf and
     * BigDecimal, so any boxed number or numeric string parses; 45.5 at index 3 becomes Entry(3,
     * 45.5f). A missing key yields the string "null", which BigDecimal rejects with
     * NumberFormatException. Any other type keeps the no-argument Entry.
     */
    public LineDataSet showLineChart(List<HashMap<String, Object>> dataList, int color, int type) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, Object> map = dataList.get(i);
            Entry entry = new Entry();
            switch (type) {
                case 0:
                    entry = new Entry(i, new BigDecimal(String.valueOf(map.get("suTemp"))).floatValue());
                    break;
                case 1:
                    entry = new Entry(i, new BigDecimal(String.valueOf(map.get("reTemp"))).floatValue());
                    break;
            }
            entries.add(entry);
        }
        // The label stays empty; series names reach the marker through titles.
        LineDataSet lineDataSet = new LineDataSet(entries, "");
        initLineDataSet(lineDataSet, color);
        return lineDataSet;
    }

    /**
     * The marker takes the x formatter and titles current at call time. invalidate then redraws
     * the chart with the new data and marker.
     */
    public void setMarkerView() {
        LineChartMarkView markerView = new LineChartMarkView(getActivity(), xAxis.getValueFormatter(), titles);
        markerView.setChartView(lineChart);
        lineChart.setMarker(markerView);
        lineChart.invalidate();
    }

    @Override
    public int getContentView() {
        return R.layout.host_detail_layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each row is created through the adapter with no recycled view and measured with spec 0,
     * which is MeasureSpec.UNSPECIFIED, so rows take their natural height before the heights and
     * dividers are summed.
     */
    private void fixListViewHeight(final ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        // Without an adapter the height is left as laid out.
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int position = 0;
        final int count = adapter.getCount();

        while (position < count) {
            final View view = adapter.getView(position, null, listView);
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
            ++position;
        }
        final ViewGroup.LayoutParams lp = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one; with 5 rows of 40 px and 2 px
        // dividers the height is 200 + 8 = 208. With no rows the height is 0.
        lp.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(lp);
    }


    /**
     * Applies a property report for this device. Each row whose key has a non-null value in the
     * report gets display text: for an enum, the text of the element whose value equals the
     * reported one; for a boolean, the true or false text; otherwise String.valueOf. Posting the
     * refresh keeps notifyDataSetChanged on the UI thread whatever thread delivered the message.
     */
    public void onMessageEvent(final ReportPropertyMessage reply) {
        if (!deviceId.equals(reply.getDeviceId()) || reply.getProperties() == null) {
            return;
        }
        final AtomicBoolean updated = new AtomicBoolean(false);
        // Rows whose keys are absent from the report keep their old text.
        datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
            final Object value = reply.getProperties().get(propertyBaseBean.key);
            if (value == null) return;
            // The key's metadata type decides how the raw value is shown.
            final PropertyMetadata prop = LocalControl.getInstance().getProperty(reply.getDeviceId(), propertyBaseBean.key);
            if (prop.getMetaDataType() instanceof EnumType) {
                Iterator<EnumType.Element> iterator = ((EnumType) prop.getMetaDataType()).getElements().iterator();

                EnumType.Element element;
                // Linear scan compared with Objects.equals, so the reported value must be the same
                // boxed type as the element value; Integer 2 does not equal Long 2. If no element
                // matches, the row keeps its old text but updated is still set, so a refresh is
                // posted.
                do {
                    if (!iterator.hasNext()) {
                        updated.set(true);
                        return;
                    }

                    element = iterator.next();
                }
                while (!Objects.equals(value, element.getValue()));

                propertyBaseBean.value = element.getText();
            } else if (prop.getMetaDataType() instanceof BooleanType) {
                // The value must be a Boolean for this cast; true gives getTrueText().
                final boolean booleanValue = (boolean) value;
                final BooleanType booleanType = (BooleanType) prop.getMetaDataType();
                propertyBaseBean.value = booleanValue ? booleanType.getTrueText() : booleanType.getFalseText();
            } else {
                propertyBaseBean.value = String.valueOf(value);
            }

            updated.set(true);
        });

        // requireActivity needs the fragment attached; the runnable is posted even when nothing
        // changed, and the check inside then skips the refresh.
        requireActivity().runOnUiThread(() -> {
            if (updated.get()) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles a write reply the same way as a report: the reply's values become the rows' display
     * text by the same enum, boolean and plain-text rules, and a refresh is posted when any row
     * was touched.
     */
    public void onMessageEvent(final WritePropertyMessageReply reply) {
        if (!deviceId.equals(reply.getDeviceId()) || reply.getProperties() == null) {
            return;
        }

        final AtomicBoolean updated = new AtomicBoolean(false);
        datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
            final Object value = reply.getProperties().get(propertyBaseBean.key);
            if (value == null) return;
            final PropertyMetadata prop = LocalControl.getInstance().getProperty(reply.getDeviceId(), propertyBaseBean.key);
            if (prop.getMetaDataType() instanceof EnumType) {
                Iterator<EnumType.Element> iterator = ((EnumType) prop.getMetaDataType()).getElements().iterator();

                EnumType.Element element;
                // As in the report handler, an unmatched enum value leaves the text unchanged yet
                // still triggers a refresh.
                do {
                    if (!iterator.hasNext()) {
                        updated.set(true);
                        return;
                    }

                    element = iterator.next();
                }
                while (!Objects.equals(value, element.getValue()));

                propertyBaseBean.value = element.getText();
            } else if (prop.getMetaDataType() instanceof BooleanType) {
                final boolean booleanValue = (boolean) value;
                final BooleanType booleanType = (BooleanType) prop.getMetaDataType();
                propertyBaseBean.value = booleanValue ? booleanType.getTrueText() : booleanType.getFalseText();
            } else {
                propertyBaseBean.value = String.valueOf(value);
            }

            updated.set(true);
        });

        requireActivity().runOnUiThread(() -> {
            if (updated.get()) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Messages for other devices are ignored; statusView must already be set by onViewCreated.
     */
    public void onMessageEvent(final OnlineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_on));
        }
    }

    public void onMessageEvent(final OfflineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            // The icon change runs on the UI thread because it touches a view.
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_off));
        }
    }
}
