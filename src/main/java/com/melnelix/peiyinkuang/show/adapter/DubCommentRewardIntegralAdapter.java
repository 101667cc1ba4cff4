/*
 * Offers a single-choice list of reward amounts, showing each map's count as text, and reports the
 * chosen count through getSelectedCount. The selection starts at the first item and moves when
 * another row is tapped.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;
import java.util.Map;

public class DubCommentRewardIntegralAdapter extends RcvBaseAdapter<Map<String,Object>> {

    /**
     * Index into mData of the chosen row. getSelectedCount reads this index directly, so the list
     * must not be empty when it is called.
     */
    private int selectedPosition = 0;

    public DubCommentRewardIntegralAdapter(Context context,List<Map<String,Object>> list) {
        super(context,list);
    }

    /**
     * Falls back to "10" when the selected map has no count. For example, a list whose maps lack
     * that key yields "10" for the default first row.
     */
    public String getSelectedCount(){
        return mData.get(selectedPosition).get("count") == null ? "10" : mData.get(selectedPosition).get("count").toString();
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_reward_integral_select);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        BaseTextViewHolder h = (BaseTextViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        String count = map.get("count") == null ? "" : map.get("count").toString();
        h.textView.setText(count);
        h.rootView.setSelected(selectedPosition == position);
        h.rootView.setOnClickListener(view -> selectPosition(position,view));
    }

    /**
     * Tapping the row that is already chosen does nothing. Otherwise the full refresh rebinds
     * every row, so the old row loses its selected state and the new row gains it.
     */
    private void selectPosition(int position, View view) {
        if (position == selectedPosition){
            return;
        }
        selectedPosition = position;
        notifyDataSetChanged();
    }

}
