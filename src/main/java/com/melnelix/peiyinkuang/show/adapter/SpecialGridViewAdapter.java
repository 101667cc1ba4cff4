/*
 * Shows a grid of video cards, each a map, with an optional header view at position 0 that shifts
 * every card index by one. The cover height is computed once in the constructor from the screen
 * width and handed to each card holder. Binding fills the name, play count, cover, a lock icon and
 * a row of sex chips from a nested SpecialRulerSexRcvAdapter, and a tap opens the video detail
 * screen. setItems and setHeaderView both refresh the whole list.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

public class SpecialGridViewAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Map<String, Object>> items;
    private View headerView;
    /**
     * Cover height in pixels for one card, shared by all card holders.
     */
    private double imageHeight;

    public void setHeaderView(View view) {
        this.headerView = view;
        // Announces the header slot, then refreshes everything because every card index has moved
        // by one.
        notifyItemInserted(0);
        notifyDataSetChanged();
    }

    public SpecialGridViewAdapter(Context context) {
        this.context = context;
        computeImageHeight(context);
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void computeImageHeight(Context context) {
        int screenWidth = DensityUtil.getDisplayWidth(context);
        int leftAndRightSpace = DensityUtil.dip2px(context, 21);
        // Half the screen minus 21dp, where screenWidth / 2 is integer division. If the screen is
        // 1080px and 21dp is 63px, the width is 477 and the height 477 / 1.8 = 265.0.
        double imageWidth = screenWidth / 2 - leftAndRightSpace;
        imageHeight = imageWidth / 1.8;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is the header and 1 a card; getItemViewType returns only these two.
        if (viewType == 0) {
            return new HeaderViewHolder(headerView);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_special_grid, null);
            return new ViewHolder(view, imageHeight);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) return;
        ViewHolder viewHolder = (ViewHolder) holder;
        // With a header, position 1 reads items[0].
        int headerCount = this.headerView == null ? 0 : 1;
        Map<String, Object> value = items.get(position - headerCount);
        String coverPath = value.get("coverPath") == null ? "" : value.get("coverPath").toString();
        String videoName = value.get("videoName") == null ? "" : value.get("videoName").toString();
        // Both activation flags default to "1", so a card without them shows no lock icon.
        String integralActivate = value.get("integralActivate") == null ? "1" : value.get("integralActivate").toString();
        String isActivate = value.get("isActivate") == null ? "1" : value.get("isActivate").toString();
        String videoId = value.get("videoId") == null ? "" : value.get("videoId").toString();
        // playCount must be an Integer when present; it is widened to a double for formatting.
        int playCount =  value.get("playCount") == null ? 0 : (Integer) value.get("playCount");
        viewHolder.playCountText.setText(TextUtil.formatCount(Double.parseDouble(String.valueOf(playCount))));
        viewHolder.videoNameText.setText(videoName);
        GlobalUtil.imageLoad(viewHolder.coverImage, "https://media.example" + coverPath);

        // The lock icon shows only when integralActivate is "0": the open lock when isActivate is
        // also "0", the closed lock otherwise.
        if ("0".equals(integralActivate)) {
            // 0 已开通
            if ("0".equals(isActivate)) {
                viewHolder.lockIcon.setImageResource(R.mipmap.icon_video_unlock);
            } else {
                viewHolder.lockIcon.setImageResource(R.mipmap.icon_video_lock);
            }
            viewHolder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lockIcon.setVisibility(View.GONE);
        }
        // A missing or non-list "sexs" value and an empty list both hide the chip row. The chip
        // adapter is made once per holder and then handed the new list on rebind.
        Object sexsObj = value.get("sexs");
        if (sexsObj instanceof List) {
            List<Integer> sexs = (List<Integer>) sexsObj;
            if (sexs.size() == 0) {
                viewHolder.rulerLayout.setVisibility(View.GONE);
            } else {
                RecyclerView.Adapter adapter = viewHolder.rulerRecycler.getAdapter();
                if (adapter == null) {
                    viewHolder.rulerRecycler.setHasFixedSize(true);
                    viewHolder.rulerRecycler.setLayoutManager(new LinearLayoutManager(context,  LinearLayoutManager.HORIZONTAL, false));
                    viewHolder.rulerRecycler.setAdapter(new SpecialRulerSexRcvAdapter(context, sexs));
                } else {
                    ((SpecialRulerSexRcvAdapter) adapter).setmData(sexs);
                }
                viewHolder.rulerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.rulerLayout.setVisibility(View.GONE);
        }
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a card without a videoId does nothing.
                if (!TextUtils.isEmpty(videoId)) {
                    Intent intent = VideoDetailActivity.createIntent(context, videoId);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The header adds one and a null list counts as empty: with a header and 4 items the count
        // is 5, with neither it is 0.
        return headerView == null ? items == null ? 0 : items.size() : items == null ? 1 : 1 + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return 0;
        }
        return 1;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public SelectableRoundedImageView coverImage;
        public TextView playCountText;
        public TextView videoNameText;
        public LinearLayout contentLayout;
        public ImageView lockIcon;
        public LinearLayout rulerLayout;
        public RecyclerView rulerRecycler;

        public ViewHolder(@NonNull View itemView, double imageHeight) {
            super(itemView);
            this.rootView = itemView;
            this.coverImage = itemView.findViewById(R.id.iv_photo);
            this.playCountText = itemView.findViewById(R.id.tv_play_count);
            this.videoNameText = itemView.findViewById(R.id.tv_video_name);
            this.contentLayout = itemView.findViewById(R.id.ll_content);
            this.lockIcon = itemView.findViewById(R.id.iv_video_lock);
            this.rulerLayout = itemView.findViewById(R.id.ll_ruler);
            this.rulerRecycler = itemView.findViewById(R.id.rcv);

            // Fixes the cover height so every card's cover has the same height whatever image is
            // loaded.
            ViewGroup.LayoutParams params = coverImage.getLayoutParams();
            params.height = (int) imageHeight;
            coverImage.setLayoutParams(params);
        }
    }
}
