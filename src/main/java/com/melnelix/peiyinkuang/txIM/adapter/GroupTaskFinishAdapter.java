/*
 * Binds the members who finished a group task from map rows into a grid item layout. Each row
 * shows the avatar and name, adds a tag on the current user's own row, and shows the view action
 * only when the row has a dub. getCount caps the list at SHORT_COUNT until setShowAll(true) is
 * called, so the same list serves both the short view and the full view. The current user id is
 * read once, when the adapter is built, and compared with each row's id.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * 已完成群任务的成员列表。任务页只显示前 5 个（"全部" 进入完整列表），setShowAll(true) 显示全部。
 * 行的点击由 ListView 的 OnItemClickListener 处理（打开该配音作品）。
 */
public class GroupTaskFinishAdapter extends BaseAdapter {

    /**
     * With 8 finished members, the short view shows positions 0 to 4; with 3 members, it shows all
     * 3.
     */
    private static final int SHORT_COUNT = 5;

    private Context context;
    private List<Map<String, Object>> items;
    private boolean showAll = false;
    /**
     * Read from SettingUtil only in the constructor; if the stored user changes later, this
     * adapter keeps the old value.
     */
    private String currentUserId;

    public GroupTaskFinishAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        currentUserId = SettingUtil.getUserId();
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return showAll ? items.size() : Math.min(items.size(), SHORT_COUNT);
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
            convertView = View.inflate(context, R.layout.item_task_finish_gv, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> data = items.get(position);
        String headPicture = data.get("headPicture") == null ? "" : data.get("headPicture").toString();
        String userName = data.get("userName") == null ? "" : data.get("userName").toString();
        // The id comes from "user_id" first and from "userId" only when that key is absent, so a
        // row with both keys uses "user_id"; a row with neither gets "".
        String userId = data.get("user_id") == null
                ? (data.get("userId") == null ? "" : data.get("userId").toString())
                : data.get("user_id").toString();
        holder.nameText.setText(userName);
        // The head picture path is appended to a fixed media host prefix, so an empty path loads
        // just the prefix.
        GlobalUtil.imageLoad(holder.avatarImage, "https://media.example" + headPicture);
        // 自己的作品带标签
        holder.tagText.setVisibility(userId.equals(currentUserId) ? View.VISIBLE : View.GONE);
        // 有作品才可查看
        holder.checkText.setVisibility(data.get("dubId") == null ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * Holds the four views, found once per inflated row and stored in the row's tag, so recycled
     * rows skip findViewById.
     */
    private static class ViewHolder {
        CircleImageView avatarImage;
        TextView nameText, tagText, checkText;

        ViewHolder(View itemView) {
            avatarImage = (CircleImageView) itemView.findViewById(R.id.iv_user_pic);
            nameText = (TextView) itemView.findViewById(R.id.tv_nickName);
            tagText = (TextView) itemView.findViewById(R.id.tv_tag);
            checkText = (TextView) itemView.findViewById(R.id.tv_check);
        }
    }
}
