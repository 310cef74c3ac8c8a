/*
 * Dialog for choosing a start and an end time of day, with two panes: a detail pane showing the
 * start and end labels, and a time pane with hour and minute pickers. Tapping a label loads its
 * "HH:mm" text into the pickers and switches to the time pane. The right button then writes the
 * picked time back into that label and returns to the detail pane. Pressed while the detail pane
 * shows, the right button dismisses the dialog and hands both label texts to the listener.
 * isSelectStart carries the chosen label from the label click to the right button.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.forward.androids.views.StringScrollPicker;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

public class RuntimeDialog extends Dialog {

    private View titleLayout;
    private TextView title_tv;
    private StringScrollPicker hourPic, minPic;

    private String left;
    private String right;

    private TextView start, end;

    private String stime, etime;
    private View runtime_detail, runtime_time, runtime_title_layout;
    /**
     * True after the start label was tapped and false after the end label, so the right button
     * knows which label receives the picked time.
     */
    private boolean isSelectStart;

    public RuntimeDialog setStime(String stime) {
        this.stime = stime;
        return this;
    }

    public RuntimeDialog setEtime(String etime) {
        this.etime = etime;
        return this;
    }

    /**
     * Touches the label views, so it only works after onCreate has created them; a null argument
     * leaves that time unchanged.
     */
    public void updateContent(String stime, String etime) {
        if (stime != null) {
            this.stime = stime;
            start.setText(stime);
        }
        if (etime != null) {
            this.etime = etime;
            end.setText(etime);
        }
    }


    public RuntimeDialog(Context context) {
        super(context, R.style.DialogStyle);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runtime_dialog);


        // Dialog width is the screen width held in App.width minus 65dp, converted to pixels.
        findViewById(R.id.dialog_main).getLayoutParams().width = App.width - Utils.dip2px(getContext(), 65);
        TextView right_tv = findViewById(R.id.right_tv);
        start = findViewById(R.id.start_tv);
        end = findViewById(R.id.end_tv);
        runtime_detail = findViewById(R.id.runtime_detail_layout);
        runtime_time = findViewById(R.id.runtime_time_layout);
        titleLayout = findViewById(R.id.title_layout);
        title_tv = findViewById(R.id.se_title);
        hourPic = findViewById(R.id.view_hour);
        minPic = findViewById(R.id.view_min);
        runtime_title_layout = findViewById(R.id.runtime_title_layout);

        right_tv.setVisibility(View.VISIBLE);
        // Without a right text the button keeps the text from the layout.
        if (!TextUtils.isEmpty(right)) {
            right_tv.setText(right);
        }


        right_tv.setOnClickListener(v -> {
            // A visible detail pane means the button acts as confirm; otherwise the time pane is
            // open and the button commits the picker value.
            if (runtime_detail.getVisibility() == View.VISIBLE) {
                RuntimeDialog.this.dismiss();
                if (clickListener != null) {
                    clickListener.onRightClick(start.getText().toString(), end.getText().toString());
                }
            } else {
                runtime_detail.setVisibility(View.VISIBLE);
                runtime_title_layout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                runtime_time.setVisibility(View.GONE);
                // For example, hour "09" and minute "05" give "09:05", the same zero-padded form a
                // later label tap splits and finds with indexOf.
                String value = String.valueOf(hourPic.getSelectedItem()) + ":" + String.valueOf(minPic.getSelectedItem());
                if (isSelectStart) {
                    start.setText(value);
                } else {
                    end.setText(value);
                }
            }

        });

        start.setOnClickListener(v -> {
            // "08:30" splits into "08" and "30", whose positions in the padded picker lists select
            // the matching rows.
            String[] time = start.getText().toString().split(":");
            hourPic.setSelectedPosition(hourPic.getData().indexOf(time[0]));
            minPic.setSelectedPosition(minPic.getData().indexOf(time[1]));
            isSelectStart = true;
            title_tv.setText("开始时间");
            runtime_detail.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            runtime_time.setVisibility(View.VISIBLE);
            runtime_title_layout.setVisibility(View.GONE);
        });
        end.setOnClickListener(v -> {
            String[] time = end.getText().toString().split(":");
            hourPic.setSelectedPosition(hourPic.getData().indexOf(time[0]));
            minPic.setSelectedPosition(minPic.getData().indexOf(time[1]));
            isSelectStart = false;
            title_tv.setText("结束时间");
            runtime_detail.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            runtime_time.setVisibility(View.VISIBLE);
            runtime_title_layout.setVisibility(View.GONE);
        });

        // Filling the picker data after the click listeners are set works because the listeners
        // only read it when a label is tapped.
        List<String> hourData = new ArrayList<>();
        List<String> minData = new ArrayList<>();


        for (int i = 0; i < 24; i++) {
            // Pads single digits, so 7 becomes "07"; hours run "00" to "23" and minutes "00" to
            // "59".
            if (i < 10) {
                hourData.add("0" + i);
            } else {
                hourData.add(String.valueOf(i));
            }
        }
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minData.add("0" + i);
            } else {
                minData.add(String.valueOf(i));
            }
        }

        hourPic.setData(hourData);
        minPic.setData(minData);


        // Times given through setStime or setEtime before the dialog was shown are applied here,
        // once the labels exist.
        if (this.stime != null) {
            start.setText(stime);
        }
        if (this.etime != null) {
            end.setText(etime);
        }
        hourPic.setOnSelectedListener((scrollPickerView, position) -> Log.i("select hour->", String.valueOf(scrollPickerView.getSelectedItem())));
        minPic.setOnSelectedListener((scrollPickerView, position) -> Log.i("select min->", String.valueOf(scrollPickerView.getSelectedItem())));
    }

    public RuntimeDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public RuntimeDialog setRight(String right) {
        this.right = right;
        return this;
    }

    /**
     * Optional; when null, confirming just dismisses the dialog.
     */
    private OnClickListener clickListener;


    public RuntimeDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Receives the start and end label texts when confirm is pressed on the detail pane.
     */
    public interface OnClickListener {
        void onRightClick(String startTime, String endTime);
    }
}
