/*
 * Lists the writable properties of one device inside the write-status dialog and keeps their
 * values current. initViews reads deviceId from the arguments and adds the footer, and
 * initListeners relies on both: it registers on the event bus, builds list from LocalControl's
 * writable rows that have device metadata, and sizes the list. Report and write-reply events set
 * matching metadata values and rebind only the affected visible row. A SystemStateMessage with the
 * system on and a mode refreshes every row, and the close button sends a local broadcast asking to
 * go back.
 */
package com.app.ral.home;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.WriteStatusDialogFragment;
import com.app.ral.R;
import com.app.ral.home.adapter.WriteStatusAdapter;
import com.app.ral.utils.LocalControl;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WriteStatusDetailFragment extends BaseCompatFragment {
    private ListView listView;
    private String deviceId;
    private Device device;
    /**
     * Device metadata, one per writable row that has metadata, in LocalControl's order; event
     * handlers set their values in place.
     */
    private final CopyOnWriteArrayList<PropertyMetadata> list = new CopyOnWriteArrayList<>();
    private WriteStatusAdapter customAdapter;

    @Override
    public int getContentView() {
        return R.layout.writestatus_detail_layout;
    }

    @Override
    public void initViews() {
        // A missing key gives an empty deviceId, which matches only messages whose device id is
        // also empty.
        deviceId = getArguments().getString("deviceId", "");
        listView = findViewById(R.id.listView);
        View listViewFootView = View.inflate(getActivity(), R.layout.listview_footer, null);
        // With a footer present, ListView wraps the adapter set later, so getAdapter returns the
        // wrapper and its count includes the footer row.
        listView.addFooterView(listViewFootView);
        findViewById(R.id.close_btn)
                .setOnClickListener(v -> LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(WriteStatusDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", WriteStatusDialogFragment.ACTION_BACK)));
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initListeners() {
        // Registration lasts until onDestroy rather than until the view is torn down.
        EventBusUtil.register(this);
        device = LocalControl.getInstance().getDeviceWithId(deviceId);
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(device.getProductName() + " 高级参数设置");
        // Rows whose key has no metadata on the device are skipped; each kept metadata takes the
        // row's display name before the adapter shows it.
        LocalControl.getInstance().getWritePropertiesData(deviceId).forEach(item -> {
            if (device.getPropertyMetadataWithId(item.key).isPresent()) {
                PropertyMetadata property = device.getPropertyMetadataWithId(item.key).get();
                property.setName(item.name);
                list.add(property);
            }
        });
        customAdapter = new WriteStatusAdapter(getActivity(), R.id.text, list);
        customAdapter.setDeviceId(deviceId);
        listView.setAdapter(customAdapter);
        // Runs after setAdapter because fixListViewHeight needs an adapter; the count it sees
        // includes the footer.
        fixListViewHeight(listView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions from unregistering are ignored so destruction completes.
            EventBusUtil.unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Subscribe
    public void onMessageEvent(SystemStateMessage bean) {
        // Null messages and messages without content are dropped before anything is posted to the
        // main thread.
        if (bean != null) {
            if (bean.getContent() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                // Rows are refreshed only when the system is switched on with a non-empty mode; a
                // message may leave the switch null.
                if (!TextUtils.isEmpty(bean.getContent().mode) && Boolean.TRUE.equals(bean.getContent().systemSwitch)) {
                    customAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Subscribe
    public void onMessageEvent(ReportPropertyMessage reply) {
        // Each reported key updates at most the first row with that id. The value is set on the
        // caller's thread, and only the row rebind is posted to the main thread. Any exception,
        // such as requireActivity's IllegalStateException once the fragment is detached, is logged
        // and skips the rest of the report.
        try {
            if (deviceId.equals(reply.getDeviceId())) {
                if (reply.getProperties() != null) {
                    for (Map.Entry<String, Object> entry : reply.getProperties().entrySet()) {
                        for (int i = 0; i < list.size(); i++) {
                            PropertyMetadata propertyInfo = list.get(i);
                            if (entry.getKey().equals(propertyInfo.getId())) {
                                propertyInfo.setValue(entry.getValue());
                                // The loop index is copied to an effectively final local so the
                                // posted lambda can capture it.
                                int finalI = i;
                                requireActivity().runOnUiThread(() ->
                                        notifyDataSetChanged(listView, finalI));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.e("onMessageEvent ReportPropertyMessage failure, exception->", e);
        }
    }

    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply reply) {
        // Same per-row update as the report handler, here for the properties in a write reply.
        try {
            if (deviceId.equals(reply.getDeviceId())) {
                if (reply.getProperties() != null) {
                    for (Map.Entry<String, Object> entry : reply.getProperties().entrySet()) {
                        for (int i = 0; i < list.size(); i++) {
                            PropertyMetadata metadata = list.get(i);
                            if (entry.getKey().equals(metadata.getId())) {
                                metadata.setValue(entry.getValue());
                                int finalI = i;
                                requireActivity().runOnUiThread(() ->
                                        notifyDataSetChanged(listView, finalI));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.e("onMessageEvent ReportPropertyMessage failure, exception->", e);
        }
    }

    //刷新单个item
    public void notifyDataSetChanged(ListView listView, int position) {
        // 第一个可见的位置
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // 最后一个可见的位置
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // 在看见范围内才更新，不可见的滑动后自动会调用getView方法更新
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            // 获取指定位置view对象
            View view = listView.getChildAt(position - firstVisiblePosition);
            // Rebinds the visible row's existing view in place, so there is no full list refresh.
            // Hidden rows are rebound by getView when scrolled into view.
            listView.getAdapter().getView(position, view, listView);
        }
    }

    /**
     * Sums each adapter entry's measured height, including the footer because the adapter is the
     * footer-wrapping one, plus one divider per gap. For example, two rows and a footer of 60 px
     * each with 1 px dividers give 180 + 2 = 182 px.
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

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}
