// Stand-in for the Tencent chat kit's conversation module (TUIConversation): the conversation list screen part, driven by a conversation presenter.
package com.tencent.qcloud.tuikit.tuiconversation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.presenter.ConversationPresenter;

public class ConversationLayout extends FrameLayout {
    private final ConversationListLayout conversationList;
    private ConversationPresenter presenter;

    public ConversationLayout(Context context) {
        this(context, null);
    }

    public ConversationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        conversationList = new ConversationListLayout(context);
        addView(conversationList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPresenter(ConversationPresenter presenter) {
        this.presenter = presenter;
        conversationList.setPresenter(presenter);
    }

    /** Sets up the list's adapter and loads the conversations. */
    public void initDefault() {
        ConversationListAdapter adapter = conversationList.getAdapter();
        if (adapter == null) {
            adapter = new ConversationListAdapter();
            conversationList.setListAdapter(adapter);
        }
        if (presenter != null) {
            presenter.setAdapter(adapter);
            presenter.loadConversation(0);
        }
    }

    public ConversationListLayout getConversationList() {
        return conversationList;
    }

    public void setConversationTop(ConversationInfo conversationInfo, TUICallback callback) {
        if (presenter != null && conversationInfo != null) {
            presenter.setConversationTop(conversationInfo, callback);
        }
    }

    public void deleteConversation(ConversationInfo conversationInfo) {
        if (presenter != null && conversationInfo != null) {
            presenter.deleteConversation(conversationInfo);
        }
    }
}
