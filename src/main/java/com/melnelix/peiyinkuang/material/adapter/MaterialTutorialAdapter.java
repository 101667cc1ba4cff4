/*
 * Lists tutorial videos as cover images whose height is set to 9/16 of the screen width minus
 * 28dp. The constructor computes that height once and each MViewHolder applies it to its image, so
 * every row has the same size. bindHolder reads each entry as a string-keyed map, and tapping a
 * row starts VideoPreviewActivity with the entry's videoPath and name.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.material.activity.VideoPreviewActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;

import java.util.List;
import java.util.Map;

/**
 * 视频教程
 */

public class MaterialTutorialAdapter extends RecyclerView.Adapter {

    /**
     * The list is untyped, but each element must be a Map<String, Object> because bindHolder casts
     * it to one.
     */
    private List items;
    private int itemHeight;
    private Context context;

    public MaterialTutorialAdapter(Context context, List data) {
        this.context = context;
        items = data;
        // Example: on a 1080px-wide screen where 28dp is 84px, (1080 - 84) * 9 / 16 = 560 after
        // integer division.
        itemHeight = (DensityUtil.getDisplayWidth(context) - DensityUtil.dip2px(context, 28)) * 9 / 16;
        // data.toString() is called here, so the list must be non-null at construction even though
        // getItemCount treats null as empty.
        LogUtil.e("传入的数据:"+data.toString());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the view the parent's layout
        // params without adding it to the parent; RecyclerView attaches it later.
        return new MViewHolder(LayoutInflater.from(context).inflate(R.layout.item_tutorial_list, parent, false), itemHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MViewHolder) holder, position);
    }

    public void bindHolder(MViewHolder holder, int position) {
        Map<String, Object> map = (Map<String, Object>) items.get(position);
        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        String videoPath = map.get("videoPath") == null ? "" : map.get("videoPath").toString();
        String name = map.get("name") == null ? "" : map.get("name").toString();
        // Missing keys become empty strings, so an absent cover loads only the host and the
        // preview opens with an empty path and title.
        GlobalUtil.imageLoadNoDefault(holder.ivPhoto, "https://cdn.example" + coverPath);
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoPreviewActivity.start(context, videoPath, name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class MViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public SelectableRoundedImageView ivPhoto;

        public MViewHolder(View itemView, int itemHeight) {
            super(itemView);
            this.rootView = itemView;
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            // The image already has layout params from inflation, and only their height is
            // overridden.
            ViewGroup.LayoutParams layoutParams = ivPhoto.getLayoutParams();
            layoutParams.height = itemHeight;
            ivPhoto.setLayoutParams(layoutParams);
        }
    }

}
