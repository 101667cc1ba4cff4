/*
 * Shows the user's collected videos as a list, with each row built from a map of string keys. An
 * edit mode adds a delete icon to every row. Tapping that icon records the row's position and
 * passes the video and collect ids to an OnCollectClickListener; cancelCollect then removes the
 * recorded row and rebinds the rows after it. Tapping a row anywhere else opens the video detail
 * screen. The constructor derives one cover height from the screen width, and every view holder
 * applies it.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class CollectVideoAdapter extends RecyclerView.Adapter {
    /**
     * Row index of the last delete tap, or -1 when no removal is pending; set in bindVideo's
     * delete listener and reset by cancelCollect.
     */
    private int selectedPosition=-1;
    private LayoutInflater inflater;
    private List<Map<String, Object>> videos;
    private Context context;
    private boolean editMode;
    private OnCollectClickListener collectListener;
    /**
     * Pixel height given to every cover image, computed once in the constructor.
     */
    private int itemHeight;

    public void setCollectListener(OnCollectClickListener collectListener) {
        this.collectListener = collectListener;
    }

    public CollectVideoAdapter(Context context, List<Map<String, Object>> videos) {
        if (context == null) return;
        this.context = context;
        this.videos = videos;
        inflater = LayoutInflater.from(context);

        // Half the screen width (integer division) minus 21dp in pixels, divided by 1.8 and
        // truncated; for a 1080 px screen where 21dp is 63 px, (540 - 63) / 1.8 gives 265.
        int screenWidth = DensityUtil.getDisplayWidth(context);
        int minus = DensityUtil.dip2px(context, 21);
        Double calculatedHeight = (screenWidth / 2 - minus) / 1.8;
        itemHeight = calculatedHeight.intValue();
    }

    /**
     * 取消收藏~
     */
    public void cancelCollect(){
        // Does nothing unless a delete tap recorded a position that is still inside the list.
        if(selectedPosition!=-1 && videos!=null && selectedPosition<videos.size()){
            videos.remove(selectedPosition);
            notifyItemRemoved(selectedPosition);
            // Rows after the removed one are rebound because their click listeners captured their
            // old positions; with 5 rows and row 1 removed, the 3 rows now at 1 to 3 are rebound.
            // When the last row is removed, selectedPosition equals the new size and no rebind is
            // needed.
            if(selectedPosition!=videos.size()){
                notifyItemRangeChanged(selectedPosition,videos.size()-selectedPosition);
            }
            selectedPosition=-1;
            ToastUtil.show(context,"取消收藏~");
        }
    }

    /**
     * 设置是否处于编辑状态
     *
     * @param editMode <code>true</code> 打开,<code>false</code> 关闭
     */
    public boolean setEditMode(boolean editMode) {
        // An empty or missing list leaves the mode unchanged and returns false; otherwise every
        // row is rebound so the delete icons appear or hide.
        if (videos == null || videos.isEmpty()) return false;
        this.editMode = editMode;
        notifyDataSetChanged();
        return true;
    }

    /**
     * 是否处于编辑状态
     *
     * @return <code>true</code> 处于,<code>false</code> 不处于
     */
    public boolean isEditMode() {
        return editMode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoViewHolder(inflater.inflate(R.layout.item_collect_video, parent, false),itemHeight);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }

    /**
     * 绑定视频列表
     *
     * @param holder   holder
     * @param position 列表位置
     */
    private void bindVideo(VideoViewHolder holder, int position) {
        // Missing keys fall back to empty strings and 0, and both unlock flags default to "1",
        // which hides the lock icon.
        Map<String, Object> videoMap = videos.get(position);
        String videoName = videoMap.get("videoName") == null ? "" : videoMap.get("videoName").toString();
        int playCount = videoMap.get("playCount") == null ? 0 : (int) videoMap.get("playCount");
        String videoId = videoMap.get("videoId") == null ? "" : videoMap.get("videoId").toString();
        String collectId = videoMap.get("collectId") == null ? "" : videoMap.get("collectId").toString();
        String coverPath = videoMap.get("coverPath") == null ? "" : videoMap.get("coverPath").toString();
        String integral = videoMap.get("integralActivate") == null ? "1" : videoMap.get("integralActivate").toString(); //是否需要积分
        String isActivate = videoMap.get("isActivate") == null ? "1" : videoMap.get("isActivate").toString(); //是否解锁
        // In edit mode the cover loads through imageLoadNoDefault instead of imageLoad; both calls
        // prefix the same base address to coverPath.
        if (editMode) {
            GlobalUtil.imageLoadNoDefault(holder.coverView, "https://media.example" + coverPath);
        } else {
            GlobalUtil.imageLoad(holder.coverView, "https://media.example" + coverPath);
        }
        // The lock icon shows only when integralActivate is "0"; isActivate then picks the
        // unlocked icon for "0" and the locked icon for anything else.
        if ("0".equals(integral)) { //扣米解锁
            if ("0".equals(isActivate)) { //已解锁
                holder.lockView.setImageResource(R.mipmap.icon_video_unlock);
            } else { //未解锁
                holder.lockView.setImageResource(R.mipmap.icon_video_lock);
            }
            holder.lockView.setVisibility(View.VISIBLE);
        } else {
            holder.lockView.setVisibility(View.GONE);
        }
        holder.nameView.setText(videoName);
        // Counts above 10000 are shown in units of ten thousand with at most one decimal digit, so
        // 12345 becomes 1.2345 and displays as "1.2万"; exactly 10000 still shows in full.
        if (playCount > 10000) {
            try {
                DecimalFormat df = new DecimalFormat(".#");
                double countInWan = playCount/10000.0; //用浮点数作除数，避免整数除法
                holder.countView.setText(df.format(countInWan) + "万"); // 显示的结果位小数点后1位
            } catch (NumberFormatException e) {
                holder.countView.setText("");
            }
        } else {
            holder.countView.setText("" + playCount);
        }

        if (editMode) {
            holder.deleteView.setVisibility(View.VISIBLE);
            if (collectListener != null) {
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is captured at bind time, which is why cancelCollect has to
                        // rebind the rows that follow a removal.
                        selectedPosition=position;
                        collectListener.onCollectClick(videoId, collectId);
                    }
                });
            }
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the detail screen works in both modes; only the delete icon depends on
                // editMode.
                context.startActivity(VideoDetailActivity.createIntent(context, videoId));
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public SelectableRoundedImageView coverView;
        public TextView countView;
        public TextView nameView;
        public ImageView deleteView;
        public ImageView lockView;

        /**
         * Each holder applies the adapter's precomputed itemHeight to the cover's existing layout
         * params, so all covers share one height.
         */
        public VideoViewHolder(View rootView,int itemHeight) {
            super(rootView);
            this.rootView = rootView;
            coverView = rootView.findViewById(R.id.iv_photo);
            countView = rootView.findViewById(R.id.tv_count);
            nameView = rootView.findViewById(R.id.tv_name);
            deleteView = rootView.findViewById(R.id.iv_delete);
            lockView = rootView.findViewById(R.id.iv_video_lock);

            ViewGroup.LayoutParams layoutParams = coverView.getLayoutParams();
            layoutParams.height = itemHeight;
            coverView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Receives the tapped row's video id and collect id; the row's position is kept separately in
     * selectedPosition for cancelCollect.
     */
    public interface OnCollectClickListener {
        void onCollectClick(String videoId, String collectionId);
    }
}
