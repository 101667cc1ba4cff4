/*
 * Binds a list of string maps, one per draft row, to rows that show a rule name with a sex icon, a
 * portrait and a user name, plus an optional change action. The current user id is read once in
 * the constructor from the saved user info. Each row compares that id with its own userId to
 * decide whether the change text shows. Taps on the change text go to the listener set through
 * setClickListener, which receives only the row position, so the caller looks the row up in its
 * own list.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class DraftsCombineAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<Map<String, String>> items;

    /**
     * Read once at construction, so rows keep comparing against this value even if the saved user
     * changes later, until a new adapter is made.
     */
    private String currentUserId;

    /**
     * When true, every row hides the change action whoever owns it; the change shows on the next
     * getView pass.
     */
    private boolean hideActions;

    private OnIntClickListener clickListener;

    public DraftsCombineAdapter(Context context, List<Map<String, String>> items){
        this.context=context;
        this.items=items;
        inflater=LayoutInflater.from(context);
        currentUserId= SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId();
    }

    public void setClickListener(OnIntClickListener clickListener) {
        this.clickListener=clickListener;
    }

    public void setHideActions(boolean hideActions) {
        this.hideActions=hideActions;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are reused: a new row is inflated and its holder stored as the tag only once, and
        // later passes read the holder back from the tag.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_drafts_box_combine_list, null, true);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        Map<String,String> map=items.get(position);
        // Missing keys become empty text, but ruleSex defaults to "0", so a row without it gets
        // the boy icon.
        String ruleName=map.get("ruleName")==null?"":map.get("ruleName").toString();
        String ruleSex=map.get("ruleSex")==null?"0":map.get("ruleSex").toString();
        String userName=map.get("userName")==null?"":map.get("userName").toString();
        final String userId=map.get("userId")==null?"":map.get("userId").toString();
        String headPicture=map.get("headPicture")==null?"":map.get("headPicture").toString();

        holder.ruleNameText.setText(ruleName);
        // The headPicture value is a path appended to a fixed media base; an empty path leaves
        // just the base string.
        GlobalUtil.imageLoadNoDisplay(holder.portraitImage,"https://media.example"+headPicture);
        holder.userNameText.setText(userName);

        // Only "0" selects the boy icon; any other value, e.g. "1", selects the girl icon. Bounds
        // are set first because setCompoundDrawables draws nothing for a drawable without bounds.
        if("0".equals(ruleSex)){
            Drawable man=context.getResources().getDrawable(R.mipmap.icon_sex_boy); // 男
            man.setBounds(0, 0, man.getMinimumWidth(), man.getMinimumHeight());
            holder.ruleNameText.setCompoundDrawables(null,null, man, null);
        }else{
            Drawable woman=context.getResources().getDrawable(R.mipmap.icon_sex_girl); // 女
            woman.setBounds(0, 0, woman.getMinimumWidth(), woman.getMinimumHeight());
            holder.ruleNameText.setCompoundDrawables(null,null,woman, null);
        }
        if(hideActions){
            holder.changeText.setVisibility(View.GONE);
        }else{
            // Rows owned by the current user hide the change action; other rows show it and report
            // their position on tap. The listener field is read at click time, so a listener set
            // after binding is still used.
            if(currentUserId.equals(userId)){
                holder.changeText.setVisibility(View.GONE);
            }else{
                holder.changeText.setVisibility(View.VISIBLE);
                holder.changeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(clickListener!=null)
                            clickListener.onClick(position);
                    }
                });
            }
        }
        return convertView;
    }

    public static class ViewHolder {
        public View rootView;
        public TextView ruleNameText;
        public CircleImageView portraitImage;
        public TextView userNameText;
        public TextView changeText;
        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.ruleNameText = (TextView) rootView.findViewById(R.id.tv_rule_name);
            this.portraitImage = (CircleImageView) rootView.findViewById(R.id.iv_portrait);
            this.userNameText = (TextView) rootView.findViewById(R.id.tv_user_name);
            this.changeText = (TextView) rootView.findViewById(R.id.tv_rule_change);
        }
    }
}
