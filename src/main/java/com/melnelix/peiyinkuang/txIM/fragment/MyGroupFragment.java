/*
 * Shows the signed-in user's groups in a single unpaged list, or shows a tap-to-log-in overlay
 * when no user token is stored. firstLoadPager picks between the two; when a token is present, it
 * lays a loading view over the content and requests the groups. Pull-to-refresh, a LoginEvent of
 * type 0 and a CreateGroupEvent (while isLoad() is true) all rerun that same request. Every reply
 * comes back through the handler, which stops the refresh spinner and passes successful bodies to
 * handleGroupsResponse, where the loading view also serves as the empty-state view.
 */
package com.melnelix.peiyinkuang.txIM.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.event.CreateGroupEvent;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.txIM.adapter.MyGroupRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

@TypeMarker
public class MyGroupFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private Context context;
    private RecyclerView recyclerView;
    private MyGroupRcvAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    private FrameLayout contentLayout;
    private FrameLayout noLoginLayout;
    /**
     * Set while loading or while the empty state is shown, and null after dismissLoadingView.
     * handleGroupsResponse creates it again when an empty reply arrives.
     */
    private PageLoadingView loadingView;

    public static MyGroupFragment newInstance() {
        return new MyGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_group, container, false);
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        contentLayout = (FrameLayout) rootView.findViewById(R.id.fl_parent);
        noLoginLayout = (FrameLayout) rootView.findViewById(R.id.fl_no_login);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Only pull-down refresh is used; load-more stays off because the whole list comes in one
        // reply.
        refreshLayout.setOverScrollTopShow(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                requestMyGroups();
            }
        });
        noLoginLayout.setOnClickListener(this);

    }

    private void updateNoLoginView() {
        // An empty or missing token counts as logged out and shows the overlay above the list.
        if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
            noLoginLayout.setVisibility(View.VISIBLE);
        } else {
            noLoginLayout.setVisibility(View.GONE);
        }
    }

    private void requestMyGroups() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // Replies arrive on handler as message 1, the same code for the first load, refreshes
            // and event-driven reloads.
            HttpUtil.sendPostEncodeAndResultDecode(params.encode(), "https://api.service.example/api/app/v1/group/myGroups",
                    handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Finished before the switch so that the spinner stops for every outcome, failures
            // included.
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
            }
            switch (msg.what) {
                case -1: //请求失败
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0: //网络错误
                    ToastUtil.showToast( R.string.network_error);
                    break;
                case 1: //数据请求成功
                    handleGroupsResponse(msg.obj.toString());
                    break;
            }
        }
    };

    //请求数据布局
    private void handleGroupsResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List list = params.getList();
            // If the loading view was already removed, an empty reply adds it again to show the
            // empty state, and the list shown before is emptied.
            if (list == null || list.size() == 0) {
                // The old rows are replaced with the empty or null list before the empty-state
                // view covers them.
                if (adapter != null) {
                    adapter.setmData(list);
                }
                if (loadingView == null) {
                    loadingView = new PageLoadingView(context);
                    contentLayout.addView(loadingView);
                    loadingView.setOnReLoadClickListener(this::reloadPage);
                }
                loadingView.showNoContentView(true, -1, "暂未创建或加入群组!");
                return;
            }
            // The adapter and layout manager are created on the first non-empty reply; after that,
            // only the rows are swapped.
            if (adapter == null) {
                adapter = new MyGroupRcvAdapter(context, list);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setmData(list);
            }
            dismissLoadingView();
        } else {
            // A non-success status shows a toast and removes the loading view, leaving whatever
            // rows were shown before.
            ToastUtil.show(context, R.string.data_load_error);
            dismissLoadingView();
        }
    }

    private void dismissLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            contentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    protected boolean firstLoadPager() {
        // Without a token, only the overlay is updated and no request is made.
        if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
            updateNoLoginView();
        } else {
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            contentLayout.addView(loadingView);
            loadingView.setOnReLoadClickListener(this::reloadPage);
            requestMyGroups();
        }
        return true;
    }

    private void reloadPage() {
        requestMyGroups();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(LoginEvent event) {
        updateNoLoginView();
        // Every login event updates the overlay, but only an event of type 0 reloads the groups.
        if (event.getType() == 0) {
            requestMyGroups();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(CreateGroupEvent event) {
        // A new group triggers a reload only while isLoad() returns true.
        if (isLoad()) {
            requestMyGroups();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_no_login) {
            showLoginPopup();
        }
    }

    private void showLoginPopup() {
        // Skips the popup while no activity is attached, since the popup is built from that
        // activity.
        if (getActivity()==null){
            return;
        }
        LoginPopupWindow loginPopup = new LoginPopupWindow(getActivity());
        // The popup is anchored to the logged-out overlay that was tapped.
        loginPopup.show(noLoginLayout);
    }
}
