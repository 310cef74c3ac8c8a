/*
 * Base for RecyclerView adapters whose rows use BaseViewHolder; it keeps the caller's Context in a
 * protected field for subclasses, which supply the row holders and the binding.
 */
package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context context;

    public BaseViewAdapter(Context context) {
        this.context = context;
    }
}
