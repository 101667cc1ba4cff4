/*
 * Shows one page-by-page list of the signed-in user's published music, filtered by the audit
 * status passed in the "type" argument, and lets the user delete an entry. Every request goes
 * through HttpUtil.sendPostEncode with messageHandler and a what code, so all responses come back
 * on the handler, which routes them to handleFirstPage, handleMorePage, handleDeleteResponse or
 * the recommend branch. pageNo, dataList and totalRows are shared by the loaders and the handlers,
 * and pages are always eight rows. The host MyMusicActivity receives the row count for its tab and
 * is told when playback starts.
 */
package com.melnelix.peiyinkuang.personalCenter.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyMusicPubListAdapter;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.MRefreshView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

/**
 * The host reads nothing back from this fragment; it drives it only through refresh and
 * resetAdapter.
 */
public class MyMusicPubListFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MyMusicPubListAdapter adapter;
    private PageLoadingView loadingView;
    /**
     * Set in onAttach and used both as a plain Context and, after an instanceof check, as the
     * MyMusicActivity host.
     */
    private Context context;
    private PopupWindow popupWindow;
    private EditText recommendEdit;
    private String pendingMusicId; // 待推荐的音乐ID

    /**
     * The rows of the first page, which are handed to the adapter; handleDeleteResponse removes
     * entries from it by position.
     */
    private List<Map<String, Object>> dataList;
    /**
     * The last page that loaded successfully: 1 after a first-page load, and one higher after each
     * successful load-more.
     */
    private int pageNo;
    /**
     * The server's "rowsall" total, shown as the tab count; it is lowered locally by one for each
     * successful delete.
     */
    private int totalRows = 0;
    private String userId;
    /**
     * Read from the "type" argument and sent as auditStatus; it also picks the adapter's view type
     * and names this fragment's tab to the host.
     */
    private int auditStatus; 

    // 1 首页数据，2 更多数据，3 推荐结果，4 删除结果，0/-1 请求失败
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what codes: 1 first page, 2 next page, 3 recommend result, 4 delete result with the
            // row position in arg1, 0 request failed, -1 failed first page, which ends both
            // indicators and is handled by NetRequestFailManager with arg1.
            switch (msg.what) {
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    handleFirstPage(msg.obj.toString());
                    break;
                case 2:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    handleMorePage(msg.obj.toString());
                    break;
                case 3:
                    // The recommend response is only parsed for its status; the list is not
                    // changed.
                    ApiParams recommendRes = new ApiParams(msg.obj.toString());
                    LogUtil.e(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(recommendRes.getStatus())) {
                        ToastUtil.showToast("小编已收到您的推荐~");
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(recommendRes.getStatus())) {
                        ToastUtil.showLong(getActivity(), R.string.user_permission_error);
                        LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getActivity());
                        loginPopupWindow.show(recyclerView);
                    } else {
                        ToastUtil.showToast("推荐失败了~");
                    }
                    break;
                case 4:
                    handleDeleteResponse(msg.obj.toString(),  msg.arg1);
                    break;
                case 0:
                    if (msg.obj != null) {
                        ToastUtil.show(getActivity(), R.string.network_error);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // The fail manager gets the page's loading view together with arg1 from the
                    // failed request.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_my_music_pub, null);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle; a bundle without "type" gives status 0.
        auditStatus = getArguments().getInt("type", 0);
        // initViews reads userId, so it has to run before loadFirstPage or the first request would
        // go out without a user.
        initViews();
        loadFirstPage();
        return rootView;
    }

    private void initViews() {
        loadingView = new PageLoadingView(getActivity());
        loadingView.setContentBackground(getResources().getColor(R.color.black));
        loadingView.startLoading();
        ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        // context is already set here because onAttach runs before onCreateView.
        MRefreshView mRefreshView = new MRefreshView(context);
        mRefreshView.setTextColor(getResources().getColor(R.color.white));
        refreshLayout.setHeaderView(mRefreshView);
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                loadFirstPage();
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                loadFirstPage();
                // A pull-to-refresh leads to setupAdapter building a new adapter, so the playback
                // of the current adapter is stopped here.
                if (adapter != null) {
                    adapter.stopPlayback();
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                loadNextPage();
            }
        });
        userId = SettingUtil.getUserInfo(getActivity()).getUserId();
    }

    private void loadFirstPage() {
        try {
            ApiParams params = new ApiParams();
            params.put("auditStatus", auditStatus);
            params.put("userId", userId);
            // The token is optional for the list; it is added only when a non-empty one is stored.
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserToken())) {
                params.put("token", SettingUtil.getUserInfo(getActivity()).getUserToken());
            }
            // A first-page load always starts over at page 1, whatever was loaded before.
            pageNo = 1;
            params.putPaging("pageno", pageNo);
            params.putPaging("pagerows", 8);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/music/selectpageMusicList", messageHandler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteMusic(String id, int position) {
        try {
            ApiParams params = new ApiParams();
            // With no stored token the login window is shown, but the delete request is still
            // built and sent, without a token.
            String userToken = SettingUtil.getUserInfo(getActivity()).getUserToken();
            if (!TextUtils.isEmpty(userToken)) {
                params.put("token", userToken);
            } else {
               LoginPopupWindow loginWindow = new LoginPopupWindow(getActivity());
               loginWindow.show(recyclerView);
            }
            params.put("musicId", id);
            // position goes along with the request so that it comes back with the what=4 message
            // and handleDeleteResponse knows which row to drop.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/music/delMusic", messageHandler, 4, position ,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recommendMusic(String id) {
        // The toast is shown before the request is built, so it appears even if building the
        // parameters throws.
        ToastUtil.showToast("推荐请求正在后台执行...");
        try {
            ApiParams params = new ApiParams();
            String userToken = SettingUtil.getUserInfo(getActivity()).getUserToken();
            if (!TextUtils.isEmpty(userToken)) {
                params.put("token", userToken);
            } else {
                LoginPopupWindow loginWindow = new LoginPopupWindow(getActivity());
                loginWindow.show(recyclerView);
            }
            params.put("musicId", id);
            // Reads the text typed into recommendEdit; an empty text sends no recommendDesc at
            // all.
            String desc = recommendEdit.getText().toString();
            if (!TextUtils.isEmpty(desc)){
                params.put("recommendDesc", desc);
            }
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/music/recommendMusic", messageHandler, 3, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFirstPage(String response) {
        // Responses can arrive after the fragment has been detached; with no context the result is
        // dropped instead of touching views.
        if (getContext() == null) return;
        ApiParams params = new ApiParams(response);
        String status = params.getStatus();
        if (ApiParams.SUCCESS_STATUS.equals(status)) {
            dataList = params.getList();
            totalRows = (Integer) params.getValue("rowsall");
            updateCount();
            if (dataList == null || dataList.size() == 0) {
                if (loadingView != null) {
                    // hideLoading removed the loading view from fl_parent, so it is added back
                    // only when it has no parent, because adding a view that still has a parent
                    // throws.
                    if (loadingView.getParent() == null) {
                        loadingView.setVisibility(View.VISIBLE);
                        ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
                    }
                    loadingView.showNoContentView(true, R.mipmap.icon_no_data_black, "暂无内容");
                    loadingView.setContentTextColor(getResources().getColor(R.color.gray_686868));
                    loadingView.setNoContentViewBackground(getResources().getColor(R.color.black));
                }
            } else {
                hideLoading();
                setupAdapter();
                // Load-more stays enabled only when a full page came back; for example, 8 rows
                // enable it and 5 rows mean there is nothing more to ask for.
                refreshLayout.setEnableLoadmore(dataList.size() >= 8);
            }
        } else {
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
        }
    }

    private void handleMorePage(String response) {
        if (getContext() == null) return;
        ApiParams params = new ApiParams(response);
        String status = params.getStatus();
        if (ApiParams.SUCCESS_STATUS.equals(status)) {
            // pageNo advances only on success, so after a failed load-more the next attempt asks
            // for the same page again.
            pageNo++;
            List<Map<String, Object>> list = params.getList();
            totalRows = (Integer) params.getValue("rowsall");
            updateCount();
            // An empty page or a short page (for example 3 of 8 rows) is taken as the end of the
            // list and turns load-more off.
            if (list == null || list.size() == 0) {
                refreshLayout.setEnableLoadmore(false);
            } else {
                adapter.appendItems(list);
                if (list.size() < 8) {
                    refreshLayout.setEnableLoadmore(false);
                }
            }
        } else {
            ToastUtil.show(getActivity(), R.string.data_load_error);
        }
    }

    private void setupAdapter() {
        SimpleItemAnimator it = ((SimpleItemAnimator) recyclerView.getItemAnimator());
        // Change animations are turned off so that the notifyItemRangeChanged calls after a delete
        // rebind rows in place instead of cross-fading them.
        it.setSupportsChangeAnimations(false);
        // Each first-page load replaces the adapter and its listeners with new ones built around
        // the new dataList.
        pageNo = 1;
        adapter = new MyMusicPubListAdapter(getActivity(), dataList);
        adapter.setViewType(auditStatus);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setMusicClickListener(new MyMusicPubListAdapter.OnMusicClickListener() {
            @Override
            public void onMusicClick(int position, String musicId) {
                // In this adapter the music-click callback is the delete action; it first asks for
                // confirmation and carries the row position through to deleteMusic.
                showConfirmDialog("提示", "确认删除吗？", "删除", "取消", musicId, position);
            }
        });
        adapter.setPlayStartListener(new MyMusicPubListAdapter.OnPlayStartListener() {
            @Override
            public void onPlayStart() {
                // The callback can fire after the fragment has been removed; without this guard
                // the host would be told about a fragment that is no longer attached.
                if (!isAdded()) return;
                if (context instanceof MyMusicActivity) {
                    ((MyMusicActivity) context).refreshOtherFragments(auditStatus);
                }
            }
        });
        adapter.setAdapterListener(new MyMusicPubListAdapter.AdapterListener() {
        });
    }

    private void loadNextPage() {
        try {
            ApiParams params = new ApiParams();
            params.put("auditStatus", auditStatus);
            params.put("userId", userId);
            // Unlike loadFirstPage, the token is put in here even when it is empty.
            params.put("token", SettingUtil.getUserInfo(getActivity()).getUserToken());
            // The page after pageNo is requested, so page 2 is asked for after the first page;
            // pageNo advances once that page arrives. The result is delivered as what=2.
            params.putPaging("pageno", pageNo + 1);
            params.putPaging("pagerows", 8);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/music/selectpageMusicList", messageHandler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        // loadFirstPage sets pageNo to 1 as well, so this entry point for the host simply reloads
        // from the top.
        pageNo = 1;
        loadFirstPage();
    }

    private void updateCount() {
        if (getContext() == null) return;
        // The count is pushed only once a first page has set dataList; the tab for this
        // auditStatus is then shown totalRows.
        if (dataList != null) {
            try {
                if (context instanceof MyMusicActivity)
                    ((MyMusicActivity) context).setTabCount(auditStatus, totalRows);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleDeleteResponse(String response, int position) {
        if (getContext() == null) return;
        ApiParams params = new ApiParams(response);
        LogUtil.e(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Playback is stopped before the row is removed, so no player stays tied to a shifted
            // position.
            adapter.stopPlayback();
            dataList.remove(position);
            recyclerView.getAdapter().notifyItemRemoved(position);
            // Rows after the removed one get new indices and have to rebind, so that their delete
            // clicks report the right position; for example, deleting row 2 of 5 rebinds rows 2 to
            // 3 of the 4 that are left.
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
            ToastUtil.show(getActivity(), "已删除");
            // The tab count is lowered locally rather than refetched, so 12 becomes 11 right away.
            totalRows--;
            updateCount();
            // Removing the last row brings back the no-content view (with -1 passed as its icon)
            // in place of the empty list.
            if (adapter.getItemCount() < 1) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.showNoContentView(true, -1,  "暂无内容");
                ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            // A permission error on delete prompts for login, anchored on the list just like the
            // recommend branch.
            new LoginPopupWindow(context).show(recyclerView);
        } else {
            ToastUtil.show(getActivity(), "删除失败了~");
        }
    }

    private void showConfirmDialog(String title, String msg, String confirm, String cancel, final String musicId, final int position) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteMusic is called before the dialog is dismissed; the removal happens only
                // later, when the what=4 response arrives.
                deleteMusic(musicId, position);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        DoubleChoiceDialog dialog = builder.create();
        dialog.show();
    }

    public void resetAdapter() {
        // Stops the current adapter's playback without reloading the list; if no page has loaded
        // yet, nothing happens.
        if (adapter != null) adapter.stopPlayback();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Playback is paused, not stopped, when the fragment leaves the foreground.
            adapter.pausePlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.stopPlayback();
        }
        // The loading view is taken out of fl_parent if it is still there.
        hideLoading();
        // Pending response messages are dropped so that no handler branch runs against views of a
        // destroyed fragment.
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) { 
            case R.id.tv_command:
                // Sends a recommendation for pendingMusicId with the text from recommendEdit, then
                // closes the popup; the result comes back as what=3.
                recommendMusic(pendingMusicId);
                popupWindow.dismiss();
                break;
            default:break;
        }
    }
}
