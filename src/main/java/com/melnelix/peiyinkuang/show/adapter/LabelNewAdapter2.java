package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.model.LabelNewEntity;

import java.util.List;

/**
 * Type and label grid of the album material screen: the rows of LabelNewAdapter, and a tap
 * reports the row's position to the OnIntClickListener.
 */
public class LabelNewAdapter2 extends LabelNewAdapter {

    private OnIntClickListener listener;

    public LabelNewAdapter2(Context context, List<LabelNewEntity> labels) {
        super(context, labels);
    }

    public void setListener(OnIntClickListener listener) {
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
