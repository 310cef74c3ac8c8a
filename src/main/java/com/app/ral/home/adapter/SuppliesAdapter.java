/*
 * Lists supply items (RLProductInfo.RLCon) with a name, a remaining-amount progress bar and
 * number, and a maintenance date. The adapter holds the list it was given and binds each entry
 * through the holder's typed refreshUi. The progress bar's scale is fixed at 100 when each holder
 * is created.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.ral.R;
import com.app.ral.views.SuppliesProgressView;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SuppliesAdapter extends BaseViewAdapter {

    /**
     * Counting and binding read this list as given, so any later change to it must be followed by
     * a notify call to show.
     */
    final ArrayList<RLProductInfo.RLCon> datas;

    public SuppliesAdapter(Context context, ArrayList<RLProductInfo.RLCon> datas) {
        super(context);
        this.datas = datas;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.supplies_item, parent, false);
        return new SuppliesViewHolder(context, this, view);
    }

    /**
     * The cast holds because onCreateViewHolder only creates SuppliesViewHolder. The typed
     * refreshUi(RLCon) is used instead of the base refreshUi(position, bean).
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        ((SuppliesViewHolder) holder).refreshUi(datas.get(position));
    }


    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class SuppliesViewHolder extends BaseViewHolder {

        TextView titleView, detailView, dateView;
        SuppliesProgressView suppliesProgressView;

        public SuppliesViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
            super(context, viewAdapter, itemView);
            titleView = itemView.findViewById(R.id.title_tv);
            detailView = itemView.findViewById(R.id.rp_tv);
            dateView = itemView.findViewById(R.id.date_tv);
            suppliesProgressView = itemView.findViewById(R.id.spv);
            // Progress is measured out of 100, so getRp values are drawn on a 0–100 scale.
            suppliesProgressView.setMaxCount(100);
        }

        public void refreshUi(RLProductInfo.RLCon data) {
            // getRp's value goes through its string form into BigDecimal, and intValue drops any
            // fraction, for example 87.6 becomes 87. A string BigDecimal cannot parse throws
            // NumberFormatException.
            suppliesProgressView.setCurrentCount(new BigDecimal(String.valueOf(data.getRp())).intValue());
            detailView.setText(String.valueOf(new BigDecimal(String.valueOf(data.getRp())).intValue()));
            titleView.setText(data.getName());

            // The date is shown after a fixed label exactly as getMaintDate returns it.
            dateView.setText("维保时间：" + data.getMaintDate());
        }
    }
}
