/*
 * Lists the user's tasks as cards, reusing TaskSquareRcvAdapter.MViewHolder, with a completed or
 * start-review button chosen by setStatus. Tapping a card stores its position in selectedPosition
 * and opens TaskAlbumDetailActivity. When the caller later passes that card's setId to
 * updateTaskStatus, the new status is written into the row's map and only that row is rebound. The
 * stored position is then cleared.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.material.activity.TaskAlbumDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * 我的任务
 */

public class MyTaskRcvAdapter extends RcvBaseAdapter {

    /**
     * This is the card width passed to the shared holder. For example, a 1080px screen where 12dp
     * is 36px gives (540 - 36) / 1.8 = 280.
     */
    private int itemWidth;

    public MyTaskRcvAdapter(Context context, List data) {
        super(context, data);
        int displayWidth = DensityUtil.getDisplayWidth(context);
        itemWidth = (int) ((displayWidth / 2 - DensityUtil.dip2px(context, 12)) / 1.8);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new TaskSquareRcvAdapter.MViewHolder(parent, R.layout.item_material_task, itemWidth);
    }

    /**
     * -1 means no card has been opened since the last matching update.
     */
    private int selectedPosition = -1;

    /**
     * 更新任务状态并刷新
     */
    public void updateTaskStatus(String setId, String status) {
        if (selectedPosition == -1) return;

        // The bounds check covers a list that shrank after the click. The setId comparison keeps
        // the wrong row from being updated, and on a mismatch the stored position is kept. setId
        // must be non-null because equals is called on it.
        if (mData != null && selectedPosition <= mData.size() - 1) {
            Map<String, Object> map = (Map<String, Object>) mData.get(selectedPosition);
            String itemSetId = map.get("setId") == null ? "" : map.get("setId").toString();
            if(setId.equals(itemSetId)){
                map.put("setStatus", status);
                notifyItemChanged(selectedPosition);
                selectedPosition = -1;
            }
        }
    }


    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        TaskSquareRcvAdapter.MViewHolder h = (TaskSquareRcvAdapter.MViewHolder) holder;
        Map<String, Object> map = (Map<String, Object>) mData.get(position);
        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        String status = map.get("setStatus") == null ? "" : map.get("setStatus").toString();
        String title = map.get("setName") == null ? "" : map.get("setName").toString();
        String setId = map.get("setId") == null ? "" : map.get("setId").toString();
        GlobalUtil.imageLoadNoDefault(h.coverImage, "https://cdn.example" + coverPath);
        h.nameText.setText(title);
        // A status of "0" shows the completed style and removes the button's click listener. Any
        // other value, including a missing one, shows the start-review style.
        if ("0".equals(status)) {
            h.getTaskButton.setText("任务已完成");
            h.getTaskButton.setTextColor(getContext().getResources().getColor(R.color.gray_686868));
            h.getTaskButton.setBackgroundResource(R.drawable.bg_radius50_gray_68_line);
            h.getTaskButton.setOnClickListener(null);
        } else {
            h.getTaskButton.setText("开始审校任务");
            h.getTaskButton.setTextColor(getContext().getResources().getColor(R.color.white));
            h.getTaskButton.setBackgroundResource(R.drawable.bg_radius50_white_line);
        }
        h.itemView.setOnClickListener(v -> {
            // The position and status used here are the values captured at bind time.
            selectedPosition = position;
            openTaskDetail(setId, status, v);
        });
    }

    private void openTaskDetail(String setId, String status, View v) {
        Intent intent = TaskAlbumDetailActivity.createIntent(getContext(), setId, status);
        getContext().startActivity(intent);
    }

}
