/*
 * Shows one device's hot-water state as a status list drawn at full height and a line chart of
 * tank temperature. onViewCreated loads the rows and the online flag from LocalControl, then
 * builds the chart with initChart, updateChartData and setMarkerView in that order, and wires a
 * button that opens a dialog hosting WriteStatusDetailFragment for this deviceId. The
 * onMessageEvent overloads ignore messages for other device ids, then either rewrite row values in
 * datas or swap the status icon, and post the view changes to the main thread. These handlers
 * leave the chart as it was built.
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

public class HotWaterFragment extends BaseFragment {
    /**
     * Compared with every incoming message's device id and used as the key for each LocalControl
     * lookup.
     */
    private final String deviceId;
    private final String name;
    private ReadStatusAdapter adapter;
    /**
     * Rows of the status list, handed once to ReadStatusAdapter; message handlers change row
     * values in place. Being copy-on-write, the list can be streamed from a message thread even if
     * onViewCreated refills it meanwhile.
     */
    private final CopyOnWriteArrayList<com.app.devlib.models.PropertyBaseBean> datas = new CopyOnWriteArrayList<>();
    private LineChart lineChart;
    /**
     * xAxis and leftYAxis are assigned only in initChart, so anything that uses them must run
     * after it.
     */
    private XAxis xAxis;
    private YAxis leftYAxis;
    /**
     * Series colours, indexed by the series number in updateChartData; with one entry, only series
     * 0 exists.
     */
    private final int[] colors = new int[]{R.color.orange};
    /**
     * Series titles, rebuilt by updateChartData and handed to the marker view in setMarkerView.
     */
    private final ArrayList<String> titles = new ArrayList<>();

    /**
     * Swapped between the on and off images by the online and offline handlers.
     */
    private ImageView statusView;

    public HotWaterFragment(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int getContentView() {
        return R.layout.hotwater_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment can outlive its view, so the rows of an earlier view are dropped first.
        datas.clear();
        datas.addAll(LocalControl.getInstance().getHotWaterPropertiesData(deviceId));
        // The icon starts from LocalControl's online flag and later follows OnlineMessage and
        // OfflineMessage.
        statusView = getView(R.id.status_img);
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ?
                R.drawable.mode_on : R.drawable.mode_off);
        ListView listView = getView(R.id.status_lv);
        listView.setAdapter(adapter = new ReadStatusAdapter(getActivity(), R.id.text, datas));
        // Runs after setAdapter, because fixListViewHeight returns without change when the list
        // has no adapter.
        fixListViewHeight(listView);
        lineChart = getView(R.id.chart);
        // initChart also assigns xAxis and leftYAxis, which the next two lines need.
        initChart(lineChart);
        // Up to 10 x labels, not forced to exactly 10; the y axis asks for 5.
        xAxis.setLabelCount(10, false);
        leftYAxis.setLabelCount(5);
        // updateChartData must run before setMarkerView, because the marker takes the x formatter
        // that updateChartData installs.
        updateChartData();
        setMarkerView();
        TextView titleTv = getView(R.id.title_tv);
        titleTv.setText(name);
        getView(R.id.status_iv).setOnClickListener(view1 -> {
            // The dialog's argument is 100 plus 100 per writable property, so three writable
            // properties give 400.
            WriteStatusDialogFragment dialogFragment = new WriteStatusDialogFragment(100 +
                    LocalControl.getInstance().getWritePropertiesData(deviceId).size() * 100);
            Bundle bundle = new Bundle();
            // The dialog learns which fragment class to host and which device it serves only
            // through this bundle.
            bundle.putString(WriteStatusDialogFragment.FRAGMENT_PATH, WriteStatusDetailFragment.class.getName());
            bundle.putString("deviceId", deviceId);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getChildFragmentManager(), "writeStatusDetailDialog");
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds the chart data from LocalControl's chart snapshot for this device. The single series
     * is added only when the device has "hotWaterTemp" metadata; without it the chart gets an
     * empty LineData and titles stays empty. The x formatter captures this call's chartBean, so
     * labels follow the snapshot taken here.
     */
    public void updateChartData() {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        ChartBean chartBean = (ChartBean) LocalControl.getInstance().getChartData(deviceId);
        titles.clear();
        // One pass with i = 0, which picks the colour and tells showLineChart to read
        // hotWaterTemp.
        for (int i = 0; i < 1; i++) {
            if (LocalControl.getInstance().getProperty(deviceId, "hotWaterTemp") != null) {
                titles.add("热水水箱温度");
                LineDataSet set1 = showLineChart(chartBean.itemBeans,
                        getResources().getColor(colors[i]), i);
                set1.setFillDrawable(getResources().getDrawable(R.drawable.fill_orange_area));
                dataSets.add(set1);
            }
        }
        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The x value is an entry index and is wrapped with a modulo into the item list,
                // so with 24 items the value 25 shows the time of item 1. An empty list has no
                // label.
                if (chartBean.itemBeans.isEmpty()) return "";
                // A row without a "time" entry makes requireNonNull throw a NullPointerException.
                return Objects.requireNonNull(chartBean.itemBeans.get((int) value % chartBean.itemBeans.size()).get("time")).toString();
            }
        });
    }

    /**
     * Must follow updateChartData, since it takes the formatter from xAxis and the titles that
     * call filled; invalidate then redraws with the data and marker.
     */
    public void setMarkerView() {
        LineChartMarkView mv = new LineChartMarkView(getActivity(), xAxis.getValueFormatter(), titles);
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);
        lineChart.invalidate();
    }

    /**
     * Sets the chart's look and behaviour once per view and stores its x and left y axes in the
     * fields.
     */
    private void initChart(LineChart mLineChart) {

        Description description = new Description();
        description.setEnabled(false);
        mLineChart.setDescription(description);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setDrawBorders(true);

        // Dragging is off.
        mLineChart.setDragEnabled(false);// 是否可以拖拽
        mLineChart.setTouchEnabled(true);
        // Both animations play when the chart is first drawn: y over 2.5 s, x over 1.5 s.
        mLineChart.animateY(2500);
        mLineChart.animateX(1500);
        // This later call wins over the setDrawBorders(true) above, so no border is drawn.
        mLineChart.setDrawBorders(false);

        // The x axis draws no grid lines.
        mLineChart.getXAxis().setDrawGridLines(false);// 不设置网格线
        mLineChart.getAxisRight().setDrawGridLines(false);
        // Only the left axis shows horizontal grid lines, dashed with equal dash and gap lengths;
        // the right axis is then hidden.
        mLineChart.getAxisLeft().setDrawGridLines(true);
        mLineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        mLineChart.getAxisRight().setEnabled(false);

        xAxis = mLineChart.getXAxis();
        leftYAxis = mLineChart.getAxisLeft();
        // The right axis is fetched only so its minimum can be set below; it stays disabled.
        YAxis rightYAxis = mLineChart.getAxisRight();
        // X values show at the bottom, from a minimum of 0, in steps of 1.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//x轴的值在下部显示
        xAxis.setAxisMinimum(0f);//设置x轴最小值
        xAxis.setGranularity(1f);//设置每次增加值

        // The y minimum is 0 even when the lowest value is negative, so values below zero are
        // cut off.
        leftYAxis.setAxisMinimum(0f);//设置y轴的最小值 无论最小值是否是负值
        rightYAxis.setAxisMinimum(0f);//设置y轴的最小值 无论最小值是否是负值

        // The legend marks one group of y values. It is set up here but then disabled.
        Legend legend = mLineChart.getLegend(); //设置标示，就是那个一组y的value的
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(12f);

        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setEnabled(false);
    }

    /**
     * Common series style: thin line, no circles or value labels, no fill, smoothed with cubic
     * Bézier curves.
     */
    private void initLineDataSet(LineDataSet lineDataSet, int color) {
        lineDataSet.setColor(color);
        lineDataSet.setCircleColor(color);
        lineDataSet.setLineWidth(1.5f);
        lineDataSet.setCircleRadius(3f);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setFormLineWidth(1f);
        lineDataSet.setFormSize(15.f);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

    }

    /**
     * Turns rows into entries with x as the row index and y as the row's hotWaterTemp parsed
     * through BigDecimal; for example, row 2 holding 48.5 gives (2, 48.5). A pos other than 0
     * gives a default Entry at (0, 0) for each row. A missing or non-numeric value makes new
     * BigDecimal throw NumberFormatException, since String.valueOf(null) is "null".
     */
    public LineDataSet showLineChart(List<HashMap<String, Object>> dataList, int color, int pos) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, Object> model = dataList.get(i);
            Entry entry = new Entry();
            if (pos == 0) {
                entry = new Entry(i, new BigDecimal(String.valueOf(model.get("hotWaterTemp"))).
                        floatValue());
            }
            entries.add(entry);
        }
        LineDataSet lineDataSet = new LineDataSet(entries, "");
        initLineDataSet(lineDataSet, color);
        return lineDataSet;
    }

    /**
     * Sets the list height to the sum of each row's measured height plus one divider per gap, so
     * all rows lay out at full size. For example, four 50 px rows with 2 px dividers give 200 + 3
     * × 2 = 206 px.
     */
    private void fixListViewHeight(ListView listView) {

        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            // A null convert view makes the adapter build a fresh view for each row. measure(0, 0)
            // passes UNSPECIFIED in both directions, so the row reports its natural height.
            View listViewItem = listAdapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With an empty adapter the height is 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Applies a property report to the status rows. Only rows whose key has a non-null value in
     * the report change, and each value becomes display text by its metadata type: an enum value
     * becomes its element's text, a boolean becomes the type's true or false text, and anything
     * else goes through String.valueOf. The flag is an AtomicBoolean so the lambda can set it; the
     * adapter is notified only if some row was touched.
     */
    public void onMessageEvent(ReportPropertyMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            if (reply.getProperties() != null) {
                AtomicBoolean isNotify = new AtomicBoolean(false);
                datas.stream()
                        .filter(bean -> reply.getProperties().get(bean.key) != null)
                        .forEach(item -> {
                            Object newValue = reply.getProperties().get(item.key);
                            if (newValue == null) {
                                return;
                            }
                            PropertyMetadata metadata = LocalControl.getInstance().getProperty(reply.getDeviceId(), item.key);
                            if (metadata.getMetaDataType() instanceof EnumType) {
                                Iterator<EnumType.Element> iterator = ((EnumType) metadata.getMetaDataType()).getElements().iterator();
                                while (iterator.hasNext()) {
                                    EnumType.Element element = iterator.next();
                                    // An enum value with no matching element leaves the row's text
                                    // as it was, yet the row still counts as changed.
                                    if (Objects.equals(newValue, element.getValue())) {
                                        item.value = element.getText();
                                        break;
                                    }
                                }
                                isNotify.set(true);
                            } else if (metadata.getMetaDataType() instanceof BooleanType) {
                                BooleanType valueLabels = (BooleanType) metadata.getMetaDataType();
                                // For a boolean-typed property, a value that is not a Boolean
                                // makes this cast throw ClassCastException.
                                boolean val = (boolean) newValue;
                                item.value = val ? valueLabels.getTrueText() : valueLabels.getFalseText();
                                isNotify.set(true);
                            } else {
                                item.value = String.valueOf(newValue);
                                isNotify.set(true);
                            }
                        });
                // Row values were changed on the calling thread; only the adapter notification
                // goes to the main thread.
                requireActivity().runOnUiThread(() -> {
                    if (isNotify.get()) {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Uses the same per-row mapping as the report handler, applied to the properties of a write
     * reply.
     */
    public void onMessageEvent(WritePropertyMessageReply reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            if (reply.getProperties() != null) {
                AtomicBoolean isNotify = new AtomicBoolean(false);
                datas.stream()
                        .filter(bean -> reply.getProperties().get(bean.key) != null)
                        .forEach(item -> {
                            Object newValue = reply.getProperties().get(item.key);
                            if (newValue == null) {
                                return;
                            }
                            PropertyMetadata metadata = LocalControl.getInstance().getProperty(reply.getDeviceId(), item.key);
                            if (metadata.getMetaDataType() instanceof EnumType) {
                                Iterator<EnumType.Element> iterator = ((EnumType) metadata.getMetaDataType()).getElements().iterator();
                                while (iterator.hasNext()) {
                                    EnumType.Element element = iterator.next();
                                    if (Objects.equals(newValue, element.getValue())) {
                                        item.value = element.getText();
                                        break;
                                    }
                                }
                                isNotify.set(true);
                            } else if (metadata.getMetaDataType() instanceof BooleanType) {
                                BooleanType valueLabels = (BooleanType) metadata.getMetaDataType();
                                boolean val = (boolean) newValue;
                                item.value = val ? valueLabels.getTrueText() : valueLabels.getFalseText();
                                isNotify.set(true);
                            } else {
                                item.value = String.valueOf(newValue);
                                isNotify.set(true);
                            }
                        });
                requireActivity().runOnUiThread(() -> {
                    if (isNotify.get()) {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Shows the on image when this device comes online; messages for other devices are ignored.
     */
    public void onMessageEvent(OnlineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_on));
        }
    }

    /**
     * Shows the off image when this device goes offline.
     */
    public void onMessageEvent(OfflineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_off));
        }
    }
}
