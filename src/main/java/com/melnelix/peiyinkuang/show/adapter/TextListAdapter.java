/*
 * Shows an array of strings as single text rows and highlights one row, chosen by index, in
 * mainBlue while the rest are gray_686868. The highlight lives in selectedIndex, apart from the
 * data, and is compared with the row position on each bind.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

import java.util.List;
import java.util.Map;

public class TextListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> mapItems;
    private String[] stringItems;
    /**
     * -1 matches no position, so nothing is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex=-1;


    public TextListAdapter(Context context,String[] items){
        this.context=context;
        this.stringItems=items;
    }

    /**
     * Only stores the index. Rows change colour on their next bind, so callers refresh the list
     * afterwards, e.g. with notifyDataSetChanged.
     */
    public void setSelectedIndex(int index){
        this.selectedIndex=index;
    }

    @Override
    public int getCount() {
        if(mapItems==null){
            // A null array gives zero rows.
            return stringItems==null?0:stringItems.length;
        }else{
            return mapItems.size();
        }

    }

    @Override
    public Object getItem(int position) {
        if(mapItems==null){
            return stringItems==null?null:stringItems[position];
        }else{
            return mapItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            convertView=LayoutInflater.from(context).inflate(R.layout.layout_textview_item_list,null);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        // The string array is used whenever it is set. With selectedIndex 2, for example, the
        // third string is blue and all others gray.
        if(stringItems!=null){
            holder.nameText.setText(stringItems[position]);
            if(position==selectedIndex){
                holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
            }else{
                holder.nameText.setTextColor(context.getResources().getColor(R.color.gray_686868));
            }
        }else{
            Map<String,Object> map=mapItems.get(position);
            String typeName=map.get("type_name")==null?"":map.get("type_name").toString();
            holder.nameText.setText(typeName);
            if(position==selectedIndex){
                holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
            }else{
                holder.nameText.setTextColor(context.getResources().getColor(R.color.gray_686868));
            }
        }
        return convertView;
    }

    public static class ViewHolder {
        public View rootView;
        public TextView nameText;
        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.nameText = (TextView) rootView.findViewById(R.id.tv_item_name);
        }
    }
}
