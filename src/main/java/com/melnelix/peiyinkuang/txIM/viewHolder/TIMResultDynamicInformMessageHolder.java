/*
 * Shows the result of a report. It reuses layout_im_message, like the plain inform holder. The
 * report target and the handling result each get a Chinese label in front. A description line is
 * filled and shown under them. Taps and long presses do nothing.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.message.TIMResultDynamicInformMessageBean;

/**
 * 举报处理结果 消息
 */
public class TIMResultDynamicInformMessageHolder extends BaseTIMMessageHolder<TIMResultDynamicInformMessageBean> {

    public TIMResultDynamicInformMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_im_message;
    }

    @Override
    public void bindView(TIMResultDynamicInformMessageBean message, int position) {
        ViewHolder viewHolder = new ViewHolder(itemView);
        viewHolder.tv_title.setText(message.getTitle());//标题

        // String.format puts each value in place of %s and writes a null value as "null". For
        // example, userName "abc" becomes 举报对象：abc.
        viewHolder.tv_content.setText(String.format("举报对象：%s", message.getUserName()));//提示语
        viewHolder.tv_result.setText(String.format("处理结果：%s", message.getResult()));//处理结果
        viewHolder.tv_thank.setText(message.getDesc());
        // The description line is set VISIBLE on every bind, so it shows whatever its visibility
        // is in the shared layout.
        viewHolder.tv_thank.setVisibility(View.VISIBLE);
    }


    /**
     * Views of one bound item; it adds the tv_thank line to the fields the plain inform holder
     * uses.
     */
    private static class ViewHolder {
        TextView tv_title;
        TextView tv_time;
        TextView tv_content;
        TextView tv_result;
        TextView tv_thank;

        public ViewHolder(View rootView) {
            this.tv_title = rootView.findViewById(R.id.tv_title);
            this.tv_time = rootView.findViewById(R.id.tv_time);
            this.tv_content = rootView.findViewById(R.id.tv_content);
            this.tv_result = rootView.findViewById(R.id.tv_result);
            this.tv_thank = rootView.findViewById(R.id.tv_thank);
        }
    }

    /**
     * Tapping this message has no action.
     */
    @Override
    public void onItemClick(View view, TIMResultDynamicInformMessageBean message) {
    }

    @Override
    public void onItemLongClick(View view, TIMResultDynamicInformMessageBean message) {
    }

}
