/*
 * Lists the videos in the static TaskSelectVideoUtil.videoList, reading that shared list on every
 * call instead of keeping a copy, so changes made elsewhere appear after a redraw. Rows reuse
 * SelectedVideoAdapter's holder and the movable item layout. Each cover loads from the media host
 * prefix followed by the video's file path. The remove button edits the shared list directly, so
 * every other reader of videoList sees the removal.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.listener.ItemDeleteListener;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;

/**
 * Shows the shared TaskSelectVideoUtil.videoList without an add tile; removing a video tells the
 * ItemDeleteListener.
 */
public class SelectedVideoAdapter2 extends BaseAdapter {

    private Context context;
    private ItemDeleteListener onItemDeleteListener;

    public SelectedVideoAdapter2(Context context) {
        this.context = context;
    }

    public void setOnItemDeleteListener(ItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }

    @Override
    public int getCount() {
        // videoList must exist before the list is drawn, since its size is read here without a
        // null check.
        return TaskSelectVideoUtil.videoList.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        SelectedVideoAdapter.SelectedVideoViewHolder mViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_video_move, null);
            mViewHolder = new SelectedVideoAdapter.SelectedVideoViewHolder(convertView, context);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (SelectedVideoAdapter.SelectedVideoViewHolder) convertView.getTag();
        }
        SelectedVideo video = TaskSelectVideoUtil.videoList.get(position);
        // A null path or name becomes "", so a video with no cover loads just the host prefix.
        String coverPath = video.getFilePath() != null ? video.getFilePath() : "";
        String videoName = video.getVideoName() != null ? video.getVideoName() : "";
        GlobalUtil.imageLoad(mViewHolder.videoCover, "https://media.example" + coverPath);
        mViewHolder.nameView.setText(videoName);
        mViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video is removed before the redraw and before the callback, so the listener
                // gets the index the video had, which now points at the next video or past the
                // end. For example, removing index 1 of 3 leaves 2 items and reports 1.
                TaskSelectVideoUtil.videoList.remove(position);
                notifyDataSetChanged();
                if (onItemDeleteListener != null) {
                    onItemDeleteListener.itemDelete(position);
                }
            }
        });
        return convertView;
    }
}
