/*
 * Shows the videos ticked so far, read straight from the static TaskSelectVideoUtil.videoList,
 * followed by one trailing add tile. Position decides the view type: indices below the list size
 * are video rows with a remove button, and the index equal to the size is the add tile. Removing a
 * row edits the shared list and refreshes, so SelectVideoAdapter, which reads the same list, sees
 * the change on its next bind.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;

public class SelectedVideoAdapter extends BaseAdapter {

    private Context context;

    public SelectedVideoAdapter(Context context) {
        this.context = context;
    }
    @Override
    public int getCount() {
        // One more than the list size, to make room for the add tile. With two videos the count is
        // 3: positions 0 and 1 are videos and position 2 is the add tile.
        return TaskSelectVideoUtil.videoList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return TaskSelectVideoUtil.videoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Dispatches by getItemViewType. Because getViewTypeCount reports two types, the list only
        // hands each builder a convertView that the same builder created.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                rowView = buildVideoView(position, convertView, parent);
                break;
            case 1:
                rowView = buildAddView(position, convertView, parent);
                break;
        }
        return rowView;
    }



    private View buildVideoView(final int position, View convertView, ViewGroup parent) {
        SelectedVideoViewHolder mViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_video_move, null);
            mViewHolder = new SelectedVideoViewHolder(convertView, context);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (SelectedVideoViewHolder) convertView.getTag();
        }
        // Cover and name fall back to empty strings when unset. The cover is loaded from a fixed
        // media host prefix plus the stored path.
        SelectedVideo video = TaskSelectVideoUtil.videoList.get(position);
        String coverPath = video.getFilePath() != null ? video.getFilePath() : "";
        String videoName = video.getVideoName() != null ? video.getVideoName() : "";
        GlobalUtil.imageLoad(mViewHolder.videoCover, "https://media.example" + coverPath);
        mViewHolder.nameView.setText(videoName);
        // Reattached on each bind with this row's position. The removal shifts later entries up,
        // and notifyDataSetChanged rebinds the rows, moving the add tile up one slot.
        mViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskSelectVideoUtil.videoList.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Binds no data. The tile's holder is stored as the tag once, when the view is inflated.
     */
    private View buildAddView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_comfirm_add,null);
            convertView.setTag(new ConfirmAddViewHolder(convertView, context));
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < TaskSelectVideoUtil.videoList.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    public static class ConfirmAddViewHolder {

        public View rootView;
        public View grayView;
        public ConfirmAddViewHolder(View view, Context context) {
            rootView = view;
            grayView = view.findViewById(R.id.v_gray);

            // Uses the same height rule as the video rows, so the add tile lines up with them:
            // half the screen width less a margin, divided by 1.8.
            int coverWidth = (DensityUtil.getDisplayWidth(context) / 2) - DensityUtil.dip2px(context, 21.0F);

            ViewGroup.LayoutParams params = grayView.getLayoutParams();
            params.height = (int)(coverWidth / 1.8);
        }
    }

    public static class SelectedVideoViewHolder {

        public View rootView;
        public SelectableRoundedImageView videoCover;
        public ImageView removeButton;
        public TextView nameView;
        public View videoContainer;
        public SelectedVideoViewHolder(View view, Context context) {
            rootView = view;
            videoContainer = view.findViewById(R.id.rl_video_p);
            videoCover = view.findViewById(R.id.iv_select_video);
            removeButton = view.findViewById(R.id.iv_remove_video);
            nameView = view.findViewById(R.id.tv_video_name);
            LayoutUtils.setLayoutHeight(videoContainer, (int)(((DensityUtil.getDisplayWidth(context) / 2) - DensityUtil.dip2px(context, 21.0F)) / 1.8));
        }
    }


}
