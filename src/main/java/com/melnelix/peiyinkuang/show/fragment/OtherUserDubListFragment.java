/*
 * Shows one user's dubs as a paged list, 15 rows per page, fetched by POST and answered through a
 * Handler. onCreateView takes the user id from the arguments, builds the view once, attaches the
 * scroll listener and requests page 1. Replies arrive as message what 2 in handleResponse. There
 * page 1 creates the adapter or replaces its rows, while later pages are appended. Filter events
 * from EventBus reset the page to 1 and reload with the new type, typeId or order. The page,
 * isLoading and hasMore fields are shared between the scroll listener and the handler so that only
 * one page request is open at a time.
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
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.DubSelectEvent;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.adapter.OtherUserDubRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * describe：它人的配音
 */

public class OtherUserDubListFragment extends BaseFragment {

    /**
     * Created by initAdapter on the first successful reply and null before it, which is why later
     * code checks it before use.
     */
    private OtherUserDubRcvAdapter adapter;

    private Context context;

    //recycleView数据源
    private List<Map<String,Object>> dataList;
    private LinearLayout noDataLayout;
    private TextView noDataClickView;
    private TextView contentText;
    private RecyclerView recyclerView;
    //分页加载
    private boolean isLoading;
    private boolean hasMore;
    private PageLoadingView loadingView;

    /**
     * Sent as pageno. It starts at 1, the scroll listener raises it, a failed page (what 0) lowers
     * it, and a filter event resets it to 1.
     */
    private int page = 1;

    private View contentView;

    /**
     * Replaced in onCreateView by the "userId" argument; it is also matched against the user id of
     * each DubSelectEvent.
     */
    private String userId = "37194";

