/*
 * Lists users to pick from, either fans or followed users, with name search and paged loading.
 * Tapping a row sends the user id and the row as JSON to the host, which onAttach requires to
 * implement OnUserSelectedListener. In share mode, initViews also asks the IM SDK for up to 500
 * conversations. The handler's case 2 turns these into maps in localConversations, and
 * handleResponse puts them before the first unfiltered server page. These rows are merged only if
 * they arrived before that page did. Loading starts in onFragmentInit, and search, clear and
 * load-more all share pageNo, keyword and dataList.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.adapter.UserFansSelectListAdapter;
import com.melnelix.peiyinkuang.txIM.listener.ConversationListCallback;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @用户或分享用户列表选择
 */
public class UserFansOrFollowFragment extends ViewPagerFragment implements View.OnClickListener {

    private FrameLayout contentLayout;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EditText searchInput;
    private ImageView clearButton;

    private UserFansSelectListAdapter adapter;
    /**
     * dataList holds the rows shown on page 1, with any local rows at the front.
     * localConversations holds the rows built from IM conversations, each marked isLocal.
     */
    private List<Map<String, Object>> dataList, localConversations;
    private ConversationListCallback conversationListener;

    private PageLoadingView loadingView;

    private int pageNo = 1;
    /**
     * Read from the arguments in onCreate. isFans selects request type 1, and any other value
     * selects type 0.
     */
    private boolean isShare, isFans;
    /**
     * Holds the trimmed search text; null or empty means no name filter is sent.
     */
    private String keyword;

