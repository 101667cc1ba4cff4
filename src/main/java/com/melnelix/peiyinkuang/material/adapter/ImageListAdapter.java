/*
 * Shows a list of local image files, loading each path as a file URI into a thumbnail whose width
 * is a fifth of the screen after 30 dp is taken off each side.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.List;

/**
 * 图 片 列 表
 */
public class ImageListAdapter extends RcvBaseAdapter<String> {
    public ImageListAdapter(Context context, List<String> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_image_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        String path = mData.get(position);
        GlobalUtil.imageLoadNoDefault(viewHolder.imageView,"file://"+path);
    }

    public static class ViewHolder extends BaseViewHolder{
        public ImageView imageView;
        public ViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            imageView = itemView.findViewById(R.id.iv_img);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Example: on a 1080-pixel screen where dip2px(30) gives 90, the width is (1080 - 180)
            // / 5 = 180 pixels; integer division drops any remainder.
            int width = (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(imageView.getContext(),30) * 2) / 5;
            layoutParams.width = width;
            imageView.setLayoutParams(layoutParams);
        }
    }
}
