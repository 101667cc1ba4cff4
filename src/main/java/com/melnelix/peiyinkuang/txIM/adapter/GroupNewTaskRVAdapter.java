/*
 * Renders map-backed video and series entries as grid cells, where only video entries get a
 * checkbox that adds or removes them in the static TaskSelectVideoUtil.videoList, which holds at
 * most six. onBindBaseViewHolder hands each row to bindItem. bindItem resolves display fields
 * through fallback keys, picks the row type, attaches the checkbox and row click handlers, and
 * then restores the tick from checkedStates and the shared list. Selection state therefore lives
 * in two places: the per-position map in this adapter and the static list that other screens also
 * read. Each change is reported to the optional CheckedChangeListener.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.txIM.listener.CheckedChangeListener;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupNewTaskRVAdapter extends RcvBaseAdapter<Map<String,Object>> {

    /**
     * Presence of a position key means that row was ticked here. Only true is ever stored, and
     * unticking removes the key. Keys are adapter positions, not video ids.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<>();
    private CheckedChangeListener checkListener;
    private ItemClickListener clickListener;
    public GroupNewTaskRVAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    /**
     * Clears only the position map. The shared videoList is untouched, so on the next bind any
     * video still in that list is ticked again by the sync loop.
     */
    public void clearSelection() {
        checkedStates.clear();
    }
    public void setCheckListener(CheckedChangeListener checkListener) {
        this.checkListener = checkListener;
    }
    public void setClickListener(ItemClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(parent, R.layout.item_select_video_line);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseViewHolder, final int position) {
        ContentViewHolder holder = (ContentViewHolder) baseViewHolder;
        bindItem(holder,position);
    }

    public static class ContentViewHolder extends BaseViewHolder{
        public View rootView;
        public SelectableRoundedImageView coverImage;
        public TextView flagText;
        public CheckBox checkBox;
        public TextView nameText;
        public View grayMask;
        public RelativeLayout videoLayout;

        public ContentViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.rootView = itemView;
            coverImage = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_select_video);
            flagText = (TextView) rootView.findViewById(R.id.iv_flag);
            videoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_video_p);
            checkBox = (CheckBox) rootView.findViewById(R.id.cb_check_video);
            nameText = (TextView) rootView.findViewById(R.id.tv_video_name);
            grayMask = rootView.findViewById(R.id.v_gray);
            int screenWidth = DensityUtil.getDisplayWidth(rootView.getContext());//屏幕宽
            int padding = DensityUtil.dip2px(rootView.getContext(),21);//间距

            // The height is derived from half the screen width minus the padding, divided by 1.8.
            // Example: a 1080 px screen with 21dp at density 3 (63 px) gives 540 - 63 = 477, and
            // 477 / 1.8 truncates to 265 px.
            LayoutUtils.setLayoutHeight(videoLayout,(int)((screenWidth/2-padding)/1.8));
        }
    }

    /**
     * Reads the row map, normalises its fields to strings with fallbacks, and wires handlers that
     * capture those strings and this position.
     */
    private void bindItem(ContentViewHolder holder, final int position) {
        Map<String, Object> data = mData.get(position);

        String coverPath,playCount,videoName,videoId,type,videoPath;

        if(data.get("coverPath") == null && data.get("coverPath") == null){
            coverPath = "";
        }else {
            coverPath = data.get("coverPath").toString();
        }
        if(data.get("videoPath") == null){
            videoPath = "";
        }else {
            videoPath = data.get("videoPath").toString();
        }
        // Name lookup order is videoName, then name, then setName, else empty. The first key
        // present wins, even if another key also holds a value.
        if(data.containsKey("videoName")){
            videoName = data.get("videoName").toString();
        }else {
            if(data.containsKey("name")){
                videoName = data.get("name").toString();
            }else {
                if(data.containsKey("setName")){
                    videoName = data.get("setName").toString();
                }else {
                    videoName = "";
                }
            }
        }

        // playCount falls back to play_count. When neither key exists, "--" is shown instead.
        if(data.containsKey("playCount")){
            playCount = data.get("playCount").toString();
        }else {
            if(data.containsKey("play_count")){
                playCount = data.get("play_count").toString();
            }else {
                playCount = "--";
            }
        }

        // The id comes from videoId, or from id when videoId is absent. Later matching against the
        // shared list compares this string.
        if(data.containsKey("videoId")){
            videoId = data.get("videoId").toString();
        }else {
            if(data.containsKey("id")){
                videoId = data.get("id").toString();
            }else {
                videoId = "";
            }
        }
        // setId wins over videoId. A map with both keys is a "set", one with only videoId is a
        // "video", and otherwise the raw type value is used (empty when null).
        if(data.containsKey("setId")){
            type = "set";
        }else {
            if (data.containsKey("videoId")){
                type = "video";
            }else {
                if (data.get("type") == null){
                    type = "";
                }else {
                    type = data.get("type").toString();
                }
            }
        }
        holder.nameText.setText(videoName);
        String coverUrl = "https://media.example" + coverPath;
        GlobalUtil.imageLoad(holder.coverImage,coverUrl);

        // Videos show the checkbox and the gray mask. Sets show the flag text instead. Any other
        // type leaves these three views as they were.
        if ("video".equals(type)){
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.flagText.setVisibility(View.GONE);
            holder.grayMask.setVisibility(View.VISIBLE);
        }else if("set".equals(type)){
            holder.checkBox.setVisibility(View.GONE);
            holder.flagText.setVisibility(View.VISIBLE);
            holder.grayMask.setVisibility(View.GONE);
        }

        // By the time onClick runs, the CheckBox has already toggled itself, so isChecked is the
        // new state the user asked for.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean isChecked = checkBox.isChecked();
                if (isChecked) {
                    checkedStates.put(position, true);
                    // The tick is recorded first and then undone when the list already holds six.
                    // Example: with six entries, the seventh tap removes the key, unticks the box
                    // and shows the limit toast, and the listener is not called.
                    if(TaskSelectVideoUtil.videoList.size() >= 6){
                        checkedStates.remove(position);
                        checkBox.setChecked(false);
                        ToastUtil.showToast("您最多只能选择6个视频!");
                    }else {
                        // Builds a snapshot of this row's bound fields. The cover path is stored
                        // unprefixed, and the author is always empty.
                        SelectedVideo video = new SelectedVideo();
                        video.setPlayCount(playCount);
                        video.setVideoName(videoName);
                        video.setVideoId(videoId);
                        video.setAuthor("");
                        video.setFilePath(coverPath);
                        video.setMp4Path(videoPath);

                        TaskSelectVideoUtil.videoList.add(video);
                        if (checkListener != null) {
                            checkListener.onCheckedChanged(position, true);
                        }
                    }
                } else {
                    // Removes every list entry whose id matches, stepping i back after each
                    // removal so the shifted element is not skipped. The listener fires once per
                    // entry removed.
                    checkedStates.remove(position);
                    for (int i = 0; i < TaskSelectVideoUtil.videoList.size(); i++) {
                        if (videoId.equals(TaskSelectVideoUtil.videoList.get(i).getVideoId())) {
                            TaskSelectVideoUtil.videoList.remove(i);
                            i--;
                            if (checkListener != null) {
                                checkListener.onCheckedChanged(position, false);
                            }
                        }
                    }
                }
            }
        });

        // setChecked does not fire the OnClickListener, so these programmatic updates change only
        // the view and never the selection state.
        if (checkedStates != null && checkedStates.containsKey(position)) {
            // 如果已勾选，则设置CheckBox为已勾选状态
            holder.checkBox.setChecked(true);
        } else {
            // 如果未勾选，则设置CheckBox为未勾选状态
            holder.checkBox.setChecked(false);
        }
        // 与已选视频列表同步勾选状态
        for (int i = 0; i < TaskSelectVideoUtil.videoList.size(); i++) {
            // When the list is not empty, this loop overrides the map. The box ends ticked only if
            // some entry has this videoId, because each non-matching entry clears it and a match
            // re-ticks it and stops. When the list is empty, the map result stands.
            if (videoId.equals(TaskSelectVideoUtil.videoList.get(i).getVideoId())){
                holder.checkBox.setChecked(true);
                break;
            }else {
                if (holder.checkBox.isChecked()){
                    holder.checkBox.setChecked(false);
                }
            }
        }

        // A tap on the row reports the bound position. It does not change the tick.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            }
        });
    }
}
