/*
 * Shows search conditions in a grid, reusing SearchLabelAdapter's row holder and the shared
 * text-item layout. The caller supplies the list of entities and can later swap it with
 * setConditions, which redraws the grid. Each bind reads an entity's names and its select flag to
 * set the text and the colour. A tap only reports the position to the ItemClickListener; the
 * adapter never changes select itself, so the caller must update the entities and redraw to move
 * the highlight.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.SearchConditionEntity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;

import java.util.ArrayList;

/**
 * Search condition grid (album, single video, combined material ...). The selected condition is
 * blue; a tap reports the row's position to the ItemClickListener.
 */
public class SearchConditionAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied; a null list counts as an empty grid in getCount.
     */
    private ArrayList<SearchConditionEntity> conditions;
    /**
     * May stay null, in which case taps are ignored.
     */
    private ItemClickListener listener;

    public SearchConditionAdapter(Context context, ArrayList<SearchConditionEntity> conditions) {
        this.context = context;
        this.conditions = conditions;
    }

    public void setConditions(ArrayList<SearchConditionEntity> conditions) {
        this.conditions = conditions;
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return conditions == null ? 0 : conditions.size();
    }

    @Override
    public Object getItem(int position) {
        return conditions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchLabelAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_textview_item_list, null);
            holder = new SearchLabelAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchLabelAdapter.ViewHolder) convertView.getTag();
        }
        SearchConditionEntity c = conditions.get(position);
        // The first non-empty of special name, order name and level name is shown.
        String name = c.getSpecialName();
        if (name == null || "".equals(name)) name = c.getOrderName();
        if (name == null || "".equals(name)) name = c.getLevelName();
        holder.nameText.setText(name == null ? "" : name);
        // The colour is set on both branches because a recycled row may still carry the colour of
        // the condition it showed before.
        if (c.isSelect()) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.black_000832));
        }
        // The click handler is set again on every bind, so a recycled row reports its current
        // position and not the one it was first built for.
        convertView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(position);
        });
        return convertView;
    }
}