    /**
     * Set to the host context in onAttach and cleared in onDetach, so item clicks after detaching
     * are ignored.
     */
    private OnUserSelectedListener listener;
    /**
     * Case 1 carries a response body and case 2 carries a conversation list. Case -1 stops both
     * animations, lowers pageNo after a load-more, and passes arg1 to NetRequestFailManager. Case
     * 0 only stops load-more, and shows a toast when obj is set.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) {
                        --pageNo;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (msg.obj != null) {
                        ToastUtil.showToast(R.string.network_error);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case 1:
                    handleResponse(msg.obj.toString());
                    break;
                case 2:
                    handleConversations((List<V2TIMConversation>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The flags are stored in the arguments and are read back in onCreate.
     */
    public static UserFansOrFollowFragment newInstance(boolean isShare, boolean isFans) {
        UserFansOrFollowFragment fragment = new UserFansOrFollowFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShare", isShare);
        bundle.putBoolean("isFans", isFans);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isShare = getArguments().getBoolean("isShare", false);
            isFans = getArguments().getBoolean("isFans", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_fans_or_follow, container, false);
            initViews(rootView);
            initListeners();
        }
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a RuntimeException.
        if (context instanceof OnUserSelectedListener) {
            listener = (OnUserSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
    }

    private void initViews(View view) {
        searchInput = view.findViewById(R.id.edt_search_input);
        clearButton = view.findViewById(R.id.iv_clear);
        recyclerView = view.findViewById(R.id.rcv);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        contentLayout = view.findViewById(R.id.fl_parent);
        refreshLayout.setFloatRefresh(true);
        // Pull-to-refresh is disabled, so in practice only load-more reaches this listener.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Load-more is ignored until a first page has set dataList.
                if (dataList != null) {
                    ++pageNo;
                    requestList();
                }
            }
        });

        //分享时获取IM会话列表
        if (isShare) {
            conversationListener = new ConversationListCallback(handler, 1, 2);
            // Asks for conversations starting at the first position, up to 500 of them, with the
            // callback tied to this fragment's handler.
            V2TIMManager.getConversationManager().getConversationList(0, 500, conversationListener);
        }
    }

    private void handleConversations(List<V2TIMConversation> list) {
        // A null list is ignored, and an empty list leaves localConversations as it was.
        if (list == null) {
            return;
        }
        try {
            if (!list.isEmpty()) {
                // The list is created once and reused, so each delivered list is appended to it.
                if (localConversations == null) {
                    localConversations = new ArrayList<>();
                }
                for (V2TIMConversation v2TIMConversation : list) {
                    Map<String, Object> conversationMap = new HashMap<>();
                    conversationMap.put("userName", v2TIMConversation.getShowName());
                    conversationMap.put("userId", v2TIMConversation.getUserID());
                    // A null face URL becomes an empty picture path. Any exception in this loop
                    // sets localConversations to null, dropping every local entry, including ones
                    // already added. The fixed media host is cut off the picture path.
                    String faceUrl = v2TIMConversation.getFaceUrl();
                    conversationMap.put("headPicture", faceUrl == null ? "" : faceUrl.replace("https://media.app.example", ""));
                    conversationMap.put("isLocal", true);
                    localConversations.add(conversationMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            localConversations = null;
        }
    }

    private void initListeners() {
        clearButton.setOnClickListener(this);
        // Single-line mode lets the keyboard show the search action set on the next line.
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(this::onEditorAction);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text.
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. It hides the keyboard, stores the trimmed text as
        // keyword and reloads from page 1. Other actions return false to the system.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            keyword = searchInput.getText().toString().trim();
            pageNo = 1;
            requestList();
            return true;
        }
        return false;
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null == imm) {
            return;
        }
        if (imm.isActive() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clear:
                // Reloads only when a filter was actually applied. Clearing the text then hides
                // the button through the text watcher.
                if (!TextUtils.isEmpty(keyword)) {
                    keyword = "";
                    pageNo = 1;
                    requestList();
                }
                searchInput.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        // Without a context or a view nothing happens, so in those cases no loading view is added
        // and no request is sent.
        if (getContext() == null) {
            return;
        }
        if (rootView != null) {
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            loadingView.setOnReLoadClickListener(UserFansOrFollowFragment.this::requestList);

            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            frameLayout.addView(loadingView);
            requestList();
        }
    }

    private void requestList() {
        String token = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        // Without a stored token no request is sent, and any loading view keeps spinning.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        try {
            ApiParams params = new ApiParams();
            params.addParam("token", token);
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            if (!TextUtils.isEmpty(keyword)) {
                params.addParam("name", keyword);
            }
            // Fans use type 1 and followed users use type 0. Pages hold 20 rows, which matches the
            // check in handleResponse.
            params.addParam("type", isFans ? 1 : 0);
            params.addPageParam("pageno", pageNo);
            params.addPageParam("pagerows", 20);
            HttpUtil.sendPostEncodeAndResultDecode(params.getParams(), "https://api.app.example/api/app/v1/vshowJoin/inviteAttentionList", handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String json) {
        if (getContext() == null) {
            return;
        }

        // Load-more is stopped here because the handler's case 1 does not stop it.
        if (refreshLayout != null) {
            refreshLayout.finishLoadmore();
        }

        ApiParams result = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            List<Map<String, Object>> data;
            data = (result.getDataList() == null ? new ArrayList<Map<String, Object>>() : result.getDataList());
            // The server rows are counted before any local rows are merged, so paging depends on
            // server data alone.
            int serverCount = data.size();
            if (pageNo == 1) {
                dataList = data;
                //本地会话放在列表前部
                if (isShare && localConversations != null && TextUtils.isEmpty(keyword)) {
                    // Local conversations go first, but only on an unfiltered share list. data and
                    // dataList are the same list, so 3 conversations plus 17 server rows give 20
                    // entries. The size check below counts only the 17 server rows.
                    dataList.addAll(0, localConversations);
                }
                if (adapter == null) {
                    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                    adapter = new UserFansSelectListAdapter(getContext(), dataList);
                    if (isShare && localConversations != null && TextUtils.isEmpty(keyword)) {
                        // The header position is set to the number of local rows, which marks
                        // where the server rows begin.
                        adapter.setHeaderPosition(localConversations.size());
                    }
                    adapter.setListener(new OnIntClickListener() {
                        @Override
                        public void onClick(int position) {
                            onItemClick(position);
                        }
                    });
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(adapter);
                } else {
                    // Later first-page loads turn the header back on for an unfiltered share list;
                    // the position set at creation is left unchanged.
                    if (isShare && TextUtils.isEmpty(keyword)) {
                        adapter.setHeaderEnabled(true);
                    }
                    adapter.setmData(dataList);
                }

                // The size includes local rows, so a share list with only local conversations
                // still hides the loading view.
                if (dataList.size() > 0) {
                    hideLoading();
                } else {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂无数据");
                    }
                }
            } else {
                adapter.addAll(data);
            }
            // For example, 20 server rows keep load-more on, while 12 rows turn it and auto-load
            // off.
            refreshLayout.setEnableLoadmore(serverCount >= 20);
            refreshLayout.setAutoLoadMore(serverCount >= 20);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(result.getStatus())) {
            ToastUtil.showToast(R.string.user_permission_error);
            // On a permission error, a toast is shown, a login popup is anchored to the list, and
            // the loading view is removed.
            new LoginPopupWindow(getContext()).show(recyclerView);
            hideLoading();
        } else {
            if (loadingView != null) {
                // On any other status, the loading view shows its error state, and its reload
                // click calls requestList again.
                loadingView.setNetLoadError();
            }
        }
    }


    private void onItemClick(int position) {
        // Looks up the tapped position in dataList; a null row is ignored.
        Map<String, Object> map = dataList.get(position);
        if (map == null) {
            return;
        }

        String userId = (map.get("userId") == null ? "" : map.get("userId").toString());
        // Gson serializes the whole row map, so a local row also carries its isLocal flag.
        String json = new Gson().toJson(map);
        if (listener != null) {
            listener.onUserSelected(userId, json);
        }
    }

    /**
     * 隐藏加载界面
     */
    private void hideLoading() {
        // contentLayout is the same fl_parent that onFragmentInit adds the view to. Clearing the
        // field makes later calls do nothing.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            contentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * 选择"@"用户或分享用户监听
     */
    public interface OnUserSelectedListener {
        /**
         * userId is empty when the row has none, and userInfo is the row map as JSON.
         */
        void onUserSelected(String userId, String userInfo);
    }
}
