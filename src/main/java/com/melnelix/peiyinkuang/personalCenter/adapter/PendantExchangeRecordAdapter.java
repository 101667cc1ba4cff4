/*
 * Binds pendant exchange records, each a map, to rows showing whether the pendant was kept or
 * given away, its name and the exchange time. Gift records also show the recipient and an optional
 * remark. Missing fields get defaults so a partial record still binds. Visibility of the recipient
 * and remark views is set in both branches, so a recycled row never shows an earlier record's
 * recipient.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class PendantExchangeRecordAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public PendantExchangeRecordAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_pendant_exchange_record_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        // Only "0" means kept for own use, and a missing type also counts as own use; any other
        // value is shown as a gift.
        String recordType = map.get("recordType") == null ? "0" : map.get("recordType").toString(); //0-自用,其他-赠送
        String decoratePropName = map.get("decoratePropName") == null ? "" : map.get("decoratePropName").toString(); //挂件名称
        String giveUserNo = map.get("giveUserNo") == null ? "" : map.get("giveUserNo").toString(); //赠送用户id号
        // A missing time falls back to the current time, so the row shows the moment of binding
        // instead of an empty field.
        long createTime = map.get("createTime") == null ? GlobalUtil.getCurrentTime() : //创建时间
                (long) map.get("createTime");
        if ("0".equals(recordType)) {
            viewHolder.purposeView.setText("自用");
            viewHolder.purposeView.setBackgroundResource(R.drawable.bg_radius5_mainblue);
        } else {
            viewHolder.purposeView.setText("赠送");
            viewHolder.purposeView.setBackgroundResource(R.drawable.bg_radius5_orange_ff7d00);
        }
        viewHolder.pendantNameView.setText(decoratePropName);
        // The time is shown as four-digit year, month and day joined by dots, then 24-hour hours
        // and minutes.
        viewHolder.exchangeTimeView.setText(String.format("兑换时间：%s",
                DateUtil.long2Str(createTime, "yyyy.MM.dd HH:mm")));
        // The recipient block depends on giveUserNo, not on recordType, so a gift record without a
        // recipient number shows no recipient or remark line.
        if (!TextUtils.isEmpty(giveUserNo)) {
            String giveUserName = map.get("giveUserName") == null ? "" : map.get("giveUserName").toString(); //赠送用户昵称
            // Shows the nickname followed by the user number in full-width parentheses; a missing
            // nickname leaves only the parenthesised number after the label.
            viewHolder.giveUserView.setText(String.format("赠送给：%s（%s）", giveUserName, giveUserNo));

            String giveRemark = map.get("giveRemark") == null ? "" : map.get("giveRemark").toString(); //赠送备注
            // An empty or missing remark hides its view instead of leaving a blank line.
            if (TextUtils.isEmpty(giveRemark)) {
                viewHolder.giveRemarkView.setVisibility(View.GONE);
            } else {
                viewHolder.giveRemarkView.setVisibility(View.VISIBLE);
                viewHolder.giveRemarkView.setText(giveRemark);
            }

            viewHolder.giveUserView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.giveRemarkView.setVisibility(View.GONE);
            viewHolder.giveUserView.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public TextView purposeView;
        public TextView pendantNameView;
        public TextView exchangeTimeView;
        public TextView giveUserView;
        public TextView giveRemarkView;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            purposeView = (TextView) itemView.findViewById(R.id.tv_purpose);
            pendantNameView = (TextView) rootView.findViewById(R.id.tv_pendant_name);
            exchangeTimeView = (TextView) rootView.findViewById(R.id.tv_exchange_time);
            giveUserView = (TextView) rootView.findViewById(R.id.tv_give_user);
            giveRemarkView = (TextView) rootView.findViewById(R.id.tv_give_remark);
        }

    }
}
