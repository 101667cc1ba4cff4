/*
 * Shows local cover images in a list where one item at a time is marked selected, starting with
 * the first. Tapping an item's select icon moves the mark, and getSelectedPosition reports where
 * it is.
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
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.List;

public class MaterialCoverSelectedAdapter extends RcvBaseAdapter<String> {
    /**
     * Index into mData of the marked cover; it is 0 even before any tap.
     */
    private int selectedPosition = 0;
    public MaterialCoverSelectedAdapter(Context context, List<String> mData) {
        super(context, mData);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_material_cover_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.selectIcon.setSelected(selectedPosition == position);
        String path = mData.get(position);
        GlobalUtil.imageLoadNoLoadingPic(viewHolder.coverImage,"file://"+path);
        // Only the select icon responds to taps, and the position passed is the one at bind time.
        viewHolder.selectIcon.setOnClickListener(v -> onItemSelected(position, v));
    }

    private void onItemSelected(int position, View v) {
        if (selectedPosition == position)
            return;
        int oldPosition = selectedPosition;
        selectedPosition = position;
        // Both rows are refreshed so the old mark is cleared and the new one drawn; notifying only
        // the new row would leave two marks.
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public ImageView coverImage;
        public ImageView selectIcon;
        public ViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            coverImage = itemView.findViewById(R.id.iv_pic);
            selectIcon = rootView.findViewById(R.id.iv_select);
            // Only the height is applied, at 0.5625 of a quarter of the screen less 20 dp.
            // Example: screen 1080 pixels, dip2px(20) at 60, width (1080 - 60) / 4 = 255, height
            // 255 * 0.5625 = 143.4, cut to 143.
            int width = (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(rootView.getContext(), 20)) / 4;
            int height = (int) (width * 0.5625f);
            LayoutUtils.setLayoutHeight(coverImage, height);
        }
    }
}
