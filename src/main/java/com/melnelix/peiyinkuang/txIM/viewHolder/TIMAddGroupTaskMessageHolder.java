/*
 * Shows a group task message as text plus a non-scrolling list of task videos built from the
 * message's cover paths. Tapping the message or any list row calls toTaskList, which opens the
 * task page only when the holder's context is a GroupConversationActivity. Own messages get a blue
 * background with white text, and others a white one with black text.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.adapter.TaskMessageAdapter;
import com.melnelix.peiyinkuang.txIM.message.TIMAddGroupTaskMessageBean;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.NotScrollListView;

public class TIMAddGroupTaskMessageHolder extends BaseTIMMessageHolder<TIMAddGroupTaskMessageBean> {


    public TIMAddGroupTaskMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(TIMAddGroupTaskMessageBean msg, int position) {
        ViewHolder holder = new ViewHolder(itemView);

        holder.tv_msg_content.setText(msg.getContent());

        // A new adapter is created from the cover path list on every bind and replaces the
        // previous one.
        TaskMessageAdapter taskMessageAdapter = new TaskMessageAdapter(getContext(),msg.getCoverPathList());
        holder.lv_task_video.setAdapter(taskMessageAdapter);

        // The lambda parameter is named position1 because position is already a parameter of
        // bindView. The tapped row is ignored, and every row leads to the same task page.
        holder.lv_task_video.setOnItemClickListener((parent, view, position1, id) ->
                toTaskList()
        );


        // Own-message check: the sender id is compared with the stored user id.
        if (msg.getFromUserId().equals(SettingUtil.getUserId())) {
            holder.ll_parent_bg.setBackgroundResource(R.drawable.bg_radius5_blue_006fff);
            holder.tv_msg_content.setTextColor(GeneralUtils.getColors(R.color.white));

        } else {
            holder.ll_parent_bg.setBackgroundResource(R.drawable.bg_radius5_white);
            holder.tv_msg_content.setTextColor(GeneralUtils.getColors(R.color.black));

        }

    }

    private void toTaskList(){
        Context context = getContext();

        // In any other host context the tap does nothing.
        if (context instanceof GroupConversationActivity) {
            ((GroupConversationActivity) context).showTaskPage();
        }
    }

    @Override
    public void onItemClick(View itemView, TIMAddGroupTaskMessageBean msg) {
        toTaskList();
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_group_task_massege;
    }



    @Override
    public void onItemLongClick(View itemView, TIMAddGroupTaskMessageBean msg) {

    }

    private static class ViewHolder {
        TextView tv_msg_content;
        NotScrollListView lv_task_video;
        LinearLayout ll_parent_bg;

        public ViewHolder(View view) {
            this.tv_msg_content = (TextView) view.findViewById(R.id.tv_msg_content);
            this.lv_task_video = (NotScrollListView) view.findViewById(R.id.lv_task_video);
            this.ll_parent_bg = (LinearLayout) view.findViewById(R.id.ll_parent_bg);
        }
    }
}
