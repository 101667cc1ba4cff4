/*
 * Binds map rows to gray wrap text chips through RcvBaseAdapter, reading them from the base's
 * mData. Each bind pulls "bedeckId" and "bedeckName", shows the name and installs a click handler
 * that passes both values and the row position to the single OnDecorateSelectListener. The three
 * setter names all store into that one field, so whichever was called last wins.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Decorations (the part a timbre plays, "bedeckId" and "bedeckName") to combine with a chosen
 * timbre. A tap reports the decoration's id, name and data index.
 */
public class VideoDetailRulerTimbreDecorateRcvAdapter extends RcvBaseAdapter<Map> {

    public interface OnDecorateSelectListener {
        void onSelect(String bedeckId, String bedeckName, int position);
    }

    private OnDecorateSelectListener listener;

    public VideoDetailRulerTimbreDecorateRcvAdapter(Context context, List<? extends Map> list) {
        // The wildcard list is cast unchecked to List<Map> for the base class; this is sound here
        // because elements are only read as raw maps.
        super(context, (List<Map>) list);
    }

    public void setOnDecorateSelectListener(OnDecorateSelectListener listener) {
        this.listener = listener;
    }

    public void setOnDecorateClickListener(OnDecorateSelectListener listener) {
        setOnDecorateSelectListener(listener);
    }

    public void setOnItemClickListener(OnDecorateSelectListener listener) {
        setOnDecorateSelectListener(listener);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_textview_wrap_gray);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        BaseTextViewHolder holder = (BaseTextViewHolder) baseHolder;
        Map map = mData.get(position);
        // A missing key becomes "", so the listener never receives null; a non-string value goes
        // through toString, so an Integer 7 becomes "7".
        String bedeckId = map.get("bedeckId") == null ? "" : map.get("bedeckId").toString();
        String bedeckName = map.get("bedeckName") == null ? "" : map.get("bedeckName").toString();
        holder.textView.setText(bedeckName);
        holder.rootView.setOnClickListener(v -> {
            // The id, name and position are captured when the row is bound; with no listener set,
            // a tap does nothing.
            if (listener != null) listener.onSelect(bedeckId, bedeckName, position);
        });
    }
}
