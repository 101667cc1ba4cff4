/*
 * Binds scene entries, each a map read by key, into fixed-height cells that show a name over a
 * remote image, and opens the theme list for a scene when its cell is tapped.
 * onCreateBaseViewHolder inflates item_scene_type, and ViewHolder.onInitializeView finds the views
 * and sizes the cell once per holder. onBindBaseViewHolder then fills the text, image and click
 * target for each position from mData.
 */
package com.melnelix.peiyinkuang.speak.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.speak.activity.ThemeTypeActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.List;
import java.util.Map;

/**
 * 随便说说—>场景类型
 */

public class SceneTypeAdapter extends RcvBaseAdapter<Map<String,Object>> {
    public SceneTypeAdapter(Context context) {
        super(context);
    }

    /**
     * Supplies the initial list of maps; each map must carry sceneName and filePath, while sceneId
     * may be absent.
     */
    public SceneTypeAdapter(Context context, List<Map<String,Object>> datas) {
        super(context, datas);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_scene_type);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String,Object> bean = mData.get(position);
        viewHolder.nameText.setText(bean.get("sceneName").toString());
        // filePath holds a path that is joined to the fixed host prefix below to form the image
        // URL.
        String url = bean.get("filePath").toString();//url
        // A missing sceneId becomes an empty string, and that empty id is still passed on when the
        // cell is tapped.
        String sceneId = bean.get("sceneId") == null ? "" : bean.get("sceneId").toString();
        GlobalUtil.imageLoad(viewHolder.bgImage, "https://cdn.example" + url);

        // The lambda captures this position's sceneId, so a recycled holder gets a fresh listener
        // on every bind.
        viewHolder.itemLayout.setOnClickListener(view -> openThemeType(sceneId, view));
    }

    /**
     * 打开主题分类
     */
    private void openThemeType(String sceneId, View view) {
        // Starts ThemeTypeActivity from the adapter's context, using the intent that its newIntent
        // factory builds for the scene id.
        getContext().startActivity(ThemeTypeActivity.newIntent(getContext(), sceneId));
    }

    public static class ViewHolder extends BaseViewHolder {
        public View itemLayout;
        public SelectableRoundedImageView bgImage;//图片
        public TextView nameText;//内容

        public ViewHolder(ViewGroup parent, int itemLayoutId) {
            super(parent, itemLayoutId);
        }

        @Override
        public void onInitializeView(View convertView) {
            itemLayout = convertView;
            bgImage = itemLayout.findViewById(R.id.iv_bg);
            nameText = itemLayout.findViewById(R.id.tv);
            //计算条目高度，并设置
            int screenWidth = ScreenUtils.getScreenWidth();
            int padd = DensityUtil.dip2px(itemLayout.getContext(), 38);
            // The cell height is the screen width minus 38 dp, divided by 3.11 and truncated. On a
            // 1080 px screen where 38 dp is 114 px, this gives 966 / 3.11 = 310.6, so 310 px; it
            // runs once per holder, not on each bind.
            int width = (int) ((screenWidth - padd) / 3.11f);
            LayoutUtils.setLayoutHeight(itemLayout, width);
        }

    }
}
