/*
 * Lists downloaded course folders, each described by a DirInfo, and either opens one in
 * FinishDownloadActivity or, in select mode, toggles its select flag. Deletion works two ways. A
 * long press outside select mode asks for confirmation in a DoubleChoiceDialog, then removes that
 * folder and tells the hosting MyCourseActivity to refresh. deleteSelected instead removes every
 * flagged folder from disk and from mData. The select flag on each DirInfo is the shared state
 * that selectAll, unselectAll, isAllSelected, countSelected and deleteSelected work over, and
 * setSelectMode resets it whenever select mode turns on.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.personalCenter.activity.FinishDownloadActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.model.DirInfo;
import com.melnelix.peiyinkuang.utils.BitmapUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.List;

public class MyDownloadCourseAdapter extends RcvBaseAdapter<DirInfo> {

    /**
     * Decides what a tap does and whether the tick icon is shown; while true, long presses offer
     * no deletion.
     */
    private boolean selectMode;

    /**
     * Both hold the most recent confirmation dialog; each long press builds a new one and
     * overwrites them.
     */
    private DoubleChoiceDialog.Builder dialogBuilder;
    private DoubleChoiceDialog dialog;

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

        // Flags are cleared only on entering select mode, so a new selection never starts with
        // ticks left from before.
        if(selectMode) {
            for(int i = 0; i < mData.size(); i++) {
                mData.get(i).setSelect(false);
            }
        }

        notifyDataSetChanged();
    }

    public MyDownloadCourseAdapter(Context context, List<DirInfo> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_download_dir);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        final DirInfo dirInfo = mData.get(position);

        viewHolder.courseNameView.setText(dirInfo.getName());
        viewHolder.downloadView.setText("已下载:" + dirInfo.getDownload());
        viewHolder.sizeView.setText("大小:" + dirInfo.getSize() + "MB");
        // The cover is decoded from the local file at the folder's picture path each time a row is
        // bound, since the call hands back the bitmap directly.
        Bitmap bitmap = BitmapUtil.getLocalBitmap(dirInfo.getPicPath());
        viewHolder.picView.setImageBitmap(bitmap);
        if(selectMode) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectIcon.setVisibility(View.GONE);
        }
        viewHolder.selectIcon.setSelected(dirInfo.isSelect());

        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside select mode the tap opens the folder's detail screen. Inside it the flag
                // flips and the whole list rebinds, not just this row.
                if(!selectMode) {
                    getContext().startActivity(FinishDownloadActivity.newIntent(getContext(), dirInfo));
                } else {
                    dirInfo.setSelect(!dirInfo.isSelect());
                    notifyDataSetChanged();
                }
            }
        });

        viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The confirmation is offered only outside select mode. The return value consumes
                // the long press there and leaves it unconsumed in select mode, so the click on
                // release still toggles the row.
                if(!selectMode) {
                    showConfirmDialog("提示", "您确定要删除该课程吗？", "删除", "取消",
                            position, ((di, which) -> {
                                deleteCourse(position, di, which);
                            }), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }

                return !selectMode;
            }

            // Runs when the positive button is pressed. It dismisses the dialog and deletes the
            // folder for the bound position from disk. It then calls into the host screen to
            // refresh the tab title, reload the downloaded list, update storage figures and the
            // delete control. The context must be a MyCourseActivity, or those casts throw
            // ClassCastException.
            private void deleteCourse(int position, DialogInterface dialog, int which) {
                dialog.dismiss();
                // The path is read from mData at the position captured when the row was bound.
                String filePath = mData.get(position).getPath();
                FileUtil.deleteDirs(new File(filePath));
                ((MyCourseActivity)getContext()).updateTabTitle(1, mData.size());
                ((MyCourseActivity)getContext()).downloadFragment.loadDownloadedCourses();
                ((MyCourseActivity)getContext()).downloadFragment.updateStorageInfo();
                ((MyCourseActivity)getContext()).updateDeleteVisibility(1);
            }
        });

    }

    public void selectAll() {
        for(int i = 0; i < mData.size(); i++) {
            mData.get(i).setSelect(true);
        }

        notifyDataSetChanged();
    }

    public void unselectAll() {
        for(int i = 0; i < mData.size(); i++) {
            mData.get(i).setSelect(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list, as the loop finds no unselected entry.
     */
    public boolean isAllSelected() {
        for(int i = 0; i < mData.size(); i++) {
            if(!mData.get(i).isSelect()) {
                return false;
            }
        }

        return true;
    }

    public void deleteSelected() {
        // Walks from the end so removing an entry does not shift the ones still to visit. With
        // flags on indices 1 and 2 of four entries, index 2 goes first and index 1 is still where
        // it was.
        for(int i = mData.size() - 1; i >= 0; i--) {
            DirInfo info = mData.get(i);
            if(info.isSelect()) {
                String filePath = info.getPath();
                FileUtil.deleteDirs(new File(filePath));
                // The entry leaves mData right after its folder is deleted; a single full refresh
                // follows the loop.
                mData.remove(i);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Counts flagged entries without changing them; the loop direction has no effect on the
     * result.
     */
    public int countSelected() {
        int count = 0;
        for(int i = mData.size() - 1; i >= 0; i--) {
            DirInfo info = mData.get(i);
            if(info.isSelect()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds and shows a fresh two-button dialog on each call. The listeners passed in decide
     * everything the buttons do, including dismissing.
     */
    private void showConfirmDialog(String title, String message, String positiveBtnText, String negativeBtnText, int index,
                                   DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        dialogBuilder = new DoubleChoiceDialog.Builder(getContext());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(positiveBtnText, positiveListener);
        dialogBuilder.setNegativeButton(negativeBtnText, negativeListener);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public TextView courseNameView, downloadView, sizeView;
        public SelectableRoundedImageView picView;
        public ImageView selectIcon;

        public LinearLayout contentLayout;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            selectIcon = itemView.findViewById(R.id.iv_select);
            picView = rootView.findViewById(R.id.img_course);
            courseNameView = rootView.findViewById(R.id.tv_course_name);
            downloadView = rootView.findViewById(R.id.tv_download);
            sizeView = rootView.findViewById(R.id.tv_size);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
            // Stretches ll_content to the full screen width, as the course list rows do.
            LayoutUtils.setLayoutWidth(contentLayout, ScreenUtils.getScreenWidth());
        }
    }
}
