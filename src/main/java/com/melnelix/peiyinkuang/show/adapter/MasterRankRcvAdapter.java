/*
 * Binds master maps through MasterDubRcvAdapter.bindMaster, then overwrites the name with a rank
 * prefix taken from the list index, so the data must already be in rank order. The follow listener
 * and the home-page tap behave as in MasterDubRcvAdapter.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;

import java.util.List;
import java.util.Map;

/**
 * Master rank grid, in rank order: the rows of MasterDubRcvAdapter with the rank number before
 * the name.
 */
public class MasterRankRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnStringIntClickListener followClickListener;

    public MasterRankRcvAdapter(Context context, List list) {
        // Casts a raw List; the elements are expected to be String-keyed maps.
        super(context, (List<Map<String, Object>>) list);
    }

    public void setOnFollowClickListener(OnStringIntClickListener followClickListener) {
        this.followClickListener = followClickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_search_user);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // Must run before the name is set below, because bindMaster writes the plain name into the
        // same view.
        MasterDubRcvAdapter.bindMaster(getContext(), holder, holder.tvFollow, map, position, followClickListener);
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        // The rank counts from one: index 0 with name "A" shows "1. A".
        holder.userNameText.setText(String.format("%d. %s", position + 1, userName));
    }

    public static class ViewHolder extends SearchRcvAdapter.UserViewHolder {
        public TextView tvFollow;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View rootView) {
            super.onInitializeView(rootView);
            // tvFollow is the inherited followText, handed to bindMaster as the follow button.
            tvFollow = followText;
        }
    }
}
