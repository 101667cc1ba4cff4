/*
 * ListView adapter over ListenWordEntity objects that draws each word as a text row, reusing
 * SearchLabelAdapter.ViewHolder. It reads the select flag at every bind and never changes it
 * itself. Whoever toggles a word must therefore call notifyDataSetChanged for the colors to
 * follow.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.ListenWordEntity;

import java.util.List;

/**
 * Word grid of the listening challenge. Each word is drawn from its select flag: selected blue,
 * others black. Taps are handled by the grid's item click listener.
 */
public class ListenWordAdapter extends BaseAdapter {

    private Context context;
    private List<ListenWordEntity> words;

    public ListenWordAdapter(Context context, List<ListenWordEntity> words) {
        this.context = context;
        this.words = words;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return words == null ? 0 : words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchLabelAdapter.ViewHolder holder;
        // Inflates only when no recycled row is given, and stores the holder in the tag for reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_textview_item_list, null);
            holder = new SearchLabelAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchLabelAdapter.ViewHolder) convertView.getTag();
        }
        ListenWordEntity word = words.get(position);
        // A null word shows as empty text rather than "null".
        holder.nameText.setText(word.getWord() == null ? "" : word.getWord());
        // The color is set on each bind because recycled rows keep their previous color.
        holder.nameText.setTextColor(context.getResources().getColor(word.isSelect() ? R.color.mainBlue : R.color.black_000832));
        return convertView;
    }
}
