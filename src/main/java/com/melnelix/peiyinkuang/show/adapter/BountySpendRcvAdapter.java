/*
 * Binds withdrawal records, each a map, into rows. payForm picks the channel icon and label.
 * payStatus picks the status text and whether the amount or a details prompt is shown. The
 * creation time is shown as well. Tapping a failed row opens a dialog with the failCode reason.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

public class BountySpendRcvAdapter extends RcvBaseAdapter<Map<String,Object>> {

    public BountySpendRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_bounty_spend);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        Map dataMap = mData.get(position);

        // A missing payForm defaults to "1", which falls into the non-"2" icon and label.
        String payForm = dataMap.get("payForm") == null ? "1" : dataMap.get("payForm").toString();
        // A missing payStatus becomes "", which lands in the in-progress branch below.
        final String payStatus =dataMap.get("payStatus")==null?"":dataMap.get("payStatus").toString();
        final String reason=dataMap.get("failCode")==null?"":dataMap.get("failCode").toString();
        long createTime = dataMap.get("createTime") == null ? 0 : (long) dataMap.get("createTime");
        // Missing cashFee becomes 0. A present value is concatenated as a double, so 20 shows as
        // "-20.0".
        double cashFee = dataMap.get("cashFee") == null ? 0 : (double) dataMap.get("cashFee");


        if ("2".equals(payForm)) {
            viewHolder.payFormIcon.setImageResource(R.mipmap.icon_pay_wx);
            viewHolder.detailText.setText("提现至微信");
        } else {
            viewHolder.payFormIcon.setImageResource(R.mipmap.icon_pay_ali);
            viewHolder.detailText.setText("提现至支付宝");
        }
        viewHolder.timeText.setText(DateUtil.longToString(createTime,"yyyy-MM-dd HH:mm"));

        // There are three states. "0" (completed) shows the negative amount in red. "1" (failed)
        // shows a details prompt in mainBlue instead of the amount. Any other value (in progress)
        // shows the negative amount in red.
        if ("0".equals(payStatus)){
            viewHolder.stateText.setText("已到帐");
            viewHolder.priceText.setText("-"+cashFee+"元");
            viewHolder.priceText.setTextColor(GeneralUtils.getColors(R.color.red_ff4954));
        }else if ("1".equals(payStatus)){
            viewHolder.stateText.setText("提现失败");
            viewHolder.priceText.setText("查看详情");
            viewHolder.priceText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
        }else {
            viewHolder.stateText.setText("提现中");
            viewHolder.priceText.setText("-"+cashFee+"元");
            viewHolder.priceText.setTextColor(GeneralUtils.getColors(R.color.red_ff4954));
        }

        // A new listener is set on each bind, replacing the one left from a recycled row. Only
        // rows with payStatus "1" react, showing failCode, or an empty text if it was missing.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("1".equals(payStatus)){
                    GeneralUtils.showSingleDialog(getContext(),reason);
                }
            }
        });

    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public ImageView payFormIcon;
        public TextView detailText;
        public TextView stateText;
        public TextView timeText;
        public TextView priceText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;

            payFormIcon=itemView.findViewById(R.id.iv_pay_form);
            detailText=itemView.findViewById(R.id.tv_detail);
            stateText=itemView.findViewById(R.id.tv_state);
            timeText=itemView.findViewById(R.id.tv_time);
            priceText=itemView.findViewById(R.id.tv_price);
        }
    }
}
