/*
 * Shows a plain inform message in the shared layout_im_message layout, with its title, content
 * text and result text. Taps and long presses do nothing.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.message.TIMDynamicInformMessageBean;

public class TIMDynamicInformMessageHolder extends BaseTIMMessageHolder<TIMDynamicInformMessageBean> {

    public TIMDynamicInformMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_im_message;
    }

    @Override
    public void bindView(TIMDynamicInformMessageBean message, int position) {
        // The views are looked up again on each bind. All three texts are set straight from the
        // bean with no label and no check for empty values.
        ViewHolder viewHolder = new ViewHolder(itemView);
        viewHolder.tv_title.setText(message.getTitle());//标题

        viewHolder.tv_content.setText(message.getContent());//提示语
        // The result is shown as raw text. The report-result holder, which uses the same layout,
        // adds a label in front instead.
        viewHolder.tv_result.setText(message.getResult());//处理结果
    }


    private static class ViewHolder {
        TextView tv_title;
        TextView tv_time;
        TextView tv_content;
        TextView tv_result;

        public ViewHolder(View rootView) {
            this.tv_title = rootView.findViewById(R.id.tv_title);
            this.tv_time = rootView.findViewById(R.id.tv_time);
            this.tv_content = rootView.findViewById(R.id.tv_content);
            this.tv_result = rootView.findViewById(R.id.tv_result);
        }
    }

    /**
     * Tapping this message has no action.
     */
    @Override
    public void onItemClick(View view, TIMDynamicInformMessageBean message) {
    }

    @Override
    public void onItemLongClick(View view, TIMDynamicInformMessageBean message) {

    }
}
