/*
 * Shows local image files between two spacer items, one before the first image and one after the
 * last, so the list always has two more items than paths. Spacers use the empty-view layout and
 * are half the screen width less 46 dp wide. Images get a fixed width of 89 pixels.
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
public class ImageListAdapter2 extends RcvBaseAdapter<String> {
    public ImageListAdapter2(Context context, List<String> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes from getItemViewType for the first and last positions.
        if (viewType == 0){
            return new ViewHolder2(parent, R.layout.item_empty_view);
        }
        return new ViewHolder(parent, R.layout.item_image_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof ViewHolder2)
            return;
        ViewHolder viewHolder = (ViewHolder) holder;
        // The index is shifted by one for the leading spacer: with three paths, positions 1 to 3
        // map to indices 0 to 2, and positions 0 and 4 are spacers.
        String path = mData.get(position - 1);
        GlobalUtil.imageLoadNoDefault(viewHolder.imageView,"file://"+path);
    }

    @Override
    public int getItemCount() {
        // A null list still yields the two spacers.
        return mData != null ? mData.size() + 2 : 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == getItemCount() - 1)
            return 0;
        return 1;
    }

    public static class ViewHolder2 extends BaseViewHolder{

        public View emptyView;

        public ViewHolder2(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            emptyView = itemView.findViewById(R.id.v);
            ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
            int width = (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(emptyView.getContext(),46));
            // Example: with a 1080-pixel screen and dip2px(46) at 138, each spacer is (1080 - 138)
            // / 2 = 471 pixels wide.
            layoutParams.width = width / 2;
            emptyView.setLayoutParams(layoutParams);

        }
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
            // Layout params are in pixels, so this width does not scale with screen density.
            layoutParams.width = 89;
            imageView.setLayoutParams(layoutParams);
        }
    }
}
