/*
 * Shows a list of images as square cells one third of the display wide, and on tap opens a preview
 * popup at the tapped image.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.joooonho.SelectableRoundedImageView;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.view.popupWind.ImagePreviewPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格图片adapter
 */
public class NineGridRcvAdapter extends RcvBaseAdapter<ImageItem> {
    /**
     * Computed once at construction, for example a 1080 pixel wide display gives 360 pixel cells.
     */
    private int imageSize;

    public NineGridRcvAdapter(Context context, List<ImageItem> data) {
        super(context, data);
        imageSize = DensityUtil.getDisplayWidth(getContext()) / 3;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(viewGroup, R.layout.item_image_view, imageSize);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // Holders of another type are left unbound.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            ImageItem itemBean = mData.get(position);
            GlobalUtil.imageLoad(viewHolder.image, itemBean.path);

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup gets a copy of the list, so later changes to the adapter's data do
                    // not alter an open preview.
                    ArrayList<ImageItem> imageList = new ArrayList<>(mData);
                    ImagePreviewPopupWindow previewWindow = new ImagePreviewPopupWindow(getContext(), imageList, position, true);
                    previewWindow.show(v);
                }
            });
        }
    }


    /**
     * Holds a square image sized from the value given to its constructor.
     */
    public static class ViewHolder extends BaseViewHolder {
        SelectableRoundedImageView image;
        View rootView;

        public ViewHolder(ViewGroup parent, int layoutId, int height) {
            super(parent, layoutId, height);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            image = itemView.findViewById(R.id.iv_img);
            // Width and height both take the inherited height, which the constructor passes to
            // BaseViewHolder, so the image is square.
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            layoutParams.width = height;
            layoutParams.height = height;
            image.setLayoutParams(layoutParams);
        }
    }
}
