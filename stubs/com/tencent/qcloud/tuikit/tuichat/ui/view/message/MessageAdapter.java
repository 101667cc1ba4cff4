// Stand-in for the Tencent chat kit (TUIChat): adapter of a chat's messages; picks each row's holder (the kit's text row or a registered custom holder).
package com.tencent.qcloud.tuikit.tuichat.ui.view.message;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuichat.TUIChatService;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.MessageContentHolder;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.MessageRowView;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.TextMessageHolder;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TEXT = -1;
    private static final int TYPE_DISPLAY_STRING = -2;

    private final MessageRecyclerView recyclerView;
    private final List<TUIMessageBean> data = new ArrayList<>();

    public MessageAdapter(MessageRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setDataSource(List<TUIMessageBean> messages) {
        boolean grew = messages.size() > data.size();
        data.clear();
        data.addAll(messages);
        notifyDataSetChanged();
        if (grew) {
            recyclerView.scrollToEnd();
        }
    }

    public List<TUIMessageBean> getDataSource() {
        return data;
    }

    public TUIMessageBean getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /** Position of the message (the same bean, or the same IM message), -1 if not shown. */
    public int getMessagePosition(TUIMessageBean message) {
        int index = data.indexOf(message);
        if (index >= 0 || message == null || message.getV2TIMMessage() == null) {
            return index;
        }
        String id = message.getV2TIMMessage().getMsgID();
        for (int i = 0; i < data.size(); i++) {
            TUIMessageBean bean = data.get(i);
            if (bean.getV2TIMMessage() != null && id != null && id.equals(bean.getV2TIMMessage().getMsgID())) {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size() - position);
    }

    @Override
    public int getItemViewType(int position) {
        TUIMessageBean bean = data.get(position);
        if (bean instanceof TextMessageBean) {
            return TYPE_TEXT;
        }
        Class<? extends MessageContentHolder> holder = TUIChatService.getHolderClass(bean.getClass());
        return holder == null ? TYPE_DISPLAY_STRING : TUIChatService.getViewType(holder);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MessageRowView row = new MessageRowView(parent.getContext());
        if (viewType == TYPE_TEXT) {
            return new TextMessageHolder(row, false);
        }
        Class<? extends MessageContentHolder> type = TUIChatService.getHolderClassByViewType(viewType);
        if (type != null) {
            try {
                return type.getConstructor(View.class).newInstance(row);
            } catch (ReflectiveOperationException e) {
                android.util.Log.w("TUIChat", "cannot create " + type.getName(), e);
                row = new MessageRowView(parent.getContext());
            }
        }
        return new TextMessageHolder(row, true);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TUIMessageBean previous = position > 0 ? data.get(position - 1) : null;
        ((MessageContentHolder) holder).layoutViews(data.get(position), previous, position, recyclerView);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
