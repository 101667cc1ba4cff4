/*
 * Binds visit records, each a map of loosely typed fields, to rows with avatar, nickname, level
 * icon, text and time. Anonymous visitors get a fixed placeholder name and picture chosen by sex.
 * Named visitors get their own picture, level icon and a sex icon after the name. A colored dot
 * marks visits made today, and tapping a row opens the visitor's home page only for named visitors
 * with a known id.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 我的来访话语列表适配器
 */

public class MyVisitorAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public MyVisitorAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_myvisitor_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        // Each text field defaults to an empty string when its key is absent, so a partial record
        // still binds.
        String headPicture = "";  //个人头像
        if (map.containsKey("headPicture")) {
            headPicture = map.get("headPicture").toString();
        }
        String userName = "";  //昵称
        if (map.containsKey("userName")) {
            userName = map.get("userName").toString();
        }
        String context = "";  //话语
        if (map.containsKey("context")) {
            context = map.get("context").toString();
        }
        // A missing or null create_time becomes 0, which also makes the today check below false; a
        // present value must be a boxed Long for the cast to succeed.
        long createTime = map.get("create_time") == null ? 0 :  //创建时间
                (long) map.get("create_time");
        String createId = map.containsKey("create_id") ? map.get("create_id").toString() : "";  //用户id
        // The flag defaults to "0", so records without it are treated as named users.
        String hideIden = map.get("hideIden") == null ? "0" : map.get("hideIden").toString(); //1=匿名人，0=正常用户
        String levelIcon = map.get("levelIcon") == null ? "" : map.get("levelIcon").toString(); //等级头像
        // Any value other than "0", including an empty one, takes the female branch below.
        String sex = map.get("sex") == null ? "" : map.get("sex").toString(); //性别：0-男，其他-女


        viewHolder.contentView.setText(context);
        viewHolder.timeView.setText("" + DateUtil.parseDate(createTime));

        // The anonymous branch hides the level icon and clears the right-hand drawable because a
        // recycled holder may still carry a previous user's icons.
        if ("1".equals(hideIden)) {     //匿名
            if ("0".equals(sex)) {     //0-男
                viewHolder.nickNameView.setText("神秘先生");
                viewHolder.userPicView.setImageResource(R.mipmap.icon_mr_mystery);
            } else {
                viewHolder.nickNameView.setText("神秘女士");
                viewHolder.userPicView.setImageResource(R.mipmap.icon_mystery_lady);
            }

            viewHolder.levelIconView.setVisibility(View.GONE);
            GeneralUtils.drawableRight(viewHolder.nickNameView, null);
        } else {
            viewHolder.nickNameView.setText(userName);
            // Picture and level-icon paths are relative and are appended to a fixed media host
            // prefix before loading.
            GlobalUtil.imageLoadRoundPic(viewHolder.userPicView, "https://media.example" + headPicture);

            viewHolder.levelIconView.setVisibility(View.VISIBLE);
            GlobalUtil.imageLoadNoDefault(viewHolder.levelIconView, "https://media.example" + levelIcon);

            if ("0".equals(sex)) {     //0-男
                GeneralUtils.drawableRight(viewHolder.nickNameView, R.mipmap.icon_sex_boy_big);
            } else {
                GeneralUtils.drawableRight(viewHolder.nickNameView, R.mipmap.icon_sex_girl_big);
            }
        }

        // Compares the record time with the current time; a visit at 09:00 viewed at 18:00 the
        // same day gets a colored dot, and the same visit viewed the next morning gets the gray
        // one.
        boolean isSameDay = DateUtil.isSameDayOfMillis(new Date().getTime(), createTime);  //是否是今天
        if (isSameDay) {
            // Today's dot is red for anonymous men, pink for anonymous women and orange for every
            // named visitor.
            if ("1".equals(hideIden)) {     //匿名
                if ("0".equals(sex)) {
                    viewHolder.pointView.setBackgroundResource(R.drawable.bg_oval_red_ff4954);
                } else {
                    viewHolder.pointView.setBackgroundResource(R.drawable.bg_oval_mainpink);
                }
            } else {
                viewHolder.pointView.setBackgroundResource(R.drawable.bg_oval_orange_ff7d00);
            }
        } else {
            viewHolder.pointView.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
        }

        //点击话语
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous rows stay inert even when they carry an id; for others the intent
                // carries both the visitor's id and the signed-in user's id from settings.
                if (!TextUtils.isEmpty(createId) && "0".equals(hideIden)) {     //不为空，不匿名
                    getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), createId, SettingUtil.getUserId()));
                }
            }
        });
    }

    /**
     * 我的来访话语列表布局获取类
     */
    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public TextView pointView;
        public CircleImageView userPicView;
        public TextView nickNameView;
        public TextView contentView;
        public TextView timeView;
        public ImageView levelIconView;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        /**
         * Views are looked up once when the holder is created, so each bind only sets values.
         */
        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            pointView = (TextView) itemView.findViewById(R.id.v_point);
            userPicView = (CircleImageView) rootView.findViewById(R.id.iv_user_pic);
            nickNameView = (TextView) rootView.findViewById(R.id.tv_nickName);
            contentView = (TextView) rootView.findViewById(R.id.tv_content);
            timeView = (TextView) rootView.findViewById(R.id.tv_time);
            levelIconView = (ImageView) rootView.findViewById(R.id.iv_level);
        }
    }
}
