package com.melnelix.peiyinkuang.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder that inflates its own layout (or takes one inflated by the caller) and looks up its views
 * in onInitializeView().
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /** The height given to the (parent, layoutId, height) constructor, set before onInitializeView. */
    protected int height;

    public BaseViewHolder(View itemView) {
        super(itemView);
        onInitializeView(itemView);
    }

    public BaseViewHolder(ViewGroup parent, int layoutId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        onInitializeView(itemView);
    }

    public BaseViewHolder(ViewGroup parent, int layoutId, int height) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        this.height = height;
        onInitializeView(itemView);
    }

    /** Looks up the item's views. */
    public abstract void onInitializeView(View itemView);
}
