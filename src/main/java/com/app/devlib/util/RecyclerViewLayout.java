/*
 * Helpers that give a RecyclerView either a vertical grid or a horizontal list layout manager,
 * replacing any manager it had.
 */
package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewLayout {

    /**
     * spanCount is the number of columns in a vertical grid; GridLayoutManager rejects a count
     * below 1.
     */
    public static void setRecyclerViewGrid(Context context, RecyclerView recyclerView, int spanCount) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    public static void setRecyclerViewHorizontal(Context context, RecyclerView recyclerView) {
        // false keeps items running from start to end rather than reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }
}