    /**
     * Sent as "type"; together with orderType ("order") and typeId ("typeId") it is changed by
     * DubSelectEvent kinds 0, 2 and 1.
     */
    private String typeFilter = "0";
    private String orderType = "0";
    private String typeId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so filter events reach onDubSelectEvent
        // for the fragment's whole life, even while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userId = getArguments().getString("userId");
        // Without a user id no view is built and no request is sent.
        if (TextUtils.isEmpty(userId))return null;
        // contentView outlives view recreation, so inflating, listener setup and the page 1
        // request happen only on the first call; later calls return the same view.
        if (contentView == null){
            contentView = inflater.inflate(R.layout.fragment_other_user_dub_list,container,false);
            initViews(contentView);
            setupScrollListener();
            loadData();
        }
        return contentView;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rcv);
        noDataLayout = view.findViewById(R.id.ll_do_data);
        noDataClickView = view.findViewById(R.id.tv_no_data_click);
        contentText = view.findViewById(R.id.tv_content);
        // The loading overlay sits in fl_parent above the list; its reload button calls loadData
        // again with the current page.
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();
        loadingView.setOnReLoadClickListener(this::loadData);
        FrameLayout fl = view.findViewById(R.id.fl_parent);
        fl.addView(loadingView);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A next page is requested only when more may exist, no request is open, and the
                // last row is on screen.
                if (hasMore && !isLoading){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    int visibleItemCount = recyclerView.getChildCount();
                    // For example, with 15 rows and row 14 visible, page becomes 2. For an empty
                    // list both sides are -1, so the child count check stops a useless load.
                    if (lastItemPosition == (itemCount-1) && visibleItemCount > 0){
                        // Set before the request so further scroll events cannot ask for the same
                        // page twice; it is cleared in handleResponse or in handler cases -1 and
                        // 0.
                        isLoading = true;
                        page++;
                        loadData();
                    }
                }
            }
        });
    }


    /**
     * 初始化recycleView配置
     */
    private void initAdapter(List data) {
        // Runs only once; the first page's list becomes the adapter's backing data.
        if (dataList == null) {
            dataList = data;
            //这个两个属性好像是为了去掉默认动画的
            SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            animator.setSupportsChangeAnimations(false);
            recyclerView.setHasFixedSize(true);
            adapter = new OtherUserDubRcvAdapter(context, this.dataList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Adds 8dp spacing, converted to pixels, between rows.
            recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 8),true));
            recyclerView.setAdapter(adapter);
        }
    }



    /**
     * 请求配音列表数据
     */
    private void loadData() {
        // Any exception while building or sending the request is printed and swallowed.
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("userId",userId);
            // The token is sent only when a user is logged in.
            if (!TextUtils.isEmpty(SettingUtil.getUserToken())){
                apiParams.put("token", SettingUtil.getUserToken());
            }
            apiParams.put("type",typeFilter);
            apiParams.put("typeId",typeId);
            apiParams.put("order",orderType);
            apiParams.putInt("pageno", page);
            apiParams.putInt("pagerows", 15);
            // Page 1 uses the overload with the extra true flag and later pages the one without.
            // Both deliver the reply to handler as what 2, tagged with getCurrTag().
            if (page == 1){
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/vshow/userDubList", handler, 2, true, getCurrTag());
            }else {
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/vshow/userDubList", handler, 2, getCurrTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理配音列表
     */
    private void handleResponse(String result) {
        // Cleared before the context check so paging is unlocked even when the reply comes after
        // detaching.
        isLoading = false;
        if (getContext() == null){
            return;
        }
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List models;
            // A missing list counts as empty, so it is a short page and ends paging.
            if (apiParams.getList() == null) {
                models = new ArrayList<>();
            } else {
                models = apiParams.getList();
            }
            // Page 1 means a first load or a reload after a filter change, so its rows replace
            // everything. Rows from later pages are appended.
            if (page == 1) {
                if (adapter == null) {
                    initAdapter(models);
                }else {
                    adapter.setmData(models);
                }
                // An empty first page shows the no-data layout with its click view hidden.
                if (page == 1 && models.isEmpty()){
                    noDataClickView.setVisibility(View.GONE);
                    contentText.setText("暂无作品~");
                    noDataLayout.setVisibility(View.VISIBLE);
                }else {
                    noDataLayout.setVisibility(View.GONE);
                }
                // The total rowsall is forwarded to the host activity; a missing value counts as
                // 0.
                updateWorkCount(apiParams.getValue("rowsall") == null ? 0 : (int) apiParams.getValue("rowsall"));
            }else {
                if (adapter != null) {
                    adapter.addAll(models);
                }
            }

            // A full page of 15 means more may follow. For example, 15 rows keep hasMore true,
            // while 7 rows end paging and show the adapter's bottom view.
            if (models.size() >= 15) {
                hasMore = true;
                if (adapter != null){
                    adapter.showBottomView(false);
                }
            }else {
                hasMore = false;
                if (adapter != null){
                    adapter.showBottomView(true);
                }
            }

        }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())){
            // After the login prompt, control falls through to hideLoading.
            ToastUtil.showToast("登录过期,请重新登录!");
            new LoginPopupWindow(getContext()).show(recyclerView);
        }else {
            if (loadingView != null) {
                // Any other status shows the overlay's error view; hasMore is set back to true.
                loadingView.setNetLoadError();
            }
            hasMore = true;
            // The error view stays in place so its reload button can be used.
            return;
        }

        // Reached on success and on a permission error; removes the overlay.
        hideLoading();
    }

    private void updateWorkCount(int count) {
        if (getActivity() == null){
            return;
        }
        // The count is only forwarded when the host is OtherPeopleHomePageActivity.
        if (getActivity() instanceof OtherPeopleHomePageActivity){
            ((OtherPeopleHomePageActivity) getActivity()).updateWorksCount(count);
        }
    }

    /**
     * Reply dispatcher: what 2 carries the response text, -1 a request failure passed with arg1 to
     * NetRequestFailManager, and 0 a failed page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    handleResponse(msg.obj.toString());
                    break;
                case -1:
                    isLoading = false;
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

                case 0:
                    ToastUtil.show("分页加载失败，请重试~");
                    // Steps the page back so the next scroll asks for it again: page 3 fails, page
                    // becomes 2, and the next scroll raises it to 3.
                    if (page > 1) {
                        page--;
                    }
                    hasMore = true;
                    isLoading = false;
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The overlay is removed and nulled, so later calls do nothing and later requests run without
     * it.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading(); // 终止加载动画
            loadingView.setVisibility(View.GONE);
            FrameLayout fl = contentView.findViewById(R.id.fl_parent);
            fl.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * 配音列表筛选
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubSelectEvent(DubSelectEvent event) {
        // Only events for this fragment's user count. The page returns to 1 and the list to the
        // top. Kinds 0, 1 and 2 set type, typeId and order and then reload; any other kind resets
        // the page without reloading.
        if (!TextUtils.isEmpty(userId) && userId.equals(event.getUserId())){
            page = 1;
            recyclerView.scrollToPosition(0);

            if (event.getEventType() == 0){
                typeFilter = event.getTypeId();
                loadData();
            }else if (event.getEventType() == 1){
                typeId = event.getTypeId();
                loadData();
            }else if (event.getEventType() == 2){
                orderType = event.getTypeId();
                loadData();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued replies are cleared so handleResponse never runs after destroy;
        // removeCallbacksAndMessages(null) drops every pending message.
        hideLoading();
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(2);
            handler.removeCallbacksAndMessages(null);
        }
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the adapter and layout manager.
        this.context = context;
    }
}
