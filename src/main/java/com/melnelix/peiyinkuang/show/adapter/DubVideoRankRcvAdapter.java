/*
 * Binds rank maps into rows of head, name and a rank label taken from the list position, so the
 * data must already be sorted best first. The tap handler chooses at tap time between the optional
 * listener and opening UserDubVideoDetailActivity directly. This lets a host intercept the tap
 * without changing the row.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * Horizontal rank of the best dubs of one video ("sales" of a detail reply), in rank order: the
 * dubber's head, name and rank number. A tap reports the row's dubId to the listener, or opens
 * that dub's detail when no listener is set.
 */
public class DubVideoRankRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnStringClickListener listener;

    /**
     * Takes a raw List and casts it; each element is expected to be a Map with String keys.
     */
    public DubVideoRankRcvAdapter(Context context, List list) {
        super(context, (List<Map<String, Object>>) list);
    }

    /**
     * Setting a listener replaces the default navigation; passing null restores it.
     */
    public void setListener(OnStringClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_user_fans_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // Missing keys become "", so a row without a dubId still binds and passes "" on a tap.
        String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        holder.userNameText.setText(userName);
        // The label counts from one: index 0 shows "NO.1" and index 4 shows "NO.5".
        holder.rankText.setText(String.format("NO.%d", position + 1));
        GlobalUtil.imageLoad(holder.headImage, "https://media.example" + headPicture);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(dubId);
            } else {
                // Uses the adapter's context to start the activity, with the intent built by
                // newIntent from the dubId.
                getContext().startActivity(UserDubVideoDetailActivity.newIntent(getContext(), dubId));
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder {
        public CircleImageView headImage;
        public TextView rankText;
        public TextView userNameText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            headImage = itemView.findViewById(R.id.iv_user_head);
            // The rank label sits in the view with id tag in item_user_fans_list.
            rankText = itemView.findViewById(R.id.tag);
            userNameText = itemView.findViewById(R.id.tv_user_name);
        }
    }
}
