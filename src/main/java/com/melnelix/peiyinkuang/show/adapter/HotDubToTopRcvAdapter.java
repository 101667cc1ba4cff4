/*
 * Binds hot dub maps into cover-and-name rows, reusing AuditDubWorksRcvAdapter.ViewHolder with the
 * item_audit_hot_dub layout. A pinned dub is shown by prefixing its name. The tap only forwards
 * the data index, leaving the lookup and the preview to the listener.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * Hot dubs that can be pinned: cover and name, a pinned one marked. A tap reports the data index
 * to the listener (which opens the preview).
 */
public class HotDubToTopRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnIntClickListener listener;

    public HotDubToTopRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    public void setOnItemClickListener(OnIntClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new AuditDubWorksRcvAdapter.ViewHolder(parent, R.layout.item_audit_hot_dub);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        AuditDubWorksRcvAdapter.ViewHolder holder = (AuditDubWorksRcvAdapter.ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        // A missing isTop counts as not pinned; a present value is read as a Boolean.
        boolean isTop = map.get("isTop") != null && (boolean) map.get("isTop");
        // The prefix is rebuilt from the map on every bind, so a recycled row never keeps it from
        // an earlier dub.
        holder.videoNameText.setText(isTop ? "[置顶] " + videoName : videoName);
        GlobalUtil.imageLoad(holder.coverImage, "https://media.example" + coverPath);
        holder.itemView.setOnClickListener(v -> {
            // The index is the one captured at bind time; with no listener set the tap does
            // nothing.
            if (listener != null) listener.onClick(position);
        });
    }
}
