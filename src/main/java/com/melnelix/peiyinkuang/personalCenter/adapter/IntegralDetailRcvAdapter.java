/*
 * Shows a points history in which every row of one adapter has the same direction, fixed by
 * detailType at construction. Type 0 rows are gains: the count gets a plus sign in pink, and the
 * date shown is the expiry time. Every other type is a deduction, with a minus sign in grey and
 * the time of use.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * 积分明细列表适配器
 */
public class IntegralDetailRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * Read only in onBindBaseViewHolder and set once by the constructor with no setter, so
     * switching direction needs a new adapter.
     */
    private int detailType = 0;

    public IntegralDetailRcvAdapter(Context context, List<Map<String, Object>> mData, int detailType) {
        super(context, mData);
        this.detailType = detailType;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_integral_detail);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // The title prefers businessIden, falls back to useDesc, and uses an empty string when
        // both are missing.
        String name = map.get("businessIden") == null ? (map.get("useDesc") == null ? "" : map.get("useDesc").toString()) : map.get("businessIden").toString();
        String detail = map.get("count") == null ? "" : map.get("count").toString();


        holder.titleView.setText(name);
        if (this.detailType == 0 ) {
            holder.detailView.setText("+" + detail);
            holder.detailView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
            // A missing timestamp is passed on as 0; a present value must be a boxed Long in the
            // map for the cast to succeed, and it is formatted as year-month-day hour:minute.
            long time = map.get("expiryTime") == null ? 0 : (long) map.get("expiryTime");
            holder.timeView.setText("有效期至：" + DateUtil.longToString(time, "yyyy-MM-dd HH:mm"));
        } else {
            holder.detailView.setText("-" + detail);
            holder.detailView.setTextColor(GeneralUtils.getColors(R.color.black_818597));
            long time = map.get("createTime") == null ? 0 : (long) map.get("createTime");
            holder.timeView.setText("使用时间：" + DateUtil.longToString(time, "yyyy-MM-dd HH:mm"));
        }


    }


    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public TextView titleView;
        public TextView timeView;
        public TextView detailView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.tv_name);
            timeView = this.itemView.findViewById(R.id.tv_time);
            detailView = this.itemView.findViewById(R.id.tv_detail);
        }
    }
}
