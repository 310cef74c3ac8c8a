/*
 * Shows air-quality readings as a grid of tiles, one per AirQualityBean, each with an icon, value,
 * unit and name. setList swaps in a new list and redraws. onBindViewHolder passes the bean for
 * each position to the holder's refreshUi. refreshUi picks the icon from the bean's key and tidies
 * the value text.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.ral.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class AirQualityAdapter extends BaseViewAdapter {
    /**
     * Stays null until setList is first called. getItemCount reports 0 until then, so no row is
     * bound against a null list.
     */
    private List<AirQualityBean> list;

    public AirQualityAdapter(Context context) {
        super(context);
    }

    public void setList(List<AirQualityBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.airquality_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class AirQualityViewHolder extends BaseViewHolder {
        ImageView ap_img;
        TextView airquality_tv;
        TextView airquality_unit_tv;
        TextView airquality_title_tv;

        public AirQualityViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
            super(context, viewAdapter, itemView);
            // Fixes each tile's height to BaseActivity.getViewWidth(175), so the layout's own
            // height is overridden.
            itemView.getLayoutParams().height = BaseActivity.getViewWidth(175);

            ap_img = (ImageView) getView(itemView, R.id.ap_img);
            airquality_tv = (TextView) getView(itemView, R.id.airquality_tv);
            airquality_unit_tv = (TextView) getView(itemView, R.id.airquality_unit_tv);
            airquality_title_tv = (TextView) getView(itemView, R.id.airquality_title_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean data) {
            super.refreshUi(position, data);
            AirQualityBean aqb = (AirQualityBean) data;
            // Any key not matched below, including unknown ones, keeps this temperature icon. The
            // switch needs a non-null key, because switching on a null String throws
            // NullPointerException.
            int id = R.mipmap.ico_aqi_temperature;
            switch (aqb.key) {
                case "PM25":
                    id = R.mipmap.ico_aqi_pm25;
                    break;
                case "tvocCon":
                case "tvocLevel":
                    id = R.mipmap.ico_aqi_tvoclevel;
                    break;
                case "humidity":
                    id = R.mipmap.ico_aqi_humidity;
                    break;
                case "co2":
                    id = R.mipmap.ico_aqi_co2;
                    break;
            }
            Glide.with(context).load(id).into(ap_img);
            // A whole-number reading loses its trailing ".0", for example "25.0" becomes "25",
            // while "25.5" is shown unchanged.
            airquality_tv.setText(aqb.value.endsWith(".0") ? aqb.value.replace(".0", "") : aqb.value);
            airquality_unit_tv.setText(aqb.unit);
            airquality_title_tv.setText(aqb.name);
        }
    }
}
