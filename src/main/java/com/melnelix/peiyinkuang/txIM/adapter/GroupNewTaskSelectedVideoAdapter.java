/*
 * Shows cover thumbnails for the videos in the static TaskSelectVideoUtil.videoList. When that
 * list is empty, it shows a fixed number of placeholder cells with a default image. Item count and
 * binding both read the shared list directly, so the adapter must be refreshed whenever that list
 * changes. Every cell reports index 0 to the click listener, whichever cell is tapped.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;

public class GroupNewTaskSelectedVideoAdapter extends RecyclerView.Adapter{

    private Context context;
    /**
     * Used only as the number of placeholder cells while nothing is selected. It defaults to six
     * unless the second constructor sets it.
     */
    private int maxCount = 6;
    /**
     * Set once, from the list size at construction time, and not updated afterwards.
     */
    private boolean hasSelection = false;
    private ItemClickListener clickListener;
    public GroupNewTaskSelectedVideoAdapter(Context context) {
        this.context = context;
        if (TaskSelectVideoUtil.videoList.size() > 0){
            hasSelection = true;
        }
    }

    public GroupNewTaskSelectedVideoAdapter(Context context,int maxCount) {
        this.context = context;
        this.maxCount = maxCount;
        if (TaskSelectVideoUtil.videoList.size() > 0){
            hasSelection = true;
        }
    }



    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_selected_video_newtask,null,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A non-empty list binds the real cover at this position, prefixed with the media URL. An
        // empty list binds the default image instead.
        if (TaskSelectVideoUtil.videoList.size() > 0) {
            SelectedVideo data = TaskSelectVideoUtil.videoList.get(position);
            String coverPath = data.getFilePath() == null ? "" : data.getFilePath();

            coverPath = "https://media.example" + coverPath;
            GlobalUtil.imageLoad(((ViewHolder) holder).picImage,coverPath);
        }else {
            if (holder instanceof ViewHolder) {
                ((ViewHolder) holder).picImage.setImageResource(R.mipmap.default_image);
            }
        }
        ((ViewHolder) holder).rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Always passes 0, so the listener cannot tell which cell was tapped.
                    clickListener.onClick(0);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Example: three selected videos give 3 cells. An empty list gives maxCount cells, for
        // instance 6 placeholders.
        if (TaskSelectVideoUtil.videoList.size() >0) {
            return TaskSelectVideoUtil.videoList.size();
        }else {
            return maxCount;
        }
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public SelectableRoundedImageView picImage;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            picImage = view.findViewById(R.id.iv_pic);
        }
    }
}
