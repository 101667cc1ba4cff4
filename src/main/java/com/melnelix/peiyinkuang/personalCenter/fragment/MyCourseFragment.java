/*
 * Shows the signed-in user's courses as a paged list fetched from the course service, 14 rows per
 * page, and lets the user open, delete or batch-delete them. Every request posts through HttpUtil
 * with a message code, and the replies come back to one Handler that parses them in renderCourses
 * or updates the list directly. Page position lives in pageNo, loadingMore and totalPages, and
 * each failure path rolls pageNo back so the next load-more asks for the same page again. The host
 * MyCourseActivity is updated with the row total for its first tab title, with delete-button
 * visibility and with edit mode. The view must be inflated before initViews and initListeners run,
 * and only then is the first page requested.
 */
package com.melnelix.peiyinkuang.personalCenter.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyCourseListAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.MyCourse;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 课程Fragment
 */
public class MyCourseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Pull-down refresh is turned off in initViews, so this layout mainly drives load-more at the
     * bottom of the list and closes its own indicators when replies arrive.
     */
    private TwinklingRefreshLayout refreshLayout;
    /**
     * 1-based number of the last page requested. It is raised before a load-more request and
     * lowered again when that request fails, so it ends up matching the last page that actually
     * arrived.
     */
    private int pageNo = 1;
    /**
     * True only between a load-more request and its reply. Case 0 reads it to decide whether
     * pageNo must be rolled back.
     */
    private boolean loadingMore;
    private RecyclerView recyclerView;
    private PageLoadingView pageLoadingView;
    private View rootView;
    public LinearLayout noDataLayout;
    private TextView noDataClickView;// 点击去选课 ，活动
    private TextView noDataTitleView;// 您还没有课程哦~
    private TextView noDataDescView;//本月超值活动！特惠购买任学套餐任学所有！
    /**
     * Taken from "pagenoall" in each successful reply. onLoadMore stops requesting once pageNo
     * reaches it.
     */
    private int totalPages; //分页加载、刷新用
    private MyCourseListAdapter courseAdapter;
    private TextView selectAllView;// 全选
    private TextView deleteView; // 删除
    private LinearLayout bottomButtonLayout; // 全选和删除按钮
    /**
     * Taken from "rowsall" and lowered locally after each single delete, then pushed into the
     * host's first tab title.
     */
    private int totalRows;// 总记录数
    /**
     * Builder and dialog of the most recent two-button dialog. Each call of showDoubleChoiceDialog
     * replaces both.
     */
    private DoubleChoiceDialog.Builder dialogBuilder;
    private DoubleChoiceDialog dialog;

    /**
     * Message codes: -1 failed refresh (closes the indicators; arg1 goes to NetRequestFailManager),
     * 0 network error, 1 refreshed first page, 2 next page, 3 batch-delete reply, 4 single-delete
     * reply with arg1 as the row position.
     */
    private Handler handler = new Handler() {

        // A no-argument Handler binds to the looper of the thread that creates the fragment, so
        // replies are handled on that thread and can touch views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:// 请求失败
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(pageLoadingView, msg.arg1);
                    break;

                case 0:// 失败
                    // Example: onLoadMore raised pageNo from 2 to 3, and the request then failed.
                    // pageNo drops back to 2, so the next pull requests page 3 again.
                    if (loadingMore) {
                        loadingMore = false;
                        pageNo--;
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(getActivity(), R.string.network_error);
                    break;

                case 1:// 刷新
                    // 解析并显示
                    renderCourses(msg.obj.toString(), false);
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    break;

                case 2:// 加载更多
                    // Cleared before rendering because renderCourses already lowers pageNo on a
                    // bad status. A stale flag would make a later case 0 roll pageNo back a second
                    // time.
                    loadingMore = false;
                    // 解析并显示
                    renderCourses(msg.obj.toString(), true);
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    break;

                case 3:// 批量删除
                    // The batch-delete reply carries a fresh first page, so paging restarts and
                    // the next load-more asks for page 2.
                    pageNo = 1;
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    // 解析并显示
                    renderCourses(msg.obj.toString(), false);
                    ((MyCourseActivity) getActivity()).toggleEditMode();
                    break;

                case 4: // 删除
                    // arg1 holds the row position that deleteCourse passed along with the request.
                    ApiParams params = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        ToastUtil.showToast("删除成功");
                        if (courseAdapter != null) {
                            // Removal is by the position captured when the row was clicked. The
                            // list is not reloaded.
                            courseAdapter.remove(msg.arg1);
                            MyCourseActivity activity = (MyCourseActivity) getActivity();
                            if (courseAdapter.getData().size() == 0) {
                                activity.courseFragment.noDataLayout.setVisibility(View.VISIBLE);
                                activity.updateDeleteVisibility(View.VISIBLE);
                            }
                            // The total is lowered locally instead of being refetched. totalPages
                            // is left unchanged.
                            totalRows--;
                            activity.updateTabTitle(0, totalRows);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                        // A permission error means the session is no longer accepted, so the login
                        // popup is anchored to the list.
                        new LoginPopupWindow(getActivity(), true).show(recyclerView);
                    } else {
                        ToastUtil.showToast(params.getMessage());
                    }
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because initViews and removeLoadingView look up their children through
        // it.
        rootView = inflater.inflate(R.layout.fragment_my_course, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must exist before listeners attach to them, and the first request goes last so
        // that its reply finds everything ready.
        initViews();
        initListeners();
        requestCourses(false);
    }

    private void initViews() {
        // This overlay covers fl_parent until the first successful reply or a parse failure
        // removes it.
        pageLoadingView = new PageLoadingView(getActivity());
        pageLoadingView.startLoading();
        FrameLayout frameLayout=rootView.findViewById(R.id.fl_parent);
        frameLayout.addView(pageLoadingView);

        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Refresh stays off. Load-more is switched on later by renderCourses, depending on the
        // page size.
        refreshLayout.setEnableRefresh(false);
        noDataClickView = rootView.findViewById(R.id.tv_no_data_click);
        noDataTitleView = rootView.findViewById(R.id.tv_no_data_title);
        noDataDescView = rootView.findViewById(R.id.tv_no_data_desc);
        selectAllView = rootView.findViewById(R.id.tv_all);
        deleteView= rootView.findViewById(R.id.tv_delete);
        bottomButtonLayout= rootView.findViewById(R.id.ll_bottom_button);
        bottomButtonLayout.setVisibility(View.GONE);
        noDataLayout= rootView.findViewById(R.id.ll_no_data);
        noDataLayout.setVisibility(View.GONE);
        // The identity chooses both the empty-state texts set here and the action onNoDataClick
        // takes.
        String identity=SettingUtil.getUserInfo(getActivity().getApplicationContext()).getIdentity();
        if("vip".equals(identity)){
            noDataTitleView.setText("您还未添加课程哦~");
            noDataDescView.setVisibility(View.GONE);
            noDataClickView.setVisibility(View.VISIBLE);
            noDataClickView.setText("去选课吧");
        }else {
            noDataTitleView.setText("您还没有课程哦~");
            noDataDescView.setText("本月超值活动！特惠购买任学套餐任学所有！");
            noDataDescView.setVisibility(View.VISIBLE);
            noDataClickView.setVisibility(View.VISIBLE);
            noDataClickView.setText("活动详情");
        }
        // The cast relies on the default item animator being a SimpleItemAnimator. Turning off
        // change animations lets rows that receive change notifications redraw in place instead of
        // cross-fading.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
    }

    private void requestCourses(boolean isLoadMore) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());

            // 14 rows per page. renderCourses uses the same count to decide whether another page
            // may exist.
            apiParams.putPageParam("pageno", pageNo);
            apiParams.putPageParam("pagerows", 14);
            if (!isLoadMore) {
                // Code 1 replies replace the list and code 2 replies append to it. The extra
                // boolean is passed only on the first-page request.
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(),
                        "https://api.course-service.example/api/app/v1/course/myCourses",
                        handler, 1, true, MyCourseFragment.this.getCurrTag());
            } else {
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(),
                        "https://api.course-service.example/api/app/v1/course/myCourses",
                        handler, 2, MyCourseFragment.this.getCurrTag());
            }
        } catch (Exception e){
            // Exceptions are only printed. No message reaches the handler, so an open refresh or
            // load-more indicator is not closed from here.
            e.printStackTrace();
        }
    }

    private void initListeners() {
        noDataClickView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A refresh always restarts from page 1.
                pageNo = 1;
                requestCourses(false);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Example: with totalPages 3, pageNo goes 1 to 2 to 3. At 3 no request is sent and
                // a no-data toast appears.
                if (pageNo < totalPages) {
                    pageNo++;
                    loadingMore = true;
                    requestCourses(true);
                } else {
                    refreshLayout.finishLoadmore();
                    ToastUtil.show(getActivity(), R.string.no_data);
                }
            }
        });
        pageLoadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Retry asks for the first page without resetting pageNo.
                requestCourses(false);
            }
        });

    }

    /**
     * @param json        解析json并显示
     * @param isLoadMore
     */

    private void renderCourses(String json, boolean isLoadMore) {
        // A reply may arrive after the fragment has been detached, and the later activity casts
        // would fail without this check.
        if(getActivity()==null){
            return;
        }
        try {
            ApiParams apiParams = new ApiParams(json);
            if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                removeLoadingView();
                // The casts assume getValue returns boxed integers for both totals.
                totalPages = (int) apiParams.getValue("pagenoall");
                totalRows = (int) apiParams.getValue("rowsall");
                MyCourseActivity activity = (MyCourseActivity) this.getActivity();
                activity.updateTabTitle(0, totalRows);
                // A total of zero pages switches to the empty-state layout and hides the list.
                if (totalPages == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    this.recyclerView.setVisibility(View.GONE);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);
                }
                List<?> data = apiParams.getDataList();
                if (data == null) {
                    data = new ArrayList<>();
                }
                // The generic list from ApiParams is serialised back to JSON and read again as
                // MyCourse objects. This is how loosely typed reply data becomes typed rows.
                Gson gson = new Gson();
                String courseList = gson.toJson(data);
                ArrayList<MyCourse> courses = gson.fromJson(courseList, new TypeToken<List<MyCourse>>() {
                }.getType());

                if (courses != null) {

                    if (!isLoadMore) { // 刷新
                        // The adapter, layout manager and spacing decoration are set up once, on
                        // the first successful refresh. Repeating addItemDecoration on every
                        // refresh would stack the spacing.
                        if (courseAdapter == null) {
                            this.courseAdapter = new MyCourseListAdapter(this.getActivity(), courses);
                            this.courseAdapter.setListener(new MyCourseListAdapter.OnCourseActionListener() {
                                @Override
                                public void onCourseClick(int position, MyCourse info) {
                                    MyCourseFragment.this.onCourseClick(position, info);
                                }

                                @Override
                                public void onCourseLongClick(int position, MyCourse info) {
                                    onCourseDelete(position, info);
                                }
                            });
                            this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            this.recyclerView.setHasFixedSize(true);
                            int spacing = DensityUtil.dip2px(getContext(), 8);
                            this.recyclerView.addItemDecoration(new LinearSpacingItemDecoration(spacing, true, false));
                            this.recyclerView.setAdapter(courseAdapter);
                        } else {
                            // Later refreshes, including batch-delete replies, replace the rows in
                            // the existing adapter.
                            this.courseAdapter.setmData(courses);
                        }
                    } else {
                        // Load-more rows are appended only when an adapter already exists.
                        // Otherwise they are dropped.
                        if (this.courseAdapter != null) {
                            this.courseAdapter.addAll(courses);
                        }
                    }
                    // A full page suggests there may be more rows. Example: a page of 14 keeps
                    // load-more and auto-load on, while a page of 9 turns both off.
                    refreshLayout.setEnableLoadmore(courses.size() >= 14);
                    refreshLayout.setAutoLoadMore(courses.size() >= 14);
                }
                ((MyCourseActivity) getActivity()).updateDeleteVisibility(View.VISIBLE);
            } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
                // The page that failed is given back so a retry requests it again.
                if (isLoadMore) {
                    pageNo--;
                }
                ToastUtil.show(getActivity(), R.string.user_permission_error);
                new LoginPopupWindow(getActivity()).show(recyclerView);
                removeLoadingView();
            } else {
                if (isLoadMore) {
                    pageNo--;
                }
                ToastUtil.show(getActivity(), R.string.data_load_error);
                // pageLoadingView is non-null only until the first successful reply, so the retry
                // screen appears only on the initial load. Later failures just show the toast.
                if (pageLoadingView != null) {
                    pageLoadingView.setNetLoadError();
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure ends in a toast, and the overlay is removed so the screen
            // does not stay in its loading state.
            e.printStackTrace();
            ToastUtil.show(getActivity(), R.string.data_load_error);
            removeLoadingView();
        }
    }

    private void onCourseClick(int position, MyCourse courseInfo) {
        // "0" marks an expired course and "1" a valid one. Any other value makes the click do
        // nothing.
        String expiryStatus = courseInfo.getExpiryStatus();
        // 按课程是否过期分别处理
        if ("0".equals(expiryStatus)) { // 无效课程
            String userIdentity = SettingUtil.getUserInfo(getActivity()).getIdentity();
            if ("vip".equals(userIdentity)) {// 会员
                startActivity(MyCourseDetailActivity.createIntent(getActivity(), courseInfo.getUserId(), courseInfo.getCourseId()));
            } else { // 非会员
                // For a non-member, the left button opens the package page and the right button
                // deletes the course.
                showDoubleChoiceDialog("提示", "该课程已过有效期，是否删除？", "特惠任学套餐", "删除",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CourseVipDetailActivity.startDefault(MyCourseFragment.this.getContext());
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteCourse(position, courseInfo.getCourseId());
                            }
                        });
            }
        } else if ("1".equals(expiryStatus)) { // 课程有效，点击进入课程
            startActivity(MyCourseDetailActivity.createIntent(getActivity(), courseInfo.getUserId(), courseInfo.getCourseId()));
        }
    }

    private void onCourseDelete(int position, MyCourse courseInfo) {
        // With a null or empty identity, a long press shows nothing.
        String userIdentity = SettingUtil.getUserInfo(getContext()).getIdentity();
        if (userIdentity != null && !"".equals(userIdentity)) {
            if ("vip".equals(userIdentity)) {// 会员
                showDoubleChoiceDialog("提示", "您确定要删除该课程吗？", "删除", "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteCourse(position, courseInfo.getCourseId());
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {// 非会员
                if ("0".equals(courseInfo.getExpiryStatus())) {
                    // Here the buttons are reversed compared with onCourseClick: the left one
                    // deletes and the right one opens the package page.
                    showDoubleChoiceDialog("提示", "该课程已过有效期，是否删除？", "删除", "特惠任学套餐",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    deleteCourse(position, courseInfo.getCourseId());
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    CourseVipDetailActivity.startDefault(MyCourseFragment.this.getContext());
                                }
                            });
                } else {
                    // A non-member cannot delete a course that has not expired. A single-button
                    // notice is shown instead.
                    GeneralUtils.showSingleDialog(getContext(), "未过期课程删除后不能恢复，故禁止删除！");
                }
            }
        }
    }

    private void deleteCourse(int position, String courseId) {
        try {
            // 提交删除课程
            ApiParams params = new ApiParams();
            params.put("courseId", courseId);
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", System.currentTimeMillis());
            // The position travels with the request so that the code-4 reply can remove the
            // matching row.
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.course-service.example/api/app/v1/course/delUserCourse", handler,
                    4, position, getCurrTag());
            // This toast appears as soon as the request is sent, before any reply has arrived.
            ToastUtil.showLongToast("正在请求删除该课程...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeLoadingView() {
        // The null check makes repeated calls harmless. After the first call the overlay is gone
        // for good.
        if (pageLoadingView != null) {
            pageLoadingView.stopLoading();
            pageLoadingView.setVisibility(View.GONE);

            FrameLayout frameLayout=rootView.findViewById(R.id.fl_parent);
            frameLayout.removeView(pageLoadingView);
            pageLoadingView.stopLoading();
            // Setting the field to null also signals to renderCourses that the initial load has
            // completed.
            pageLoadingView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backRl:
                getActivity().finish();
                break;
            case R.id.tv_all:
                // The button label flips so that it always names the action the next tap will
                // take.
                if (courseAdapter.isAllSelected()) {
                    courseAdapter.unselectAll();
                    selectAllView.setText("全部选择");
                } else {
                    courseAdapter.selectAll();
                    selectAllView.setText("全部取消");
                }
                break;
            case R.id.tv_delete:
                deleteSelected();
                break;

            case R.id.tv_no_data_click:
                onNoDataClick();
                break;
        }
    }

    private void deleteSelected() {
        // The list is final so that the dialog lambda can capture it.
        final List<String> courseIds = courseAdapter.getSelectedCourseIds();
        if (courseIds == null || courseIds.size() == 0) {
            ToastUtil.show(getActivity(),"请选择要删除的课程");
        } else {
            showDoubleChoiceDialog("未过期课程删除后不能恢复，请谨慎操作!", "是否删除" + courseIds.size() + "个课程？", "删除", "取消",
                    (dialog, which) -> batchDeleteCourses(courseIds, dialog, which),
                    (dialog, which) -> dialog.dismiss());
        }
    }

    private void batchDeleteCourses(List<String> courseIds, DialogInterface dialog, int which) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", System.currentTimeMillis());
            // The page size is sent with the batch delete so that the reply carries a first page,
            // which case 3 renders as a refresh.
            params.putPageParam("pagerows", "14");
            params.putList(courseIds);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.course-service.example/api/app/v1/course/batchDelUserCourse", handler,
                    3, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is dismissed even when building the request threw.
        dialog.dismiss();
    }


    /**
     * @Function: 没有数据按钮的点击监听
     */

    private void onNoDataClick() {
        String userIdentity = SettingUtil.getUserInfo(MyApplication.getAppContext()).getIdentity();
        if ("vip".equals(userIdentity)) {
           ((IndexActivity)MyApplication.getInstance().getIndexActivity()).switchToFragment("StudyFragment");
            startActivity(IndexActivity.createIntent(MyApplication.getAppContext(),
                    "StudyFragment",false));
        }else {
            CourseVipDetailActivity.startDefault(getContext());
        }

    }

    /**
     * The adapter's select mode and the bottom select-all and delete bar change together. The
     * adapter must already exist when this is called.
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            courseAdapter.setSelectMode(editMode);
            bottomButtonLayout.setVisibility(View.VISIBLE);
        } else {
            courseAdapter.setSelectMode(editMode);
            bottomButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the rows loaded so far, not totalRows. It returns 0 before the first page has loaded.
     */
    public int getCourseCount() {
        if (courseAdapter == null) {
            return 0;
        }
        return courseAdapter.getData().size();
    }

    private void showDoubleChoiceDialog(String title, String content, String leftButton, String rightButton,
                                        DialogInterface.OnClickListener leftListener,
                                        DialogInterface.OnClickListener rightListener) {
        dialogBuilder = new DoubleChoiceDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(content);
        // The left button maps to the positive action and the right button to the negative one, so
        // callers choose meaning by argument order.
        dialogBuilder.setPositiveButton(leftButton, leftListener);
        dialogBuilder.setNegativeButton(rightButton, rightListener);
        dialog = dialogBuilder.create();
        dialog.show();
    }
}
