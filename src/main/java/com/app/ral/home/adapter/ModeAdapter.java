/*
 * Shows the fixed list of operating modes from RalConstData as tiles, with at most one marked ON.
 * selectModeIndex is shared state: every row's colours, text and background come from comparing it
 * with that row's position. A tap either applies at once or after a confirmation dialog, then
 * calls LocalControl to change the mode, updates selectModeIndex and redraws every row.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

public class ModeAdapter extends BaseViewAdapter {

    /**
     * -1 means no mode is on. Any other value is a position in MODE_TITLES, MODE_KEYS and both
     * icon arrays.
     */
    private int selectModeIndex = -1;

    public ModeAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ModeViewHolder(context, this, View.inflate(context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed, because each row's content comes from RalConstData by position alone.
        holder.refreshUi(position, null);
    }

    public void setSelectModeIndex(int selectModeIndex) {
        this.selectModeIndex = selectModeIndex;
        notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return selectModeIndex;
    }

    @Override
    public int getItemCount() {
        return RalConstData.MODE_TITLES.size();
    }

    class ModeViewHolder extends BaseViewHolder {
        View list_item;
        TextView modetitle_tv, modestatus_tv;

        public ModeViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
            super(context, viewAdapter, itemView);
            list_item = getView(itemView, R.id.list_item);
            modetitle_tv = (TextView) getView(itemView, R.id.modetitle_tv);
            modestatus_tv = (TextView) getView(itemView, R.id.modestatus_tv);
            list_item.getLayoutParams().width = BaseActivity.getViewWidth(250);
            // The height is 250 * 0.9, truncated to 225, passed through getViewHeight, while the
            // width uses getViewWidth(250).
            list_item.getLayoutParams().height = BaseActivity.getViewHeight((int) (250 * 0.9));
        }

        @Override
        public void refreshUi(int position, BaseBean data) {
            super.refreshUi(position, data);
            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modetitle_tv.setTextColor(selectModeIndex == position ? Color.WHITE : Color.parseColor("#242C38"));
            modestatus_tv.setText(selectModeIndex == position ? "ON" : "OFF");
            modestatus_tv.setTextColor(selectModeIndex == position ? Color.WHITE : Color.parseColor("#242C38"));
            // Indexes both icon arrays by position, so each needs at least MODE_TITLES.size()
            // entries.
            list_item.setBackgroundResource(selectModeIndex == position ? RalConstData.MODE_FOCUS_ICONS[position] : RalConstData.MODE_ICONS[position]);

            list_item.setOnClickListener(v -> {
                // With nothing on, the tap turns the mode on without asking. Once a mode is on,
                // turning it off or switching needs confirmation.
                if (selectModeIndex == -1) {
                    changeSwitch(position);
                } else {
                    changeSwitchConfirm(position);
                }
            });
        }

        private void changeSwitchConfirm(final int position) {
            // Tapping the active mode asks whether to shut the system down. Tapping another asks
            // whether to switch to that mode, named from MODE_TITLES.
            new ConfirmDialog(context).setContent(selectModeIndex == position ? "确认关闭系统吗？" : "是否切换到" + RalConstData.MODE_TITLES.get(position) + "模式").setClickListener(new ConfirmDialog.OnClickListener() {
                @Override
                public void onRightClick() {
                    changeSwitch(position);
                }

                @Override
                public void onLeftClick() {

                }
            }).show();
        }

        private void changeSwitch(final int position) {
            // Runs before selectModeIndex changes, so the comparison uses the old value. It passes
            // true to turn on a different mode and false when the active mode is tapped again.
            LocalControl.getInstance().changeMode(selectModeIndex != position, RalConstData.MODE_KEYS.get(position));
            //切换选中的模式并刷新视图
            if (selectModeIndex == position) {
                selectModeIndex = -1;
            } else {
                selectModeIndex = position;
            }

            // Redraws every row, not just this one, so the previously highlighted tile also
            // returns to OFF.
            notifyDataSetChanged();
        }
    }
}
