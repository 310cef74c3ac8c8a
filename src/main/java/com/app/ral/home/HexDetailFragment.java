/*
 * Shows one device's detail screen: an online icon, a list of readable properties and a chart of
 * two temperature series. All of this is loaded from the LocalControl singleton by deviceId.
 * onViewCreated fills datas, binds and sizes the list, and sets up the chart axes. It then builds
 * the series and attaches the marker, in that order. The onMessageEvent overloads drop messages
 * for other devices, rewrite the matching beans in place, and post adapter refreshes or icon
 * changes through runOnUiThread. initChart stores the axis fields, updateChartData fills titles
 * and the x formatter, and setMarkerView reads both.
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
 * The device id and display name are fixed for the fragment's life, and every message handler
 * compares against this id before doing anything.
 */
public class HexDetailFragment extends BaseFragment {
    private final String deviceId;
    private final String name;
    /**
     * Shared between the adapter and the message handlers. Being copy-on-write, each stream in a
     * handler walks a snapshot, while the beans inside are the same objects the adapter shows.
     */
    private final CopyOnWriteArrayList<PropertyBaseBean> datas=new CopyOnWriteArrayList<>();
    private ImageView statusView;
    private LineChart lineChart;
    private XAxis xAxis;
    private YAxis leftYAxis;
    /**
     * Index 0 is the supply series and index 1 the return series, matching the loop index in
     * updateChartData; these are resource ids, resolved with getColor there.
     */
    private final int[] colors = {R.color.blue, R.color.orange};
    /**
     * Holds only the series actually added, so with reTemp undefined it is a one-entry list whose
     * index matches the single dataset.
     */
    private final ArrayList<String> titles = new ArrayList<>();
    private ReadStatusAdapter adapter;

