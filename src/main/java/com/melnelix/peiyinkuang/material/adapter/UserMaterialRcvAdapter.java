/*
 * Binds a RecyclerView list of the user's materials; each row is a Map with coverPath, videoName
 * and videoId. Each row shows the cover and name and, when tapped, opens the video detail screen
 * for its videoId. A missing key becomes an empty string. The constructor computes the cover
 * height once, as half the display width less 12 dp, divided by 1.8. The height goes to each
 * holder, which applies it in onInitializeView.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class UserMaterialRcvAdapter extends RcvBaseAdapter {
    private int itemImageWidth;

    public UserMaterialRcvAdapter(Context context, List data) {
        super(context, data);
        //计算图片高度
        int PAGE_MARGIN = 12;
        // For a 720 px display at 2x density: 360 - 24 = 336, and 336 / 1.8 truncates to 186 px.
        int itemTotalWidth = DensityUtil.getDisplayWidth(context) / 2 - DensityUtil.dip2px(context, PAGE_MARGIN);
        itemImageWidth = (int) (itemTotalWidth / 1.8);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new MViewHolder(parent, R.layout.item_user_material, itemImageWidth);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        final MViewHolder mViewHolder = (MViewHolder) holder;
        Map<String, Object> map = (Map<String, Object>) mData.get(position);

        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        String videoId = map.get("videoId") == null ? "" : map.get("videoId").toString();

        GlobalUtil.imageLoad(mViewHolder.coverImage, "https://cdn.example" + coverPath);
        mViewHolder.nameText.setText(videoName);
        // The listener keeps the videoId from this bind, so a recycled row opens the video it
        // currently shows; an empty id still starts the activity.
        mViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(VideoDetailActivity.createIntent(getContext(), videoId));
            }
        });
    }

    public static class MViewHolder extends BaseViewHolder {
        public View itemView;
        public SelectableRoundedImageView coverImage;
        public TextView nameText;

        public MViewHolder(ViewGroup parent, int layoutRes, int height) {
            super(parent, layoutRes, height);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            coverImage = itemView.findViewById(R.id.iv_photo);
            nameText = itemView.findViewById(R.id.tv_name);

            // Only the cover height is overridden; its width comes from the layout.
            ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
            layoutParams.height = height;
            coverImage.setLayoutParams(layoutParams);
        }
    }
}
