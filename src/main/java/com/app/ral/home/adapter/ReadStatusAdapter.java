/*
 * Lists name and value pairs from PropertyBaseBean objects in a ListView-style adapter. The count
 * and each row come from the list given to the constructor, not from ArrayAdapter's own storage.
 * getView reuses or inflates a row and always refills its two text fields.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.devlib.models.PropertyBaseBean;
import com.app.ral.R;

import java.util.List;

public class ReadStatusAdapter extends ArrayAdapter<PropertyBaseBean> {
    /**
     * Passed in at construction and read directly by getCount and getView, because the superclass
     * is built without it.
     */
    private final List<PropertyBaseBean> objects;

    @Override
    public int getCount() {
        return objects.size();
    }

    public ReadStatusAdapter(Context context, int resource, List<PropertyBaseBean> objects) {
        super(context, resource);
        this.objects = objects;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end gets an empty placeholder View instead of throwing.
        if (position >= objects.size()) return new View(getContext());
        PropertyBaseBean propertyBaseBean = objects.get(position);
        View rootView = convertView;
        if (rootView == null) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.readstatus_item, null);
            rootView.setTag(propertyBaseBean);
        }
        // Runs for both fresh and recycled views, so a reused row shows the current bean.
        resetData(rootView, propertyBaseBean);
        return rootView;
    }

    private void resetData(View rootView, PropertyBaseBean data) {
        TextView tv_title = rootView.findViewById(R.id.title_tv);
        TextView tv_value = rootView.findViewById(R.id.property_value_tv);
        tv_title.setText(" " + data.name);
        // Joins value and unit with no separator, for example "45" and "%" give "45%".
        tv_value.setText(data.value + data.unit);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
