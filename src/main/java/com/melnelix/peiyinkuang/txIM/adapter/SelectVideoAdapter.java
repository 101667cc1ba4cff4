/*
 * Lists candidate videos and video sets with a cover, a name and optional ruler chips, and lets
 * the user tick up to six videos. Ticked videos go into the static TaskSelectVideoUtil.videoList,
 * the same list SelectedVideoAdapter renders, so ticks are shared between the two adapters and
 * survive recycling. Each bind re-reads that list to set its checkbox. An optional
 * CheckedChangeListener hears each add and removal, and tapping a cover opens a network player for
 * the row's video path.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.show.adapter.SpecialRulerSexRcvAdapter;
import com.melnelix.peiyinkuang.txIM.listener.CheckedChangeListener;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public class SelectVideoAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;

    private CheckedChangeListener listener;
    public SelectVideoAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectionListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectVideoViewHolder hold;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_video, null);
            hold = new SelectVideoViewHolder(convertView, context);
            convertView.setTag(hold);
        } else {
            hold = (SelectVideoViewHolder) convertView.getTag();
        }
        Map<String, Object> map = items.get(position);

        // Missing keys fall back to defaults: the name becomes "--" and the cover and type become
        // empty. The video path is read from file_path when videoPath is absent, and is empty when
        // neither key exists.
        String videoName = map.containsKey("videoName") ? map.get("videoName").toString() : "--";
        String coverPath = map.containsKey("coverPath") ? map.get("coverPath").toString() : "";
        String videoPath = map.containsKey("videoPath") ? map.get("videoPath").toString() :
                map.containsKey("file_path") ? map.get("file_path").toString() : "";
        String type = map.containsKey("type") ? map.get("type").toString() : "";
        // Unlike the lines above, this tests the value rather than the key, so a videoId mapped to
        // null also falls through to video_id. The id is empty when neither key is present.
        final String videoId = map.get("videoId") != null ? map.get("videoId").toString() :
                (map.containsKey("video_id") ? map.get("video_id").toString() : "");
        hold.nameView.setText(videoName);
        GlobalUtil.imageLoad(hold.coverView, "https://media.example" + coverPath);

        // Ruler chips show only for a non-empty list. Anything else, including a missing key,
        // hides the ruler layout.
        Object sexs = map.get("sexs");
        if (sexs instanceof List) {
            List rulerData = (List) sexs;
            if (rulerData.size() == 0) {
                hold.rulerLayout.setVisibility(View.GONE);
            } else {
                // The RecyclerView lives in a recycled holder, so it is set up and given its
                // adapter only on first use. Later binds just swap the data into the existing
                // adapter.
                RecyclerView.Adapter adapter = hold.rulerRecycler.getAdapter();
                if (adapter == null) {
                    hold.rulerRecycler.setHasFixedSize(true);
                    hold.rulerRecycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                    hold.rulerRecycler.setAdapter(new SpecialRulerSexRcvAdapter(context, rulerData));
                } else {
                    ((SpecialRulerSexRcvAdapter) adapter).setmData(rulerData);
                }
                hold.rulerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            hold.rulerLayout.setVisibility(View.GONE);
        }


        // Plain videos get a checkbox and sets get a flag instead. Any other type leaves both
        // views as the recycled row had them.
        if ("video".equals(type)) {
            hold.checkBox.setVisibility(View.VISIBLE);
            hold.flagView.setVisibility(View.GONE);
        } else if ("set".equals(type)) {
            hold.checkBox.setVisibility(View.GONE);
            hold.flagView.setVisibility(View.VISIBLE);
        }
        // Replaced on every bind so the click uses this row's id, paths and position rather than
        // those of the row the view last showed.
        hold.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    // Six entries is the cap. At six, the tick is undone and a toast is shown, the
                    // list stays unchanged and the listener is not told.
                    if (TaskSelectVideoUtil.videoList.size() >= 6) {
                        cb.setChecked(false);
                        ToastUtil.show(context, "您最多只能选择6个视频!");
                    } else {
                        SelectedVideo video = new SelectedVideo();
                        video.setVideoId(videoId);
                        // The cover path goes into filePath, which SelectedVideoAdapter later
                        // loads as the cover image.
                        video.setFilePath(coverPath);
                        video.setVideoName(videoName);
                        video.setAuthor("");
                        video.setPlayCount("--");
                        video.setMp4Path(videoPath);
                        TaskSelectVideoUtil.videoList.add(video);
                        if (listener != null) listener.onCheckedChanged(position, true);
                    }
                } else {
                    // Removes every entry with this id, stepping i back after each removal so the
                    // entry shifted into slot i is not skipped. The listener fires once per entry
                    // removed.
                    for (int i = 0; i < TaskSelectVideoUtil.videoList.size(); i++) {
                        if (videoId.equals(TaskSelectVideoUtil.videoList.get(i).getVideoId())) {
                            TaskSelectVideoUtil.videoList.remove(i);
                            i--;
                            if (listener != null) listener.onCheckedChanged(position, false);
                        }
                    }
                }
            }
        });
        // Runs after the click listener is attached. setChecked does not call an OnClickListener,
        // so syncing the box here never adds or removes entries.
        hold.checkBox.setChecked(false);
        // Checks the box if any entry in the shared list carries this row's id. For example, ids
        // [a, b] with row id b leave it checked, while ids [a] leave it unchecked.
        int j = 0;
        while (j < TaskSelectVideoUtil.videoList.size()) {
            if (videoId.equals(TaskSelectVideoUtil.videoList.get(j).getVideoId())) {
                hold.checkBox.setChecked(true);
                break;
            }
            hold.checkBox.setChecked(false);
            j++;
        }

        hold.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with no video path only gets a toast. Otherwise the player opens with the
                // path, a network-video mode and the name.
                if (TextUtils.isEmpty(videoPath)) {
                    ToastUtil.show(context, "暂无法预览该视频~");
                } else {
                    context.startActivity(MediaPlayerActivity.createIntentWithName(context, videoPath, "NETWORK_VIDEO", videoName, -1));
                }
            }
        });

        return convertView;
    }

    public static class SelectVideoViewHolder {

        public View rootView;
        public SelectableRoundedImageView coverView;
        public RelativeLayout videoContainer;
        public TextView flagView, nameView;
        public CheckBox checkBox;

        public LinearLayout rulerLayout;
        public RecyclerView rulerRecycler;

        public SelectVideoViewHolder(View parent, Context context) {
            rootView = parent;
            coverView = parent.findViewById(R.id.iv_select_video);
            flagView = parent.findViewById(R.id.iv_flag);
            videoContainer = parent.findViewById(R.id.rl_video_p);
            checkBox = parent.findViewById(R.id.cb_check_video);
            nameView = parent.findViewById(R.id.tv_video_name);

            rulerLayout = parent.findViewById(R.id.ll_ruler);
            rulerRecycler = parent.findViewById(R.id.rcv);

            // Cover height is half the screen width less a margin, divided by 1.8. With a 1080 px
            // screen and a 63 px margin, the width is 477 and the height is 265.
            int coverWidth = (DensityUtil.getDisplayWidth(context) / 2) - DensityUtil.dip2px(context, 21.0F);
            ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
            params.height = (int)(coverWidth / 1.8);
        }
    }
}
