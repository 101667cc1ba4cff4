/*
 * Shows fuzzy search results, each a map with id, name and type, and sends a tap to the matching
 * screen. The type code picks both the label and the destination: "1" opens a video detail, "2" an
 * album (special video) screen, "3" another user's home page. The current keyword is kept with the
 * items so each name is rendered against it. updateData swaps both together and refreshes the
 * list.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

public class FuzzySearchAdapter extends BaseAdapter {

    private Context context;

    private List items;

    private String keyword;

    public FuzzySearchAdapter(Context context, List items, String keyword) {
        this.context = context;
        this.items = items;
        this.keyword = keyword;
    }


    /**
     * Replaces items and keyword in one step, so names are never rendered against a keyword from a
     * different result set.
     */
    public void updateData(List items, String keyword) {
        this.items = items;
        this.keyword = keyword;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_fuzzy_search, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Items must be maps; a missing id, name or type becomes an empty string.
        Map<String, Object> map = (Map<String, Object>) items.get(position);
        final String id = map.get("id") == null ? "" : map.get("id").toString();
        String name = map.get("name") == null ? "" : map.get("name").toString();
        final String type = map.get("type") == null ? "" : map.get("type").toString();
        // A type other than "1", "2" or "3" sets no label text.
        if ("2".equals(type)) {
            holder.typeText.setText("专辑");
        } else if ("1".equals(type)) {
            holder.typeText.setText("视频");
        } else if ("3".equals(type)) {
            holder.typeText.setText("用户");
        }
        // Passes mainPink, the name and the current keyword to TextUtil.matcherSearchTitle and
        // shows the returned span as the name.
        SpannableString textSpan = TextUtil.matcherSearchTitle(context.getResources().getColor(R.color.mainPink), name, keyword);
        holder.nameText.setText(textSpan);

        // The click uses the type and id captured for this row and starts nothing for an unknown
        // type; the user case also passes the current user's id.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("2".equals(type)) {
                    context.startActivity(SpecialVideoActivity.newIntent(context, id));
                } else if ("1".equals(type)) {
                    context.startActivity(VideoDetailActivity.createIntent(context, id));
                } else if ("3".equals(type)) {
                    context.startActivity(OtherPeopleHomePageActivity.createIntent(context, id, SettingUtil.getUserInfo(context).getUserId()));
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView nameText;
        TextView typeText;
    }
}
