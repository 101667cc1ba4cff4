/*
 * Binds a list of work records, each a string-keyed map, into item_material_rcv_list rows showing
 * a cover image, title, dub count, formatted time, a review-status badge and a role list.
 * onCreateBaseViewHolder builds a ViewHolder whose onInitializeView caches the child views.
 * onBindBaseViewHolder reads the map at the given position from the inherited mData and
 * substitutes a default for each missing key. Tapping a row opens VideoDetailActivity for the
 * record's videoId, but only when that id is non-empty.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * 作品列表
 */

public class MaterialProductionAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public MaterialProductionAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_material_rcv_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        // Each absent key falls back to a default: empty text, "0" for the dub count, or the
        // current time for createTime. A present createTime is cast straight to long, so it must
        // be stored as a Long.
        Map<String, Object> map = mData.get(position);
        String coverPath = map.get("coverPath") == null?"" : map.get("coverPath").toString();
        long createTime = map.get("createTime") == null? GlobalUtil.getCurrentTime() : (long) map.get("createTime");
        String dubCount = map.get("dubCount")==null ? "0" : map.get("dubCount").toString();
        String elementStatus = map.get("elementStatus")==null ? "" : map.get("elementStatus").toString();
        String elementName = map.get("elementName") == null ? "" : map.get("elementName").toString();
        h.tvTitleName.setText(elementName);
        // The cover path is appended to a fixed CDN host, so an absent coverPath loads the bare
        // host string.
        GlobalUtil.imageLoad(h.ivPicture, "https://cdn.example" + coverPath);
        h.tvDubCount.setText(String.format("%s人次配音", dubCount));
        h.tvTime.setText(DateUtil.getTimeFormatForYearText(createTime, "MM/dd HH:mm"));
        // "-99" is checked before the switch because it alone gets the gray background. Every
        // other value starts on orange, and "99" then replaces it with green. For example "1"
        // shows "审核中" on orange, and an empty or unknown status shows blank text on orange.
        if ("-99".equals((elementStatus))) {
            h.tvState.setText("未通过");
            h.tvState.setBackgroundResource(R.drawable.bg_radius4_gray_9294a0);
        } else {
            h.tvState.setBackgroundResource(R.drawable.bg_radius4_orange_ff5e24);
            switch (elementStatus) {
                case "0":
                    h.tvState.setText("已通过");
                    break;
                case "1":
                    h.tvState.setText("审核中");
                    break;
                case "99":
                    h.tvState.setText("已发布");
                    h.tvState.setBackgroundResource(R.drawable.bg_radius4_green_00b975);
                    break;
                case "-2":
                    h.tvState.setText("转码中");
                    break;
                default:
                    h.tvState.setText("");
                    break;
            }
        }

        Object o = map.get("rules");
        // Roles are drawn only when "rules" is a List. Otherwise tvRole is cleared.
        if(o instanceof List){
            List<Map<String, Object>> rule = (List<Map<String, Object>>)o;
            StringBuilder stringBuilder = new StringBuilder();
            int size = rule.size();
            for(int i = 0; i < size; i++){
                Map<String, Object> role = rule.get(i);
                String ruleName = role.get("ruleName") == null ? "" : role.get("ruleName").toString();
                String sex = role.get("sex") == null? "" : role.get("sex").toString();
                // Each role becomes "角色：name（sex）". A sex of "0" shows 女, and any other value,
                // including a missing one, shows 男. For example, roles A/"0" and B/"1" give
                // "角色：A（女）" and "角色：B（男）".
                stringBuilder.append("角色：").append(ruleName).append("（").append("0".equals(sex)?"女":"男").append("）");
                // The newline goes only between entries, so the text never ends with an empty
                // line.
                if(i < size - 1){
                    stringBuilder.append("\n");
                }
            }
            h.tvRole.setText(stringBuilder);
        } else {
            h.tvRole.setText("");
        }
        // The videoId is captured on each bind, and the new listener replaces the one a recycled
        // row carried for an earlier record.
        String videoId = map.get("videoId") != null ? map.get("videoId").toString() : "";
        h.rootView.setOnClickListener(v -> openVideoDetail(videoId,v));
    }

    private void openVideoDetail(String videoId, View v) {
        // An empty id makes the click do nothing.
        if (!TextUtils.isEmpty(videoId))VideoDetailActivity.launch(getContext(), videoId);
    }


    /**
     * Caches the row's child views once per inflated row so binding does not search the view tree
     * again. rootView is the row itself and receives the click listener.
     */
    public static class ViewHolder extends BaseViewHolder {

        public View rootView;
        public SelectableRoundedImageView ivPicture;
        public TextView tvDubCount;
        public TextView tvTime;
        public TextView tvState;
        public TextView tvTitleName;
        public TextView tvRole;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View view) {
            rootView = view;
            ivPicture = view.findViewById(R.id.iv_picture);
            tvDubCount = rootView.findViewById(R.id.tv_dub_count);
            tvTime = rootView.findViewById(R.id.tv_time);
            tvState = rootView.findViewById(R.id.tv_state);
            tvTitleName = rootView.findViewById(R.id.tv_title_name);
            tvRole = rootView.findViewById(R.id.tv_role);
        }
    }
}
