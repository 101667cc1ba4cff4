/*
 * Shows one user's material items in a two-column grid, fetched from the server sixteen rows per
 * page. onCreateView inflates the layout once and attaches a scroll listener. onFragmentInit adds
 * a loading view and asks for page 1. Reaching the last item while more data is expected asks for
 * the next page. The scroll listener, requestData and the handler share page, hasMore and loading:
 * page is rolled back on failures, loading is cleared on each handled outcome, and hasMore follows
 * whether a full page came back.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.material.adapter.UserMaterialRcvAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserMaterialTutorialFragment extends ViewPagerFragment {

    private Context context;
    private PageLoadingView loadingView;
    private RecyclerView recyclerView;
    private LinearLayout dataLayout;
    private TextView noDataView;
    private TextView contentView;

    /**
     * Replaced in onCreate from the arguments; when that value is null or empty, onCreateView
     * returns no view.
     */
    private String userId ="";

    private UserMaterialRcvAdapter adapter;

    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Set from each response: true when the last page was full, and also after a paging failure so
     * the same page can be retried.
     */
    private boolean hasMore;
    /**
     * Set while a page request is in flight, so repeated scroll events do not send duplicate
     * requests.
     */
    private boolean loading;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, or this call fails; a missing key yields
        // null, which TextUtils.isEmpty treats as empty.
        userId = getArguments().getString("userId");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a user id no view is built, so rootView stays null and onFragmentInit adds no
        // loading view.
        if (TextUtils.isEmpty(userId)){
            return null;
        }

        // rootView is kept across view recreation, so views and the scroll listener are set up
        // only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_other_user_dub_list, container, false);
            initViews(rootView);
            setupScrollListener();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        dataLayout = rootView.findViewById(R.id.ll_do_data);
        noDataView = rootView.findViewById(R.id.tv_no_data_click);
        contentView = rootView.findViewById(R.id.tv_content);

        recyclerView.setBackgroundColor(getResources().getColor(R.color.f4_bg_gary));
        // Adds 4dp of horizontal padding on each side, converted to pixels for the device density.
        int padding = DensityUtil.dip2px(context, 4);
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    private void setupScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                // hasMore starts false, so this block runs only after a response has set it, by
                // which point the adapter and grid layout manager are normally installed.
                if (hasMore && !loading) {
                    // The cast works with the GridLayoutManager from setupRecyclerView because it
                    // extends LinearLayoutManager.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int childCount = recyclerView.getChildCount();

                    // With 16 items (positions 0 to 15), the next page is requested once position
                    // 15 is the last visible one.
                    if (lastVisibleItemPosition == itemCount - 1 && childCount > 0) {
                        loading = true;
                        // The page number is advanced before the request. A failed page is rolled
                        // back in the handler.
                        page++;
                        requestData();
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * 1-based page index shared by the scroll listener, requestData and the handler.
     */
    private int page = 1;

    /**
     * Posts the user id, token, current time and paging fields; the reply reaches the handler,
     * which treats what 2 as a response body and -1 and 0 as failures.
     */
    private void requestData() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.putParam("userId", userId);
            apiParams.putParam("token", SettingUtil.getUserToken());
            apiParams.putParam("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putPageParam("pageno", page);
            // The page size must match the 16 in handleResponse's hasMore check, or paging stops
            // early or asks for empty pages.
            apiParams.putPageParam("pagerows", 16);
            HttpUtil.sendPostEncodeAndResultDecode(
                    apiParams.buildParams(),
                    "https://api.app.example/api/app/v1/element/userElements",
                    handler,
                    2,
                    true,
                    getCurrTag()
            );

        } catch (Exception e) {
            e.printStackTrace();
            // No reply comes when building the request throws, so loading is cleared here to let a
            // later scroll try again.
            loading = false;
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Network error: the page is rolled back and the loading view, which is null once
                // hidden, is passed on for the failure display.
                case -1:
                    loading = false;
                    if (page > 1) {
                        page--;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 2:
                    handleResponse(msg.obj.toString());
                    break;
                // Paging failure: page 3 failing sets page back to 2, and hasMore is forced true
                // so the next scroll to the end asks for page 3 again.
                case 0:
                    ToastUtil.show("分页加载失败，请重试~");
                    if (page > 1) {
                        page--;
                    }
                    hasMore = true;
                    loading = false;
                    break;
                default:
                    break;
            }
        }
    };

    private void handleResponse(String msg) {
        // Cleared first so every response branch allows the next request.
        loading = false;
        ApiParams apiParams = new ApiParams(msg);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            // A missing list is treated as empty, so the branches below need no null checks.
            List<Map<String, Object>> list = apiParams.getList() == null ?
                    new ArrayList<>() : apiParams.getList();
            hideLoading();
            // Page 1 replaces the grid contents; later pages append to the existing adapter.
            if (page == 1) {
                // The adapter and layout manager are created on the first successful page 1 and
                // reused afterwards.
                if (adapter == null) {
                    adapter = new UserMaterialRcvAdapter(context, list);
                    setupRecyclerView();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(list);
                }

                // An empty first page shows the placeholder layout with its text, with the
                // clickable no-data view hidden.
                if(list.isEmpty()){
                    noDataView.setVisibility(View.GONE);
                    contentView.setText("暂无素材记录~");
                    dataLayout.setVisibility(View.VISIBLE);
                } else {
                    // Hides the frame that held the loading view, since there is content to show.
                    rootView.findViewById(R.id.fl_parent).setVisibility(View.GONE);

                    // Total row count from the server, 0 when absent; only a nonzero count is
                    // passed to the host activity.
                    int count = apiParams.getValue("rowsall") == null ? 0 : (int) apiParams.getValue("rowsall");

                    if (count != 0 && getActivity() instanceof OtherPeopleHomePageActivity){
                        ((OtherPeopleHomePageActivity)getActivity()).updateMaterialCount(count);
                    }
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
            // A full page means more may follow: 16 rows keep paging on, while 10 or 0 rows stop
            // it.
            hasMore = list.size() >= 16;

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())){
            if (page > 1) {
                page--;
            }
            ToastUtil.show(context, R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(recyclerView);
            hideLoading();

        } else {
            if (page > 1) {
                page--;
            }
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    private void setupRecyclerView() {
        final SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are turned off, so updated items do not flash when data is replaced.
        simpleItemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        // Two items per row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Removes the loading view from fl_parent and clears the field, so later calls do nothing.
     */
    private void hideLoading(){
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
     * Called by ViewPagerFragment when the page is set up; the request is sent even when rootView
     * is null.
     */
    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        if (getContext() == null) {
            return;
        }

        if (rootView != null) {
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            loadingView.setOnReLoadClickListener(() -> requestData());
            FrameLayout parent = rootView.findViewById(R.id.fl_parent);
            parent.addView(loadingView);
        }
        requestData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        if (recyclerView != null && scrollListener != null){
            recyclerView.removeOnScrollListener(scrollListener);
        } if (handler != null){
            // Drops queued messages so a late reply cannot reach views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
