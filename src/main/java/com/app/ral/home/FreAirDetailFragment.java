/*
 * Shows one device's live state: a list of its read-only properties, a chart of the recorded
 * supply air temperature and humidity, an online/offline icon, and a button that opens a dialog
 * for the writable properties. onViewCreated loads the rows and the online state from
 * LocalControl, builds the chart through initChart, updateChartData and setMarkerView in that
 * order, and wires the button. The onMessageEvent overloads ignore messages for other devices.
 * They rewrite row values or swap the icon and post the visible change through runOnUiThread. The
 * chart is only built in onViewCreated; property messages do not redraw it.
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
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 新风
 */
public class FreAirDetailFragment extends BaseFragment {
    /**
     * Every LocalControl lookup uses this id, and each message handler drops messages whose device
     * id differs from it.
     */
    private final String deviceId;
    private ImageView statusView;
    private final String name;

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The adapter receives this same list instance, so the handlers' in-place edits of each row's
     * value appear once notifyDataSetChanged runs.
     */
    private final CopyOnWriteArrayList<PropertyBaseBean> datas = new CopyOnWriteArrayList<>();
    private ReadStatusAdapter adapter;
    private LineChart lineChart;
    private XAxis xAxis;
    private YAxis leftYAxis;
    /**
     * Index 0 colours the temperature series and index 1 the humidity series, matching the loop
     * index in updateChartData.
     */
    private final int[] colors = {R.color.blue, R.color.light_green};
    /**
     * The list shared with the marker view; updateChartData refills it in series order, so
     * titles.get(n) names data set n.
     */
    private final ArrayList<String> titles = new ArrayList<>();


    /**
     * The id and display name come through the constructor rather than a Bundle, and are kept in
     * final fields.
     */
    public FreAirDetailFragment(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are loaded afresh when the view is created; message handlers later only change the
        // values of existing rows and never add rows.
        datas.clear();
        datas.addAll(LocalControl.getInstance().getFreAirReadPropertiesData(deviceId));
        statusView = getView(R.id.status_img);
        // Only the starting icon; the Online and Offline message handlers switch it afterwards.
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ? R.drawable.mode_on : R.drawable.mode_off);
        ListView statusLv = getView(R.id.status_lv);
        adapter = new ReadStatusAdapter(getActivity(), R.id.text, datas);
        statusLv.setAdapter(adapter);
        // Must follow setAdapter, because the height is computed from the adapter's rows.
        fixListViewHeight(statusLv);

        lineChart = getView(R.id.chart);
        // initChart assigns the xAxis and leftYAxis fields, which the next two lines and
        // updateChartData use, so it has to run first.
        initChart(lineChart);
        xAxis.setLabelCount(10, false);
        leftYAxis.setLabelCount(5);//设置左侧坐标轴刻度个数
        updateChartData();
        setMarkerView();
        ((TextView) getView(R.id.title_tv)).setText(name);

