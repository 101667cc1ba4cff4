/*
 * Shows a follow notice ("<name>关注了你", meaning the sender followed you) with the sender's avatar,
 * and opens the sender's home page when tapped. A long press does nothing, but the base holder
 * still consumes it.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMAddAttentionMessageBean;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

public class TIMAddAttentionMessageItemHolder extends BaseTIMMessageHolder<TIMAddAttentionMessageBean> {

    public TIMAddAttentionMessageItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(final TIMAddAttentionMessageBean msg, final int position) {

        // The views are looked up again on every bind, because the holder keeps no reference to
        // them between binds.
        ViewHolder holder = new ViewHolder(itemView);

        String fromUserName = msg.getFromUserName();
        holder.tvContent.setText(String.format("%s关注了你", fromUserName));

        // The head picture field is a relative path, joined to a fixed media host to form the
        // image URL.
        GlobalUtil.imageLoadNoLoadingPic(holder.iv_head, "https://media.example" + msg.getFromHeadPicture(), true);
    }

    @Override
    public void onItemClick(View itemView, TIMAddAttentionMessageBean msg) {
        String fromUserId = msg.getFromUserId();
        String userId = SettingUtil.getUserId();

        // The home page receives the sender's id first and the logged-in user's id second.
        itemView.getContext().startActivity(OtherPeopleHomePageActivity.createIntent(itemView.getContext(),fromUserId,userId ));

    }

    @Override
    public int getVariableLayout() {
        return R.layout.item_im_add_attention;
    }

    @Override
    public void onItemLongClick(View itemView, TIMAddAttentionMessageBean msg) {

    }

    private static class ViewHolder {
        TextView tvContent;
        CircleImageView iv_head;
        public ViewHolder(View view) {
            this.tvContent = (TextView) view.findViewById(R.id.tv);
            iv_head = (CircleImageView)view.findViewById(R.id.iv_head) ;
        }
    }
}
