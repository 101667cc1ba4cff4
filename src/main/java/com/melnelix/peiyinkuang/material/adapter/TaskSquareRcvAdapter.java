/*
 * Binds a RecyclerView list of review task albums; each row is a Map with the keys coverPath,
 * setName, setId and setStatus, and a missing key reads as an empty string. A status of 0, 1 or 2
 * shows a gray claimed button with no click action. Any other status, including a missing one,
 * shows an active button that passes setId and position to the click listener. Tapping a row
 * stores its position and opens the album detail screen, and a later updateTaskStatus call writes
 * a new status into that stored row. The cover height is computed once, in the constructor.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.material.activity.TaskAlbumDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class TaskSquareRcvAdapter extends RcvBaseAdapter {
    private OnStringIntClickListener clickListener;
    private int itemImageWidth;
    /**
     * Position of the row whose detail screen was opened last, or -1 when none is pending.
     * openAlbumDetail sets it, and updateTaskStatus clears it after a matching update.
     */
    private int selectedPosition = -1;

    public TaskSquareRcvAdapter(Context context, List data) {
        super(context, data);
        //计算图片高度
        int PAGE_MARGIN = 12;
        // Half the display width minus 12 dp, divided by 1.8, gives the cover height passed to
        // each holder. For a 1080 px display at 3x density: 540 - 36 = 504, and 504 / 1.8 = 280
        // px.
        int itemTotalWidth = DensityUtil.getDisplayWidth(context) / 2 - DensityUtil.dip2px(context, PAGE_MARGIN);
        itemImageWidth = (int) (itemTotalWidth / 1.8);
    }

    public void setClickListener(OnStringIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Patches "setStatus" on the pending row only if its setId still equals selectedAlbum. If
     * the ids differ, nothing changes and the row stays pending. selectedAlbum must not be null,
     * because equals is called on it.
     */
    public void updateTaskStatus(String selectedAlbum, String dynamicStatus) {
        if (selectedPosition == -1) {
            return;
        }
        // The bound check skips the update if the list has shrunk since the row was opened; an
        // empty list gives -1, which no stored position passes.
        if (mData != null && selectedPosition <= mData.size() - 1) {
            Map<String, Object> map = (Map<String, Object>) mData.get(selectedPosition);
            String setId = map.get("setId") == null ? "" : map.get("setId").toString();
            if (selectedAlbum.equals(setId)) {
                ((Map<String, Object>) mData.get(selectedPosition)).put("setStatus", dynamicStatus);
                notifyItemChanged(selectedPosition);
                selectedPosition = -1;
            }
        }
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new MViewHolder(parent, R.layout.item_material_task, itemImageWidth);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        final MViewHolder mViewHolder = (MViewHolder) holder;
        Map<String, Object> map = (Map<String, Object>) mData.get(position);

        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        String setStatus = map.get("setStatus") == null ? "" : map.get("setStatus").toString();
        String setName = map.get("setName") == null ? "" : map.get("setName").toString();
        String setId = map.get("setId") == null ? "" : map.get("setId").toString();

        GlobalUtil.imageLoadNoDefault(mViewHolder.coverImage, "https://cdn.example" + coverPath);
        mViewHolder.nameText.setText(setName);
        // Statuses are compared as strings through toString, so a status stored as Integer 1 still
        // counts as claimed.
        if ("0".equals(setStatus) || "1".equals(setStatus) || "2".equals(setStatus)) {
            mViewHolder.getTaskButton.setText("已领取该任务");
            mViewHolder.getTaskButton.setTextColor(getContext().getResources().getColor(R.color.gray_686868));
            mViewHolder.getTaskButton.setBackgroundResource(R.drawable.bg_radius50_gray_68_line);
            // Holders are reused, so the listener must be cleared here. Otherwise a recycled
            // claimed row would still fire the click set for an earlier row.
            mViewHolder.getTaskButton.setOnClickListener(null);
        } else {
            mViewHolder.getTaskButton.setText("领取审校任务");
            mViewHolder.getTaskButton.setTextColor(getContext().getResources().getColor(R.color.white));
            mViewHolder.getTaskButton.setBackgroundResource(R.drawable.bg_radius50_white_line);
            mViewHolder.getTaskButton.setOnClickListener(view -> notifyGetTaskClick(setId, position, view));
        }
        // The lambda keeps the position, setId and status from this bind, so the detail screen
        // gets the status the row showed when it was bound.
        mViewHolder.itemView.setOnClickListener(view -> openAlbumDetail(position, setId, setStatus, view));
    }

    public static class MViewHolder extends BaseViewHolder {
        public View itemView;
        public SelectableRoundedImageView coverImage;
        public TextView nameText;
        public TextView getTaskButton;

        /**
         * height is handed to BaseViewHolder and read back in onInitializeView as the cover
         * height.
         */
        public MViewHolder(ViewGroup parent, int layoutRes, int height) {
            super(parent, layoutRes, height);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            coverImage = itemView.findViewById(R.id.iv_photo);
            nameText = itemView.findViewById(R.id.tv_video_name);
            getTaskButton = itemView.findViewById(R.id.tv_get_task);

            // Only the cover height is set; its width comes from the layout.
            ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
            layoutParams.height = height;
            coverImage.setLayoutParams(layoutParams);
        }
    }

    private void openAlbumDetail(int position, String setId, String setStatus, View view) {
        // Stores the position so that a later updateTaskStatus call patches this row.
        selectedPosition = position;
        Intent intent = TaskAlbumDetailActivity.createIntent(getContext(), setId, setStatus);
        getContext().startActivity(intent);
    }

    private void notifyGetTaskClick(String id, int position, View view) {
        // Does nothing until setClickListener has been given a listener.
        if (clickListener != null) {
            clickListener.onClick(id, position);
        }
    }
}
