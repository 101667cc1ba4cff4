/*
 * Extends GroupTaskListAdapter, always passing tag "1", and adds one extra row after the tasks
 * that opens the history. It keeps its own reference to the same list so it can count tasks.
 * getCount, getItem and getItemViewType all split on that count to tell task rows from the extra
 * row, and hasHistoryEntry lets a subclass drop the extra row. The parent binds task rows, and
 * this class adds a long-press handler to them; the extra row gets a click handler instead.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;

import java.util.List;
import java.util.Map;

/**
 * 群任务列表适配器：GroupTaskListAdapter 的行（群任务配音，tag "1"），长按一行报出该任务，
 * 列表末尾一行进入历史任务。
 */
public class TaskListAdapter extends GroupTaskListAdapter {

    private static final int TYPE_TASK = 0;
    private static final int TYPE_HISTORY = 1;

    protected Context context;
    private List<Map<String, Object>> items;
    private OnTaskClickListener onTaskClickListener;
    private OnHistoryClickListener onHistoryClickListener;

    public TaskListAdapter(Context context, List<Map<String, Object>> items, String allCount, String groupId,
                           String groupName, String userIden) {
        super(context, items, allCount, "1", groupId, groupName, userIden);
        this.context = context;
        this.items = items;
    }

    public void setOnTaskClickListener(OnTaskClickListener onTaskClickListener) {
        this.onTaskClickListener = onTaskClickListener;
    }

    public void setOnHistoryClickListener(OnHistoryClickListener onHistoryClickListener) {
        this.onHistoryClickListener = onHistoryClickListener;
    }

    /**
     * 是否在列表末尾显示"历史任务"一行
     */
    protected boolean hasHistoryEntry() {
        return true;
    }

    private int getTaskCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getCount() {
        // For example, 3 tasks give 4 rows, and position 3 is the history row.
        return getTaskCount() + (hasHistoryEntry() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The history row has no data behind it, so it returns null.
        return position < getTaskCount() ? items.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        // Two types mean ListView recycles a history row only into another history row, never into
        // a task row that the parent binds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getTaskCount() ? TYPE_TASK : TYPE_HISTORY;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_HISTORY) {
            if (convertView == null) {
                // Inflated against the parent without attaching it, so the row gets the list's
                // layout params.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_group_task_history_entry, parent, false);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onHistoryClickListener != null) {
                        onHistoryClickListener.onHistoryClick();
                    }
                }
            });
            return convertView;
        }
        View view = super.getView(position, convertView, parent);
        // The long-press handler is replaced on every bind, so a recycled row reports its current
        // position. Returning true marks the press as handled.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onTaskClickListener != null) {
                    onTaskClickListener.onTaskClick(position);
                }
                return true;
            }
        });
        return view;
    }

    public interface OnTaskClickListener {
        void onTaskClick(int position);
    }

    public interface OnHistoryClickListener {
        void onHistoryClick();
    }
}
