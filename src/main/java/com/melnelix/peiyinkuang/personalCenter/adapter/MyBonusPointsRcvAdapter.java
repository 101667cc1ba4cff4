/*
 * Lists bonus-point items built from maps with an id, name, icon path, description and exchange
 * flag, showing the icon and name on each row. A tap on a row whose exchangeEntrance is "0" passes
 * the item id and description to the listener from setClickListener, with 0 as the third argument.
 * Any other flag value shows the description in a single-button dialog instead, or does nothing
 * when the description is empty.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class MyBonusPointsRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * While this is null, taps on exchangeable rows are silently ignored.
     */
    private OnStringStringIntClickListener clickListener;

    public void setClickListener(OnStringStringIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public MyBonusPointsRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_integral_content_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);

        String itemId = map.get("itemId") == null ? "" : map.get("itemId").toString();
        String itemName = map.get("itemName") == null ? "" : map.get("itemName").toString();
        String itemTitle = map.get("itemTitle") == null ? "" : map.get("itemTitle").toString();
        String itemIcon = map.get("itemIcon") == null ? "" : map.get("itemIcon").toString();
        String itemDesc = map.get("itemDesc") == null ? "" : map.get("itemDesc").toString();
        String count = map.get("count") == null ? "" : map.get("count").toString();
        String exchangeEntrance = map.get("exchangeEntrance") == null ? "" : map.get("exchangeEntrance").toString();
        // The icon value is a relative path appended to a fixed CDN prefix.
        GlobalUtil.imageLoad(viewHolder.iconImage, "https://cdn.example" + itemIcon);
        viewHolder.nameText.setText(itemName);

        // The listener closes over this row's strings, so rebinding a recycled holder replaces it
        // with the new row's values.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing exchangeEntrance becomes "", which takes the description branch rather
                // than the exchange branch.
                if ("0".equals(exchangeEntrance)) {
                    if (clickListener != null) {
                        clickListener.onClick(itemId, itemDesc, 0);
                    }
                } else {
                    if (!TextUtils.isEmpty(itemDesc)) {
                        // The second argument is a tag naming this adapter; the dialog shows a
                        // details title, the description and one acknowledge button.
                        GeneralUtils.showNewSingleDialog(getContext(), "MyBonusPointsRcvAdapter",
                                "详情说明", itemDesc, "我知道了");
                    }
                }
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;//使用"holder.rootView"可以访问整个Item的View
        public ImageView iconImage;
        public TextView nameText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            iconImage = rootView.findViewById(R.id.iv_pic);
            nameText = rootView.findViewById(R.id.tv_name);
        }
    }
}
