/*
 * Lists daily-task messages, each showing a cover image and a title made of a fixed task prefix
 * followed by the video name. The title and name are handed to TextUtil.matcherSearchTitle with
 * the main pink colour to build a SpannableString for the title view.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

public class TaskMessageAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    public TaskMessageAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        // A null list counts as empty.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskMessageViewHolder mViewHolder;
        // Standard holder reuse: the holder is created and tagged once per inflated view, then
        // read back from the tag when the view is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_massege_list,null);
            mViewHolder = new TaskMessageViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (TaskMessageViewHolder) convertView.getTag();
        }
        Map map = items.get(position);
        // videoName falls back to an empty string when the key is absent or its value is null.
        // coverPath also falls back when its value is null.
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        String title = "今日任务--" + videoName;
        // The helper gets the whole title as text and the name as its search term. A name "Echo"
        // yields the task prefix followed by "Echo" as the title, with "Echo" as the term.
        SpannableString spannableString = TextUtil.matcherSearchTitle(context.getResources().getColor(R.color.mainPink), title, videoName);
        mViewHolder.titleView.setText(spannableString);
        // The cover loads from a fixed media host prefix plus the path, so an empty path leaves
        // just the prefix.
        GlobalUtil.imageLoad(mViewHolder.coverView, "https://media.example" + coverPath);
        return convertView;
    }

    public static class TaskMessageViewHolder {

        public View rootView;
        public TextView titleView;
        public SelectableRoundedImageView coverView;
        public TaskMessageViewHolder(View view) {
            rootView = view;
            titleView = view.findViewById(R.id.tv_video_name);
            coverView = view.findViewById(R.id.iv_video_pic);
        }
    }
}
