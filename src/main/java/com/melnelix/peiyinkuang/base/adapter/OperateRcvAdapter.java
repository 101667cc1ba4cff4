/*
 * Shows operation items as square cells a quarter of the screen wide, each with an icon and a
 * title, and hands the tapped item to an operation listener.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.List;

public class OperateRcvAdapter extends RcvBaseAdapter<OperateItem> {
    /**
     * Set when the adapter is built, for example a 1080 pixel wide screen gives 270 pixel cells.
     */
    private int imageSize = ScreenUtils.getScreenWidth() / 4;
    /**
     * While null, taps on cells do nothing.
     */
    private OnOperateListener listener;

    public void setOnOperateListener(OnOperateListener listener) {
        this.listener = listener;
    }

    public OperateRcvAdapter(Context context, List<OperateItem> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(viewGroup, R.layout.item_more_rcv, imageSize);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int i) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The item object itself is captured, so a tap hands over the same instance that was
        // bound.
        final OperateItem item = mData.get(i);
        viewHolder.icon.setImageResource(item.getImgRes());
        viewHolder.title.setText(item.getContent());
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOperate(item);
                }
            }
        });

    }

    /**
     * Holds one square cell whose side comes from the size given to its constructor.
     */
    public static class ViewHolder extends BaseViewHolder {
        View rootView;
        ImageView icon;
        TextView title;

        public ViewHolder(ViewGroup parent, int layoutId, int size) {
            super(parent, layoutId, size);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.rootView = itemView;
            icon = itemView.findViewById(R.id.iv_share_private);
            title = itemView.findViewById(R.id.tv_content);
            // Both sides take the inherited height, making the whole cell square.
            LayoutUtils.setLayoutParams(rootView, height, height);
        }
    }

    //---------------------------- 操作项点击事件 ---------------------------------//

    public interface OnOperateListener {
        void onOperate(OperateItem item);
    }
}
