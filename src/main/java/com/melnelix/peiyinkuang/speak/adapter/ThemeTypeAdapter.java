/*
 * Lists the topics of a theme as cards with a remote image, a name tagged with its topic tag and a
 * listen count, and opens the topic screen on tap. Every map value is read with an empty-string
 * fallback, so no bind depends on a key being present. The tap handler reads the stored user id at
 * click time, not at bind time, so a login made after the list is drawn takes effect on the next
 * tap without rebinding. Card sizes are fixed once per holder in onInitializeView.
 */
package com.melnelix.peiyinkuang.speak.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.speak.activity.TopicTypeActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

/**
 * 主题分类
 */

public class ThemeTypeAdapter extends RcvBaseAdapter<Map<String,Object>> {
    public ThemeTypeAdapter(Context context, List<Map<String,Object>> datas) {
        super(context, datas);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_theme_type);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String,Object> map = mData.get(position);
        String url = map.get("filePath")==null?"":map.get("filePath").toString();//url
        String topicName = map.get("topicName")==null?"":map.get("topicName").toString();//主题名称
        String count=map.get("count")==null?"":map.get("count").toString();//听过的次数
        String topicTag=map.get("topicTag")==null?"":map.get("topicTag").toString();//主题标签


        // The click listener below captures topicId; when the key is absent, the empty string is
        // what gets passed on.
        String topicId = map.get("topicId")==null?"":map.get("topicId").toString();//主题id
        GlobalUtil.imageLoad(viewHolder.bgImage, "https://cdn.example" + url);
        // Renders as name(#tag): a topic "Travel" tagged "daily" shows "Travel(#daily)", and
        // missing values leave only "(#)".
        viewHolder.nameText.setText(topicName+"(#"+topicTag+")");
        // The count is shown as it is with the 次 suffix, so a missing count shows only the suffix.
        viewHolder.listenText.setText(count+"次");
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断是否登录
                String userId = SettingUtil.getUserId();
                // Null and empty user ids both count as logged out; the login popup is anchored to
                // the tapped card view.
                if (userId == null || "".equals(userId)){
                    ToastUtil.showToast("你还没有登录，请先登录~");
                    new LoginPopupWindow(getContext()).show(view);
                }else{
                    // Logged-in users go straight to TopicTypeActivity with this row's topic id.
                    getContext().startActivity(TopicTypeActivity.newIntent(getContext(), topicId));
                }
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder {
        public View itemLayout;
        public SelectableRoundedImageView bgImage;
        public TextView nameText;
        public TextView listenText;
        public FrameLayout contentFrame;

        public ViewHolder(ViewGroup parent, int itemLayoutId) {
            super(parent, itemLayoutId);
        }

        @Override
        public void onInitializeView(View convertView) {
            itemLayout = convertView;
            bgImage = itemLayout.findViewById(R.id.iv_bg);
            nameText = itemLayout.findViewById(R.id.tv);
            listenText = itemLayout.findViewById(R.id.tv_listen);
            contentFrame = itemLayout.findViewById(R.id.fl);
            //计算图片大小，并设置
            int screenWidth = ScreenUtils.getScreenWidth();
            int padd = DensityUtil.dip2px(itemLayout.getContext(), 28);
            // The image height is the screen width minus 28 dp, divided by 3.11 and truncated: a
            // 1080 px screen with 28 dp as 84 px gives 996 / 3.11 = 320.2, so 320 px.
            int width = (int) ((screenWidth - padd) / 3.11f);
            LayoutUtils.setLayoutHeight(bgImage, width);
            // The content frame is 20 dp taller than the image, e.g. 320 + 60 = 380 px where 20 dp
            // is 60 px.
            LayoutUtils.setLayoutHeight(contentFrame, width + DensityUtil.dip2px(itemLayout.getContext(), 20));
        }
    }
}
