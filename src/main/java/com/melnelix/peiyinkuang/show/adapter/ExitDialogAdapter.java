/*
 * Lists plain text options for an exit dialog, one TextView per string. The continue-dubbing entry
 * is coloured mainPink and every other entry black_818597.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.ArrayList;

public class ExitDialogAdapter extends BaseAdapter{

    private ArrayList<String> items;

    private Context context;

    public ExitDialogAdapter(Context context, ArrayList<String> items){
        this.context=context;
        this.items=items;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return items==null?0:items.size();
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
        // The holder is created with the inflated row and cached in its tag, so reused rows skip
        // the view lookup.
        if(convertView==null){
            convertView=View.inflate(context,R.layout.item_dub_exit_dialog, null);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        String text=items.get(position);
        holder.textView.setText(text);
        // Only the exact string 继续配音 ("continue dubbing") gets mainPink. The else branch resets
        // every other row to black_818597, which matters because a reused view may still carry the
        // pink colour.
        if("继续配音".equals(text)){
            holder.textView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
        }else{
            holder.textView.setTextColor(GeneralUtils.getColors(R.color.black_818597));
        }
        return convertView;
    }

    public static class ViewHolder {
        public View rootView;
        public TextView textView;
        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.textView = (TextView) rootView.findViewById(R.id.tv);
        }
    }
}
