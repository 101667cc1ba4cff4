package com.melnelix.peiyinkuang.dynamic.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.joooonho.SelectableRoundedImageView;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

public class DynamicPublicGridRcvAdapter extends RcvBaseAdapter<ImageItem> {
    /**
     * Read in onCreateBaseViewHolder, so a change applies only to holders created afterwards.
     */
    private int imageSize;
    private OnIntClickListener addClickListener;
    private OnIntClickListener itemClickListener;

    public DynamicPublicGridRcvAdapter() {
        super(null);
    }

    /** Side of each square tile, in pixels. */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public void setAddClickListener(OnIntClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Keeps at most 4 images; an "add photo" tile follows while there are fewer
    @Override
    public int getItemCount() {
        int size = 0;
        if (mData != null) {
            // Counting also trims the list: entries past the fourth are removed from mData.
            // Examples: 2 images give 3 items with the add tile at position 2; 4 give 4; 6 are cut
            // to 4 and give 4; null data gives 1.
            if (mData.size() > 4)
                mData.subList(4, mData.size()).clear();
            size = mData.size();
        }
        return size < 4 ? size + 1 : size;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_image_view, imageSize);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A position equal to the image count is the add tile; with null data the add tile is the
        // only item.
        if (mData == null || position == mData.size()) {
            viewHolder.imageView.setImageResource(R.mipmap.icon_dynamic_add_photo);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addClickListener != null) {
                        // The reported position equals the current image count.
                        addClickListener.onClick(position);
                    }
                }
            });
        } else {
            ImageItem imageItem = mData.get(position);
            GlobalUtil.imageLoad(viewHolder.imageView, "file://" + imageItem.path);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            });
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        View itemView;
        SelectableRoundedImageView imageView;

        /**
         * Height is the tile side from imageSize and goes to BaseViewHolder; onInitializeView
         * reads it as height.
         */
        public ViewHolder(ViewGroup parent, int layoutId, int height) {
            super(parent, layoutId, height);
        }

        @Override
        public void onInitializeView(View rootView) {
            itemView = rootView;
            imageView = rootView.findViewById(R.id.iv_img);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Both sides come from one value, so the tile is square; an imageSize of 200 gives a
            // 200×200 image.
            params.height = params.width = height;
            imageView.setLayoutParams(params);
        }
    }
}
