package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.show.model.LabelEntity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;

import java.util.List;

/**
 * Label grid of the tag search screens: the rows of SearchLabelAdapter, and a tap reports the
 * row's position to the ItemClickListener.
 */
public class LabelAdapter extends SearchLabelAdapter {

    private ItemClickListener listener;

    public LabelAdapter(Context context, List<LabelEntity> labels) {
        super(context, labels);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onClick(position);
        });
        return view;
    }
}
