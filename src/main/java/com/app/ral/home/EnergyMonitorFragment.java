/*
 * Shows energy use as a bar chart of time/value points and a list of three totals (yesterday,
 * month, year) formatted to two decimals. The data constructor fills both lists, and onViewCreated
 * binds the list to ReadStatusAdapter, sizes the list to its content and draws the chart.
 * updateData replaces the chart points, rewrites the totals in place, then refreshes the adapter
 * and redraws. Because chart and adapter are only set in onViewCreated, updateData must not run
 * before it. createChart configures the axes and hands the bars to setData, which styles the data
 * set, attaches the marker and assigns the data.
 */
package com.app.ral.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.EnergyBean;
import com.app.devlib.models.PropertyBaseBean;
import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.app.ral.home.adapter.ReadStatusAdapter;
import com.app.ral.room.tesla.XYMarkerViewEnerge;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class EnergyMonitorFragment extends BaseFragment {

    /**
     * Kept as one list that is cleared and refilled, so the marker, which is given this same list
     * in setData, sees the current points.
     */
    private final ArrayList<TempTendBean> energylist = new ArrayList<>();
    /**
     * Shared with the adapter; its three entries are found by key and changed in place, never
     * replaced.
     */
    private final ArrayList<PropertyBaseBean> prolist = new ArrayList<>();
    private BarChart chart;

    ReadStatusAdapter adapter;

    // The public no-argument constructor fragments must have; MainActivity restores no saved
    // fragments, so the home screen itself does not use it.
    public EnergyMonitorFragment() {
    }

    /**
     * data and data.datas must be non-null; each total is formatted with "%.2f", e.g. 3.14159
     * becomes "3.14".
     */
    public EnergyMonitorFragment(EnergyBean data) {
        this.energylist.addAll(data.datas);
        List<PropertyBaseBean> list = new ArrayList<>();
        PropertyBaseBean bean = new PropertyBaseBean();
        bean.name = "昨日能耗";
        bean.value = String.format("%.2f", data.yesterdayValue);
        bean.key = "yesterdayValue";
        list.add(bean);

        PropertyBaseBean bean1 = new PropertyBaseBean();
        bean1.name = "当月能耗";
        bean1.value = String.format("%.2f", data.monthValue);
        bean1.key = "monthValue";
        list.add(bean1);

        PropertyBaseBean bean2 = new PropertyBaseBean();
        bean2.name = "当年能耗";
        bean2.value = String.format("%.2f", data.yearValue);
        bean2.key = "yearValue";
        list.add(bean2);
        this.prolist.addAll(list);
    }

    /**
     * 创建chart
     */
    private void createChart() {
        // With no data the chart is cleared, so after updateData with an empty list no old bars
        // remain.
        if (energylist.isEmpty()) {
            chart.clear();
            return;
        }

        // Starts at 0, so if every value is zero or negative the maximum, and so the y-axis top,
        // stays 0.
        float maxValue = 0;
        for (TempTendBean tempTendBean : energylist) {
            if (tempTendBean.value > maxValue) {
                maxValue = tempTendBean.value;
            }
        }
        // intPart is the integer part of the largest value and fracPart the fractional part, e.g.
        // 12.7 gives 12 and 0.7; k is computed but not used.
        float intPart = (int)maxValue;
        float fracPart = maxValue - intPart;
        if (fracPart != 0) {
            int k = (maxValue * 100 - intPart * 100 < 50) ? -1 : ((maxValue * 100 - intPart * 100 == 50) ? 0 : 1);
        }

        chart.setNoDataText("暂无数据");

        // 自身的所有边距
        chart.setExtraOffsets(0f, 0f, 0f, 0f);

        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false); // 关掉双指缩放事件
        chart.getAxisRight().setEnabled(false);// 隐藏右侧的y轴
        chart.setGridBackgroundColor(0);
        chart.setBackgroundColor(0);

        XAxis xAxis = chart.getXAxis(); // 获取x轴线
        YAxis leftAxis = chart.getAxisLeft(); // 获得左侧y轴
        leftAxis.setAxisMinimum(0);
        // The y-axis ends exactly at the largest value; values 3.2 and 12.7 give an axis from 0 to
        // 12.7.
        leftAxis.setAxisMaximum(maxValue);
        leftAxis.setDrawZeroLine(false);
        YAxis rightAxis = chart.getAxisRight();

        xAxis.setEnabled(true);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // 设置x轴显示位置
        xAxis.setDrawAxisLine(true);

        xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
        xAxis.setAxisLineWidth(1);
        // 显示文字
        String[] xValues = new String[energylist.size()];
        for (int i = 0; i < energylist.size(); i++) {
            xValues[i] = energylist.get(i).time;
        }
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xValues));


        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Rounds labels to three decimals: 2.34567 becomes round(2345.67) = 2346, and then
                // 2.346.
                return "" + (Math.round(value * 1000)) / 1000f;
            }
        });


        xAxis.setDrawLabels(true); //是否绘制x轴下面对应的文字
        xAxis.setTextColor(Color.parseColor("#ff3c99ff")); //文字颜色
        xAxis.setAxisMinimum(0);//轴开始间距
        xAxis.setAxisMaximum(energylist.size());//轴结束间距
        xAxis.setLabelCount(energylist.size(), false);//设置x轴显示的间隔
        xAxis.setDrawGridLines(false); //x轴内部的网格线是否显示
        rightAxis.setDrawGridLines(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);

        rightAxis.setEnabled(false);

        xAxis.setGranularityEnabled(true); //设置此选项可提高额外标签的“准确度” 和 显示已被忽略的标签
        xAxis.setGranularity(0.5f); //间隔
        xAxis.setLabelCount(energylist.size(), false);//标签数量为数据个数，第二个参数是否强制
        // These bounds replace the ones set earlier. With 4 points the axis runs from -0.48 to
        // 3.5, so bar 0 (width 0.6, spanning -0.3 to 0.3) and bar 3 (spanning 2.7 to 3.3) both
        // fit.
        xAxis.setAxisMinimum(0 - 0.48f);
        xAxis.setAxisMaximum(energylist.size() - 0.5f);

        // 创建数据集
        ArrayList<BarEntry> values = new ArrayList<>();
        for (int i = 0; i < energylist.size(); i++) {
            // The x value is the list index, so bars are evenly spaced whatever their time values
            // are.
            values.add(new BarEntry(i, energylist.get(i).value));
        }
        setData(values, energylist);
    }

    public void updateData(EnergyBean bean) {
        // A null bean changes nothing; chart and adapter must already exist, which holds only
        // after onViewCreated.
        if (bean == null) return;
        energylist.clear();
        energylist.addAll(bean.datas);

        // Only entries whose key matches one of the three names are rewritten; any other entry
        // keeps its value.
        prolist.forEach(obj -> {
            if (obj.key.equals("yesterdayValue")) {
                obj.value = String.format("%.2f", bean.yesterdayValue);
            }
            if (obj.key.equals("monthValue")) {
                obj.value = String.format("%.2f", bean.monthValue);
            }
            if (obj.key.equals("yearValue")) {
                obj.value = String.format("%.2f", bean.yearValue);
            }
        });
        // The adapter holds prolist itself, so notifying it is enough to show the new values.
        adapter.notifyDataSetChanged();

        createChart();
    }

    @Override
    public int getContentView() {
        return R.layout.energy_monitor_layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView(R.id.status_iv).setVisibility(View.GONE);

        chart = getView(R.id.chart);
        ListView statusListView = getView(R.id.status_lv);

        // Binds the list to prolist by reference, which is what lets updateData refresh it in
        // place.
        adapter = new ReadStatusAdapter(getActivity(), R.id.text, prolist);
        statusListView.setAdapter(adapter);
        // Measured after the adapter is set, because fixListViewHeight returns early without one.
        fixListViewHeight(statusListView);

        createChart();
    }

    /**
     * Builds a single unlabelled data set. The chart settings here run after createChart's, so
     * they decide touch and scaling behaviour. list is handed to the marker so a tapped bar can
     * show its entry.
     */
    public void setData(ArrayList<BarEntry> values, List<TempTendBean> list) {
        BarDataSet bardataset = new BarDataSet(values, "");
        bardataset.setDrawValues(false);//设置条上是否显示值
        bardataset.setValueTextSize(10f); //值字体大小;
        bardataset.setColor(Color.parseColor("#ff3c99ff"));//设置柱子的颜色
        bardataset.setHighlightEnabled(true);// 允许高亮显示
        bardataset.setHighLightColor(Color.parseColor("#ff3c99ff"));//设置高亮显示的颜色

        chart.getLegend().setEnabled(false);//设置图例显示否
        chart.setAutoScaleMinMaxEnabled(true); // 设置Y轴是否根据可见X轴范围自动定标
        chart.setTouchEnabled(true); // 设置是否可以触摸
        chart.setDragEnabled(true); // 是否可以拖探（false：不可以；如果不可以，那么左右滑动事件也不可以）
        chart.setScaleEnabled(true); // 设置是否可以缩放
        chart.setPinchZoom(true); // 设置是否可以通过双指对x轴和y轴分开进行缩放，false则x轴y轴同时缩放
        chart.setDoubleTapToZoomEnabled(false); // 是否可以通过双击屏幕放大图表。
        chart.setBackgroundColor(0);
        chart.getAxisRight().setEnabled(false);//隐藏右侧y轴
        chart.getDescription().setEnabled(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(bardataset);

        // 气泡
        XYMarkerViewEnerge mv = new XYMarkerViewEnerge(getContext(),
                chart.getDefaultValueFormatter(),
                list);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        //数据
        BarData data = new BarData(dataSets);
        data.setBarWidth(0.6f);// 设置柱子的宽度
        // Uses the entry count of the new data, which is computed before the data is assigned to
        // the chart.
        chart.moveViewToX(data.getEntryCount());//将图表移动到此x值，且y值在此图表中居中
        chart.setData(data);
        chart.invalidate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //列表数据刷新单个
    public void notifyDataSetChanged(ListView listView, int position) {
        // Rebinds one row only if it is on screen. The child index is the position minus the first
        // visible position; with row 3 shown first, position 5 is child 2.
        int visibleFirstPosi = listView.getFirstVisiblePosition();
        int visibleLastPosi = listView.getLastVisiblePosition();
        if (position >= visibleFirstPosi && position <= visibleLastPosi) {
            View view = listView.getChildAt(position - visibleFirstPosi);
            listView.getAdapter().getView(position, view, listView);
        }
    }

    /**
     * Sets the list to the full height of all rows plus dividers, so it shows every row without
     * scrolling itself. Each row is measured with measure(0, 0), which is unconstrained. Three
     * 40px rows with a 1px divider give 120 + 1 * 2 = 122.
     */
    private void fixListViewHeight(ListView listView) {
        // 如果没有设置数据适配器，则ListView没有子项
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            View listViewItem = listAdapter.getView(index, null, listView);

            // 计算子项View的宽高
            listViewItem.measure(0, 0);

            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }
}
