/*
 * Turns a list of coupon records, each a Map, into rows of a ListView-style adapter. getView
 * inflates a row only when no recycled view is passed in, and keeps the row's five TextViews in a
 * CouponViewHolder set as the view's tag. It then copies the coupon's name, use type, price and
 * start and end times into those views, with the use type picking the name suffix and text colour.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.wxapi.WXPayEntryActivity;

import java.util.List;
import java.util.Map;

public class CouponListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Raw list whose elements must be Map instances, because getView casts each one.
     */
    private List coupons;

    public CouponListAdapter(Context context, List coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows. getItem has no such guard.
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CouponViewHolder couponViewHolder;
        if (view == null) {
            couponViewHolder = new CouponViewHolder();
            view = View.inflate(context, R.layout.item_coupon, null);
            couponViewHolder.useWayText = view.findViewById(R.id.tv_use_way);
            couponViewHolder.aliveTimeText = view.findViewById(R.id.tv_alive_time);
            couponViewHolder.deadlineText = view.findViewById(R.id.tv_deadline);
            couponViewHolder.priceText = view.findViewById(R.id.tv_price);
            couponViewHolder.descText = view.findViewById(R.id.tv_text);
            view.setTag(couponViewHolder);
        } else {
            couponViewHolder = (CouponViewHolder) view.getTag();
        }


        // Each missing string key becomes an empty string, so the text views never show "null".
        Map item = (Map) coupons.get(position);
        String cardName = item.get("cardName") == null ? "" : item.get("cardName").toString();
        String useType = item.get("cardUseType") == null ? "" : item.get("cardUseType").toString();
        String price = item.get("discountPrice") == null ? "" : item.get("discountPrice").toString();
        // The cast unboxes the value, so beginTime and endTime must be stored as Long objects. A
        // missing key gives -1, which is passed to DateUtil.longToString as it is.
        long createTime = item.get("beginTime") == null ? -1 : (long) item.get("beginTime");
        long deadline = item.get("endTime") == null ? -1 : (long) item.get("endTime");
        // Type "0" adds the non-stackable note in orange and "1" adds the stackable note in the
        // main blue. Any other value leaves the name text and both colours as the row already had
        // them.
        if ("0".equals(useType)) {
            couponViewHolder.useWayText.setText(cardName + "（不可叠加使用）");
            couponViewHolder.descText.setTextColor(GeneralUtils.getColors(R.color.orange_ff7d00));
            couponViewHolder.priceText.setTextColor(GeneralUtils.getColors(R.color.orange_ff7d00));
        } else if ("1".equals(useType)) {
            couponViewHolder.useWayText.setText(cardName + "（可叠加使用）");
            couponViewHolder.descText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
            couponViewHolder.priceText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
        }
        couponViewHolder.priceText.setText(price);
        couponViewHolder.aliveTimeText.setText("生效时间：" + DateUtil.longToString(createTime, "yyyy-MM-dd HH:mm"));
        couponViewHolder.deadlineText.setText("过期时间：" + DateUtil.longToString(deadline, "yyyy-MM-dd HH:mm"));

        // The listener is set again on each bind. It starts the same intent whichever coupon was
        // tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(WXPayEntryActivity.createIntent(context));
            }
        });

        return view;

    }

    private static class CouponViewHolder {
        TextView useWayText;
        TextView priceText;
        TextView descText;
        TextView aliveTimeText;
        TextView deadlineText;
    }
}
