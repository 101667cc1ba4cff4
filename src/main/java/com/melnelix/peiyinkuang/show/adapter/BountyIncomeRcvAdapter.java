/*
 * Binds balance change records, each a map, into rows. Each row shows the record detail, whether
 * the system or a user made the change, a signed amount coloured by direction, and the creation
 * time.
 */
package com.melnelix.peiyinkuang.show.adapter;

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

public class BountyIncomeRcvAdapter extends RcvBaseAdapter<Map<String,Object>> {

    public BountyIncomeRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent,R.layout.item_bounty_income);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map dataMap = mData.get(position);

        String recordDetail=dataMap.get("recordDetail")==null?"":dataMap.get("recordDetail").toString();
        // Missing actionType and changeType default to "0", so a record with neither shows as a
        // system-made increase.
        String actionType=dataMap.get("actionType")==null?"0":dataMap.get("actionType").toString();
        String changeType=dataMap.get("changeType")==null?"0":dataMap.get("changeType").toString();
        // Missing createTime or amount become 0; present values are cast directly to long and
        // double.
        long createTime=dataMap.get("createTime")==null?0:(long)dataMap.get("createTime");
        double amount=dataMap.get("amount")==null?0:(double)dataMap.get("amount");

        viewHolder.descText.setText(recordDetail);
        viewHolder.userText.setText("0".equals(actionType)?"系统操作":"用户操作");
        // changeType "0" gets a plus sign in mainBlue and any other value a minus sign in red.
        // Example: an amount of 12.5 shows "+12.5" followed by the unit, and 10.0 shows "+10.0",
        // since a double is concatenated as is.
        if ("0".equals(changeType)){
            viewHolder.stateText.setText("+"+amount+"元");
            viewHolder.stateText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
        }else {
            viewHolder.stateText.setText("-"+amount+"元");
            viewHolder.stateText.setTextColor(GeneralUtils.getColors(R.color.red_ff4954));
        }
        // Two-digit year pattern, unlike the four-digit one in the spend list.
        viewHolder.timeText.setText(DateUtil.longToString(createTime,"yy-MM-dd HH:mm"));
    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public TextView descText;
        public TextView timeText;
        public TextView userText;
        public TextView stateText;


        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;

            descText=itemView.findViewById(R.id.tv_desc);
            timeText=itemView.findViewById(R.id.tv_time);
            userText=itemView.findViewById(R.id.tv_user);
            stateText=itemView.findViewById(R.id.tv_state);
        }


    }
}
