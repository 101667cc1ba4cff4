/*
 * Shows a role's timbre entries as text chips and appends a "+ 添加音色" chip when there are fewer
 * than two entries. getItemCount and getItemViewType together decide the layout: view type 1 is
 * the add chip and type 0 is a real TimberInfo, and onBindBaseViewHolder styles each type
 * differently. Every chip, including the add chip, reports its position through the
 * OnIntClickListener given to setListener.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.material.model.MaterialRoleInfo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;

public class MaterialRoleTimberRcvAdapter extends RcvBaseAdapter<MaterialRoleInfo.TimberInfo> {


    private OnIntClickListener listener;

    public void setListener(OnIntClickListener listener) {
        this.listener = listener;
    }

    public MaterialRoleTimberRcvAdapter(Context context, List<MaterialRoleInfo.TimberInfo> mData) {
        super(context, mData);
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_role_timbre_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        BaseTextViewHolder h = (BaseTextViewHolder) holder;
        int itemViewType = getItemViewType(position);
        // The add chip is reset to gray and unselected because a recycled holder may have shown a
        // timbre before.
        if (itemViewType == 1){
            h.textView.setText("+ 添加音色");
            h.textView.setBackgroundColor(GeneralUtils.getColors(R.color.gray_f6f6f8));
            h.textView.setSelected(false);
        }else {
            // Guards against a type-0 position that lies past the end of the list.
            if (mData == null || mData.isEmpty() || position >= mData.size()) return;
            MaterialRoleInfo.TimberInfo timberInfo = mData.get(position);
            String timberColor = timberInfo.getTimberColor();
            if (TextUtils.isEmpty(timberColor)){
                h.textView.setBackgroundColor(GeneralUtils.getColors(R.color.gray_f6f6f8));
            }else {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // timberColor must be in a form it accepts, such as "#RRGGBB".
                h.textView.setBackgroundColor(Color.parseColor(timberColor));
            }
            String timberName = timberInfo.getTimberName();
            // An entry without a name shows the add-chip text but keeps its own background. The
            // selected state marks only named entries.
            if (TextUtils.isEmpty(timberName)){
                h.textView.setText("+ 添加音色");
                h.textView.setSelected(false);
            }else {
                h.textView.setText(timberName);
                h.textView.setSelected(true);
            }
        }

        // The position is captured at bind time. The add chip reports 0 when the list is empty and
        // 1 when the list has one entry.
        h.rootView.setOnClickListener(v -> onItemClick(position, v));
    }

    private void onItemClick(int position, View v) {
        if (listener != null)listener.onClick(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Traced: size 0 gives types [1], size 1 gives [0, 1], and size 2 or more gives all 0.
        // This matches getItemCount's results of 1, 2 and size.
        int size = mData == null ? 0 : mData.size();
        if(size == 0)return position == 0 ? 1 : 0;
        if(size == 1)return position == 0 ? 0 : 1;
        else return 0;
    }

    @Override
    public int getItemCount() {
        return (mData == null || mData.isEmpty()) ? 1 : mData.size() == 1 ? 2 : mData.size();
    }
}
