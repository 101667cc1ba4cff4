/*
 * Binds each award map to one row. A row counts as the certificate row when number("type") gives
 * "1"; other rows take name, description, count and image from the award keys. number() makes
 * whole numbers read the same whether the server sends 1, 1.0 or "1.0". ViewHolder looks up its
 * four views once, and onBindBaseViewHolder fills them for each position.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * Read-only award list of a competition group on the detail page. Rows are the server's award maps;
 * a trailing row with "type" 1 stands for the electronic certificates (its "medalCount").
 */
public class CompetitionDetailAwardRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public CompetitionDetailAwardRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_detail_award);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);

        Object type = map.get("type");
        // Integer 1, Double 1.0 and the string "1.0" all pass here. A missing type gives "0", so
        // the row is shown as an ordinary award.
        if (type != null && "1".equals(number(type))) {
            // 普通等级：电子奖状
            holder.nameView.setText("电子奖状");
            holder.descView.setText("参赛作品排名在奖项之后的获得电子奖状");
            // A missing medalCount reads as "0", so the row shows a count of 0.
            holder.countView.setText("共" + number(map.get("medalCount")) + "份");
            holder.awardImage.setImageResource(R.drawable.res_icon_placeholder);
        } else {
            holder.nameView.setText(GeneralUtils.getV(map, "awardName", ""));
            holder.descView.setText(GeneralUtils.getV(map, "awardDesc", ""));
            holder.countView.setText("共" + number(map.get("awardCount")) + "份");
            // The award path is appended to the media host. An empty path loads the host root.
            GlobalUtil.imageLoad(holder.awardImage, "https://media.app.example" + GeneralUtils.getV(map, "awardPath", ""));
        }
    }

    /**
     * Whole numbers as the server may send them, e.g. 2 or 2.0, shown as "2".
     */
    private static String number(Object value) {
        if (value == null) {
            // Null gives "0", so a missing count shows as zero rather than "null".
            return "0";
        }
        if (value instanceof Number) {
            // longValue truncates, so 2.0 shows as "2", but 2.7 also shows as "2".
            return String.valueOf(((Number) value).longValue());
        }
        String s = value.toString();
        // Only a trailing ".0" is cut: "3.0" becomes "3", while "3.5" and "abc" stay as they are.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    public static class ViewHolder extends BaseViewHolder {

        public ImageView awardImage;
        public TextView nameView, descView, countView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            awardImage = itemView.findViewById(R.id.iv_award);
            nameView = itemView.findViewById(R.id.tv_award_name);
            descView = itemView.findViewById(R.id.tv_award_desc);
            countView = itemView.findViewById(R.id.tv_award_count);
        }
    }
}
