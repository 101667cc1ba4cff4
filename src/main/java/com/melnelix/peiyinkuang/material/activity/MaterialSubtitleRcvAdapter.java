/*
 * Binds subtitle lines to list rows, each showing a begin-to-end time range and the subtitle
 * prefixed by its role name, with the role name tinted in the role's color. Row taps are reported
 * to an optional listener as the row's position.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.material.model.MaterialSubtitleInfo;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;

public class MaterialSubtitleRcvAdapter extends RcvBaseAdapter<MaterialSubtitleInfo> {

   /**
    * Optional; it stays null until setOnItemClickListener is called, and taps are dropped while it
    * is null.
    */
   private OnIntClickListener listener;

    public void setOnItemClickListener(OnIntClickListener listener) {
        this.listener = listener;
    }

    public MaterialSubtitleRcvAdapter(Context context, List<MaterialSubtitleInfo> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_material_subtitle_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        MaterialSubtitleInfo subtitleInfo = mData.get(position);
        // Every item must have a non-null getRoleInfo. An empty color falls back to #FFDD00, and a
        // non-empty value must be in a form Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        String timberColor = TextUtils.isEmpty(subtitleInfo.getRoleInfo().getTimberColor())
                ?"#FFDD00" : subtitleInfo.getRoleInfo().getTimberColor();

        // For example, a begin text of 00:01 and an end text of 00:04 are shown as "00:01 -
        // 00:04".
        viewHolder.timeTv.setText(String.format("%s - %s"
                , subtitleInfo.getBeginTimeText(), subtitleInfo.getEndTimeText()));

        // prefix matches the start of fullSubtitle, so "Role：Hi" colors "Role：". The full-width colon
        // must be the same in both strings.
        String prefix = subtitleInfo.getRoleInfo().getRoleName() + "：";
        String fullSubtitle = subtitleInfo.getRoleInfo().getRoleName()
                + "：" + subtitleInfo.getSubTitle();
        SpannableString spanSubTitle = TextUtil.matcherSearchTitle(Color.parseColor(timberColor)
                , fullSubtitle, prefix);
        viewHolder.subtitleTv.setText(spanSubTitle);

        // The click lambda captures the position from this bind and reports that index.
        viewHolder.rootView.setOnClickListener(v -> notifyItemClick(position, v));
    }

    /**
     * item的点击事件
     */
    private void notifyItemClick(int position, View view) {
        // The clicked view is not passed on; the listener receives only the position.
        if (listener != null) {
            listener.onClick(position);
        }
    }

    public static class ViewHolder extends BaseViewHolder {

        public View rootView;
        public TextView timeTv;
        public TextView subtitleTv;

        public ViewHolder(ViewGroup parent, int resId) {
            super(parent, resId);
        }

        @Override
        public void onInitializeView(View view) {
            // rootView is the whole row, which onBindBaseViewHolder makes the click target.
            this.rootView = view;

            timeTv = view.findViewById(R.id.tv_subtitle_time);
            subtitleTv = rootView.findViewById(R.id.tv_subtitle);
        }
    }
}
