/*
 * BaseAdapter for a grid of GridItem cells. Each cell is inflated once from layoutId, reused with
 * its ViewHolder stored as the tag, and filled with the item's title and content. The list is held
 * by reference, and setGridData swaps it without notifying the grid, so a redraw needs
 * notifyDataSetChanged.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.ral.R;

import java.util.List;

/**
 * Cells show a title and a content text; each cell's tag is its ViewHolder.
 */
public class GridViewAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutId;
    /**
     * Held by reference, not copied, so edits to the caller's list show on the next redraw.
     */
    private List<GridItem> gridData;

    public GridViewAdapter(Context context, int layoutId, List<GridItem> gridData) {
        this.context = context;
        this.layoutId = layoutId;
        this.gridData = gridData;
    }

    public void setGridData(List<GridItem> gridData) {
        // Does not call notifyDataSetChanged, so the grid keeps showing the old cells until the
        // caller triggers a redraw.
        this.gridData = gridData;
    }

    @Override
    public int getCount() {
        return gridData.size();
    }

    @Override
    public GridItem getItem(int position) {
        return gridData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // layoutId must contain grid_title_tv and grid_content_tv; otherwise the holder's views
        // are null and setText fails.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.grid_title_tv);
            holder.contentView = convertView.findViewById(R.id.grid_content_tv);
            convertView.setTag(holder);
        } else {
            // A recycled cell already carries its holder, so the view lookups are skipped.
            holder = (ViewHolder) convertView.getTag();
        }
        GridItem item = gridData.get(position);
        holder.titleView.setText(item.getTitle());
        holder.contentView.setText(item.getContent());
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView contentView;
    }
}
