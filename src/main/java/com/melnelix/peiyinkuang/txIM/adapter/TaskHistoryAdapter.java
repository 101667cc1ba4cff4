/*
 * Reuses the whole task list with the trailing history row switched off. Its count therefore
 * equals the task count, and every position binds as a task row with long-press reporting.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 历史（已过期）群任务列表适配器：与群任务列表相同的行，末尾没有"历史任务"入口。
 */
public class TaskHistoryAdapter extends TaskListAdapter {

    public TaskHistoryAdapter(Context context, List<Map<String, Object>> items, String allCount, String groupId,
                              String groupName, String userIden) {
        super(context, items, allCount, groupId, groupName, userIden);
    }

    /**
     * getCount and getItemViewType in the base read this on every call, so with false there is no
     * extra row.
     */
    @Override
    protected boolean hasHistoryEntry() {
        return false;
    }
}
