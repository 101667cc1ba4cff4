/*
 * Shows timbre names as colored text chips and reports a tapped chip's id, name and color string
 * to an OnTripleStringClickListener. Each row map supplies timberName, timberId and color. Taps do
 * nothing while listener is null.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnTripleStringClickListener;

import java.util.List;
import java.util.Map;

public class UserTimbreRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnTripleStringClickListener listener;

    public UserTimbreRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_user_timebre_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        BaseTextViewHolder holder = (BaseTextViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String timberName = (map.get("timberName") == null ? "" : map.get("timberName").toString());
        String timberId = (map.get("timberId") == null ? "" : map.get("timberId").toString());
        // A missing color falls back to a light gray hex value. A string that Color.parseColor
        // cannot read throws IllegalArgumentException during binding.
        String color = (map.get("color") == null ? "#D3D5DB" : map.get("color").toString());


        holder.textView.setText(timberName);
        holder.textView.setBackgroundColor(Color.parseColor(color));
        // The click passes the same color string used for the background, so the listener gets the
        // fallback when the map had none.
        holder.rootView.setOnClickListener(v -> {
            onTimbreClick(timberId, timberName, color, v);
        });
    }

    /**
     * Forwards the three values as the row had them at bind time.
     */
    private void onTimbreClick(String timberId, String timberName, String color, View v) {
        if (listener != null){
            listener.onClick(timberId, timberName, color);
        }
    }
}
