/*
 * Lists saved dubbing drafts in two row layouts, a plain one and a grouped one selected by the
 * draft's dub type, each showing progress, name, date and a local cover. A tap asks for
 * audio-recording permission and then opens the dubbing screen with the draft's video id and a dub
 * type of 6 for plain rows or 5 for grouped rows. A long press offers deletion, which removes the
 * draft from the list, its folder on disk and its database row, then pushes the new draft count to
 * the hosting activity's tab. Grouped rows also build a nested list from the JSON in combine_info
 * and forward taps on it, with the row position, to OnRuleClickListener.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.db.DraftsBoxDao;
import com.melnelix.peiyinkuang.show.model.DraftsBoxCombineEntity;
import com.melnelix.peiyinkuang.show.model.DraftsBoxEntity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.view.customView.NotScrollListView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.ArrayList;

public class DraftsBoxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Backs every row and is mutated in place by the delete dialog; positions used in listeners
     * index into it.
     */
    private ArrayList<DraftsBoxEntity> drafts;
    /**
     * Optional; only grouped rows whose combine info has dub type 2 can call it.
     */
    private OnRuleClickListener ruleClickListener;

    public DraftsBoxAdapter(Context context, ArrayList<DraftsBoxEntity> drafts) {
        this.context = context;
        this.drafts = drafts;
    }

    public void setRuleClickListener(OnRuleClickListener ruleClickListener) {
        this.ruleClickListener = ruleClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the plain layout and any other value the grouped one, matching
        // getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_drafts_box, parent, false);
            return new DraftsBoxViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_drafts_box_combine, parent, false);
            return new CombineViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // Only dub_type 1 selects the grouped layout; every other value falls back to the plain
        // layout.
        if (drafts.get(position).getDub_type() == 1) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DraftsBoxEntity entry = drafts.get(position);
        if (holder instanceof DraftsBoxViewHolder) {
            DraftsBoxViewHolder draftsBoxViewHolder = (DraftsBoxViewHolder) holder;
            draftsBoxViewHolder.dubProgressText.setText(entry.getCurrent_dub() + "/" + entry.getMax_dub());
            // Integer arithmetic truncates the percentage; e.g. 3 of 7 gives 300 / 7 = 42, shown
            // as "42%".
            draftsBoxViewHolder.progressText.setText((entry.getCurrent_dub() * 100 / entry.getMax_dub()) + "%");
            draftsBoxViewHolder.nameText.setText(entry.getVideo_name());
            draftsBoxViewHolder.timeText.setText(DateUtil.longToString(entry.getCreate_time(), "yy-MM-dd"));
            // Cover paths are local files, so the prefix turns the stored path into a file URI for
            // the image loader.
            GlobalUtil.imageLoad(draftsBoxViewHolder.coverImage, "file://" + entry.getCover_path());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", String.valueOf(entry.getVideo_id()));
                    // The plain-row dub type passed to DubActivity; grouped rows pass 5 instead.
                    bundle.putInt("dubType", 6);
                    // When the call returns true the activity is started right here; otherwise
                    // starting depends on the callback's onGranted, and onDenied shows an
                    // explanation dialog instead.
                    boolean isOk = GeneralUtils.applyRecordAudioPower(context, context.getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            context.startActivity(DubActivity.createIntent(context, bundle));
                        }

                        @Override
                        public void onDenied() {
                            GeneralUtils.showPermissionDialog(context, context.getResources().getString(R.string.apply_record_permission_desc));
                        }
                    });
                    if (isOk) {
                        context.startActivity(DubActivity.createIntent(context, bundle));
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position captured here is the one at bind time; the full refresh after a
                    // deletion rebinds every row so later long presses use current positions.
                    showDeleteDialog("提示", "是否删除该草稿？", "删除", "取消", position);
                    return true;
                }
            });
        } else {
            CombineViewHolder combineViewHolder = (CombineViewHolder) holder;
            combineViewHolder.progressText.setText((entry.getCurrent_dub() * 100 / entry.getMax_dub()) + "%");
            combineViewHolder.dubProgressText.setText(entry.getCurrent_dub() + "/" + entry.getMax_dub());
            combineViewHolder.nameText.setText(entry.getVideo_name());
            combineViewHolder.timeText.setText(DateUtil.longToString(entry.getCreate_time(), "yy-MM-dd"));
            GlobalUtil.imageLoad(combineViewHolder.coverImage, "file://" + entry.getCover_path());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", String.valueOf(entry.getVideo_id()));
                    bundle.putInt("dubType", 5);
                    boolean isOk = GeneralUtils.applyRecordAudioPower(context, context.getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            context.startActivity(DubActivity.createIntent(context, bundle));
                        }

                        @Override
                        public void onDenied() {
                            GeneralUtils.showPermissionDialog(context, context.getResources().getString(R.string.apply_record_permission_desc));
                        }
                    });
                    if (isOk) {
                        context.startActivity(DubActivity.createIntent(context, bundle));
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeleteDialog("提示", "是否删除该草稿？", "删除", "取消", position);
                    return true;
                }
            });
            // combine_info is parsed anew on each bind; its own dubType, not the row's dub_type,
            // decides whether a nested rule list is shown.
            String combine_info = entry.getCombine_info();
            DraftsBoxCombineEntity draftsBoxCombineEntity = new Gson().fromJson(combine_info, DraftsBoxCombineEntity.class);
            if (draftsBoxCombineEntity.getDubType() == 2) {
                // A new nested adapter per bind keeps the rule click tied to this row's position.
                DraftsCombineAdapter draftsCombineAdapter = new DraftsCombineAdapter(context, draftsBoxCombineEntity.getRuleInfo());
                draftsCombineAdapter.setClickListener(new OnIntClickListener() {
                    @Override
                    public void onClick(int rulePosition) {
                        if (ruleClickListener != null) {
                            ruleClickListener.onRuleClick(position, rulePosition);
                        }
                    }
                });
                combineViewHolder.ruleList.setAdapter(draftsCombineAdapter);
            } else {
                // Clearing the adapter stops a recycled holder from still showing the rules of a
                // previously bound draft.
                combineViewHolder.ruleList.setAdapter(null);
            }
        }
    }

    /**
     * The position is the list index to delete once the positive button is pressed; the negative
     * button only closes the dialog.
     */
    private void showDeleteDialog(String title, String content, String postString, String negativeString, int finalPosition) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(postString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The entry is removed from the list first, and its video id and dub type then
                // identify both the folder and the database row to delete.
                DraftsBoxEntity entity = drafts.remove(finalPosition);
                int video_id = entity.getVideo_id();
                File file = new File(GlobalUtil.DRAFTS_BOX_PATH + video_id);
                FileUtil.deleteDirs(file);
                DraftsBoxDao draftsBoxDao = DraftsBoxDao.getInstance(context);
                draftsBoxDao.deleteDraft(String.valueOf(video_id), String.valueOf(entity.getDub_type()));
                // The count comes from the database rather than the list, so the tab reflects all
                // stored drafts after the deletion.
                int draftCount = draftsBoxDao.queryAllDrafts().size();
                refreshDubCount(draftCount);
                // A full refresh instead of notifyItemRemoved rebinds all rows, updating the
                // positions that click and long-click listeners captured.
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows, so getItemViewType and onBindViewHolder are never reached
        // with it.
        return drafts == null ? 0 : drafts.size();
    }

    /**
     * Casts the adapter's context to MyDubListActivity and sets the count on its tab at index 2.
     */
    private void refreshDubCount(int count) {
        MyDubListActivity myDubListActivity = (MyDubListActivity) context;
        if (myDubListActivity != null) {
            myDubListActivity.setTabCount(2, count);
        }
    }

    //草稿箱
    private static class DraftsBoxViewHolder extends RecyclerView.ViewHolder {
        private final SelectableRoundedImageView coverImage;
        private final TextView progressText;
        private final TextView nameText;
        private final TextView timeText;
        private FrameLayout photoLayout;
        private final TextView dubProgressText;

        /**
         * Holds the plain draft row's views; the photo frame gets a fixed 169.2 dp width converted
         * to pixels when the holder is created.
         */
        public DraftsBoxViewHolder(View itemView) {
            super(itemView);
            coverImage = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_cover);
            progressText = (TextView) itemView.findViewById(R.id.tv_progress);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            dubProgressText = (TextView) itemView.findViewById(R.id.tv_dub_progress);
            photoLayout = (FrameLayout) itemView.findViewById(R.id.fl_photo);
            //设置view的尺寸
            LayoutUtils.setLayoutWidth(photoLayout, DensityUtil.dip2px(itemView.getContext(), 169.2f));
        }
    }

    //草稿箱（组配）
    private static class CombineViewHolder extends RecyclerView.ViewHolder {
        private final TextView progressText;
        private final SelectableRoundedImageView coverImage;
        private final TextView nameText;
        private final TextView timeText;
        private final TextView dubProgressText;
        private final NotScrollListView ruleList;
        private FrameLayout photoLayout;

        /**
         * Holds the grouped draft row's views, including the non-scrolling nested rule list; the
         * photo frame gets the same fixed width as plain rows.
         */
        public CombineViewHolder(View itemView) {
            super(itemView);
            progressText = (TextView) itemView.findViewById(R.id.tv_progress);
            coverImage = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_cover);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            ruleList = (NotScrollListView) itemView.findViewById(R.id.lv_drafts_box_rule);
            dubProgressText = (TextView) itemView.findViewById(R.id.tv_dub_progress);
            photoLayout = (FrameLayout) itemView.findViewById(R.id.fl_photo);
            //设置view的尺寸
            LayoutUtils.setLayoutWidth(photoLayout, DensityUtil.dip2px(itemView.getContext(), 169.2f));
        }
    }

    /**
     * Receives the outer draft position and the tapped rule's position within that draft's nested
     * list.
     */
    public interface OnRuleClickListener {
        void onRuleClick(int itemPosition, int rulePosition);
    }
}
