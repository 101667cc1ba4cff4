/*
 * Lists candidate works for a task. Every row shows the same cover and title passed to the
 * constructor, plus its own publish time and a checkbox. At most one box is checked, chosen by
 * selectedPosition. A checkbox tap only reports the position and new state to the listener, so the
 * owner must call setSelectedPosition for the choice to stick after a redraw. Tapping the cover
 * opens the media player with that item's video path.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.txIM.listener.CheckedChangeListener;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class SelectWorkAdapter extends BaseAdapter {
    private Context context;
    private String coverPath, title;
    private List<Map<String, Object>> items;
    /**
     * A value of -1 means no row is checked, since no position matches it.
     */
    private int selectedPosition = -1;
    private CheckedChangeListener listener;

    public SelectWorkAdapter(Context context, List<Map<String, Object>> items, String coverPath, String title) {
        this.context = context;
        this.items = items;
        this.coverPath = coverPath;
        this.title = title;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Redraws every visible row so only the new position's box stays checked.
        notifyDataSetChanged();
    }

    public void setListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SelectWorkViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_select_work, null);
            holder = new SelectWorkViewHolder(convertView, context);
            convertView.setTag(holder);
        } else {
            holder = (SelectWorkViewHolder) convertView.getTag();
        }

        // The checked state comes only from selectedPosition. A box the user ticks reverts on the
        // next bind unless the owner records the choice.
        if (position == selectedPosition) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        Map<String, Object> item = items.get(position);

        long createTime = 0; //发布时间
        // Gson-parsed numbers arrive as Double and others may be Long. A missing key yields an
        // Integer 0, which matches neither branch, so createTime stays 0.
        Object obj = item.containsKey("createTime") ? item.get("createTime") : 0;
        if (obj instanceof Long) {
            createTime = (long) obj;
        } else if (obj instanceof Double) {
            // For example, 1.5E12 rounds to 1500000000000 milliseconds.
            createTime = Math.round((double) obj);
        }
        String videoPath = "";
        if (item.get("videoPath") != null) {
            // Every "/Video" substring is removed, so "/Video/a.mp4" becomes "/a.mp4". A missing
            // path stays empty.
            videoPath = item.get("videoPath").toString().replace("/Video", "");
        }

        holder.playCountText.setText("发布时间：" + DateUtil.longToString(createTime, "yyyy-MM-dd HH:mm"));
        holder.videoNameText.setText(title);

        // Every row loads the same adapter-level cover, not a per-item image.
        GlobalUtil.imageLoad(holder.coverImage, "https://cdn.example" + coverPath);

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when the click arrives, so isChecked gives the new
                // state. Nothing happens without a listener.
                if (((CheckBox) v).isChecked()) {
                    if (listener != null) {
                        listener.onCheckedChanged(position, true);
                    }
                } else {
                    if (listener != null) {
                        listener.onCheckedChanged(position, false);
                    }
                }
            }
        });

        final String previewPath = videoPath;
        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path makes the tap do nothing.
                if (!"".equals(previewPath)) {
                    context.startActivity(MediaPlayerActivity.createIntent(context, previewPath, "NETWORK_VIDEO", -1));
                }
            }
        });
        return convertView;
    }

    public static class SelectWorkViewHolder {
        public View rootView;
        public SelectableRoundedImageView coverImage; //封面图
        public CheckBox checkBox;
        public TextView playCountText, videoNameText;
        public RelativeLayout container;

        public SelectWorkViewHolder(View rootView, Context context) {
            this.rootView = rootView;
            coverImage = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_select_video);
            checkBox = (CheckBox) rootView.findViewById(R.id.cb_check_video);
            playCountText = (TextView) rootView.findViewById(R.id.tv_play_count);
            videoNameText = (TextView) rootView.findViewById(R.id.tv_video_name);
            container = (RelativeLayout) rootView.findViewById(R.id.rl_video_p);
            // 屏幕宽度
            int width = DensityUtil.getDisplayWidth(context);

            int padding = DensityUtil.dip2px(context, 12);
            int height = width / 2 - padding;
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // The height is written into the params object returned by the container.
            params.height = (int) (height / 1.8);
        }
    }
}
