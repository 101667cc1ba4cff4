/*
 * Lists the signed-in user's collected speaking topics in pages of 14, with pull-to-refresh and
 * load-more. Page 1 responses come back on messageHandler as what 1 and go to showCollects, which
 * replaces the list. Later pages come back as what 2 and go to appendCollects, which adds to it.
 * pageNo is advanced before a load-more request and stepped back when that request fails, so it
 * tracks the last page loaded. After a non-empty first page, a user whose identity is "normal" and
 * whose response has isPlay "0" sees a trial dialog three seconds later, unless the view is gone.
 */
package com.melnelix.peiyinkuang.speak.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.speak.adapter.TopicTypeAdapter;
import com.melnelix.peiyinkuang.speak.model.TopicEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpeakCollectFragment extends BaseFragment implements AudioManager.OnAudioManagerPlayFinishListener {
    private View rootView;
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;
    /**
     * The last page number requested; it starts at 1 and pull-to-refresh sets it back to 1.
     */
    private int pageNo;
    private TopicTypeAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Set in onDestroyView so the delayed trial dialog is skipped once the view is gone.
     */
    private boolean viewDestroyed = false;
    /**
     * Both failure codes end any running refresh or load-more animation. Code 0 also undoes the
     * pageNo increment made by onLoadMore.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://网络故障
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (msg.obj != null) {
                        LogUtil.e("failure=" + msg.obj.toString());
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Example: a load-more moved pageNo from 2 to 3 and then failed, so pageNo
                    // returns to 2 and the next load-more asks for page 3 again.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    ToastUtil.show(getActivity(), R.string.network_error);
                    break;
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    showCollects(msg.obj.toString());
                    break;
                case 2:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    appendCollects(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so inflation and the first page request
        // happen once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_speak_collect, container, false);
            initViews(rootView);
            pageNo = 1;
            loadCollects(pageNo);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();
        FrameLayout parent = rootView.findViewById(R.id.fl_parent);
        parent.addView(loadingView);
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // The retry button always requests page 1 and leaves pageNo unchanged.
                loadCollects(1);
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    }

    /**
     * The parameter shadows the field, so the page sent is the argument. Page 1 goes out with what
     * 1 and the extra true flag, and other pages with what 2; the handler uses this to tell a
     * replace from an append.
     */
    private void loadCollects(int pageNo) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime",  GlobalUtil.getCurrentTime());
            params.putPageParam("pageno", pageNo);
            params.putPageParam("pagerows", 14);
            if (pageNo == 1) {
                HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                        "https://api.app.example/api/app/v1/speak/selectUserCollects",
                        messageHandler, 1, true, getCurrTag());
            } else {
                HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                        "https://api.app.example/api/app/v1/speak/selectUserCollects",
                        messageHandler, 2, getCurrTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCollects(String response) {
        ApiParams apiParams = new ApiParams(response);
        if ("0000".equals(apiParams.getCode())) {
            List recordParams = apiParams.getList();
            // isPlay is read as a string and used only in the trial dialog check below.
            String isPlay =  apiParams.get("isPlay").toString();
            // A null list is treated as a load error, while an empty list means the user has no
            // collections.
            if (recordParams == null) {
                ToastUtil.show(getActivity(), R.string.data_load_error);
                hideLoading();
            } else {
                List<TopicEntity> array;
                if (recordParams.size() == 0) {
                    // The loading view exists only until the first non-empty result; after that,
                    // an empty refresh clears the adapter instead.
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "您还没有收藏~");
                    } else if (adapter != null) {
                        adapter.setmData(new ArrayList<TopicEntity>());
                    }
                } else {
                    hideLoading();
                    Gson gsonUtil = new Gson();
                    // The untyped list from ApiParams is written back to JSON and parsed again as
                    // List<TopicEntity> to get typed items.
                    array = gsonUtil.fromJson(gsonUtil.toJson(recordParams), new TypeToken<List<TopicEntity>>() {
                    }.getType());
                    // The first non-empty result builds the adapter and attaches the refresh
                    // listeners, so pull-to-refresh and load-more work only from then on. Later
                    // results just replace the adapter's data.
                    if (adapter == null) {
                        adapter = new TopicTypeAdapter(getActivity(), array);
                        adapter.setCollectListener(new OnIntClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // The collect callback removes the row at the given position from
                                // the adapter.
                                adapter.remove(pos);
                            }
                        });
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 14),
                                true, true));
                        recyclerView.setAdapter(adapter);
                        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
                            @Override
                            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                                super.onRefresh(refreshLayout);
                                pageNo = 1;
                                loadCollects(pageNo);
                            }

                            @Override
                            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                                super.onLoadMore(refreshLayout);
                                // pageNo is raised before the request; the failure paths in
                                // messageHandler and appendCollects step it back.
                                pageNo++;
                                loadCollects(pageNo);
                            }
                        });
                    } else {
                        adapter.setmData(array);
                    }
                    // The dialog runnable is posted on messageHandler after 3000 ms. onDestroy
                    // drops it if it is still pending, and viewDestroyed covers the case where
                    // only the view has been destroyed.
                    if ("normal".equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getIdentity()) && "0".equals(isPlay)){
                        messageHandler.postDelayed(() -> {
                            if (!viewDestroyed){
                                adapter.showTrialExpiredDialog();
                            }
                        },3000);
                    }

                }
            }
            if (refreshLayout != null) {
                // Load-more stays on only when the page came back full. For example, 14 items
                // means more may follow, while 9 means this was the last page; a null list turns
                // it off.
                refreshLayout.setEnableLoadmore(recordParams != null && recordParams.size() >= 14);
                refreshLayout.setAutoLoadMore(recordParams != null && recordParams.size() >= 14);
            }
        } else {
            ToastUtil.show(getContext(), R.string.data_load_error);
            hideLoading();
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = rootView.findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * Adds a later page to the list. An empty page shows a no-data toast and turns load-more off.
     * A failed code steps pageNo back so the same page is requested next time.
     */
    private void appendCollects(String response) {
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List array = apiParams.getList();
            if (array != null && array.size() != 0) {
                Gson gsonUtil = new Gson();
                List<TopicEntity> collects = gsonUtil.fromJson(gsonUtil.toJson(array), new TypeToken<List<TopicEntity>>() {
                }.getType());
                if (adapter != null) {
                    adapter.addAll(collects);
                }
            } else {
                ToastUtil.show(getContext(), R.string.no_data);
            }
            if (refreshLayout != null) {
                refreshLayout.setEnableLoadmore(array != null && array.size() >= 14);
                refreshLayout.setAutoLoadMore(array != null && array.size() >= 14);
            }
        } else {
            ToastUtil.show(getContext(), R.string.data_load_error);
            if (pageNo > 1) {
                pageNo--;
            }
        }
    }

    /**
     * Deletes the whole USER_RECORD_PATH folder; it is called from onDestroyView.
     */
    private void clearUserRecords() {
        File cacheFolder = new File(GlobalUtil.USER_RECORD_PATH);
        FileUtil.deleteDirs(cacheFolder);
    }

    @Override
    public void onPlayStart(int index) {

    }

    @Override
    public void onPlaying(int index, long progress, long duration) {

    }

    @Override
    public void onPlayFinish(int index) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
        if (adapter != null){
            adapter.release();
        }
        clearUserRecords();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the loading view if it is still showing, and drops every message and runnable
        // queued on messageHandler, including a pending trial dialog.
        hideLoading();
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }
}
