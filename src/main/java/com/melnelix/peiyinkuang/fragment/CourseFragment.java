/*
 * Shows one language's paged course list under a banner header, fetched from the course API.
 * newInstance stores the language id in the arguments and onCreate reads it back. The first
 * onStart and every pull-to-refresh request page 1, while load-more asks for the next page.
 * requestCourses posts the query, the result comes back through messageHandler, handleResponse
 * turns the JSON into Course objects, and showCourses either rebuilds the list and banner for page
 * 1 or appends later pages. pageNo is shared by all of these and decides whether a response
 * replaces or extends the list.
 */
package com.melnelix.peiyinkuang.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.model.ChannelNo;
import com.melnelix.peiyinkuang.elective.adapter.CourseListAdapter;
import com.melnelix.peiyinkuang.elective.model.Course;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearWithHeaderSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.CourseAdvCustomView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class CourseFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private View headView;
    protected View rootView;

    private CourseAdvCustomView advView;
    private TwinklingRefreshLayout refreshLayout;

    private String languageId;
    private CourseListAdapter adapter;
    /**
     * Bound to the Looper of the thread that constructs the fragment. what 0 is treated as a
     * network failure and what 1 as a response whose obj holds the body text; both cases first end
     * any running refresh or load-more animation.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();

                    }
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // obj must be non-null here, since toString is called on it directly.
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * 1-based page number sent as pageno; it is reset to 1 on refresh and on first load, and
     * advanced by load-more before the request is sent.
     */
    private int pageNo = 1;

    /**
     * Makes onStart fetch only once per fragment instance, so returning to this screen does not
     * reload the list.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key gives an empty string; with no arguments at all, languageId stays
            // null.
            languageId = getArguments().getString("languageId", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are built only once; later calls hand back the same rootView.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_course, container, false);
            initViews(rootView);
            initRefresh();
        }
        return rootView;
    }

    public static CourseFragment newInstance(String languageId) {
        Bundle args = new Bundle();
        args.putString("languageId", languageId);
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
    public void onStart() {
		super.onStart();
		
		if (firstLoad) {
            firstLoad = false;
            pageNo = 1;
			requestCourses();
		}
    }

    @Override
    public void onResume() {
        super.onResume();
        if (advView != null) {
            advView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (advView != null) {
            advView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            // Dropping queued messages keeps a response that arrives after destruction from
            // reaching handleResponse and the views.
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        if (advView != null) {
            advView.onDestroy();
        }
    }

    // 刷新事件
    private void initRefresh() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                try {
                    pageNo = 1;
                    requestCourses();
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.finishRefreshing();
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                try {
                    // pageNo is advanced before the request, so the response is handled as an
                    // appended page.
                    pageNo++;
                    requestCourses();
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.onFinishLoadMore();
                }
            }
        });

    }

    // 初始化控件
    private void initViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.coursePullToRefresh);

        // 刷新
        refreshLayout = (TwinklingRefreshLayout) root.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Load-more starts disabled, so onLoadMore fires only if something enables it later.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOverScrollRefreshShow(false);

        // 轮播图
        headView = View.inflate(getActivity(), R.layout.layout_elective_head, null);

        advView = (CourseAdvCustomView) headView.findViewById(R.id.adv_course);

        int width = DensityUtil.getScreenWidth();
        // The banner height is 0.355 of the screen width; on a 1080-pixel screen that is (int)
        // 383.4 = 383.
        int height = (int) (width * 0.355f);
        LayoutUtils.setLayoutHeight(advView, height);

        // 撑起标题栏高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusHeight = DensityUtil.getStatusBarHeight(getActivity());
            // The spacer equals the status bar plus a 44dp title bar; for example, a 72px status
            // bar at density 3 gives 72 + about 132 = 204 pixels.
            LayoutUtils.setLayoutHeight(root.findViewById(R.id.v_state), statusHeight + DensityUtil.dip2px(getActivity(), 44));
        }

    }

    private void showCourses(LinkedList<Course> courses, ApiParams result) {
        // Page 1 replaces everything: the first response creates and attaches the adapter, and
        // later page-1 responses swap its data and add or drop the banner header depending on
        // whether focusList has entries.
        if (pageNo == 1) {
            // 设置广告
            List advList = result.getList("focusList");

            if (adapter == null) {
                adapter = new CourseListAdapter(getActivity(), courses);

                if (advList != null && !advList.isEmpty()) {
                    updateAdvList(advList);
                    adapter.setHeader(headView);
                }

                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.addItemDecoration(new LinearWithHeaderSpacingItemDecoration(DensityUtil.dip2px(getActivity(), 6),
                        true, headView != null));
                recyclerView.setAdapter(adapter);
            } else {
                if (advList != null && !advList.isEmpty()) {
                    updateAdvList(advList);
                    adapter.setHeader(headView);
                } else {
                    adapter.removeHeader();
                }

                adapter.setmData(courses);
            }

        } else {
            // A later page that arrives before any adapter exists is discarded.
            if (adapter != null) {
                adapter.addAll(courses);
            }
        }

        recyclerView.setVisibility(View.VISIBLE);
        if (adapter != null) {
            // Fewer rows than the 15 requested marks the last page: 15 rows gives false, 7 rows
            // gives true.
            adapter.showBottomView(courses.size() < 15);
        }
    }

    private void requestCourses() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                apiParams.put("token", token);
            }
            apiParams.put("languageId", languageId);
            apiParams.put("channelNo", ChannelNo.getAndroid());
            apiParams.putPageParam("pageno", pageNo);
            // This page size of 15 must stay in step with the fewer-than-15 check in showCourses.
            apiParams.putPageParam("pagerows", 15);

            // Results are expected back on messageHandler, and the fragment tag from getCurrTag is
            // passed along with the request.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.dubbing-app.example/api/app/v1/course",
                    messageHandler, 1, true, getCurrTag());
        } catch (Exception e) {
            // Any exception while building or sending is only logged; nothing on this path ends a
            // running refresh.
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        ApiParams result = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            List list = (List) result.get("courses");

            // An empty result leaves the current list untouched, and only on page 1 is the
            // coming-soon toast shown.
            if (list == null || list.isEmpty()) {
                if (pageNo == 1) {
                    ToastUtil.showToast("课程马上上线~");
                }
                return;
            }

            // 返回数据转为Model集合
            try {
                Type type = new TypeToken<LinkedList<Course>>() {
                }.getType();
                Gson gson = new Gson();
                // Round-tripping through JSON turns the raw list entries into Course objects; a
                // malformed entry throws, and the catch below then drops the whole page.
                LinkedList<Course> courses = gson.fromJson(gson.toJson(list), type);

                if (courses != null) {
                    showCourses(courses, result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(result.getStatus())) {
            // A permission-error status opens the login popup, anchored on the list, instead of
            // showing data.
            new LoginPopupWindow(getActivity()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(result.getMessage());
        }
    }

    private void updateAdvList(List listData) {
        // Does nothing when advView has not been found yet.
        if (advView != null) {
            advView.setFocusList(listData);
        }
    }
}
