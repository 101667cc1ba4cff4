/*
 * Shows template thumbnails with a single-choice marker. selectedPosition is the only selection
 * state: a tap stores the tapped data index, redraws every row so the old marker hides and the new
 * one shows, then reports the path and index. clearSelection resets it to -1 and redraws, and rows
 * read their marker visibility from that field at bind time.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * Background templates of the share poster. A tap selects the template (its marker shows) and
 * reports its "templatePath" and data index; clearSelection() deselects all.
 */
public class DubShareBgSelectAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnStringIntClickListener selectListener;
    /**
     * -1 means none selected; it matches no row index, so all markers are hidden.
     */
    private int selectedPosition = -1;

    public DubShareBgSelectAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    public void setOnItemSelectListener(OnStringIntClickListener selectListener) {
        this.selectListener = selectListener;
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_material_cover_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String path = map.get("templatePath") == null ? "" : map.get("templatePath").toString();
        // The stored relative path is appended to the media host prefix; a missing path loads just
        // the prefix.
        GlobalUtil.imageLoad(holder.picView, "https://media.example" + path);
        // INVISIBLE rather than GONE keeps the row's layout size the same whether or not it is
        // selected.
        holder.selectView.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // The index is the one captured at bind time. The selection is set before the listener
            // runs, so the listener sees the row already marked.
            selectedPosition = position;
            notifyDataSetChanged();
            if (selectListener != null) selectListener.onClick(path, position);
        });
    }

    public static class ViewHolder extends BaseViewHolder {
        public ImageView picView;
        public ImageView selectView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            picView = itemView.findViewById(R.id.iv_pic);
            selectView = itemView.findViewById(R.id.iv_select);
        }
    }
}