    public HexDetailFragment(String deviceId,String name) {
        this.deviceId=deviceId;
        this.name=name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // datas is refilled for each new view, before the adapter is built. Message handlers later
        // change the items in place and never add or remove any, so the height set by
        // fixListViewHeight stays correct.
        datas.clear();
        datas.addAll(LocalControl.getInstance().getHexReadPropertiesData(deviceId));
        statusView=getView(R.id.status_img);
        // Starts from the cached online state; afterwards only OnlineMessage and OfflineMessage
        // change the icon.
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ? R.drawable.mode_on : R.drawable.mode_off);
        ListView statusListView= getView(R.id.status_lv);
        // The adapter gets datas itself, so values rewritten by the handlers show once
        // notifyDataSetChanged runs; the field is kept for that call.
        statusListView.setAdapter(adapter=new ReadStatusAdapter(getActivity(), R.id.text,datas));
        // Must follow setAdapter, since with no adapter fixListViewHeight returns and leaves the
        // height unchanged.
        fixListViewHeight(statusListView);
        lineChart=getView(R.id.chart);
        // initChart assigns xAxis and leftYAxis, so it has to run before the label counts below
        // and before updateChartData.
        initChart(lineChart);
        // The false flag lets the chart pick up to 10 labels instead of forcing exactly 10.
        xAxis.setLabelCount(10, false);
        leftYAxis.setLabelCount(5);
        updateChartData();
        setMarkerView();
        TextView title=getView(R.id.title_tv);
        title.setText(name);
        getView(R.id.status_iv).setOnClickListener(v -> {
            // The dialog height grows with the number of writable properties: 3 of them give 3 ×
            // 100 + 100 = 400.
            int height = (LocalControl.getInstance().getWritePropertiesData(deviceId).size() * 100) + 100;
            WriteStatusDialogFragment dialog = new WriteStatusDialogFragment(height);
            Bundle bundle = new Bundle();
            // The dialog is told which fragment to host by its class name as a string, plus the
            // device id under the "deviceId" key.
            bundle.putString(WriteStatusDialogFragment.FRAGMENT_PATH, "com.app.ral.home.WriteStatusDetailFragment");
            bundle.putString("deviceId", deviceId);
            dialog.setArguments(bundle);
            dialog.show(getChildFragmentManager(), "writeStatusDetailDialog");
        });
    }

    /**
     * 固定listView的高度
     */
    private void fixListViewHeight(ListView listView) {
        // 如果没有设置数据适配器，则ListView没有子项，返回原高度
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            // Passing null as convertView builds a new row view for each position. measure(0, 0)
            // is an UNSPECIFIED spec, so each row reports its natural height without a width
            // limit.
            View listItem = adapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There are count - 1 dividers between rows. With 4 rows of 60 and a divider of 2, the
        // height is 240 + 6 = 246. With 0 rows the height is 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
    }




    /**
     * Builds up to two line datasets from the cached chart rows and replaces the chart data. A
     * series is skipped when its property has no metadata, so the chart can hold zero, one or two
     * lines.
     */
    public void updateChartData() {
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
        ChartBean chartBean = (ChartBean) LocalControl.getInstance().getChartData(deviceId);
        titles.clear();
        for (int i = 0; i < 2; i++) {
            // Series 0 reads the "suTemp" key and series 1 the "reTemp" key, in both the metadata
            // check and showLineChart.
            if (LocalControl.getInstance().getProperty(deviceId,i==0?"suTemp":"reTemp")==null) continue;
            LineDataSet lineDataSet;
            titles.add(i==0?"供水温度":"回水温度");
            lineDataSet = showLineChart(chartBean.itemBeans,getResources().getColor(colors[i]), i);
            lineDataSet.setFillDrawable(getResources().getDrawable(i==0?R.drawable.fill_blue_area:R.drawable.fill_orange_area));
            lineDataSets.add(lineDataSet);
        }
        LineData lineData = new LineData(lineDataSets);
        lineChart.setData(lineData);
        // The formatter captures this call's chartBean, so axis labels keep reading those rows
        // until updateChartData runs again.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Divides the x value by the row count, so an x beyond the last row wraps to an
                // earlier row's time rather than throwing; with 12 rows, x = 13 gives row 1. An
                // empty itemBeans list has no label, and a row without "time" fails in
                // requireNonNull.
                if (chartBean.itemBeans.isEmpty()) return "";
                return Objects.requireNonNull(chartBean.itemBeans.get((int) value % chartBean.itemBeans.size()).get("time")).toString();
            }
        });
    }

    private void initChart(LineChart chart) {
        Description description = new Description();
        description.setEnabled(false);
        chart.setDescription(description);

        chart.setDrawGridBackground(false);

        chart.setDrawBorders(true);

        // Dragging is off but touch stays on, so a tap can still highlight a point and bring up
        // the marker set in setMarkerView.
        chart.setDragEnabled(false);
        chart.setTouchEnabled(true);

        // 设置动画效果
        chart.animateY(2500);
        chart.animateX(1500);

        //不显示边框
        chart.setDrawBorders(false);
        //底部轴
        chart.getXAxis().setDrawGridLines(false);
        //右侧轴
        chart.getAxisRight().setDrawGridLines(false);
        //左侧轴
        YAxis axis = chart.getAxisLeft();
        axis.setDrawGridLines(true);
        axis.enableGridDashedLine(10f, 10f, 0f);
        //取消右y轴的显示
        chart.getAxisRight().setEnabled(false);

        //x轴
        xAxis = chart.getXAxis();
        // 左侧Y轴
        leftYAxis = chart.getAxisLeft();
        // 右侧Y轴
        YAxis rightYAxis = chart.getAxisRight();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Granularity 1 keeps x labels on whole numbers, which line up with the row indexes used
        // as entry x values and the int cast in the formatter.
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularity(1f);
        // Both y axes start at 0, so the visible range runs from zero up to the data maximum.
        leftYAxis.setAxisMinimum(0f);
        rightYAxis.setAxisMinimum(0f);
        Legend l = chart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(12f);
        //显示位置 左下方
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        //是否绘制在图表里面
        l.setDrawInside(false);
        l.setEnabled(false);
    }


    /**
     * 初始化LineDataSet
     */
    private void initLineDataSet(LineDataSet lineDataSet, int color) {
        lineDataSet.setColor(color);
        lineDataSet.setCircleColor(color);
        lineDataSet.setLineWidth(1.5f);
        lineDataSet.setCircleRadius(3f);
        //不绘制曲线值的圆点
        lineDataSet.setDrawCircles(false);
        //不在折线图上显示数值
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setValueTextSize(10f);
        //设置折线图填充
        lineDataSet.setDrawFilled(false);
        lineDataSet.setFormLineWidth(1f);
        // formSize控制着图例中文字旁边那个标志的大小
        lineDataSet.setFormSize(15.f);
        // Cubic Bézier mode draws a smoothed curve through the points instead of straight
        // segments.
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
    }

    /**
     * 展示曲线
     *
     * @param dataList 数据集合
     */
    public LineDataSet showLineChart(List<HashMap<String, Object>> dataList, int color, int pos) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, Object> map = dataList.get(i);
            Entry entry = new Entry();
             if (pos == 0) {
                entry = new Entry(i, new BigDecimal(String.valueOf(map.get("suTemp"))).floatValue());
            } else if (pos == 1) {
                 entry = new Entry(i, new BigDecimal(String.valueOf(map.get("reTemp"))).floatValue());
            }
            entries.add(entry);
        }
        // 每一个LineDataSet代表一条线
        LineDataSet lineDataSet = new LineDataSet(entries, "");
        initLineDataSet(lineDataSet, color);
        return lineDataSet;
    }


    public void setMarkerView() {
        // Must run after updateChartData, because the marker takes the formatter set there and the
        // titles it filled.
        LineChartMarkView mv = new LineChartMarkView(getActivity(), xAxis.getValueFormatter(), titles);
        // The marker uses the chart to keep itself inside the chart's bounds when drawn near an
        // edge.
        mv.setChartView(lineChart); // For bounds control
        lineChart.setMarker(mv); // Set the marker to the chart
        lineChart.invalidate();  //重绘
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Turns each reported raw value into display text by its metadata type. An enum value becomes
     * the matching element's text, a boolean becomes the true or false text, and anything else
     * goes through String.valueOf. Only beans whose key appears in the report are touched. For
     * example, a BooleanType property reported as true gets getTrueText().
     */
    public void onMessageEvent(ReportPropertyMessage reply){
        if(deviceId.equals(reply.getDeviceId())&&reply.getProperties()!=null){
            AtomicBoolean updated=new AtomicBoolean(false);
            datas.stream().filter(o->reply.getProperties().get(o.key)!=null).forEach(propertyBaseBean -> {
                Object object = reply.getProperties().get(propertyBaseBean.key);
                if (object == null) return;
                PropertyMetadata propertyMetadata = LocalControl.getInstance().getProperty(reply.getDeviceId(),propertyBaseBean.key);
                // Assumes every key in datas has metadata. Enum values are compared with
                // Objects.equals, so the reported object must have the same boxed type as
                // element.getValue(). If nothing matches, the old text stays but updated is still set.
                if (propertyMetadata.getMetaDataType() instanceof EnumType) {
                    for (EnumType.Element element : ((EnumType) propertyMetadata.getMetaDataType()).getElements()) {
                        if (Objects.equals(object, element.getValue())) {
                            propertyBaseBean.value = element.getText();
                            break;
                        }
                    }
                } else if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                    // The cast requires a Boolean object; any other type reported for a boolean
                    // property throws ClassCastException inside the stream.
                    boolean booleanValue = (boolean) object;
                    BooleanType booleanType = (BooleanType) propertyMetadata.getMetaDataType();
                    propertyBaseBean.value = booleanValue ? booleanType.getTrueText() : booleanType.getFalseText();
                } else {
                    propertyBaseBean.value = String.valueOf(object);
                }
                // updated is set from inside the lambda, so the list is refreshed only when at least
                // one shown property was reported.
                updated.set(true);
            });
            // The check runs on the UI thread, after the stream has finished. requireActivity
            // throws IllegalStateException if the fragment is no longer attached when a message
            // arrives.
            requireActivity().runOnUiThread(() -> {
                if(updated.get()){
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Applies a write reply exactly as a report is applied, using the same enum, boolean and
     * string mapping and a refresh only if some shown property was included.
     */
    public void onMessageEvent(WritePropertyMessageReply reply){
        if(deviceId.equals(reply.getDeviceId())&&reply.getProperties()!=null){
            AtomicBoolean updated=new AtomicBoolean(false);
            datas.stream().filter(o->reply.getProperties().get(o.key)!=null).forEach(propertyBaseBean -> {
                Object object = reply.getProperties().get(propertyBaseBean.key);
                if (object == null) return;
                PropertyMetadata propertyMetadata = LocalControl.getInstance().getProperty(reply.getDeviceId(),propertyBaseBean.key);
                if (propertyMetadata.getMetaDataType() instanceof EnumType) {
                    for (EnumType.Element element : ((EnumType) propertyMetadata.getMetaDataType()).getElements()) {
                        if (Objects.equals(object, element.getValue())) {
                            propertyBaseBean.value = element.getText();
                            break;
                        }
                    }
                } else if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                    boolean booleanValue = (boolean) object;
                    BooleanType booleanType = (BooleanType) propertyMetadata.getMetaDataType();
                    propertyBaseBean.value = booleanValue ? booleanType.getTrueText() : booleanType.getFalseText();
                } else {
                    propertyBaseBean.value = String.valueOf(object);
                }
                updated.set(true);
            });
            requireActivity().runOnUiThread(() -> {
                if(updated.get()){
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * statusView is assigned in onViewCreated, so this relies on the view having been created
     * before the message arrives.
     */
    public void onMessageEvent(OnlineMessage reply){
        if(deviceId.equals(reply.getDeviceId())){
            requireActivity().runOnUiThread(() -> {
                    statusView.setBackgroundResource(R.drawable.mode_on);
            });
        }
    }

    /**
     * Mirrors the online handler, switching the icon to the off drawable on the UI thread.
     */
    public void onMessageEvent(OfflineMessage reply){
        if(deviceId.equals(reply.getDeviceId())){
            requireActivity().runOnUiThread(() -> {
                statusView.setBackgroundResource(R.drawable.mode_off);
            });
        }
    }

    @Override
    public int getContentView() {
        // The layout supplies every id looked up in onViewCreated, including status_img,
        // status_lv, chart, title_tv and status_iv.
        return R.layout.hex_detail_layout;
    }

}
