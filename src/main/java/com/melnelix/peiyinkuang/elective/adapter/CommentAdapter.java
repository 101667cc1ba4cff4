/*
 * Binds a list of comment records, each a raw Map, to RecyclerView rows through the project's
 * RcvBaseAdapter. onCreateBaseViewHolder builds the nested ViewHolder over item_comment, and that
 * holder keeps the avatar, name, time and content views. onBindBaseViewHolder reads four keys from
 * the map at the position, sets the texts and formats the timestamp as a date string. It then
 * starts loading the avatar from a fixed host prefix plus the stored path.
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends RcvBaseAdapter<Map> {

    public CommentAdapter(Context mContext, List mData) {
        super(mContext, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_comment);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Each map must hold content, userName and headPicture as Strings and createTime as a
        // boxed Long, since the casts below throw ClassCastException for any other type.
        Map map = mData.get(position);
        //获取评论内容
        String content = (String) map.get("content");
        //获取评论用户名
        String userName = (String) map.get("userName");
        //获取评论时间戳
        long createTime = (long) map.get("createTime");
        //获取用户头像
        String headPicture = (String) map.get("headPicture");
        //用户名赋值
        viewHolder.userNameText.setText(userName);
        //用户评论内容赋值
        viewHolder.contentText.setText(content);
        //时间戳转换为 yyyy-MM-dd HH:mm:ss 格式的字符串
        String format = "yyyy-MM-dd HH:mm:ss";
        // Formats with the device's default time zone and locale, so createTime 0 reads 1970-01-01
        // 00:00:00 only on a device set to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String time = sdf.format(new Date(createTime));
        //时间赋值
        viewHolder.timeText.setText(time);
        //加载用户头像
        GlobalUtil.imageLoad(viewHolder.avatarImage, "https://media.app.example" + headPicture);
    }

    /**
     * 内部ViewHolder类
     */
    public static class ViewHolder extends BaseViewHolder {
        //view全局布局
        public View rootView;
        //头像
        public CircleImageView avatarImage;
        //用户名
        public TextView userNameText;
        //评论时间
        public TextView timeText;
        //评论内容
        public TextView contentText;

        /**
         * The public view fields stay null until onInitializeView runs with the inflated row, and
         * binding reads them directly.
         */
        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        /**
         * 初始化控件
         */
        @Override
        public void onInitializeView(View view) {
            //全局布局
            rootView = view;
            //头像
            avatarImage = rootView.findViewById(R.id.iv);
            //昵称
            userNameText = rootView.findViewById(R.id.tv_user_name);
            //时间
            timeText = rootView.findViewById(R.id.tv_time);
            //评论内容
            contentText = rootView.findViewById(R.id.tv_content);
        }
    }

}
