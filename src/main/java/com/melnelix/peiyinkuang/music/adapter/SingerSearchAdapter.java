/*
 * Feeds a ListView of singer search results, each a string-keyed map. Every row shows the singer
 * name, with " - nationality" added when present, and the search keyword highlighted through
 * TextUtil.matcherSearchTitle. setData replaces the list and the keyword together and then
 * refreshes. The position-based getters let callers read the raw fields of a tapped row.
 */
package com.melnelix.peiyinkuang.music.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

public class SingerSearchAdapter extends BaseAdapter{

    private Context context;
    private List<Map<String, Object>> singers;
    private String keyword;


    /**
     * Unlike getView, these getters expect the key to be present. A missing key makes toString
     * throw NullPointerException.
     */
    public String getSingerName(int position) {
        return singers.get(position).get("singerName").toString();
    }

    public String getSingerId(int position) {
        return singers.get(position).get("singerId").toString();
    }

    public String getNationality(int position) {
        return singers.get(position).get("nationality").toString();
    }

    /**
     * The list is kept by reference. The keyword is stored with it so every row is highlighted
     * against the same search.
     */
    public void setData(List<Map<String, Object>> value, String keyword) {
        singers = value;
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    public SingerSearchAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // This returns 0 until setData has supplied a list.
        return singers == null ? 0 : singers.size();
    }

    @Override
    public Object getItem(int position) {
        return singers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SingerViewHolder viewHolder;
        // A new view is inflated only when none is offered for reuse. Its holder is stored in the
        // tag, so a reused view gets its text view back without another lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fuzzy_fearch_list, null);
            viewHolder = new SingerViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SingerViewHolder) convertView.getTag();
        }
        Map<String, Object> item = singers.get(position);
        String singerId = "", singerName = "", coverPath = "", nationality = "";
        singerName = item.get("singerName") == null ? "" : item.get("singerName").toString();
        singerId = item.get("singerId") == null ? "" : item.get("singerId").toString();                    //歌手id
        coverPath = item.get("coverPath") == null ? "" : item.get("coverPath").toString();          //歌手封面
        nationality = item.get("nationality") == null ? "" : item.get("nationality").toString();     //国籍

        // For example, name "Aa" with nationality "UK" becomes "Aa - UK". The keyword is matched
        // against this combined text, so matches in the nationality are highlighted too.
        if (!TextUtils.isEmpty(nationality)) {
            singerName += " - " + nationality;
        }
            SpannableString ss = TextUtil.matcherSearchTitle(context.getResources().getColor(R.color.white), singerName, keyword);
            viewHolder.nameText.setText(ss);
        return convertView;
    }

    /**
     * Holds the row root and its single text view for reuse through the view tag.
     */
    public static class SingerViewHolder{
        public TextView nameText;
        public View root;
        public SingerViewHolder(View view) {
            root = view;
            nameText = root.findViewById(R.id.tv_text);
        }
    }

}
