/*
 * Shows a list of dubbing works with an optional header view at adapter position 0. When a header
 * is set, every data row shifts down by one: getItemCount adds one, getItemViewType returns 0 for
 * position 0, and onBindViewHolder subtracts one before reading dataList. Each work row shows a
 * cover at a height computed once in the constructor, plus the author's name, avatar, level icon,
 * signature, a gender icon and a combine tag. Tapping the avatar opens the author's home page, and
 * tapping elsewhere on the row opens the work's detail screen.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class UserNewDubListRcvAdapter extends RecyclerView.Adapter {

    private List<Map<String, Object>> dataList;
    private Context context;
    /**
     * Cover height in pixels. It stays fixed for the adapter's life and is applied to each holder
     * when the holder is created.
     */
    private int itemImageHeight = 0;

    private View headerView;

    public UserNewDubListRcvAdapter(Context context, List dataList){
        this.context = context;
        this.dataList = dataList;
        // Cover height is half the screen width minus 12dp, divided by 1.8. For example, 1080px at
        // density 3 gives 540 - 36 = 504, and 504 / 1.8 = 280px. The halving is integer division,
        // and the field holds the display width until the last line.
        itemImageHeight = DensityUtil.getDisplayWidth(context);
        int itemPadding = DensityUtil.dip2px(context, 12.0F);
        double imgW = (itemImageHeight / 2) - itemPadding;
        itemImageHeight = (int) (imgW / 1.8);//1.8 为宽高比
    }

    /**
     * Stores the header and notifies an insertion at 0, which matches the extra row getItemCount
     * now counts.
     */
    public void setHeaderView(View view){
        this.headerView = view;
        notifyItemInserted(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 becomes a header holder only while a header view is set. Type 1 inflates a work
        // row with the precomputed cover height.
        if (headerView != null && viewType == 0) return new HeaderViewHolder(headerView);
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_user_new_dub_list , parent , false);
            return new DubItemViewHolder(view, itemImageHeight);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            return;
        } else if (holder instanceof DubItemViewHolder) {
            // With a header, adapter position 3 reads dataList index 2; without one the position
            // is used as is.
            bindDubItem((DubItemViewHolder) holder, (headerView != null) ? position - 1 : position);
        }
    }

    @Override
    public int getItemCount() {
        if (dataList != null) {
            // A null dataList yields 0 rows, even if a header is set.
            int headerCount = (headerView != null) ? 1 : 0;
            return headerCount + dataList.size();
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Without a header every position is a work row.
        if (headerView == null) return 1;
        return (position == 0) ? 0 : 1;
    }

    private void bindDubItem(DubItemViewHolder holder, int position) {
        Map<String, Object> map = dataList.get(position);
        String userName = (map.get("userName") == null ? "" : map.get("userName").toString());
        String headPicture = (map.get("headPicture") == null ? "" : map.get("headPicture").toString());
        String coverPath = (map.get("coverPath") == null ? "" : map.get("coverPath").toString());
        String dubId = (map.get("dubId") == null ? "" : map.get("dubId").toString());// 作品id
        // The author's id comes from createId; the avatar click below passes it on as the profile
        // to open.
        String userId = (map.get("createId") == null ? "" : map.get("createId").toString());// 用户id
        String videoName = (map.get("videoName") == null ? "" : map.get("videoName").toString());
        // joinIden is read as the combine flag, and only the exact value "0" shows the combine
        // tag; a missing key becomes "" and hides it.
        String combinePlay = (map.get("joinIden") == null ? "" : map.get("joinIden").toString());
        String levelIcon = (map.get("levelIcon") == null ? "" : map.get("levelIcon").toString());
        String signature = (map.get("signature") == null ? "" : map.get("signature").toString());
        // A missing sex defaults to "1", which selects the girl icon below; any value other than
        // "1" selects the boy icon.
        String sex = (map.get("sex") == null ? "1" : map.get("sex").toString());
        holder.videoNameText.setText(videoName);
        holder.userNameText.setText(userName);
        // All three images are paths appended to the media host prefix, and the cover and avatar
        // use different GlobalUtil loader methods.
        GlobalUtil.imageLoadWithDisplayer(holder.photoImage, "https://media.example" + coverPath);
        GlobalUtil.imageLoadNoDisplay(holder.headImage, "https://media.example" + headPicture);// 加载头像
        GlobalUtil.imageLoad(holder.levelIcon, "https://media.example" + levelIcon);
        // Both branches set visibility, so a recycled holder never keeps the previous row's
        // signature state.
        if (TextUtils.isEmpty(signature)){
            holder.signatureText.setVisibility(View.GONE);
        } else {
            holder.signatureText.setText(signature);
            holder.signatureText.setVisibility(View.VISIBLE);
        }
        // Visibility is set in both branches for the same recycling reason.
        if("0".equals(combinePlay)){
            holder.combineText.setVisibility(View.VISIBLE);
        }else {
            holder.combineText.setVisibility(View.GONE);
        }
        if (sex.equals("1")) {//性别图标
            // setCompoundDrawables draws with the drawable's own bounds, so setBounds must come
            // first or the icon has no size; the icon goes to the right of the name.
            Drawable drawableR = context.getResources().getDrawable(R.mipmap.icon_sex_girl);
            drawableR.setBounds(0, 0, drawableR.getMinimumWidth(), drawableR.getMinimumHeight());
            holder.userNameText.setCompoundDrawables(null, null, drawableR, null);
        } else {
            Drawable drawableR = context.getResources().getDrawable(R.mipmap.icon_sex_boy);
            drawableR.setBounds(0, 0, drawableR.getMinimumWidth(), drawableR.getMinimumHeight());
            holder.userNameText.setCompoundDrawables(null, null, drawableR, null);
        }

        //点击头像进入个人主页
        holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is the signed-in user's id, read from the user info that
                // SettingUtil stores.
                context.startActivity(OtherPeopleHomePageActivity.createIntent(context,
                        userId , SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId()));
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen for the work named by dubId, which was captured from
                // this row's map at bind time.
                context.startActivity(UserDubVideoDetailActivity.newIntent(context, dubId));
            }
        });
    }

    private static class DubItemViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public SelectableRoundedImageView photoImage;
        public ImageView levelIcon;
        public CircleImageView headImage;
        public TextView videoNameText;
        public TextView userNameText;
        public TextView signatureText;
        public TextView combineText;
        public DubItemViewHolder(View itemView, int imageHeight) {
            super(itemView);
            this.itemView = itemView;
            photoImage = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_photo);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
            headImage = (CircleImageView) itemView.findViewById(R.id.iv_head_pic);
            videoNameText = (TextView) itemView.findViewById(R.id.tv_video_name);
            userNameText = (TextView) itemView.findViewById(R.id.tv_user_name);
            signatureText = (TextView) itemView.findViewById(R.id.tv_user_sign);
            combineText = (TextView) itemView.findViewById(R.id.iv_combine);

            // Replaces the cover height from the XML with the computed value, so every row's cover
            // has the same height; the width stays as the layout defines it.
            ViewGroup.LayoutParams layoutParams = photoImage.getLayoutParams();
            layoutParams.height = imageHeight;
            photoImage.setLayoutParams(layoutParams);

        }
    }

    /**
     * Wraps the caller's header view unchanged; onBindViewHolder returns early for it.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
