/*
 * Supplies rows for a task detail list, one per map in items, inflating item_user_task_detail_list
 * and keeping a holder in each row's tag. getView returns the inflated or recycled row, and the
 * holder keeps the description, finish time, flower count and award picture views found once per
 * row.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

import java.util.List;
import java.util.Map;

public class UserTaskDetailAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;

    public UserTaskDetailAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem, which reads the list directly, is never reached
        // for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        UserTaskDetailHolder holder;
        // A new row is inflated only when no recycled view is passed in.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_user_task_detail_list, null);
            holder = new UserTaskDetailHolder(view);
            view.setTag(holder);
        } else {
            holder = (UserTaskDetailHolder) view.getTag();
        }
        return view;
    }

    public static class UserTaskDetailHolder {

        public View root;
        public TextView descText;//任务说明
        public TextView finishTimeText;//完成时间
        public TextView flowerCountText;//奖励小红花数
        public ImageView awardPic;//奖励图片

        public UserTaskDetailHolder(View root) {
            this.root = root;
            descText = root.findViewById(R.id.tv_task_desc);
            finishTimeText = root.findViewById(R.id.tv_finish_time);
            flowerCountText = root.findViewById(R.id.tv_flower_count);
            awardPic = root.findViewById(R.id.iv_award_pic);
        }
    }
}
