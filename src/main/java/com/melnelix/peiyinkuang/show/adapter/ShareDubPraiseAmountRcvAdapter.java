/*
 * Shows the likes on a shared dub, one row per like with the liker's avatar, level icon, name,
 * like time and whether the like counted. onBindBaseViewHolder reads each row map, fills in
 * defaults for missing values, and sets the views that the ViewHolder looked up once in
 * onInitializeView.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class ShareDubPraiseAmountRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public ShareDubPraiseAmountRcvAdapter(Context mContext, List<Map<String, Object>> mData) {
        super(mContext, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Only one view type exists, so every holder is this ViewHolder and the cast in
        // onBindBaseViewHolder holds.
        return new ViewHolder(parent, R.layout.item_dub_share_praise);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        Map<String, Object> praiseMap = mData.get(position);

        // Missing strings become empty, so the image requests fall back to the bare media host.
        String picUrl = praiseMap.get("headPicture") == null ? "" : praiseMap.get("headPicture").toString();
        String levelImgUrl = praiseMap.get("levelIcon") == null ? "" : praiseMap.get("levelIcon").toString();
        String userName =praiseMap.get("userName") == null ? "" : praiseMap.get("userName").toString();
        String praiseState = praiseMap.get("validRecommend") != null ? praiseMap.get("validRecommend").toString() : "";
        // A missing createTime becomes 0 and still goes through the date formatter.
        long time = praiseMap.get("createTime") == null ? 0 : (long) praiseMap.get("createTime");

        GlobalUtil.imageLoad(viewHolder.head, "https://media.dubbing.example" + picUrl);
        GlobalUtil.imageLoadNoDefault(viewHolder.levelIcon, "https://media.dubbing.example" + levelImgUrl);
        viewHolder.userNameText.setText(userName);
        viewHolder.timeText.setText(DateUtil.longToString(time, "yyyy/MM/dd HH:mm"));

        // Only validRecommend "0" marks a like as valid, in green; any other value, including a
        // missing one, shows it as invalid in red. Text and color are both set on every bind, so a
        // recycled row never keeps the previous color.
        if("0".equals(praiseState)){
            viewHolder.stateText.setText("有效点赞");
            viewHolder.stateText.setTextColor(GeneralUtils.getColors(R.color.green_00b975));
        }else{
            viewHolder.stateText.setText("无效点赞");
            viewHolder.stateText.setTextColor(GeneralUtils.getColors(R.color.red_ff4954));
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;

        public SelectableRoundedImageView head;
        public ImageView levelIcon;
        public TextView userNameText;
        public TextView timeText;
        public TextView stateText;

        public ViewHolder(ViewGroup viewGroup, int layoutRes) {
            super(viewGroup, layoutRes);
        }

        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            head = (SelectableRoundedImageView)rootView.findViewById(R.id.iv_head_pic);
            levelIcon = (ImageView)this.rootView.findViewById(R.id.iv_level);
            userNameText = (TextView)this.rootView.findViewById(R.id.tv_user_name);
            timeText = (TextView)this.rootView.findViewById(R.id.tv_time);
            stateText = (TextView)this.rootView.findViewById(R.id.tv_state);
        }
    }
}
