package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Users spread over the meet planet: each shows its "userName"; girls ("sex" "1") and boys get
 * their own colour until the planet recolours the item by its depth.
 */
public class PlanetAdapter extends me.haowen.soulplanet.adapter.PlanetAdapter {

    private List<Map<String, Object>> list;

    public PlanetAdapter(List<Map<String, Object>> list) {
        this.list = list;
    }

    /** Refills the list handed over first: the meet planet reads the tapped user from that same list. */
    public void setData(List<Map<String, Object>> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public View getView(Context context, int position, ViewGroup parent) {
        Map<String, Object> map = list.get(position);
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12);
        textView.setText(map.get("userName") == null ? "" : map.get("userName").toString());
        boolean girl = "1".equals(String.valueOf(map.get("sex")));
        textView.setTextColor(girl ? 0xFFFF4D8D : 0xFF3D8BFF);
        return textView;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public void onThemeColorChanged(View view, int themeColor) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(themeColor);
        }
    }
}
