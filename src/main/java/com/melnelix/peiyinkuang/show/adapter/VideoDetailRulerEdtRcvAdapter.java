/*
 * Shows timbre entries as colored text chips with no click handling. Each row map gives the label
 * under timber and the background color under color.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;
import java.util.Map;

public class VideoDetailRulerEdtRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public VideoDetailRulerEdtRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_ruler_edt_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        BaseTextViewHolder holder = (BaseTextViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String timber = (map.get("timber") == null ? "" : map.get("timber").toString());
        // A missing color falls back to a light gray hex value. Color.parseColor throws
        // IllegalArgumentException for a string it cannot read.
        String color = (map.get("color") == null ? "#D3D5DB" : map.get("color").toString());

        holder.textView.setText(timber);
        // The background is set on every bind, so recycled chips never keep another row's color.
        holder.textView.setBackgroundColor(Color.parseColor(color));
    }
}
