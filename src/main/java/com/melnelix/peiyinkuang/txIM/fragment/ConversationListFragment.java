/*
 * Shows the instant-messaging conversation list, with an overlay for logged-out users, an
 * empty-state view and a long-press menu to pin or delete a conversation. onCreateView sets the
 * login overlay from the stored token, logs into the IM SDK if needed, and wires up the list 1500
 * ms later. The list's adapter gets an observer that keeps the empty view in step with the item
 * count. When a LoginEvent arrives, the list is either reloaded or cleared. A long press rebuilds
 * the shared popMenuActions list, places the popup and schedules a 10-second auto-dismiss, which
 * any dismissal cancels.
 */
package com.melnelix.peiyinkuang.txIM.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.component.action.PopActionClickListener;
import com.tencent.qcloud.tuicore.component.action.PopDialogAdapter;
import com.tencent.qcloud.tuicore.component.action.PopMenuAction;
import com.tencent.qcloud.tuicore.util.PopWindowUtil;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.presenter.ConversationPresenter;
import com.tencent.qcloud.tuikit.tuiconversation.ui.view.ConversationLayout;
import com.tencent.qcloud.tuikit.tuiconversation.ui.view.ConversationListAdapter;
import com.tencent.qcloud.tuikit.tuiconversation.ui.view.ConversationListLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMUserHelpers;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

