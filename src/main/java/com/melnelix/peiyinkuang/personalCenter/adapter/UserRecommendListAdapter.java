/*
 * Shows a user's audit-tracked recommendations in a RecyclerView, either of other users or of dub
 * works, chosen once by the type given to the constructor. onCreateViewHolder picks the layout and
 * holder class from that type, and onBindViewHolder casts the holder to match and fills it from a
 * Map record. Both kinds show the recommendation time and an audit tag (passed, under review, or
 * not passed with a reason). A tap on a row opens the user's home page or the dub's detail page.
 * Rows come from setItems, which replaces the list, or addItems, which appends to it.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserRecommendListAdapter extends RecyclerView.Adapter {
    /**
     * 1 means user rows and 0 means dub rows. Any other value inflates the user layout, but
     * onBindViewHolder fills only types 0 and 1, so such rows stay unbound.
     */
    private int listType = 0;
    private Context context;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;

    public UserRecommendListAdapter(Context context, int type) {
        this.context = context;
        this.listType = type;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list object itself, which addItems then appends to, and redraws every row.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list, creating one if none exists, and announces only the new range.
     * With 10 rows and 5 new items, the old count 10 is taken before addAll and rows 10 to 14 are
     * reported as inserted. The items argument must not be null.
     */
    public void addItems(List<Map<String, Object>> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        int itemSize = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(itemSize, items.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All rows share one view type, so this choice depends only on listType and not on
        // position.
        if (listType == 1) {
            View v = inflater.inflate(R.layout.item_user_master_command_list, parent, false);
            return new MasterViewHolder(v);
        } else if (listType == 0) {
            View v = inflater.inflate(R.layout.item_user_dub_commandlist, parent, false);
            return new DubViewHolder(v);
        }
        View v = inflater.inflate(R.layout.item_user_master_command_list, parent, false);
        return new MasterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        // Missing fields fall back to defaults. auditStatus becomes 1 (under review), createTime
        // becomes 0, and sex becomes "1". The int and long casts need the map values to be boxed
        // Integer and Long.
        String userId = item.get("userId") == null ? "" : item.get("userId").toString();
        String userName = item.get("userName") == null ? "" : item.get("userName").toString();
        String sign = item.get("signature") == null ? "" : item.get("signature").toString();
        String desc = item.get("rejectDesc") == null ? "" : item.get("rejectDesc").toString();
        int status = item.get("auditStatus") == null ? 1 : (int) item.get("auditStatus");
        long time = item.get("createTime") == null ? 0 : (long) item.get("createTime");
        String sex = item.get("sex") == null ? "1" : item.get("sex").toString();

        if (listType == 1) {
            // Image paths are relative, so a fixed media host prefix is added before loading. A
            // missing path loads just the prefix.
            String headPic = item.get("headPicture") == null ? "" : item.get("headPicture").toString();
            String levelIcon = item.get("levelIcon") == null ? "" : item.get("levelIcon").toString();

            MasterViewHolder holder1 = (MasterViewHolder) holder;
            GlobalUtil.imageLoad(holder1.headImage, "https://media.dubbing.example" + headPic);
            GlobalUtil.imageLoad(holder1.levelIcon, "https://media.dubbing.example" + levelIcon);
            holder1.userName.setText(userName);
            holder1.signature.setText(sign);

            // "1", which is also the default when sex is missing, shows the girl icon. Any other
            // value shows the boy icon.
            if (sex.equals("1")) {
                GeneralUtils.drawableRight(holder1.userName, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(holder1.userName, R.mipmap.icon_sex_boy_big);
            }

            holder1.timeText.setText("推荐时间：" + DateUtil.longToString(time, "yyyy-MM-dd HH:mm"));
            // 0 means passed and hides the description. 1 means under review and shows a fixed
            // notice. Every other value means not passed and shows rejectDesc after a label.
            if (status == 0) {
                holder1.statusTag.setText("已通过");
                holder1.statusTag.setBackground(context.getResources().getDrawable(R.drawable.bg_radius50_green_36cc95));
                holder1.descText.setVisibility(View.GONE);
            } else if (status == 1) {
                holder1.statusTag.setText("审核中");
                holder1.statusTag.setBackground(context.getResources().getDrawable(R.drawable.bg_radius50_yellow_ff9f43));
                holder1.descText.setText("正在审核中，审核结果请留意系统通知");
                holder1.descText.setVisibility(View.VISIBLE);
            } else {
                holder1.statusTag.setText("未通过");
                holder1.statusTag.setBackground(context.getResources().getDrawable(R.drawable.bg_radius50_red_ff4954));
                holder1.descText.setText("未通过原因：" + desc);
                holder1.descText.setVisibility(View.VISIBLE);
            }
            // Opens the recommended user's home page, passing that user's id along with the id of
            // the current user from SettingUtil.
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(OtherPeopleHomePageActivity.createIntent(context, userId, SettingUtil.getUserInfo(context).getUserId()));
                }
            });
        } else if (listType == 0) {
            // The dub row reads its own cover, title, author and counts. The counts default to "0"
            // so the text never goes empty.
            DubViewHolder holder2 = (DubViewHolder) holder;
            String cover = item.get("coverPath") == null ? "" : item.get("coverPath").toString();
            String title = item.get("videoName") == null ? "" : item.get("videoName").toString();
            String author = item.get("userName") == null ? "" : item.get("userName").toString();
            String fav = item.get("praiseCount") == null ? "0" : item.get("praiseCount").toString();
            String comment = item.get("commentCount") == null ? "0" : item.get("commentCount").toString();
            String dubId = item.get("dubId") == null ? "" : item.get("dubId").toString();

            GlobalUtil.imageLoad(holder2.coverImage, "https://media.dubbing.example" + cover);
            holder2.titleText.setText(title);
            // The author's name is followed by a suffix meaning "'s work".
            holder2.authorText.setText(author + "的作品");

            holder2.timeText.setText("推荐时间：" + DateUtil.longToString(time, "yyyy-MM-dd HH:mm"));
            holder2.commentCountText.setText(comment);
            holder2.likeCountText.setText(fav);
            // Same three-way audit mapping as the user rows, written to this holder's tag and
            // description views.
            if (status == 0) {
                holder2.tagText.setText("已通过");
                holder2.tagText.setBackground(context.getResources().getDrawable(R.drawable.bg_radius50_green_36cc95));
                holder2.descText.setVisibility(View.GONE);
            } else if (status == 1) {
                holder2.tagText.setText("审核中");
                holder2.tagText.setBackground(context.getResources().getDrawable(R.drawable.bg_radius50_yellow_ff9f43));
                holder2.descText.setText("正在审核中，审核结果请留意系统通知");
                holder2.descText.setVisibility(View.VISIBLE);
            } else {
                holder2.tagText.setText("未通过");
                holder2.tagText.setBackground(context.getResources().getDrawable(R.drawable.bg_radius50_red_ff4954));
                holder2.descText.setText("未通过原因：" + desc);
                holder2.descText.setVisibility(View.VISIBLE);
            }
            // Opens the dub's detail page by dubId. A missing id passes an empty string.
            holder2.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(UserDubVideoDetailActivity.newIntent(context, dubId));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Holds the user-row views, looked up once when the holder is created.
     */
    public static class MasterViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public CircleImageView headImage;
        public ImageView levelIcon;
        public TextView userName;
        public TextView signature;
        public TextView statusTag;
        public RelativeLayout userLayout;
        public TextView timeText;
        public TextView descText;

        public MasterViewHolder(@NonNull View view) {
            super(view);
            this.rootView = view;
            headImage = view.findViewById(R.id.iv_head_pic);
            levelIcon = view.findViewById(R.id.iv_level);
            userName = view.findViewById(R.id.tv_user_name);
            signature = view.findViewById(R.id.tv_user_sign);
            statusTag = view.findViewById(R.id.tv_tag);
            timeText = view.findViewById(R.id.tv_time);
            userLayout = view.findViewById(R.id.rl_user);
            descText = view.findViewById(R.id.tv_desc);
        }
    }

    /**
     * Holds the dub-row views. Its layout uses the id iv for the cover image.
     */
    public static class DubViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public SelectableRoundedImageView coverImage;
        public TextView titleText;
        public TextView authorText;
        public TextView tagText;
        public TextView timeText;
        public TextView commentCountText;
        public TextView likeCountText;
        public TextView descText;

        public DubViewHolder(@NonNull View view) {
            super(view);
            this.rootView = view;
            coverImage = view.findViewById(R.id.iv);
            titleText = view.findViewById(R.id.tv_name);
            authorText = view.findViewById(R.id.tv_dub_author);
            tagText = view.findViewById(R.id.tv_tag);
            likeCountText = view.findViewById(R.id.tv_like_count);
            commentCountText = view.findViewById(R.id.tv_comment_count);
            timeText = view.findViewById(R.id.tv_time);
            descText = view.findViewById(R.id.tv_desc);
        }
    }
}
