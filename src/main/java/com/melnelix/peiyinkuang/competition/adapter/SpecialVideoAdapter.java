/*
 * Lists the videos of one set with a tick box each, and keeps the shared selection list in step
 * with the ticks. A row's tick is recomputed on every bind by searching that list for its videoId,
 * so the list, not the view, is the record. Ticking copies the row's fields into a SelectedVideo
 * unless the cap is reached. Unticking removes every entry with that id.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Map;

/**
 * The videos of one set, to pick competition videos from. Ticks live in the shared
 * TaskSelectVideoUtil.videoList (at most 50); each change posts VideoSelectEvent(2). The cover
 * previews the video.
 */
public class SpecialVideoAdapter extends BaseAdapter {

    private static final int MAX_COUNT = 50;

    private final Context context;
    private final List<Map<String, Object>> items;

    public SpecialVideoAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycling: a holder is built and kept in the view's tag on first inflation, then reused
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_video, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = items.get(position);
        String videoName = GeneralUtils.getV(map, "videoName", "");
        String coverPath = GeneralUtils.getV(map, "coverPath", "");
        String videoPath = GeneralUtils.getV(map, "videoPath", "");
        String videoId = GeneralUtils.getV(map, "videoId", "");
        // Only a null or absent playCount becomes "--"; any other value is read through getV.
        String playCount = map.get("playCount") == null ? "--" : GeneralUtils.getV(map, "playCount", "");

        holder.nameView.setText(videoName);
        holder.flagView.setVisibility(View.GONE);
        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + coverPath);
        // Set from the shared list before the listener is attached, so a recycled box never shows
        // the previous row's tick.
        holder.checkBox.setChecked(indexInSharedList(videoId) >= 0);
        holder.checkBox.setOnClickListener(v -> {
            CheckBox checkBox = (CheckBox) v;
            // The click has already toggled the box, so isChecked is the new state.
            if (checkBox.isChecked()) {
                // At 50 entries the tick is undone and the method returns before the event is
                // posted, so nothing is announced.
                if (TaskSelectVideoUtil.videoList.size() >= MAX_COUNT) {
                    checkBox.setChecked(false);
                    ToastUtil.showToast("您最多只能选择" + MAX_COUNT + "个视频!");
                    return;
                }
                SelectedVideo video = new SelectedVideo();
                video.setVideoId(videoId);
                video.setVideoName(videoName);
                // The cover path goes into filePath and the video path into mp4Path.
                video.setFilePath(coverPath);
                video.setMp4Path(videoPath);
                video.setPlayCount(playCount);
                video.setAuthor("");
                TaskSelectVideoUtil.videoList.add(video);
            } else {
                int index;
                // Loops until no match is left, so any duplicate entries for this id go as well.
                while ((index = indexInSharedList(videoId)) >= 0) {
                    TaskSelectVideoUtil.videoList.remove(index);
                }
            }
            // Posted after both an add and a removal, but not after a refused tick.
            EventBus.getDefault().post(new VideoSelectEvent(2));
        });
        holder.coverView.setOnClickListener(v -> {
            if (TextUtils.isEmpty(videoPath)) {
                ToastUtil.showToast("暂无法预览该视频~");
            } else {
                // Played as a network video titled with the video name.
                context.startActivity(MediaPlayerActivity.createIntentWithName(context, videoPath, "NETWORK_VIDEO", videoName, -1));
            }
        });
        return convertView;
    }

    private static int indexInSharedList(String videoId) {
        // Linear scan returning the first match or -1; the bind and the removal loop both test the
        // result with >= 0.
        for (int i = 0; i < TaskSelectVideoUtil.videoList.size(); i++) {
            if (videoId.equals(TaskSelectVideoUtil.videoList.get(i).getVideoId())) {
                return i;
            }
        }
        return -1;
    }

    static class ViewHolder {
        final SelectableRoundedImageView coverView;
        final TextView flagView, nameView;
        final CheckBox checkBox;

        ViewHolder(View view) {
            coverView = view.findViewById(R.id.iv_select_video);
            flagView = view.findViewById(R.id.iv_flag);
            nameView = view.findViewById(R.id.tv_video_name);
            checkBox = view.findViewById(R.id.cb_check_video);
        }
    }
}
