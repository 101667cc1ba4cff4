/*
 * Shows a music-review-passed notice with title, content and date, and opens the music page for
 * the message's music id when tapped.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMMusicAuditApproveMessageBean;
import com.melnelix.peiyinkuang.utils.DateUtil;

public class TIMAddMusicAuditApproveMessageHolder extends BaseTIMMessageHolder<TIMMusicAuditApproveMessageBean> {

    public TIMAddMusicAuditApproveMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(final TIMMusicAuditApproveMessageBean msg, final int position) {
        ViewHolder holder = new ViewHolder(itemView);
        holder.tv_content.setText(msg.getContent());
        holder.tv_title.setText(msg.getTitle());
        // The pattern stops at the day digits, and String.format appends the 日 character. The
        // result has the same year-month-day form as the full "yyyy年MM月dd日" pattern used by the
        // group join holder.
        holder.tv_time.setText( String.format("%s日",DateUtil.longToString(msg.getCreateTime(),"yyyy年MM月dd" ) ));
    }

    @Override
    public void onItemClick(View itemView, TIMMusicAuditApproveMessageBean msg) {

        String musicId = msg.getMusicId();
        // getContext returns the context stored by the base holder's layoutVariableViews. That
        // method sets it before it installs this click listener, so it is non-null here.
        getContext().startActivity(MusicMainActivity.createIntent(getContext(), musicId));
    }



    @Override
    public int getVariableLayout() {
        return R.layout.layout_message_music_pass;
    }

    @Override
    public void onItemLongClick(View itemView, TIMMusicAuditApproveMessageBean msg) {

    }

    private static class ViewHolder {
        TextView tv_content;
        TextView tv_time;
        TextView tv_title;

        public ViewHolder(View view) {
            this.tv_content = (TextView) view.findViewById(R.id.tv_content);
            this.tv_time = (TextView) view.findViewById(R.id.tv_time);
            this.tv_title = (TextView) view.findViewById(R.id.tv_title);
        }
    }
}
