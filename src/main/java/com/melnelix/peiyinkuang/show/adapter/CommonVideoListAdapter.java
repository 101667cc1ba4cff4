/*
 * Shows a list of video or video-set entries, each a map, as a cover image with a name, and opens
 * the matching screen on tap. onBindBaseViewHolder reads four map values as strings, fills the
 * holder and attaches a click listener that hands the entry's type and id to openItem. The holder
 * sizes the cover once, when the holder is created, from the display width.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;

import java.util.List;
import java.util.Map;

public class CommonVideoListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public CommonVideoListAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_common_video);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> data = mData.get(position);
        // Missing keys and null values both become empty strings, so binding never fails on an
        // incomplete map; a missing coverPath loads just the fixed address prefix.
        String name = data.get("name") == null ? "" : data.get("name").toString();
        String id = data.get("id") == null ? "" : data.get("id").toString();
        String coverPath = data.get("coverPath") == null ? "" : data.get("coverPath").toString();
        String type = data.get("type") == null ? "" : data.get("type").toString();
        viewHolder.nameText.setText(name);
        GlobalUtil.imageLoad(viewHolder.coverImage, "https://media.example" + coverPath);
        // The lambda captures this binding's type and id, so a recycled holder always opens the
        // entry it currently shows.
        viewHolder.rootView.setOnClickListener(v -> openItem(type, id, v));
    }

    /**
     * Only the types "video" and "set" navigate; an empty or any other type makes the tap do
     * nothing.
     */
    private void openItem(String type, String id, View view) {
        if ("video".equals(type)) {
            VideoDetailActivity.launch(getContext(), id);
        } else if ("set".equals(type)) {
            getContext().startActivity(SpecialVideoActivity.newIntent(getContext(), id));
        }
    }

    public static class ViewHolder extends BaseViewHolder {

        public View rootView;
        public SelectableRoundedImageView coverImage;
        public TextView nameText;

        public ViewHolder(ViewGroup view, int layoutId) {
            super(view, layoutId);
        }

        @Override
        public void onInitializeView(View view) {
            rootView = view;
            coverImage = (SelectableRoundedImageView) view.findViewById(R.id.iv_photo);
            nameText = (TextView) rootView.findViewById(R.id.tv_name);
            int width = DensityUtil.getDisplayWidth(rootView.getContext());
            int gap = DensityUtil.dip2px(rootView.getContext(), 21.0f);
            // Two covers share a row, so the height comes from half the display width minus a gap,
            // at a 1.8 width-to-height ratio; e.g. 1080 px wide and a 63 px gap give (540 - 63) /
            // 1.8, truncated to 265 px.
            int height = (int) (((double) (width / 2 - gap)) / 1.8d);
            LayoutUtils.setLayoutHeight(coverImage, height);
        }
    }
}
