/*
 * Binds recommendation maps into work rows in two steps. First MyViewHolder.setData fills the
 * name, dubber and cover and wires the tap to UserDubVideoDetailActivity; then the adapter sets
 * the play and praise counts. A count is formatted through TextUtil.intFormatFloat when its value
 * is a number; any other value, or a missing one, shows "0".
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

/**
 * Dub works recommended by other users (and past hosts' works): cover, name, dubber, play and
 * praise counts. A tap opens the dub's detail.
 */
public class NetFriendRecommendAdapter extends RcvBaseAdapter<Map<Object, Object>> {

    public NetFriendRecommendAdapter(Context context, List<Map<Object, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(parent, R.layout.item_net_friend_rcd_works);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        MyViewHolder holder = (MyViewHolder) baseHolder;
        // The raw Map matches setData's String-keyed parameter; the list's Object keys are
        // expected to be strings.
        Map map = mData.get(position);
        holder.setData(map);
        Object playCount = map.get("playCount");
        Object praiseCount = map.get("praiseCount");
        // A number of any boxed type is truncated to int first, so a count parsed as 12.0 gives 12
        // before formatting.
        holder.playCountText.setText(playCount instanceof Number ? TextUtil.intFormatFloat(((Number) playCount).intValue()) : "0");
        holder.praiseCountText.setText(praiseCount instanceof Number ? TextUtil.intFormatFloat(((Number) praiseCount).intValue()) : "0");
    }

    /**
     * Caches the views of item_net_friend_rcd_works; rootView is the item itself, so setData can
     * set its click handler.
     */
    public static class MyViewHolder extends BaseViewHolder {
        public View rootView;
        public TextView titleText;
        public ImageView coverImage;
        public TextView userNameText;
        public TextView playCountText;
        public TextView praiseCountText;

        public MyViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            titleText = itemView.findViewById(R.id.tv_title);
            coverImage = itemView.findViewById(R.id.iv_cover);
            userNameText = itemView.findViewById(R.id.tv_user_name);
            playCountText = itemView.findViewById(R.id.tv_play_count);
            praiseCountText = itemView.findViewById(R.id.tv_praise_count);
        }

        /**
         * Name, cover and dubber of the work; the row opens the dub's detail. The counts are left
         * to the adapter.
         */
        public void setData(Map<String, Object> map) {
            // Missing values become "", so a row still binds and the tap opens the detail with an
            // empty id.
            String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();
            String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
            String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
            String userName = map.get("userName") == null ? "" : map.get("userName").toString();
            titleText.setText(videoName);
            userNameText.setText(userName);
            // The cover loads from the media host prefix plus the stored relative path.
            GlobalUtil.imageLoad(coverImage, "https://media.example" + coverPath);
            // Uses the view's own context, so the holder does not need the adapter to start the
            // activity.
            rootView.setOnClickListener(v -> v.getContext().startActivity(
                    UserDubVideoDetailActivity.newIntent(v.getContext(), dubId)));
        }
    }
}
