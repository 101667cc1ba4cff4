/*
 * Edits a list of roles, each row holding a name field, a two-way sex choice and a horizontal
 * nested list of timber entries. Binding fills each row from its MaterialRoleInfo. Choosing the
 * other sex writes it into the model, clears the role's timber list and rebinds the row. Deleting
 * asks for confirmation, keeps at least one row, removes the item and then tells removeListener
 * the old position. A tap in the nested list reports the role's position to timberClickListener.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.material.model.MaterialRoleInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 创 作 送 审 角 色 列 表
 */
public class MaterialAddRoleRcvAdapter extends RcvBaseAdapter<MaterialRoleInfo> {
    /**
     * Called after a confirmed removal with the position the role had before it was removed.
     */
    private OnIntClickListener removeListener;

    public void setRemoveListener(OnIntClickListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * Receives the position of the role whose timber list was tapped, not the index of the tapped
     * entry.
     */
    private OnIntClickListener timberClickListener;

    public void setTimberClickListener(OnIntClickListener timberClickListener) {
        this.timberClickListener = timberClickListener;
    }

    public MaterialAddRoleRcvAdapter(Context context, List<MaterialRoleInfo> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_material_add_role);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        final MaterialRoleInfo info = mData.get(position);
        // A null name shows as an empty field; sex 0 shows the girl mark and any other value shows
        // the boy mark.
        String name = info.getRoleName() == null ? "" : info.getRoleName();
        int sex = info.getRoleSex();
        viewHolder.roleNameEdit.setText(name);
        if (sex == 0) {
            viewHolder.girlCheck.setVisibility(View.VISIBLE);
            viewHolder.boyCheck.setVisibility(View.GONE);
        } else {
            viewHolder.girlCheck.setVisibility(View.GONE);
            viewHolder.boyCheck.setVisibility(View.VISIBLE);
        }
        List<MaterialRoleInfo.TimberInfo> timberList = info.getTimberList();
        RecyclerView.Adapter adapter = viewHolder.timberRecycler.getAdapter();
        // A recycled holder keeps its nested adapter, so the setup, including the item decoration,
        // happens only on its first bind; adding the decoration on every bind would stack the
        // spacing. Later binds only swap in the new role's list.
        if (adapter == null) {
            MaterialRoleTimberRcvAdapter timberAdapter = new MaterialRoleTimberRcvAdapter(getContext(), timberList);
            // The listener holds this holder and reads its position at click time, so it stays
            // correct after the holder is reused for another role.
            timberAdapter.setListener(i -> onTimberClick(viewHolder, i));
            viewHolder.timberRecycler.setHasFixedSize(true);
            viewHolder.timberRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            viewHolder.timberRecycler.addItemDecoration(new LinearItemDecoration(0, DensityUtil.dip2px(getContext(), 8)));
            viewHolder.timberRecycler.setAdapter(timberAdapter);
        } else {
            MaterialRoleTimberRcvAdapter timberAdapter = (MaterialRoleTimberRcvAdapter) adapter;
            timberAdapter.setmData(timberList);
        }
        if (position != 0) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }
        viewHolder.deleteButton.setOnClickListener(v -> onDeleteClick(viewHolder, v));
        // The position is read when the click happens, not at bind time.
        viewHolder.girlLayout.setOnClickListener(v -> onSelectGirl(viewHolder, info, viewHolder.getAdapterPosition(), v));
        viewHolder.boyLayout.setOnClickListener(v -> onSelectBoy(viewHolder, info, viewHolder.getAdapterPosition(), v));
    }

    /**
     * 选择声优
     */
    private void onTimberClick(ViewHolder holder, int pos) {
        if (timberClickListener != null) {
            timberClickListener.onClick(holder.getAdapterPosition());
        }
    }

    /**
     * 删除角色
     */
    private void onDeleteClick(ViewHolder holder, View view) {
        // At least one role must remain; with a single row the delete only shows a toast.
        if (getItemCount() <= 1) {
            ToastUtil.showToast("至少得有一个角色!");
        } else {
            GeneralUtils.showToastDialog(getContext(), "", "角色移除提示",
                    "取消", "移除", (dialog, which) -> onConfirmRemove(holder, dialog, which));
        }
    }

    private void onConfirmRemove(ViewHolder holder, DialogInterface dialog, int which) {
        dialog.dismiss();
        int position = holder.getAdapterPosition();
        // The row may have been removed or rebound while the dialog was open; without a position
        // there is nothing to remove.
        if (position == RecyclerView.NO_POSITION)
            return;
        // Removal comes before the callback, so the listener sees the list already without the
        // role but gets its former position.
        removeData(position);
        if (removeListener != null)
            removeListener.onClick(position);
    }

    /**
     * 选择女
     */
    private void onSelectGirl(ViewHolder holder, MaterialRoleInfo info, int position, View clickView) {
        // A tap on the sex that is already chosen does nothing.
        if (holder.girlCheck.getVisibility() != View.VISIBLE) {
            holder.girlCheck.setVisibility(View.VISIBLE);
            holder.boyCheck.setVisibility(View.GONE);
            info.setRoleSex(0);
            List<MaterialRoleInfo.TimberInfo> list = info.getTimberList();
            // The timber list is emptied on every sex change; a null list is skipped.
            if (list != null)
                list.clear();
            // notifyItemChanged rebinds the row and resets the field from the model, so the typed
            // name is saved first to keep it.
            info.setRoleName(holder.roleNameEdit.getText().toString());
            notifyItemChanged(position);
        }
    }

    /**
     * 选择男
     */
    private void onSelectBoy(ViewHolder holder, MaterialRoleInfo info, int position, View clickView) {
        if (holder.boyCheck.getVisibility() != View.VISIBLE) {
            holder.girlCheck.setVisibility(View.GONE);
            holder.boyCheck.setVisibility(View.VISIBLE);
            info.setRoleSex(1);
            List<MaterialRoleInfo.TimberInfo> list = info.getTimberList();
            if (list != null)
                list.clear();
            info.setRoleName(holder.roleNameEdit.getText().toString());
            notifyItemChanged(position);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public EditText roleNameEdit;
        public ImageView deleteButton;
        public ImageView girlCheck;
        public ImageView boyCheck;
        public View girlLayout;
        public View boyLayout;
        public View divider;
        public RecyclerView timberRecycler;

        public ViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            roleNameEdit = itemView.findViewById(R.id.edt_role_name);
            deleteButton = rootView.findViewById(R.id.iv_delete);
            girlCheck = rootView.findViewById(R.id.iv_check_girl);
            boyCheck = rootView.findViewById(R.id.iv_check_boy);
            girlLayout = rootView.findViewById(R.id.fl_check_girl);
            boyLayout = rootView.findViewById(R.id.fl_check_boy);
            timberRecycler = rootView.findViewById(R.id.rcv_timber);
            divider = rootView.findViewById(R.id.v_line);
            // The custom filter runs before the length filter, which caps the name at 16
            // characters.
            InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> filterName(source, start, end, dest, dstart, dend);
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(16);
            roleNameEdit.setFilters(new InputFilter[]{inputFilter, lengthFilter});
        }

        /**
         * 限制输入
         */
        private static CharSequence filterName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Per InputFilter, returning null keeps the inserted text and returning an empty
            // string drops it; empty input, such as a deletion, is always kept.
            if (TextUtils.isEmpty(source)) {
                return null;
            }
            String speCh = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]";
            Pattern pattern = Pattern.compile(speCh, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            // An insertion is dropped as a whole if any of its characters falls in one of the
            // listed ranges.
            if (pattern.matcher(source).find()) {
                return "";
            }
            // Once the current text has 8 or more characters, or would reach 8 with this insertion
            // (for example 6 plus 2), the insertion is dropped only when TextUtil.checkNameChinese
            // returns true for the current text; below that, everything passes here.
            if (dest.length() >= 8 || source.length() + dest.length() >= 8) {
                if (!TextUtil.checkNameChinese(dest.toString())) {
                    return null;
                } else {
                    return "";
                }
            } else {
                return null;
            }
        }

    }
}
