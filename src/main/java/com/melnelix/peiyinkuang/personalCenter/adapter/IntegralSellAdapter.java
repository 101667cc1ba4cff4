/*
 * Shows a list of integral packages, each row a map with an integral count, a price and an
 * original price, and tracks one selected row. getView binds each row through a cached holder,
 * marks it selected when its position equals selectedPosition and shows a discount only when the
 * two prices differ. Tapping an unselected row runs selectItem, which stores the position, redraws
 * all rows and passes that row's price string to the click listener; getSelectedItem returns the
 * chosen map.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

/**
 * 兑换列表适配器
 */
public class IntegralSellAdapter extends BaseAdapter {

    private List<Map<String, Object>> items;
    private OnStringClickListener clickListener;
    /**
     * -1 means nothing is selected; the constructor starts here and getSelectedItem treats it as
     * no selection.
     */
    private int selectedPosition;//被选中项

    private LayoutInflater inflater;

    public IntegralSellAdapter(List<Map<String, Object>> items, Context context) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        selectedPosition = -1;
    }

    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only stores the position; rows are not redrawn until notifyDataSetChanged is called.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public Map<String, Object> getSelectedItem() {
        // Also returns null when the stored position is past the end, for example position 5 after
        // the list shrank to 3 items.
        if (selectedPosition == -1 || items == null || selectedPosition >= items.size()) {
            return null;
        }
        return items.get(selectedPosition);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never asked for a row.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntegralSellHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_integral_sell_list, null);
            holder = new IntegralSellHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IntegralSellHolder) convertView.getTag();
        }
        Map<String, Object> item = items.get(position);
        // A missing count shows as an empty string and missing prices become "0", so an
        // originalPrice of "0" hides the discount instead of dividing by zero.
        String integralCount = item.get("integralCount") == null ? "" : item.get("integralCount").toString();
        String price = item.get("price") == null ? "0" : item.get("price").toString();
        String originalPrice = item.get("originalPrice") == null ? "0" : item.get("originalPrice").toString();

        holder.integralCountText.setText(integralCount);
        //设置价钱
        holder.priceText.setText("¥" + price);
        //设置选中状态
        holder.integralLayout.setSelected(position == selectedPosition);
        //设置折扣
        if (price.equals(originalPrice) || "0".equals(originalPrice)) {
            holder.discountText.setVisibility(View.GONE);
        } else {
            // The discount is price over original price times ten, cut down to one decimal: 6.6
            // and 9.9 give 6.666…, shown as "6.6折"; 8 and 10 give 8.0, shown as "8折".
            double result = Double.parseDouble(price) / Double.parseDouble(originalPrice) * 10;
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(1);
            format.setRoundingMode(RoundingMode.DOWN);
            holder.discountText.setText(format.format(result) + "折");
            holder.discountText.setVisibility(View.VISIBLE);
        }
        //条目点击事件
        String priceValue = price;
        // The listener is set on every bind, so a recycled view always reports the position and
        // price it currently shows.
        holder.integralLayout.setOnClickListener((v) -> selectItem(position, priceValue, v));
        return convertView;
    }


    private void selectItem(int position, String tag, View view) {
        // Tapping the row that is already selected does nothing and does not call the listener
        // again.
        if (view.isSelected()) {
            return;
        }
        this.selectedPosition = position;
        // Redraws every row so the previously selected one loses its selected state.
        notifyDataSetChanged();
        if (clickListener != null) {
            clickListener.onClick(tag);
        }
    }

    public static class IntegralSellHolder {

        public View root;
        public TextView discountText;
        public TextView integralCountText;
        public TextView priceText;
        public FrameLayout integralLayout;

        public IntegralSellHolder(View root) {
            this.root = root;
            discountText = root.findViewById(R.id.tv_vip_discount);
            integralCountText = root.findViewById(R.id.tv_integral_count);
            priceText = root.findViewById(R.id.tv_prise);
            integralLayout = root.findViewById(R.id.ll_ll_integral);
            // Two cells fit side by side after 85dp is taken from the screen width: if 85dp is
            // 255px on a 1080px screen, width is 412px and height 412 / 2.26 = 182px.
            int width = (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(root.getContext(), 85)) / 2;
            LayoutUtils.setLayoutParams(integralLayout, width, (int) (width / 2.26));
        }
    }
}
