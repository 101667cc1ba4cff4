/*
 * Binds a selection grid where single videos carry a checkbox and video sets show a flag instead.
 * Ticks are kept in two places: the static TaskSelectVideoUtil.videoList shared with other
 * screens, and checkedStates by data index. isSelected reads the shared list whenever it holds
 * anything and falls back to checkedStates only when it is empty. updateSelectState rebuilds the
 * local map from the shared list and should be called after mData is replaced or the shared list
 * changes elsewhere.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of videos and video sets to pick competition videos from. Ticking a video adds it to the
 * shared TaskSelectVideoUtil.videoList (at most 50) and posts a VideoSelectEvent whose action is
 * this adapter's mode, so the screen that owns the adapter can tell its own changes apart. A row
 * click reports the data index.
 */
public class DubVideoSelectRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Checked before each add; once the list is full, a new tick is rejected.
     */
    private static final int MAX_COUNT = 50;

    /**
     * Posted as the VideoSelectEvent action on every change made here.
     */
    private final int mode;
    /**
     * Ticks by data index. Cleared when the rows are replaced so old ticks don't land on new rows;
     * the shared list wins whenever it holds any video.
     */
    private final Map<Integer, Boolean> checkedStates = new HashMap<>();
    /**
     * Receives the data index bound with the row, not an adapter position read at tap time.
     */
    private ItemClickListener itemClickListener;

    public DubVideoSelectRcvAdapter(Context context, List<Map<String, Object>> data, int mode) {
        super(context, data);
        this.mode = mode;
        // Called from the constructor so that rows already in the shared list show ticked on their
        // first bind.
        updateSelectState();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        // An alias for setItemClickListener; both replace the same single listener.
        setItemClickListener(listener);
    }

    /**
     * Takes the ticks again from the shared list, e.g. after it was changed elsewhere.
     */
    public void updateSelectState() {
        checkedStates.clear();
        // A null data list leaves the map empty instead of failing.
        if (mData == null) {
            return;
        }
        for (int i = 0; i < mData.size(); i++) {
            // Rows are matched to the shared list by video id, so a video picked on another screen
            // is ticked here too.
            if (inSharedList(videoIdOf(mData.get(i)))) {
                checkedStates.put(i, true);
            }
        }
    }

    public void clearSelection() {
        // Clears only the local ticks; the shared list, and any tick it decides, stays as it is.
        checkedStates.clear();
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_select_video_line);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String videoName = GeneralUtils.getV(map, "videoName", "");
        // The name falls back from videoName to name to setName, so video rows and set rows share
        // one label.
        if (videoName.isEmpty()) videoName = GeneralUtils.getV(map, "name", "");
        if (videoName.isEmpty()) videoName = GeneralUtils.getV(map, "setName", "");
        String coverPath = GeneralUtils.getV(map, "coverPath", "");
        String videoPath = GeneralUtils.getV(map, "videoPath", "");
        // An absent playCount is stored as "--" in the picked video.
        String playCount = map.get("playCount") == null ? "--" : GeneralUtils.getV(map, "playCount", "");
        String videoId = videoIdOf(map);
        // && binds before ||, so {setId:3} is a set, while {setId:3, videoId:9} is a video unless
        // its type is "set".
        boolean isSet = map.get("setId") != null && map.get("videoId") == null
                || "set".equals(GeneralUtils.getV(map, "type", ""));

        holder.nameView.setText(videoName);
        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + coverPath);
        if (isSet) {
            // Sets get no checkbox, so only single videos can enter the shared list from this
            // grid.
            holder.checkBox.setVisibility(View.GONE);
            holder.flagView.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.flagView.setVisibility(View.GONE);
            // Set on every bind because the holder may have been ticked for another row.
            holder.checkBox.setChecked(isSelected(position, videoId));
        }

        String name = videoName;
        holder.checkBox.setOnClickListener(v -> {
            CheckBox checkBox = (CheckBox) v;
            // The click has already toggled the box, so isChecked reports the new state.
            if (checkBox.isChecked()) {
                if (TaskSelectVideoUtil.videoList.size() >= MAX_COUNT) {
                    // Unticking the box undoes the toggle, and returning early means no event is
                    // posted for a rejected pick.
                    checkBox.setChecked(false);
                    ToastUtil.showToast("您最多只能选择" + MAX_COUNT + "个视频!");
                    return;
                }
                SelectedVideo video = new SelectedVideo();
                video.setVideoId(videoId);
                video.setVideoName(name);
                // The cover path goes into filePath and the video path into mp4Path; author is
                // left empty.
                video.setFilePath(coverPath);
                video.setMp4Path(videoPath);
                video.setPlayCount(playCount);
                video.setAuthor("");
                TaskSelectVideoUtil.videoList.add(video);
                checkedStates.put(position, true);
            } else {
                // Walks backwards so that removing an entry does not skip the one after it; every
                // entry with this id is removed, duplicates included.
                for (int i = TaskSelectVideoUtil.videoList.size() - 1; i >= 0; i--) {
                    if (videoId.equals(TaskSelectVideoUtil.videoList.get(i).getVideoId())) {
                        TaskSelectVideoUtil.videoList.remove(i);
                    }
                }
                // The local tick is keyed by the position captured at bind, the same key used when
                // ticking.
                checkedStates.remove(position);
            }
            // Posted after both an add and a removal, with this adapter's mode as the action.
            EventBus.getDefault().post(new VideoSelectEvent(mode));
        });
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onClick(position);
            }
        });
    }

    private boolean isSelected(int position, String videoId) {
        // An empty shared list may mean nothing is picked or that it was cleared elsewhere; in
        // both cases the local map decides.
        if (TaskSelectVideoUtil.videoList.isEmpty()) {
            return checkedStates.containsKey(position);
        }
        return inSharedList(videoId);
    }

    /**
     * A linear scan by id, run once for each bound row and once for each row in updateSelectState.
     */
    private static boolean inSharedList(String videoId) {
        for (SelectedVideo video : TaskSelectVideoUtil.videoList) {
            if (videoId.equals(video.getVideoId())) {
                return true;
            }
        }
        return false;
    }

    private static String videoIdOf(Map<String, Object> map) {
        // Prefers "videoId" and falls back to "id", so rows from either source yield an id.
        return map.get("videoId") != null ? GeneralUtils.getV(map, "videoId", "") : GeneralUtils.getV(map, "id", "");
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView coverView;
        public TextView flagView, nameView;
        public CheckBox checkBox;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            coverView = itemView.findViewById(R.id.iv_select_video);
            flagView = itemView.findViewById(R.id.iv_flag);
            checkBox = itemView.findViewById(R.id.cb_check_video);
            nameView = itemView.findViewById(R.id.tv_video_name);
        }
    }
}
