/*
 * Shows dubbed-video entries from a raw list of maps, each row with the creator's avatar, level
 * icon, name, video name, like count, cover and a follow button. Image paths from the map are
 * appended to a fixed media base before loading. Each row wires three taps: the follow button
 * passes the creator id and position to the action listener, the avatar opens that creator's home
 * page, and the rest of the row opens the dub's detail screen by dubId. The follow button is
 * visible only on rows whose creator differs from the saved current user.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class DubShowTimeAdapter extends BaseAdapter {

    private List items;

    private Context context;

    /**
     * Both setter overloads store into this one field, so the last call wins.
     */
    private OnStringIntClickListener actionListener;

    public DubShowTimeAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }


    public void setActionListener(OnStringIntClickListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Adapts an ActionListener to the stored listener type through a method reference; null clears
     * the listener instead of wrapping it.
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener == null ? null : actionListener::follow;
    }

    /**
     * Follow tap on a row: the row's user id and its position.
     */
    public interface ActionListener {
        void follow(String userId, int position);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // View lookups fill the holder only when a new row is inflated; reused rows read the
            // holder back from the tag.
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_dub_show_time, null);
            holder.avatarImage = (CircleImageView) convertView.findViewById(R.id.iv_user_photo);
            holder.levelImage = (SelectableRoundedImageView) convertView.findViewById(R.id.iv_level);
            holder.userNameText = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.videoNameText = (TextView) convertView.findViewById(R.id.tv_video_name);
            holder.likeCountText = (TextView) convertView.findViewById(R.id.tv_like_count);
            holder.followText = (TextView) convertView.findViewById(R.id.tv_add_follow);
            holder.coverImage = (SelectableRoundedImageView) convertView.findViewById(R.id.iv_photo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each item must be a map, and the raw list gives no type check, so a non-map item fails
        // here with a ClassCastException.
        Map<String, Object> map = (Map<String, Object>) items.get(position);
        String avatar = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String count = map.get("praiseCount") == null ? "" : map.get("praiseCount").toString();
        String cover = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        final String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();
        // The creator id comes from createId and is the id passed to the follow listener and to
        // the home page.
        final String userId = map.get("createId") == null ? "" : map.get("createId").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        String userLevelIcon = map.get("levelIcon") == null ? "" : map.get("levelIcon").toString();
        String user_name = map.get("userName") == null ? "" : map.get("userName").toString();
        String isFollow = map.get("isFollow") == null ? "" : map.get("isFollow").toString();

        GlobalUtil.imageLoad(holder.avatarImage, "https://media.example" + avatar);
        GlobalUtil.imageLoad(holder.coverImage, "https://media.example" + cover);
        GlobalUtil.imageLoad(holder.levelImage, "https://media.example" + userLevelIcon, true, false);

        holder.likeCountText.setText(count);
        holder.videoNameText.setText(videoName);
        holder.userNameText.setText(user_name);
        // This checks against the saved user on every bind. On another user's row, isFollow "0"
        // shows the selected state with the followed label 已关注 ("followed"). Any other value,
        // including a missing one, shows the unselected follow label 关注TA ("follow"). Own rows use
        // INVISIBLE, so the button keeps its space and the layout does not shift.
        if (!userId.equals(SettingUtil.getUserInfo(context).getUserId())) {
            holder.followText.setVisibility(View.VISIBLE);
            if ("0".equals(isFollow)) {
                holder.followText.setSelected(true);
                holder.followText.setText("已关注");
            } else {
                holder.followText.setSelected(false);
                holder.followText.setText("关注TA");
            }
        } else {
            holder.followText.setVisibility(View.INVISIBLE);
        }

        // Listeners are set on every bind, so a reused view reports this row's userId and position
        // rather than those of the row it showed before.
        holder.followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onClick(userId, position);
                }
            }
        });

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes both the viewed creator's id and the current user's id to the home page
                // intent.
                context.startActivity(OtherPeopleHomePageActivity.createIntent(context, userId, SettingUtil.getUserInfo(context).getUserId()));
            }
        });

        // A tap anywhere on the row opens the detail screen for this row's dubId; an empty dubId
        // is passed through as is.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(UserDubVideoDetailActivity.newIntent(context, dubId));
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        CircleImageView avatarImage;
        SelectableRoundedImageView levelImage;
        TextView userNameText;
        TextView videoNameText;
        TextView likeCountText;
        TextView followText;
        SelectableRoundedImageView coverImage;
    }
}
