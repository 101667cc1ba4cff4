/*
 * Lists tasks from a list of maps, showing each task's name and description in a row inflated from
 * item_user_task_and_prop_list. Rows are recycled through the view's tag, which holds a holder
 * that looked up the row's picture, name, description, reward, plan and event views once.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务和道具适配器
 */
public class UserTaskAndPropAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;

    public UserTaskAndPropAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is requested.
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
        UserTaskAndPropHolder holder;
        if (view == null) {
            // Inflates only when no recycled row is passed in; otherwise the holder stored in the
            // tag is reused.
            view = LayoutInflater.from(context).inflate(R.layout.item_user_task_and_prop_list, null);
            holder = new UserTaskAndPropHolder(view);
            view.setTag(holder);
        } else {
            holder = (UserTaskAndPropHolder) view.getTag();
        }
        Map<String, Object> item = items.get(i);
        // A missing taskDesc or taskName shows as an empty string.
        String desc = item.get("taskDesc") == null ? "" : item.get("taskDesc").toString();
        String taskName = item.get("taskName") == null ? "" : item.get("taskName").toString();
        // A missing award becomes an empty list; any other value is cast to a list, and a value
        // that is not a list throws ClassCastException here.
        List<Map<String, Object>> award = item.get("award") == null ? new ArrayList<>() : (List<Map<String, Object>>) item.get("award");
        holder.taskNameText.setText(taskName);
        holder.descText.setText(desc);

        return view;
    }

    public static class UserTaskAndPropHolder {

        public View root;
        public CircleImageView taskPic;
        public TextView taskNameText;
        public TextView descText;
        public TextView rewardCountText;//奖励数量
        public TextView taskPlanText;//任务计划
        public TextView taskEvenText;

        /**
         * Looks up every child view once so later binds only have to set contents.
         */
        public UserTaskAndPropHolder(View root) {
            this.root = root;
            taskPic = root.findViewById(R.id.iv_task_pic);
            taskNameText = root.findViewById(R.id.tv_task_name);
            descText = root.findViewById(R.id.tv_desc);
            rewardCountText = root.findViewById(R.id.tv_reward_count);
            taskPlanText = root.findViewById(R.id.tv_task_plan);
            taskEvenText = root.findViewById(R.id.tv_task_even);
        }
    }
}
