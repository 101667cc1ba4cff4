/*
 * Shows group members from maps as grid cells, each with an avatar, a name and a tag marking the
 * signed-in user. The current user's id is read once when the adapter is built. Every bind
 * compares the row's id with it. A tap on a cell with a non-empty id opens that user's home page.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class GroupTaskNotFinishAdapter extends RcvBaseAdapter<Map<String,Object>> {

    /**
     * Captured only in the constructor, so a later change of signed-in user is not reflected until
     * a new adapter is built.
     */
    private String currentUserId;
    public GroupTaskNotFinishAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
        currentUserId = SettingUtil.getUserId();
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent,R.layout.item_task_finish_gv);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseViewHolder, int position) {
        ViewHolder holder = (ViewHolder) baseViewHolder;
        Map<String, Object> data = mData.get(position);
        String imgUrl;
        String name;
        final String user_id;
        // A missing headPicture yields an empty path, so only the bare media prefix is passed to
        // the image loader.
        if (data.containsKey("headPicture")){
            imgUrl = data.get("headPicture").toString();
        }else {
            imgUrl = "";
        }
        if (data.containsKey("userName")){
            name = data.get("userName").toString();
        }else {
            name = "";
        }
        // The id comes from user_id, or from create_id when user_id is absent, and is empty when
        // both are missing.
        if (data.containsKey("user_id")){
            user_id = data.get("user_id").toString();
        }else {
            if (data.containsKey("create_id")){
                user_id = data.get("create_id").toString();
            }else {
                user_id = "";
            }
        }
        holder.nameText.setText(name);
        String img_url = "https://media.example" + imgUrl;
        GlobalUtil.imageLoad(holder.avatarImage,img_url);

        // Only the row whose id equals the stored current id shows the tag. An empty row id shows
        // it only if the stored id is also empty.
        if (user_id.equals(currentUserId)){
            holder.tagText.setVisibility(View.VISIBLE);
        }else {
            holder.tagText.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows without an id ignore taps.
                if (!TextUtils.isEmpty(user_id)) {
                    // Passes the user id read at tap time, not the one stored at construction.
                    getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(),user_id,SettingUtil.getUserId()));
                }
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder{
        public View rootView;
        public CircleImageView avatarImage;
        public TextView nameText,tagText,checkText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.rootView = itemView;
            avatarImage = (CircleImageView) itemView.findViewById(R.id.iv_user_pic);
            nameText = (TextView) rootView.findViewById(R.id.tv_nickName);
            tagText = (TextView) rootView.findViewById(R.id.tv_tag);
            checkText = (TextView) rootView.findViewById(R.id.tv_check);
            // Hidden when the view is created. Binding never shows it again.
            checkText.setVisibility(View.GONE);
        }
    }
}
