/*
 * Lists downloaded course videos with their size and viewing progress, and switches between a play
 * mode and an edit mode kept in one flag. Outside edit mode a tap plays the file in the media
 * player and a long press asks whether to delete it. In edit mode a tap toggles the file's select
 * flag, which selectAll, deselectAll, isAllSelected, countSelected and deleteSelected then read or
 * change. Deleting removes the directory at the file's path on disk and then its row.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.DownFile;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 课程已下载页面列表
 */

public class FinishDownloadAdapter extends RcvBaseAdapter<DownFile> {
    private boolean editMode;

    public FinishDownloadAdapter(Context context, ArrayList<DownFile> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_finish_adapter);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        DownFile file = mData.get(position);

        // The select marker is shown only in edit mode, but its selected state is bound from the
        // file in both modes.
        if (!editMode) {
            holder.selectView.setVisibility(View.GONE);
        } else {
            holder.selectView.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(file.getName());

        holder.sizeView.setText(FileUtil.getFormatSize(file.getSize()));

        holder.selectView.setSelected(file.isSelect());
        long progress = file.getProgress();
        // Negative progress shows as not watched, and progress equal to the duration as finished.
        // Anything else shows the last position, plus the total when the duration is non-zero. For
        // example, progress 90 with duration 300 shows both times formatted by secondsformatTime
        // and joined by a slash, while duration 0 shows only the 90.
        if (progress < 0) {
            holder.watchTimeView.setText("未观看");
            holder.watchTimeView.setTextColor(GeneralUtils.getColors(R.color.black_818597));
        } else {
            long duration = file.getDuration();
            if (progress == duration) {
                holder.watchTimeView.setText("已看完");
                holder.watchTimeView.setTextColor(GeneralUtils.getColors(R.color.black_818597));
            } else {
                String time = "上次观看" + DateUtil.secondsformatTime(progress)
                        + (duration == 0 ? "" : "/" + DateUtil.secondsformatTime(duration));
                holder.watchTimeView.setText(time);
                holder.watchTimeView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
            }

        }
        //绑定点击事件
        holder.itemView.setOnClickListener((v) -> onItemClick(file, position, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(file, position, v));
    }

    private void onItemClick(DownFile file, int position, View v) {
        if (!editMode) {
            getContext().startActivity(MediaPlayerActivity.createIntentWithName(getContext(), file.getPath(), "LOCAL_VIDEO", file.getName(), -1));
        } else {
            // Only the tapped row is rebound, which is enough because the select flag lives on the
            // DownFile itself.
            file.setSelect(!file.isSelect());
            notifyItemChanged(position);
        }
    }

    /**
     * Returns true after opening the delete dialog so the long press is consumed; in edit mode it
     * returns false and leaves the press to default handling.
     */
    private boolean onItemLongClick(DownFile file, int position, View v) {
        if (!editMode) {
            showConfirmDialog("提示", "是否删除所选课程？", "删除", "取消",
                    (dialog, which) -> confirmDelete(file, position, dialog, which),
                    (dialog, id) -> dismissDialog(dialog, id));
            return true;
        }
        return false;
    }

    /**
     * The dialog is closed first, then the directory at the file's path is deleted and the row is
     * removed by the position captured at bind time.
     */
    private void confirmDelete(DownFile file, int position, DialogInterface dialog, int which) {
        dialog.dismiss();
        String path = file.getPath();
        FileUtil.deleteDirs(new File(path));
        remove(position);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Entering edit mode clears every select flag so earlier choices do not carry over;
        // leaving it keeps the flags but hides the markers.
        if (editMode) {
            for (int i = 0; i < mData.size(); i++) {
                mData.get(i).setSelect(false);
            }
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).setSelect(true);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).setSelect(false);
        }
        notifyDataSetChanged();
    }

    /**
     * An empty list counts as all selected, since no item fails the check.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < mData.size(); i++) {
            if (!mData.get(i).isSelect())
                return false;
        }
        return true;
    }

    public int countSelected() {
        int count = 0;
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (mData.get(i).isSelect()) {
                count++;
            }
        }
        return count;
    }

    public void deleteSelected() {
        // Walks from the end so that removing index i does not shift the items still to be
        // visited; a forward loop would skip the element after each removal.
        for (int i = mData.size() - 1; i >= 0; i--) {
            DownFile file = mData.get(i);
            if (file.isSelect()) {
                String path = file.getPath();
                FileUtil.deleteDirs(new File(path));
                remove(i);
            }
        }
    }

    /**
     * 弹出选择框
     */
    private void showConfirmDialog(String title, String message, String rightBtnText, String leftBtnText, DialogInterface.OnClickListener rightClick, DialogInterface.OnClickListener leftClick) {
        DoubleChoiceDialog.Builder customBuilder = new DoubleChoiceDialog.Builder(getContext());
        customBuilder.setTitle(title);
        customBuilder.setMessage(message);
        customBuilder.setPositiveButton(rightBtnText, rightClick);
        customBuilder.setNegativeButton(leftBtnText, leftClick);
        customBuilder.create().show();
    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public ImageView selectView;
        public TextView nameView;
        public TextView sizeView;
        public TextView watchTimeView;
        public LinearLayout contentLayout;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            selectView = itemView.findViewById(R.id.iv_select);
            nameView = this.itemView.findViewById(R.id.tv_name);
            sizeView = this.itemView.findViewById(R.id.tv_size);
            watchTimeView = this.itemView.findViewById(R.id.tv_watch_time);
            //内容布局宽度设为屏幕宽度
            contentLayout = this.itemView.findViewById(R.id.ll_content);
            int width = ScreenUtils.getScreenWidth();
            LayoutUtils.setLayoutWidth(contentLayout, width);
        }
    }

}
