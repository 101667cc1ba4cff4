/*
 * Shows a task album's elements as cover cards, with an optional header view at adapter position 0
 * and an optional review-state tag. getItemViewType returns 0 for the header and 1 otherwise, and
 * onCreateViewHolder maps these types to HeaderViewHolder and ViewHolder. When a header is set,
 * onBindViewHolder subtracts one from each position to reach the data. The tag opens
 * ElementReviewActivity for its element, and tapping the card hands the video path, name and
 * adapter position to the OnPreviewListener. setSetId, setShowState and setListener only store
 * values that are read later when rows are bound or clicked.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnPreviewListener;
import com.melnelix.peiyinkuang.material.activity.ElementReviewActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class TaskAlbumDetailAdapter extends RecyclerView.Adapter {
    /**
     * This is the cover height in pixels, kept as a double and truncated to int by each
     * ViewHolder.
     */
    private double itemHeight;
    private List<Map<String, Object>> data;
    private boolean showState;

    /**
     * When this is non-null, position 0 is the header and data item i sits at position i + 1.
     */
    private View headerView;
    private Context context;
    private String setId;
    private OnPreviewListener listener;

    public void setListener(OnPreviewListener listener) {
        this.listener = listener;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // The insertion at 0 matches the extra slot getItemCount adds once headerView is non-null.
        notifyItemInserted(0);
    }

    public TaskAlbumDetailAdapter(Context context) {
        this.context = context;
        calculateItemHeight(context);
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    /**
     * 设置是否显示审核状态
     */
    public void setShowState(boolean showState) {
        // This setter does not notify, so rows already bound change only when they are rebound.
        // showState is also re-read inside the tag's click handler.
        this.showState = showState;
    }

    public void setData(List<Map<String, Object>> data) {
        // A null list is ignored and the previous data stays.
        if (data == null) return;
        this.data = data;
        notifyDataSetChanged();
    }

    //计算item高度
    private void calculateItemHeight(Context context) {
        int displayWidth = DensityUtil.getDisplayWidth(context);
        int margin = DensityUtil.dip2px(context, 12);
        // displayWidth / 2 is integer division done before the double division. For example,
        // 1080px with 12dp at 36px gives (540 - 36) / 1.8 = 280.0.
        itemHeight = (displayWidth / 2 - margin) / 1.8;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0){
            // The single header view from setHeaderView is wrapped directly, so there is at most
            // one header row.
            return new HeaderViewHolder(headerView);
        }else if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_task_album, null);
            return new ViewHolder(itemView, itemHeight);
        }else {
            // getItemViewType returns only 0 or 1, so this branch is not reached for types it
            // produces.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The caller supplies the header's content, so nothing is bound here.
        if (holder instanceof HeaderViewHolder) return;
        ViewHolder viewHolder = (ViewHolder) holder;
        // Example: with a header set, position 3 reads data index 2.
        Map<String, Object> objectMap = data.get(headerView == null ? position : position - 1);
        String coverPath = objectMap.get("coverPath") == null ? "" : objectMap.get("coverPath").toString();
        String elementName = objectMap.get("elementName") == null ? "" : objectMap.get("elementName").toString();
        final String elementId = objectMap.get("elementId") == null ? "" : objectMap.get("elementId").toString();
        final String videoPath = objectMap.get("videoPath") == null ? "" : objectMap.get("videoPath").toString();

        viewHolder.tvVideoName.setText(elementName);
        GlobalUtil.imageLoadNoDefault(viewHolder.ivPhoto, "https://cdn.example" + coverPath);
        //审核状态
        if (showState) {
            // 0 未审校 1 审校未通过 2 审校通过
            String state = objectMap.get("state") == null ? "" : objectMap.get("state").toString();
            // An empty state hides the tag. "0", "1" and "2" each set their own text and
            // background. Any other non-empty value makes the tag visible without setting either
            // here.
            if(TextUtils.isEmpty(state)){
                viewHolder.tvTag.setVisibility(View.GONE);
            } else {
                viewHolder.tvTag.setVisibility(View.VISIBLE);
                switch (state) {
                    case "0"://未审核
                        viewHolder.tvTag.setText("未审校");
                        viewHolder.tvTag.setBackgroundResource(R.drawable.bg_radius50_black_70);
                        break;
                    case "1":
                        viewHolder.tvTag.setText("审校未通过");
                        viewHolder.tvTag.setBackgroundResource(R.drawable.bg_radius50_red_light);
                        break;
                    case "2":
                        viewHolder.tvTag.setText("审校通过");
                        viewHolder.tvTag.setBackgroundResource(R.drawable.bg_radius50_mainblue);
                        break;
                }
                //点击进入审核配音
                viewHolder.tvTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // showState is rechecked at click time because it may have changed since
                        // binding. setId is also read at click time, so a later setSetId call
                        // applies to rows bound earlier.
                        if(!showState || TextUtils.isEmpty(elementId))return;
                        Bundle bundle = new Bundle();
                        bundle.putString("elementId", elementId);
                        bundle.putString("setId", setId);
                        bundle.putInt("dubType", 0);
                        Intent intent = ElementReviewActivity.newIntent(context, bundle);
                        context.startActivity(intent);
                    }
                });
            }
        }else {
            viewHolder.tvTag.setVisibility(View.GONE);
        }

        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // This is the adapter position, so with a header the first data item reports
                    // 1, not 0.
                    listener.onPreView(videoPath, elementName, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        int size;
        if(headerView == null){
            size = data == null ? 0 : data.size();
        }else{
            // A header with no data still counts as one row.
            size = data == null ? 1 : data.size() + 1;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        //头部视图类型为0，其余为1
        if(headerView != null && position == 0){
            return 0 ;
        }else{
            return 1;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public SelectableRoundedImageView ivPhoto;
        public TextView tvVideoName;
        public TextView tvTag;

        public ViewHolder(View itemView, double itemHeight) {
            super(itemView);
            rootView = itemView;
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvTag = itemView.findViewById(R.id.tv_tag);
            ViewGroup.LayoutParams layoutParams = ivPhoto.getLayoutParams();
            // The double height is truncated here, so 280.0 becomes 280 pixels.
            layoutParams.height = (int) itemHeight;
            ivPhoto.setLayoutParams(layoutParams);
        }
    }

    /**
     * Holds only the caller's header view and has no fields to bind.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
