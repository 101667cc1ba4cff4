/*
 * Binds AwardInfo entries to editable award cards in a RecyclerView and writes the user's edits
 * straight back into the adapter's list, mData. Name and description are stored on every
 * keystroke. The count changes through the plus and minus buttons within 1 to 99, and delete asks
 * for confirmation before calling remove. A tap on the picture area reports the row index through
 * an OnIntClickListener; setCoverPath takes a file path for an index, updates that entry and
 * rebinds the row.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.competition.modle.AwardInfo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;

public class CompetitionAwardRcvAdapter extends RcvBaseAdapter<AwardInfo> {
    /**
     * Set by the caller; while it is null, taps on the picture area are ignored.
     */
    private OnIntClickListener listener;

    public CompetitionAwardRcvAdapter(Context context, List<AwardInfo> infoList) {
        super(context, infoList);
    }

    public void setListener(OnIntClickListener l) {
        this.listener = l;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_award);
    }

    /**
     * Indexes at or past the end of the list are ignored, for example after the row was removed.
     */
    public void setCoverPath(int index, String filePath) {
        if (index >= mData.size()) return;
        mData.get(index).setCoverPath(filePath);
        notifyItemChanged(index);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        AwardInfo info = mData.get(position);

        // 设置内容
        holder.nameEdit.setText(info.getName());
        holder.descEdit.setText(info.getDescription());
        holder.countView.setText(String.valueOf(info.getCount()));
        // With a cover, the picture replaces the upload prompt; without one, only the prompt
        // shows. Both branches set both views because holders are reused across rows.
        if (!TextUtils.isEmpty(info.getCoverPath())) {
            GlobalUtil.displayFromSDCard(holder.pictureView, info.getCoverPath());
            holder.pictureView.setVisibility(View.VISIBLE);
            holder.uploadCoverView.setVisibility(View.GONE);
        } else {
            holder.pictureView.setVisibility(View.GONE);
            holder.uploadCoverView.setVisibility(View.VISIBLE);
        }

        // 按钮点击
        holder.deleteView.setOnClickListener(v -> confirmDelete(position, v));
        holder.nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the holder's current adapter position rather than the bound one, so the
                // text lands on the right award after rows above it are removed. No position (-1)
                // or a position past the end is ignored.
                if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= mData.size()) return;
                mData.get(holder.getAdapterPosition()).setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        holder.descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= mData.size()) return;
                mData.get(holder.getAdapterPosition()).setDescription(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        holder.countSubtract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1: at a count of 1 only a toast shows; at 3 the entry becomes 2
                // and the label is updated directly, without a rebind.
                int count = info.getCount();
                if (count == 1) {
                    ToastUtil.showToast("奖品数量至少为1!");
                } else {
                    mData.get(position).setCount(--count);
                    holder.countView.setText(String.valueOf(count));
                }
            }
        });
        holder.countAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = info.getCount();
                // Plus stops at 99 in the same way: at 99 a toast shows, and at 98 the count
                // becomes 99.
                if (count == 99) {
                    ToastUtil.showToast("奖品数量最大99!");
                } else {
                    mData.get(position).setCount(++count);
                    holder.countView.setText(String.valueOf(count));
                }
            }
        });

        // 图片区域点击
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row index as bound, the same kind of index that setCoverPath takes.
                if (listener != null) listener.onClick(position);
            }
        });
    }

    /**
     * Once the dialog's confirm listener is called, it dismisses the dialog and removes the award
     * at the index captured when the row was bound.
     */
    private void confirmDelete(int index, View view) {
        GeneralUtils.showToastDialog(this.getContext(), "删除提示", "确定删除当前奖项?", "取消", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                removeAward(index);
            }
        });
    }

    private void removeAward(final int index) {
        remove(index);
    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public EditText nameEdit, descEdit;
        public ImageView countSubtract, countAdd;
        public TextView countView, deleteView, uploadCoverView;
        public SelectableRoundedImageView pictureView;
        public FrameLayout parentLayout;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            nameEdit = this.itemView.findViewById(R.id.edt_award_name);
            countSubtract = this.itemView.findViewById(R.id.iv_count_subtract);
            countView = this.itemView.findViewById(R.id.tv_count);
            countAdd = this.itemView.findViewById(R.id.iv_count_add);
            descEdit = this.itemView.findViewById(R.id.edt_award_desc);
            pictureView = this.itemView.findViewById(R.id.iv_picture);
            uploadCoverView = this.itemView.findViewById(R.id.tv_upload_cover);
            deleteView = this.itemView.findViewById(R.id.tv_delete);
            parentLayout = this.itemView.findViewById(R.id.fl_parent);

            // Half the screen width sets the name field's width and both sides of the square
            // picture frame; on a 1080-pixel-wide screen each is 540.
            int imageWidth = ScreenUtils.getScreenWidth() / 2;
            LayoutUtils.setLayoutWidth(nameEdit, imageWidth);
            LayoutUtils.setLayoutParams(parentLayout, imageWidth, imageWidth);
        }
    }
}
