/*
 * Binds chip maps to text rows whose look comes from whether their id is in a caller-owned Set.
 * Taps add or remove the id in that set, capped at MAX_SELECT, and redraw this adapter. Other
 * adapters sharing the same set show the change only when they next bind. The set must be
 * non-null, as both binding and taps use it.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Meet-planet filter chips (timbres or interests, "id" and "name"). A tap toggles the chip's id in
 * the set shared by all the popup's lists; at most two ids can be chosen.
 */
public class MeetPlanetScreenRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * The cap counts ids across every list sharing the set, not per list.
     */
    private static final int MAX_SELECT = 2;
    private Set<String> selectedIds;

    public MeetPlanetScreenRcvAdapter(Context context, List<Map<String, Object>> list, Set<String> selectedIds) {
        super(context, list);
        this.selectedIds = selectedIds;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_textview_wrap_gray);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        BaseTextViewHolder holder = (BaseTextViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // A missing id becomes "", so all chips without ids share that one entry in the set.
        String id = map.get("id") == null ? "" : map.get("id").toString();
        String name = map.get("name") == null ? "" : map.get("name").toString();
        holder.textView.setText(name);
        showSelected(holder, selectedIds.contains(id));
        holder.rootView.setOnClickListener(v -> {
            // Deselecting is checked first, so a chip already chosen can always be removed even
            // when the cap is reached.
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
            } else if (selectedIds.size() >= MAX_SELECT) {
                ToastUtil.showToast("最多选择两个");
                return;
            } else {
                selectedIds.add(id);
            }
            notifyDataSetChanged();
        });
    }

    /**
     * Both color and background are set in each branch, so a recycled chip never keeps the other
     * state's style.
     */
    private void showSelected(BaseTextViewHolder holder, boolean selected) {
        if (selected) {
            holder.textView.setTextColor(getContext().getResources().getColor(R.color.white));
            holder.textView.setBackgroundResource(R.drawable.bg_radius50_mainblue);
        } else {
            holder.textView.setTextColor(getContext().getResources().getColor(R.color.gray_9294A0));
            holder.textView.setBackgroundResource(R.drawable.bg_radius50_gray_f5f6fa);
        }
    }
}