@TypeMarker
public class ConversationListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated root view, which also serves as the anchor that the conversation popup is placed
     * against.
     */
    private View rootView;
    private ConversationLayout conversationLayout;
    // 没有登录的布局
    private FrameLayout noLoginLayout;
    // 空数据提示
    private View emptyView;

    /**
     * Kept so onDestroy can unregister the same observer; it stays null if initConversationList
     * found no adapter or has not run yet.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * The most recently shown conversation menu; item clicks and the timed dismissPopMenu both
     * close this instance.
     */
    private PopupWindow popupWindow;
    /**
     * Refilled in place on every long press; the pop menu's row click reads this list by row
     * index, and the adapter's data source is this same list.
     */
    private List<PopMenuAction> popMenuActions = new ArrayList<>();
    private ListView popMenuListView;
    private PopDialogAdapter popDialogAdapter;
    /**
     * Pending auto-dismiss runnable; it is non-null only between showPopMenu and the popup's
     * dismissal, and the same instance is needed to remove it from the handler.
     */
    private Runnable dismissTask;

    /**
     * 创建实例
     * @return fragment
     */
    public static ConversationListFragment newInstance() {
        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        emptyView = rootView.findViewById(R.id.ll_do_data);
        noLoginLayout = rootView.findViewById(R.id.fl_no_login);
        initViews();
        initListeners();
        // 延迟初始化会话列表
        OkHttpUtils.getInstance().getPostMainThread().postDelayed(() -> {
            initConversationList();
        }, 1500);
        // 登录TIM
        loginTIM();
        return rootView;
    }

    private void initViews() {
        // 根据登录状态，刷新未登录布局
        updateLoginViewVisibility();
        conversationLayout = rootView.findViewById(R.id.conversation_layout);
    }

    /**
     * Attaches a new presenter before initDefault, so the default setup runs with a presenter in
     * place, then routes item clicks and long clicks to this fragment's handlers.
     */
    private void initConversationList() {
        ConversationPresenter presenter = new ConversationPresenter();
        presenter.setConversationListener();
        conversationLayout.setPresenter(presenter);
        conversationLayout.initDefault();

        ConversationListLayout listLayout = conversationLayout.getConversationList();
        listLayout.setOnItemClickListener((view, position, conversationInfo) -> {
            onConversationClick(view, position, conversationInfo);
        });
        listLayout.setOnItemLongClickListener((view, conversationInfo) -> {
            onConversationLongClick(listLayout, view, conversationInfo);
        });

        listLayout.setItemTopTextSize(15);
        listLayout.setItemBottomTextSize(13);
        listLayout.setItemDateTextSize(10);
        // The 50 dp avatar radius is converted to pixels for the current screen density.
        listLayout.setItemAvatarRadius(DensityUtil.dip2px(50f));

        // The observer is attached only if initDefault has produced an adapter. Full changes,
        // range changes, insertions and removals re-check the empty view.
        if (listLayout.getAdapter() != null) {
            dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    refreshEmptyView();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    refreshEmptyView();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    super.onItemRangeChanged(positionStart, itemCount, payload);
                    refreshEmptyView();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    refreshEmptyView();
                }
            };
            listLayout.getAdapter().registerAdapterDataObserver(dataObserver);
        }
    }

    // 点击会话适配器中的Item进入聊天界面
    private void onConversationClick(View view, int position, ConversationInfo conversationInfo) {
        // Group conversations open the group screen, which also receives the conversation id;
        // every other conversation opens the one-to-one screen with the peer id and title.
        int type = conversationInfo.isGroup() ? V2TIMConversation.V2TIM_GROUP : V2TIMConversation.V2TIM_C2C;
        if (type == V2TIMConversation.V2TIM_C2C) {
            UserConversationActivity.start(getContext(), conversationInfo.getId(), conversationInfo.getTitle());
        } else {
            GroupConversationActivity.startConversationWithId(getContext(), conversationInfo.getId(), conversationInfo.getTitle(), conversationInfo.getConversationId());
        }
    }

    private void onConversationLongClick(ConversationListLayout listLayout, View view, ConversationInfo conversationInfo) {
        ConversationListAdapter adapter = listLayout.getAdapter();
        if (adapter == null) {
            return;
        }
        // The adapter index is passed on as the menu position; the pin and delete actions act only
        // on the ConversationInfo, not on this index.
        int index = adapter.getIndexInAdapter(conversationInfo);
        showConversationMenu(view, index, conversationInfo);
    }

    private void refreshEmptyView() {
        ConversationListLayout listLayout = conversationLayout.getConversationList();
        ConversationListAdapter adapter = listLayout.getAdapter();
        if (adapter != null) {
            // Does nothing when the adapter is missing, so the empty view keeps its current state.
            setEmptyViewVisibility(adapter.getDataCount());
        }
    }

    private void setEmptyViewVisibility(int dataCount) {
        // A count of zero or less shows the view, and any positive count hides it. For example,
        // count 0 while GONE becomes VISIBLE, and count 3 while VISIBLE becomes GONE. An INVISIBLE
        // view is never changed here.
        if (dataCount <= 0) {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 登录TIM
     */
    private void loginTIM() {
        UserInfo info = SettingUtil.getUserInfo(getContext());
        // Logs in only when a user token is stored and the SDK reports the logged-out status, so
        // calls made while already logged in are skipped. The result is only logged and is not
        // retried.
        if (!TextUtils.isEmpty(info.getUserToken()) &&
                V2TIMManager.getInstance().getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGOUT) {
            LogUtil.i("登录TIM");
            V2TIMManager.getInstance().login(info.getUserId(), info.getUserSig(), new V2TIMCallback() {
                @Override
                public void onError(int code, String msg) {
                    LogUtil.i("登录TIM失败:" + code + ";" + msg);
                }

                @Override
                public void onSuccess() {
                    LogUtil.i("登录TIM成功");
                }
            });
        }
    }

    private void initListeners() {
        noLoginLayout.setOnClickListener(this);
    }

    /**
     * 登录状态变化事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(LoginEvent event) {
        // 根据登录状态，更新未登录布局
        updateLoginViewVisibility();
        // Type 0 reloads the list after 1000 ms with loadConversation(0). Any other type clears
        // the list on the UI thread and asks the adapter to redraw.
        if (event.getType() == 0) {
            // 延迟刷新会话列表
            OkHttpUtils.getInstance().getPostMainThread().postDelayed(() -> {
                loadConversations();
            }, 1000);
        }else {
            // 清空并刷新会话列表
            ThreadUtils.runOnUiThread(() -> {
                refreshConversations();
            });
        }
    }

    // 加载会话列表
    private void loadConversations() {
        ConversationListLayout listLayout = conversationLayout.getConversationList();
        if (listLayout != null) {
            listLayout.loadConversation(0);
        }
    }

    // 清空并刷新会话列表
    private void refreshConversations() {
        ConversationListLayout listLayout = conversationLayout.getConversationList();
        if (listLayout != null) {
            // Clearing first, then refreshing the adapter, lets the data observer see the empty
            // list and show the empty view.
            listLayout.clearConversationLists();
            ConversationListAdapter adapter = listLayout.getAdapter();
            if (adapter != null) {
                adapter.onViewNeedRefresh();
            }
        }
    }

    private void updateLoginViewVisibility() {
        String token = SettingUtil.getUserToken();
        // The overlay is visible exactly when no token is stored, and it covers the list for
        // logged-out users.
        if (TextUtils.isEmpty(token)) {
            noLoginLayout.setVisibility(View.VISIBLE);
        } else {
            noLoginLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fl_no_login) {
            showLoginPopup();
        }
    }

    /**
     * The pin action is always first. Delete is added only for non-system conversations, so system
     * conversations get a one-row menu. The shared list is cleared and refilled rather than
     * replaced, so existing references stay valid.
     */
    private void buildPopMenuActions(boolean isSystemUser) {
        List<PopMenuAction> actions = new ArrayList<>();
        PopMenuAction top = new PopMenuAction();
        top.setActionName(getResources().getString(R.string.chat_top));
        top.setActionClickListener(new PopActionClickListener() {
            @Override
            public void onActionClick(int position, Object data) {
                // The pinned state is toggled on the conversation the menu was opened for; no
                // callback is passed.
                conversationLayout.setConversationTop((ConversationInfo) data, null);
            }
        });
        actions.add(top);
        if (!isSystemUser) {
            PopMenuAction delete = new PopMenuAction();
            delete.setActionClickListener((position, data) -> {
                deleteConversation(position, data);
            });
            delete.setActionName(getResources().getString(R.string.chat_delete));
            actions.add(delete);
        }
        popMenuActions.clear();
        popMenuActions.addAll(actions);
    }

    private void deleteConversation(int position, Object data) {
        conversationLayout.deleteConversation((ConversationInfo) data);
    }

    private void showPopMenu(final int position, final ConversationInfo conversationInfo, float x, float y) {
        // Guards against an empty action list, so no empty popup is shown.
        if (popMenuActions == null || popMenuActions.size() == 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View popView = inflater.inflate(R.layout.pop_menu_layout, null);
        popMenuListView = popView.findViewById(R.id.pop_menu_list);
        popMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index matches popMenuActions because the adapter below uses the same
                // list as its data source.
                PopMenuAction action = popMenuActions.get(i);
                if (action.getActionClickListener() != null) {
                    action.getActionClickListener().onActionClick(position, conversationInfo);
                }
                popupWindow.dismiss();
            }
        });
        // The pin label is matched against the resource strings and switched to fit the
        // conversation's current pinned state, so the toggle works whichever label the action
        // holds.
        for (int i = 0; i < popMenuActions.size(); i++) {
            PopMenuAction action = popMenuActions.get(i);
            // 显示会话置顶
            if (conversationInfo.isTop()) {
                if (action.getActionName().equals(getResources().getString(R.string.chat_top))) {
                    action.setActionName(getResources().getString(R.string.quit_chat_top));
                }
            } else {
                if (action.getActionName().equals(getResources().getString(R.string.quit_chat_top))) {
                    action.setActionName(getResources().getString(R.string.chat_top));
                }
            }
        }
        popDialogAdapter = new PopDialogAdapter();
        popMenuListView.setAdapter(popDialogAdapter);
        popDialogAdapter.setDataSource(popMenuActions);
        // The popup is placed against rootView at the computed coordinates, truncated to whole
        // pixels.
        popupWindow = PopWindowUtil.popupWindow(popView, rootView, (int) x, (int) y);
        // Any dismissal, whether by row click, outside touch or timer, removes the pending
        // auto-dismiss task so it cannot fire on an already closed popup.
        popupWindow.setOnDismissListener(this::cancelDismissTask);
        // 延迟10秒后隐藏
        OkHttpUtils.getInstance().getPostMainThread().postDelayed(dismissTask = this::dismissPopMenu, 10000);
    }

    // 消除延迟关闭PopMenu任务
    private void cancelDismissTask() {
        // Clearing the field after removal makes repeated dismiss callbacks harmless.
        if (dismissTask != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(dismissTask);
            dismissTask = null;
        }
    }

    private void dismissPopMenu() {
        LogUtil.i("准备关闭弹框");
        // Dismissing triggers the listener set in showPopMenu, which clears dismissTask.
        popupWindow.dismiss();
    }

    private void showConversationMenu(View v, int position, ConversationInfo conversationInfo) {
        // Whether the conversation id belongs to a system user decides both the menu contents and
        // where the menu is placed.
        boolean isSystemUser = TIMUserHelpers.isSystemUser(conversationInfo.getId());
        buildPopMenuActions(isSystemUser);
        // getX and getY are the item's position within its parent. Non-system menus open at the
        // item's vertical middle; system menus open at its bottom edge. For example, an item at
        // y=200 with height 80 gives 240 or 280.
        float x = v.getX();
        float y = v.getY();
        // 系统消息弹框不显示在中间
        if (!isSystemUser) {
            y += v.getHeight() / 2.0f;
        } else {
            y += v.getHeight();
        }
        showPopMenu(position, conversationInfo, x, y);
    }

    private void showLoginPopup() {
        // Without an activity the login popup cannot be built, so the click is ignored.
        if (getActivity() == null) {
            return;
        }
        LoginPopupWindow popup = new LoginPopupWindow(getActivity());
        // The login popup is anchored to the logged-out overlay that was clicked.
        popup.show(noLoginLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is unregistered from the current adapter before the field is cleared. The
        // item click listeners are then set to null so the list no longer calls back into this
        // fragment.
        if (dataObserver != null) {
            ConversationListAdapter adapter = conversationLayout.getConversationList().getAdapter();
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(dataObserver);
            }
            dataObserver = null;
        }
        if (conversationLayout.getConversationList() != null && conversationLayout.getConversationList().getAdapter() != null) {
            conversationLayout.getConversationList().setOnItemClickListener(null);
            conversationLayout.getConversationList().setOnItemLongClickListener(null);
        }
    }
}
