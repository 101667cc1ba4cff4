/*
 * Shows one user's music as a paged list inside a view pager page. The first request goes out the
 * first time the page becomes visible, and each later page of 15 rows is appended when the list is
 * scrolled to its end. The user id comes from the fragment arguments. Every reply goes to the
 * shared handler, which appends items, shows the empty state, or undoes the page step. The loading
 * and hasMore flags together gate the scroll trigger, so only one page request runs at a time.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.show.adapter.OtherPeopleHomePageRVAdapter;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OtherUserMusicListFragment extends ViewPagerFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private OtherPeopleHomePageRVAdapter adapter;
    private PageLoadingView loadingView;
    private Context context;
    private LinearLayout dataLayout;
    private TextView noDataButton;
    private TextView contentText;
    /**
     * True from the scroll trigger until the handler gets a reply or a failure, so a second page
     * request cannot start in between.
     */
    private boolean loading;
    /**
     * Starts false, so scroll paging stays off until a response returns a full page of 15 rows.
     */
    private boolean hasMore;
    private List<Map<String, Object>> dataList;
    /**
     * Message codes: -1 is a failed request, whose arg1 goes to NetRequestFailManager with the
     * loading view; 0 is a failed page load; 2 carries the response body to handleListResponse.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1:
                    loading = false;
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
                case 0:
                    ToastUtil.show("分页加载失败，请重试~");
                    // Undoes the increment made by the scroll listener, so the retry asks for the
                    // same page; the check keeps pageNo at 1 or above.
                    if (pageNo > 1) pageNo--;
                    // Re-enables paging so the next scroll to the end retries.
                    hasMore = true;
                    loading = false;
                    break;
                case 2:
                    handleListResponse(msg.obj.toString());
                    break;
            }
        }
    };
    private int pageNo = 1;
    /**
     * Overwritten in onCreate by the "userId" argument.
     */
    private String userId = "37194";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no user id there is nothing to request, so no view is created.
        if (TextUtils.isEmpty(userId))
            return null;
        // rootView is kept across view recreation, so views, listeners and the adapter are set up
        // once and the loaded list is kept.
        if (rootView == null){
            LogUtil.e("新创建视图");
            rootView = inflater.inflate(R.layout.fragment_other_user_dub_list, container, false);
            bindViews(rootView);
            setListeners();
            initRecyclerView();
        }
        return rootView;
    }

    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        dataLayout = rootView.findViewById(R.id.ll_do_data);
        noDataButton = rootView.findViewById(R.id.tv_no_data_click);
        contentText = rootView.findViewById(R.id.tv_content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_no_data_click:
                startActivity(MusicMainActivity.createIntent(context));
                break;
        }
    }

    private void setListeners() {
        noDataButton.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll state change, but pages only when more rows are expected
                // and no request is in flight.
                if (hasMore&&!loading) {
                    LinearLayoutManager mRecyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int allItemCount = recyclerView.getAdapter().getItemCount();
                    int lastVisibleItem = mRecyclerViewLayoutManager.findLastVisibleItemPosition();
                    int childCount = recyclerView.getChildCount();
                    // Example: with 30 items and position 29 the last visible, page 3 is
                    // requested. On an empty list, count-1 and the last visible position are both
                    // -1, so childCount > 0 stops that false match.
                    if (lastVisibleItem == (allItemCount - 1) && childCount > 0) {
                        // Set before loadPage so further scroll events cannot send the same
                        // request again.
                        loading = true;
                        pageNo++;
                        loadPage();
                    }
                }
            }
        });
    }

    private void initRecyclerView() {
        // The adapter shares dataList, so the list and adapter are built only once.
        if (dataList == null){
            dataList = new ArrayList();
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setHasFixedSize(true);
            adapter = new OtherPeopleHomePageRVAdapter(context, dataList);
            // The adapter is built with the context saved in onAttach.
            adapter.setListType(3);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    private void loadPage() {
        try {
            ApiParams params = new ApiParams();
            params.addParam("auditStatus", 0);
            params.addParam("userId", userId);
            // The token is sent only when the stored user info has one.
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserToken()))
                params.addParam("token", SettingUtil.getUserInfo(context).getUserToken());
            params.addPageParam("pageno", pageNo);
            // 15 rows per page; handleListResponse compares against the same count to set hasMore.
            params.addPageParam("pagerows", 15);
            String url = "https://api.service.example/api/app/music/selectpageMusicList";
            // Both branches reply to the handler with what 2; the first page uses the overload
            // with an extra false argument.
            if (pageNo == 1)HttpUtil.sendPostEncode(params.buildParams(), url, handler, 2,false ,getCurrTag());
            else HttpUtil.sendPostEncode(params.buildParams(), url, handler, 2,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleListResponse(String response) {
        // Cleared first, so any reply, success or error, allows paging again.
        loading = false;
        ApiParams params = new ApiParams(response);
        String code = params.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(code)) {
            // A missing list is treated as empty.
            List list = params.getList() == null? new ArrayList<>():params.getList();
            hideLoadingView();
            if (!list.isEmpty()) {
                adapter.addItems(list);
                // Hides fl_parent, the container the loading view was added to.
                rootView.findViewById(R.id.fl_parent).setVisibility(View.GONE);
            }else {
                // An empty later page leaves the list unchanged; only an empty first page shows
                // the empty state, whose button opens the music main screen.
                if (pageNo == 1) {
                    noDataButton.setVisibility(View.VISIBLE);
                    contentText.setText("TA还没来得及发布音乐呢~");
                    dataLayout.setVisibility(View.VISIBLE);
                }
            }
            // Example: 15 rows set hasMore, so the next scroll to the end asks for the next page.
            // 9 rows clear it, and on page 2 or later a toast says all music is loaded.
            if (list.size() >= 15) hasMore = true;
            else {
                hasMore = false;
                if (pageNo > 1) {
                    ToastUtil.show("全部音乐已加载完毕!");
                }
            }
        }else {
            // On a server error code, the loading view, if still present, shows its error state,
            // whose reload action calls loadPage again.
            if (loadingView!=null) loadingView.setNetLoadError();
            if (pageNo > 1) pageNo--;
        }
    }

    private void hideLoadingView() {
        if (loadingView!=null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            // The loading view is removed from fl_parent and the reference is dropped, so later
            // calls do nothing.
            FrameLayout parentLayout = rootView.findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    /**
     * Makes the first-visible load happen only once.
     */
    private boolean needLoad = true;

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        if (getContext() == null) return;
        if (!needLoad||!isVisible) return;
        // The loading view is added only when the view exists, but the request is sent either way.
        if (rootView != null){
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            loadingView.setOnReLoadClickListener(this::loadPage);
            FrameLayout parentLayout = rootView.findViewById(R.id.fl_parent);
            parentLayout.addView(loadingView);
        }
        loadPage();
        // Cleared after the request, so later visibility changes do not reload.
        needLoad = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter!=null){
            adapter.stopMusic();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the loading view before the base class is destroyed; playback is stopped here as
        // well as in onPause.
        hideLoadingView();
        super.onDestroy();
        if (adapter!=null){
            adapter.stopMusic();
        }
    }
}
