/*
 * Row holder base that keeps a Context for subclasses; refreshUi is the per-row binding hook and
 * does nothing here.
 */
package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected Context context;

    public BaseViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
        super(itemView);
        this.context = context;
    }

    /**
     * Searches whichever view is passed in, not necessarily this holder's itemView, and returns
     * null when no child has the id.
     */
    public View getView(View itemView, int id) {
        return itemView.findViewById(id);
    }

    /** Binds one row; subclasses fill their views. */
    public void refreshUi(int position, BaseBean data) {
    }
}
