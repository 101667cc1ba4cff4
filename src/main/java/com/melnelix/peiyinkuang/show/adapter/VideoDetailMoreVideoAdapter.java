/*
 * Shows more videos as cards with a cover, a name and a play count. A tapped card's videoId goes
 * to an OnStringClickListener set through setListener. Row maps come from RcvBaseAdapter's mData,
 * and the holder finds its views once in onInitializeView.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class VideoDetailMoreVideoAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnStringClickListener listener;

    public void setListener(OnStringClickListener listener) {
        this.listener = listener;
    }

    public VideoDetailMoreVideoAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_video_ditail_more_video);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String videoName = (map.get("videoName") == null ? "" : map.get("videoName").toString());
        // playCount is shown as the raw string from the map, without number formatting; a missing
        // count shows empty text.
        String playCount = (map.get("playCount") == null ? "" : map.get("playCount").toString());
        String coverPath = (map.get("coverPath") == null ? "" : map.get("coverPath").toString());
        String videoId = (map.get("videoId") == null ? "" : map.get("videoId").toString());

        // coverPath is appended to the media host prefix; an empty path loads the bare prefix.
        GlobalUtil.imageLoad(holder.coverImage, "https://media.example" + coverPath);
        holder.nameText.setText(videoName);
        holder.countText.setText(playCount);

        // videoId is captured at bind time, and a missing id is reported as an empty string.
        holder.itemView.setOnClickListener(v -> {
            onItemClick(videoId, v);
        });
    }

    /**
     * Taps are ignored until setListener gives a listener, and again after it is given null.
     */
    private void onItemClick(String videoId, View v) {
        if (listener != null){
            listener.onClick(videoId);
        }
    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public SelectableRoundedImageView coverImage;
        public TextView countText;
        public TextView nameText;
        public LinearLayout playCountLayout;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // Keeps the row root so onBindBaseViewHolder can attach the click handler to the whole
            // card.
            this.itemView = itemView;
            coverImage = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_photo);
            countText = (TextView) this.itemView.findViewById(R.id.tv_count);
            playCountLayout = (LinearLayout) this.itemView.findViewById(R.id.ll_playcount);
            nameText = (TextView) this.itemView.findViewById(R.id.tv_name);
        }

    }
}
