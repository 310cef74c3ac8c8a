/*
 * ArrayAdapter of enum choices shown by name. The row whose value equals focus is drawn in the
 * highlight colour and every other row in the normal colour; setFocus changes that value and
 * redraws the list.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.ral.R;

import java.util.List;

/**
 * Enum choices; the row holding the focus value is highlighted and each row's tag is its item.
 */
public class SmartHomeEnumAdapter extends ArrayAdapter<SmartHomeEnumAdapter.EnumDataMode> {
    /**
     * Null until setFocus is called, and no row is highlighted while it is null.
     */
    private String focus;

    public SmartHomeEnumAdapter(Context context, int resource, List<EnumDataMode> objects) {
        // resource is passed to ArrayAdapter, but getView inflates enum_item itself.
        super(context, resource, objects);
    }

    public void setFocus(String value) {
        focus = value;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reused rows get their colour set on every call, so a row recycled from the highlighted
        // one does not keep the highlight.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.enum_item, parent, false);
        EnumDataMode item = getItem(position);
        TextView nameTv = view.findViewById(R.id.enum_name_tv);
        nameTv.setText(item.name);
        // A null item value never matches, so it is never highlighted, even when focus is also
        // null.
        boolean focused = item.value != null && item.value.equals(focus);
        nameTv.setTextColor(focused ? Color.parseColor("#1C62F7") : Color.parseColor("#242C38"));
        // The tag lets a click handler get the EnumDataMode straight from the row view.
        view.setTag(item);
        return view;
    }

    public static class EnumDataMode {
        public String name;
        public String value;
    }
}
