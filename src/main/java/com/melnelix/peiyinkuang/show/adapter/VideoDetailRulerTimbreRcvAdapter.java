/*
 * Binds map rows to gray wrap chips whose background is the timbre's colour, through
 * RcvBaseAdapter and its mData list. Each bind reads "timberId", "timberName" and "color", paints
 * the chip and installs a click handler that reports the three strings to the single
 * OnTimbreSelectListener. The three setter names all store into that one field, so the last call
 * wins.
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

/**
 * Timbres to choose for a role: each chip shows "timberName" on its "color" ("#RRGGBB"). A tap
 * reports the timbre's id, name and colour.
 */
public class VideoDetailRulerTimbreRcvAdapter extends RcvBaseAdapter<Map> {

    public interface OnTimbreSelectListener {
        void onSelect(String timberId, String timberName, String color);
    }

    private OnTimbreSelectListener listener;

    public VideoDetailRulerTimbreRcvAdapter(Context context, List<? extends Map> list) {
        super(context, (List<Map>) list);
    }

    public void setOnTimbreSelectListener(OnTimbreSelectListener listener) {
        this.listener = listener;
    }

    public void setOnTimbreClickListener(OnTimbreSelectListener listener) {
        setOnTimbreSelectListener(listener);
    }

    public void setOnItemClickListener(OnTimbreSelectListener listener) {
        setOnTimbreSelectListener(listener);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_textview_wrap_gray);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        BaseTextViewHolder holder = (BaseTextViewHolder) baseHolder;
        Map map = mData.get(position);
        String timberId = map.get("timberId") == null ? "" : map.get("timberId").toString();
        String timberName = map.get("timberName") == null ? "" : map.get("timberName").toString();
        // A missing colour defaults to the same light gray that serves as the parse fallback
        // below.
        String color = map.get("color") == null ? "#D1D2D8" : map.get("color").toString();
        holder.textView.setText(timberName);
        // Color.parseColor throws IllegalArgumentException on text it cannot read, such as
        // "#12345" with five digits. The chip then falls back to gray, but the tap still reports
        // the original string.
        try {
            holder.textView.setBackgroundColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            holder.textView.setBackgroundColor(Color.parseColor("#D1D2D8"));
        }
        holder.rootView.setOnClickListener(v -> {
            // The values are captured when the row is bound; with no listener set, the tap does
            // nothing.
            if (listener != null) listener.onSelect(timberId, timberName, color);
        });
    }
}
