// Stand-in for the Tencent chat kit's conversation module (TUIConversation): the list view of conversations, with its row clicks and text sizes.
package com.tencent.qcloud.tuikit.tuiconversation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.presenter.ConversationPresenter;

/**
 * Keeps the row listeners and passes text-size and avatar-radius changes to a
 * ConversationListAdapter, refreshing it each time; loading and clearing go to the presenter and
 * do nothing until setPresenter has supplied one.
 */
public class ConversationListLayout extends RecyclerView {
    public interface OnItemClickListener {
        void onItemClick(View view, int position, ConversationInfo conversationInfo);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, ConversationInfo conversationInfo);
    }

    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;
    private ConversationPresenter presenter;

    public ConversationListLayout(Context context) {
        this(context, null);
    }

    public ConversationListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    void setPresenter(ConversationPresenter presenter) {
        this.presenter = presenter;
    }

    void setListAdapter(ConversationListAdapter adapter) {
        adapter.setListLayout(this);
        setAdapter(adapter);
    }

    @Override
    public ConversationListAdapter getAdapter() {
        Adapter adapter = super.getAdapter();
        return adapter instanceof ConversationListAdapter ? (ConversationListAdapter) adapter : null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setItemTopTextSize(int size) {
        if (getAdapter() != null) {
            getAdapter().topTextSize = size;
            getAdapter().onViewNeedRefresh();
        }
    }

    public void setItemBottomTextSize(int size) {
        if (getAdapter() != null) {
            getAdapter().bottomTextSize = size;
            getAdapter().onViewNeedRefresh();
        }
    }

    public void setItemDateTextSize(int size) {
        if (getAdapter() != null) {
            getAdapter().dateTextSize = size;
            getAdapter().onViewNeedRefresh();
        }
    }

    /** Radius in pixels. */
    public void setItemAvatarRadius(int radius) {
        if (getAdapter() != null) {
            getAdapter().avatarRadius = radius;
            getAdapter().onViewNeedRefresh();
        }
    }

    public void loadConversation(int nextSeq) {
        if (presenter != null) {
            presenter.loadConversation(nextSeq);
        }
    }

    public void clearConversationLists() {
        if (presenter != null) {
            presenter.clearConversation();
        }
    }
}