        getView(R.id.status_iv).setOnClickListener(v -> {
            int size = LocalControl.getInstance().getWritePropertiesData(deviceId).size();
            // The value passed grows by 100 per writable property, e.g. 3 writable properties give
            // 100 + 3 * 100 = 400.
            WriteStatusDialogFragment writeStatusDialogFragment = new WriteStatusDialogFragment(100 + size * 100);
            Bundle bundle = new Bundle();
            // The dialog receives the target fragment's full class name and this device's id
            // through its arguments.
            bundle.putString(WriteStatusDialogFragment.FRAGMENT_PATH, "com.app.ral.home.WriteStatusDetailFragment");
            bundle.putString("deviceId", deviceId);
            writeStatusDialogFragment.setArguments(bundle);
            writeStatusDialogFragment.show(getChildFragmentManager(),
                    "writeStatusDetailDialog");
        });
    }

    /**
     * Builds up to two line series from the device's chart history and installs an x-axis
     * formatter that turns an entry index into that item's time.
     */
    public void updateChartData() {
        List<ILineDataSet> sets = new ArrayList<>();
        final ChartBean chartBean = (ChartBean) LocalControl.getInstance().getChartData(deviceId);

        titles.clear();
        for (int i = 0; i < 2; i++) {
            // A series is drawn only if the device has metadata for its property, so a device
            // without humidity shows only the temperature line.
            if (LocalControl.getInstance().getProperty(deviceId, i == 0 ? "suAirTemp" : "suAirHumi") == null)
                continue;
            titles.add(i == 0 ? "送风温度" : "送风湿度");
            // The colour and title are chosen by i, not by the position in sets, so the
            // temperature series keeps blue even if the humidity series is skipped.
            LineDataSet lineDataSet = showLineChart(chartBean.itemBeans, getResources().getColor(colors[i]), i);
            lineDataSet.setFillDrawable(getResources().getDrawable(i == 0 ? R.drawable.fill_blue_area : R.drawable.fill_green_area));
            sets.add(lineDataSet);
        }
        // If both properties are missing, sets is empty and the chart gets data with no series.
        LineData data = new LineData(sets);
        lineChart.setData(data);
        // Each call installs a new formatter bound to the chartBean read in that call.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int v = (int) value;
                // The label index wraps around the item list size, so an x value of 25 over 24
                // items shows the time of item 1; every item must carry a non-null "time" entry or
                // requireNonNull throws. An empty item list has no label.
                if (chartBean.itemBeans.isEmpty()) return "";
                return Objects.requireNonNull(chartBean.itemBeans.get(v % chartBean.itemBeans.size()).get("time")).toString();
            }
        });
    }

    /**
     * Configures the chart's look and interaction once, and stores the x axis and the left y axis
     * in fields for later label and formatter setup.
     */
    private void initChart(LineChart lineChart) {
        Description description = new Description();
        description.setEnabled(false);
        lineChart.setDescription(description);
        lineChart.setDrawGridBackground(false); //是否绘制网格背景
        lineChart.setDrawBorders(true); //是否绘制线条边框，相对于X轴和左侧Y轴。
        lineChart.setDragEnabled(false);// 是否可以拖拽
        lineChart.setTouchEnabled(true); // 是否可以触摸
        lineChart.animateY(2500); //立即执行的动画,y轴
        lineChart.animateX(1500); //立即执行的动画,x轴
        lineChart.setDrawBorders(false); //边框设置
        lineChart.getXAxis().setDrawGridLines(false); //x轴网格设置
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        lineChart.getAxisRight().setEnabled(false); //右侧y轴线设置
        xAxis = lineChart.getXAxis();
        leftYAxis = lineChart.getAxisLeft();
        YAxis rightYAxis = lineChart.getAxisRight();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//x轴数据显示位置
        // With a minimum of 0 and granularity 1, the first item at x = 0 sits on the left edge and
        // labels fall on whole indices.
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularity(1f); //设置X轴刻度差值
        leftYAxis.setAxisMinimum(0f);
        rightYAxis.setAxisMinimum(0f);
        Legend legend = lineChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE); //设置断面图形
        legend.setTextSize(12f); //设置字体大小
        //底部 水平 居左显示
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false); //将图列放置在内部还是外部
        legend.setEnabled(false);
    }

    // 初始化线样式
    private void initLineDataSet(LineDataSet lineDataSet, int color) {
        lineDataSet.setColor(color);
        lineDataSet.setCircleColor(color);
        lineDataSet.setLineWidth(1.5f); //数据两点之间的线宽度
        lineDataSet.setCircleRadius(3f); //数据点的圆点大小
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircleHole(false); //在点的圆心有个洞
        lineDataSet.setValueTextSize(10f); //设置点的数值的字体大小
        lineDataSet.setDrawFilled(false); //点与线之间是否有填充
        lineDataSet.setFormLineWidth(1f);
        lineDataSet.setFormSize(15.f); //图例的图形大小
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER); // 让线变的平滑 Bezier（贝塞尔曲线）
    }

    // type 0：送风温度，1：送风湿度
    public LineDataSet showLineChart(List<HashMap<String, Object>> dataList, int color, int type) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, Object> data = dataList.get(i);
            Entry entry = new Entry();
            switch (type) {
                case 0:
                    // The stored value goes through its string form, e.g. "23.5" becomes 23.5f. A
                    // missing key gives "null", which BigDecimal rejects with
                    // NumberFormatException, so every item needs a numeric value here.
                    entry = new Entry(i, new BigDecimal(String.valueOf(data.get("suAirTemp"))).floatValue());
                    break;
                case 1:
                    entry = new Entry(i, new BigDecimal(String.valueOf(data.get("suAirHumi"))).floatValue());
                    break;
            }
            // For a type other than 0 or 1, each item adds the default Entry built above instead.
            entries.add(entry);
        }
        LineDataSet lineDataSet = new LineDataSet(entries, "");
        initLineDataSet(lineDataSet, color);
        return lineDataSet;
    }

    public void setMarkerView() {
        // The marker takes the x-axis formatter, which is only installed by updateChartData, so
        // updateChartData must run before setMarkerView. It also shares the titles list itself, so
        // later refills of titles reach the marker.
        final LineChartMarkView markerView = new LineChartMarkView(getActivity(), xAxis.getValueFormatter(), titles);//自定义的MarkerView
        markerView.setChartView(lineChart);  //设置所属的折线图
        lineChart.setMarker(markerView);//给折线图设置

        //刷新图表
        lineChart.invalidate();
    }

    /**
     * Sets the ListView's height to the total of its rows so that every row is shown at once.
     */
    private void fixListViewHeight(ListView listView) {
        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            View listViewItem = listAdapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();
        }

        // listView.getDividerHeight()获取子项间分隔符占用的高度，getCount()为子项的个数
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // E.g. 4 rows of 50 px with 2 px dividers give 200 + 2 * 3 = 206; with no rows, the max
        // keeps the divider term at 0 rather than -1 times the divider.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0);
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public int getContentView() {
        return R.layout.freair_detail_layout;
    }

    /**
     * Rewrites the display value of each row whose key is in the report, then refreshes the list
     * only if at least one row matched.
     */
    public void onMessageEvent(ReportPropertyMessage reply) {
        if (!deviceId.equals(reply.getDeviceId())) return;
        if (reply.getProperties() == null) return;
        // The lambda below cannot assign a local boolean, so the flag is held in an AtomicBoolean.
        AtomicBoolean updateStatus = new AtomicBoolean(false);

        datas.stream().filter(it -> reply.getProperties().get(it.key) != null).forEach(it -> {
            Object o = reply.getProperties().get(it.key);
            if (o == null) return;
            PropertyMetadata propertyMetadata = LocalControl.getInstance().getProperty(reply.getDeviceId(), it.key);
            // Enum values show the text of the first element whose value equals the reported one;
            // if none equals it, the row keeps its old text.
            if (propertyMetadata.getMetaDataType() instanceof EnumType) {
                for (EnumType.Element element : ((EnumType) propertyMetadata.getMetaDataType()).getElements()) {
                    if (Objects.equals(o, element.getValue())) {
                        it.value = element.getText();
                        break;
                    }
                }
            } else if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                // A boolean property must be reported as a Boolean, or this cast throws
                // ClassCastException.
                boolean v = (boolean) o;
                BooleanType booleanType = (BooleanType) propertyMetadata.getMetaDataType();
                it.value = v ? booleanType.getTrueText() : booleanType.getFalseText();
            } else {
                it.value = String.valueOf(o);
            }
            // Set for every matched row, including an enum row whose text did not change.
            updateStatus.set(true);
        });
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // a message arrives.
        requireActivity().runOnUiThread(() -> {
            if (updateStatus.get()) {
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Applies the reply's echoed property values to the rows with the same conversion rules as the
     * report handler.
     */
    public void onMessageEvent(WritePropertyMessageReply reply) {
        if (!deviceId.equals(reply.getDeviceId())) return;
        if (reply.getProperties() == null) return;
        AtomicBoolean updateStatus = new AtomicBoolean(false);
        datas.stream().filter(it -> reply.getProperties().get(it.key) != null).forEach(it -> {
            Object o = reply.getProperties().get(it.key);
            if (o == null) return;
            PropertyMetadata propertyMetadata = LocalControl.getInstance().getProperty(reply.getDeviceId(),
                    it.key);
            if (propertyMetadata.getMetaDataType() instanceof EnumType) {
                for (EnumType.Element element : ((EnumType) propertyMetadata.getMetaDataType()).getElements()) {
                    if (Objects.equals(o, element.getValue())) {
                        it.value = element.getText();
                        break;
                    }
                }
            } else if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                boolean v = (boolean) o;
                BooleanType booleanType = (BooleanType) propertyMetadata.getMetaDataType();
                it.value = v ? booleanType.getTrueText() : booleanType.getFalseText();
            } else {
                it.value = String.valueOf(o);
            }
            updateStatus.set(true);
        });
        requireActivity().runOnUiThread(() -> {
            if (updateStatus.get()) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the icon changes; the property rows and the chart keep their last values.
     */
    public void onMessageEvent(OnlineMessage reply) {
        if (!deviceId.equals(reply.getDeviceId())) return;
        requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_on));
    }

    /**
     * Switches the icon to the off drawable on the UI thread; the rows stay as they are.
     */
    public void onMessageEvent(OfflineMessage reply) {
        if (!deviceId.equals(reply.getDeviceId())) return;
        requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_off));
    }

}
