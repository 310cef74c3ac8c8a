/*
 * Shows the supplies list in a horizontal RecyclerView. onViewCreated registers with the event bus
 * and fills datas from LocalControl. Each OthersType event reloads the whole list on the main
 * thread, and onDestroyView unregisters.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.home.adapter.SuppliesAdapter;
import com.app.ral.utils.LocalControl;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.others.OthersType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;

import java.util.ArrayList;

public class SuppliesDetailFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Passed to SuppliesAdapter once, so it is cleared and refilled in place and never replaced.
     */
    private final ArrayList<RLProductInfo.RLCon> datas = new ArrayList<>();
    private SuppliesAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is tied to the view: it is undone in onDestroyView, so each new view
        // registers again.
        EventBusUtil.register(this);
        datas.clear();
        datas.addAll(LocalControl.getInstance().getSupplies());
        recyclerView = getView(R.id.supplies_rv);
        RecyclerViewLayout.setRecyclerViewHorizontal(getActivity(), recyclerView);
        recyclerView.setAdapter(adapter = new SuppliesAdapter(getActivity(), datas));
    }

    @Override
    public int getContentView() {
        return R.layout.supplies_detail_layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Any exception from unregistering is swallowed so view teardown carries on.
            EventBusUtil.unregister(this);
        } catch (Exception e) {
        }
    }

    @Subscribe
    public void onMessageEvent(OthersType reply) {
        XLog.i("supplies onMessageEvent reply->" + reply);
        // The list is rebuilt in full from LocalControl on every event, whatever the event
        // carries, on the main thread, where the adapter reads it.
        requireActivity().runOnUiThread(() -> {
            datas.clear();
            datas.addAll(LocalControl.getInstance().getSupplies());
            adapter.notifyDataSetChanged();
        });
    }
}
