/*
 * Runs a search screen where typing sends a short search of up to 20 suggestions, and Enter, a
 * history tap or a type change sends a paged detailed search whose results fill a two-column grid.
 * Both kinds of request reply to one Handler, keyed by what: 1 for detailed, 3 for short, 0 for
 * failure and 2 for a follow request. showState switches which panel is visible: history,
 * suggestions, result grid, empty page or the type menu. keyword, page, loadMode and searchType
 * are shared by requestSearch and the reply handlers, so doSearch resets page to 1 before a new
 * detailed search and load more raises it by one. Past keywords are stored through
 * SearchHistoryDao and listed whenever the box is empty.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.material.activity.MaterialProductionListActivity;
import com.melnelix.peiyinkuang.show.db.SearchHistoryDao;
import com.melnelix.peiyinkuang.show.adapter.SearchRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.FuzzySearchAdapter;
import com.melnelix.peiyinkuang.show.adapter.HistoryAdapter;
import com.melnelix.peiyinkuang.show.adapter.SearchTypeAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.CustomTagView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索作品/用户界面
 * <p>
 * 通过顶部搜索框切换搜索类型。
 */
public class SearchVideoActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Its text becomes keyword on every change, and each non-empty change sends a short search.
     */
    private EditText et_search;
    private TextView tv_search_type;
    private ImageView iv_gray; //右边灰色箭头，显示搜索类型列表
    private LinearLayout ll_search_type;
    private LinearLayout ll_search_user; //用户搜索框
    private TextView tv_cannel; //取消

    /**
     * 全部视频搜索数据
     */
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Result grid; its adapter, two-column layout manager and spacing are attached on the first
     * page-1 reply only.
     */
    private RecyclerView rcv;

    /**
     * Created lazily by showLoading and reused for later searches.
     */
    private LoadingMoreDialog2 loadingDialog;
    /**
     * 箭头是否处于翻转状态
     */
    private boolean isTranslateNow;
    /**
     * 历史记录
     */
    private LinearLayout ll_history;
    private ListView lsv_history;

    /**
     * The same list object is held by historyAdapter, so loadHistory refills it in place rather
     * than replacing it.
     */
    private ArrayList<String> history;
    /**
     * 模糊匹配记录/用户数据
     */
    private ListView lsv_search;

    /**
     * Built on the first short-search reply that has a list; later replies pass new data through
     * updateData.
     */
    private FuzzySearchAdapter userAdapter;
    /**
     * 弹出列表
     */
    private FrameLayout fl_search_type, fl_parent;
    /**
     * Grid of search types, filled once by initSearchTypeList.
     */
    private GridView lv_type;

    /**
     * Null until initSearchTypeList runs; onCreate reaches it through toggleSearchTypeMenu, so
     * switchToUserSearch and onSearchTypeSelected can use it afterwards.
     */
    private SearchTypeAdapter typeAdapter;
    /**
     * 空页面
     */
    private LinearLayout ll_do_data;
    /**
     * Message on the empty page; showState sets it for states 3, 4 and 5.
     */
    private TextView tv_content;

    /**
     * 上传视频布局
     */
    private TextView tv_upload_video;
    /**
     * Upload prompt, shown by the empty video and album states and hidden by the others.
     */
    private FrameLayout fl_upload_video;

    /**
     * 适配器
     */
    private HistoryAdapter historyAdapter;
    /**
     * Built once, on the first page-1 detailed reply, even when that reply is empty; later first
     * pages replace its data with setmData.
     */
    private SearchRcvAdapter resultAdapter;
    /**
     * 搜索用户的引导提示
     */
    private CustomTagView customTagView;
    /**
     * 历史记录的FooterView
     */
    private View mFooterView;
    /**
     * Current search text; requestSearch sends nothing while it is empty.
     */
    private String keyword;
    /**
     * 搜索类型 1 -> 视频 2 -> 专辑 3 -> 用户
     */
    private int searchType = 0;
    /**
     * Created with no Looper argument while the activity is constructed, so handleMessage runs on
     * that thread and can touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The what codes match those passed to HttpUtil in requestSearch and to ApiRequests in
            // followUser.
            switch (msg.what) {
                case 0:
                    //请求失败
                    if (refreshLayout != null)
                        refreshLayout.finishLoadmore();
                    dismissLoading();
                    // When the last request sent was a detailed one past page 1, the page raised
                    // by onLoadMore is lowered again, so the next load more asks for the same
                    // page; for example, failing on page 3 returns page to 2, and the next attempt
                    // raises it to 3.
                    if (loadMode == 0 && page > 1) {
                        page--;
                    }
                    // The toast is skipped once the activity is finishing.
                    if (!isFinishing()) {
                        ToastUtil.show(R.string.network_error);
                    }
                    break;
                case 1:
                    //请求成功
                    if (refreshLayout != null)
                        refreshLayout.finishLoadmore();
                    dismissLoading();
                    //搜索作品/用户
                    handleSearchResponse(msg.obj.toString());
                    break;
                case 3:
                    //缩略搜索成功
                    if (refreshLayout != null)
                        refreshLayout.finishLoadmore();
                    dismissLoading();
                    handleUserSearchResponse(msg.obj.toString());
                    break;
                case 2:
                    //关注接口
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    // toggleFollow receives msg.arg1; followUser passes the item position into the
                    // request that produces this reply.
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        if(resultAdapter != null)
                            resultAdapter.toggleFollow(msg.arg1);
                    } else {
                        ToastUtil.show(SearchVideoActivity.this, "关注失败~");
                    }
                    break;
            }
        }
    };

    /**
     * The type given here is read back in onCreate; a caller that leaves it out gets type 0.
     */
    public static Intent newIntent(Context context, int searchType) {
        Intent intent = new Intent(context, SearchVideoActivity.class);
        intent.putExtra("searchType", searchType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_search_video2);
        // With no extra this is 0, which handleSearchResponse treats like an album search and
        // doSearch stores in history as type 1.
        searchType = getIntent().getIntExtra("searchType",0);//搜索类型
        // Views must be looked up before bindListeners attaches to them.
        initViews();

        bindListeners();

        // loadHistory calls showState(0), which hides the type menu, so the menu is opened
        // afterwards and stays open on screen start.
        loadHistory();

        // This also builds typeAdapter, which later type switches rely on.
        toggleSearchTypeMenu(); //显示搜索类型列表

        //新手使用介绍
        showSearchGuide();
    }

    /**
     * 初始化
     */
    private void initViews() {
        et_search = findViewById(R.id.et_search);
        tv_search_type = findViewById(R.id.tv_search_type);
        iv_gray = findViewById(R.id.iv_gray);
        ll_search_type = findViewById(R.id.ll_search_type);
        ll_search_user = findViewById(R.id.ll_search_user);
        tv_cannel = findViewById(R.id.tv_cannel);
        rcv = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-down refresh is off, so the layout serves only as a load-more trigger.
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setEnableRefresh(false);
        initRefreshLayout(refreshLayout);

        lsv_history = findViewById(R.id.lsv_history);
        ll_history = findViewById(R.id.ll_history);

        lsv_search = findViewById(R.id.lsv_search);
        tv_content = findViewById(R.id.tv_content);
        ll_do_data = findViewById(R.id.ll_do_data);

        tv_upload_video = findViewById(R.id.tv_upload_video);
        fl_upload_video = findViewById(R.id.fl_upload_video);

        fl_search_type = findViewById(R.id.fl_search_type);
        lv_type = findViewById(R.id.lv_type);

        fl_parent = findViewById(R.id.fl_parent);

        //初始化历史记录FooterView
        mFooterView = View.inflate(this, R.layout.item_show_search_history_footer, null);
        // Added here before loadHistory sets an adapter on the list, and the same view is reused
        // as the clear-history button.
        lsv_history.addFooterView(mFooterView); //添加底部脚标

        // Focus goes to the box so typing can start at once.
        et_search.requestFocus();

        //禁止EditText输入表情和特殊字符
        LayoutUtils.setEditTextEmojiInputSpeChat(et_search);

    }

    /**
     * 新手引导使用提示
     */
    private void showSearchGuide() {
        // Shows only when newUse is set and newUse_search has not yet been cleared; its default of
        // true means the first qualifying visit passes.
        if (SPUtils.getInstance().getBoolean("newUse", false) && SPUtils.getInstance().getBoolean("newUse_search", true)) {
                //延时加载
                handler.postDelayed(this::showSearchUserTag, 500);

            // Cleared right away, so later visits skip the guide.
            SPUtils.getInstance().put("newUse_search", false);
        }
    }

    /**
     * 搜索用户的引导
     */
    private void showSearchUserTag() {
        //显示搜索用户的提示
        customTagView = new CustomTagView(this, fl_parent, fl_search_type, "点这里可以搜索用户");
        customTagView.setTagBgColor(R.color.mainPink);
        customTagView.setBgResource(R.drawable.bg_radius3_mainpink);
        customTagView.setMarginRight(160);
        // init is called after the colour, background and margin setters so the tag is built with
        // them.
        customTagView.init();
    }

    /**
     * 关注用户
     *
     * @param uid 用户id
     */
    private void followUser(String uid, int position) {
        // The reply comes back to handler as what 2.
        ApiRequests.sendFollowUser(handler, uid, 2, position, getRequestTag());
    }

    /**
     * 搜索数据
     *
     * @param detail 1 缩略搜索 0 详细搜索
     */
    private void requestSearch(int detail) {
        // An empty keyword ends here, so no spinner opens and no message reaches the handler.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        //显示进度框
        if (detail == 0 && page == 1) {
            // The spinner appears only for the first page of a detailed search; short searches and
            // load more run without it.
            showLoading();
        }
        // Recorded before sending so the failure case in handleMessage knows whether a page was
        // raised for this request.
        loadMode = detail;
        try {
            ApiParams apiParams = new ApiParams();
            // Short searches always ask for page 1; detailed ones use the shared page counter.
            apiParams.addPageParam("pageno", detail == 1 ? 1 : page);//页码
            apiParams.addPageParam("pagerows", detail == 1 ? 20 : 16);//缩略搜索20条,全局搜索16条
            apiParams.addParam("type", searchType); // 1 -> 视频 2 -> 专辑 3 -> 用户
            apiParams.addParam("value", keyword);
            apiParams.addParam("detail", detail);
            // currentTime and, when present, the user token travel with each request.
            apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
            //用户token
            String userToken = SettingUtil.getUserInfo(this).getUserToken();
            // Logged-out users send no token parameter.
            if (!TextUtils.isEmpty(userToken))
                apiParams.addParam("token", userToken);
            // buildParams turns the collected pairs into the request body passed to HttpUtil.
            String params = apiParams.buildParams();
            // The reply is delivered to handler with what 1 for detailed and 3 for short searches. Failures are handled by case 0.
            HttpUtil.sendPostEncodeAndResultDecode(params, "https://api.app.example/api/app/v1/vshow/abstractSearch", handler, detail == 1 ? 3 : 1, getRequestTag());
        } catch (Exception e) {
            // If building the request throws, the spinner opened above is closed here.
            e.printStackTrace();
            dismissLoading();
        }
    }

    private void showLoading() {
        // The dialog is built on first use, titled and left cancelable, then reused.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("搜索中...");
            loadingDialog.setCancelable(true);
        }
        // A second detailed search while it is up does not show it twice.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        // Nothing happens before the first showLoading has created the dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 处理视频/专辑的搜索数据
     *
     * @param response 服务器返回的json数据
     */
    private void handleSearchResponse(String response) {
        // The raw reply is logged before parsing.
        LogUtil.e("搜索数据:" + response);
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // A missing list is treated as an empty one, so size is 0 rather than a null access.
            List lists = apiParams.getList() == null ? new ArrayList<>() : apiParams.getList();
            int size = lists.size();
            //处理数据并刷新Adapter
            if (size == 0) {
                // An empty page after the first ends paging; the items already shown stay and load
                // more is turned off.
                if (page != 1) {
                    refreshLayout.setEnableLoadmore(false);
                    refreshLayout.setAutoLoadMore(false);
                    return;
                } else {
                    // First page empty: types 1, 0 and 2 get the video or album empty text with
                    // the upload prompt, and any other type, such as 3, gets the user empty text.
                    if (searchType == 1) {
                        showState(3); //搜索视频
                        setUploadLayoutVisible(true);
                    } else if (searchType == 0) {
                        showState(4); //搜索专辑
                        setUploadLayoutVisible(true);
                    }else if (searchType == 2) {
                        //显示上传视频
                        showState(4);
                        setUploadLayoutVisible(true);
                    } else {
                        showState(5); //搜索用户
                    }
                    //更新搜索Text
                    updateSearchUserLayout(searchType);
                }
            } else {
                //显示列表
                showState(2);
            }
            //第一页
            if (page == 1) {
                //视频
                if (resultAdapter == null) {
                    // Even an empty first result creates the adapter, so later searches take the
                    // setmData path.
                    resultAdapter = new SearchRcvAdapter(this, lists);
                    // The follow callback from an item gives followUser the user id and item
                    // position.
                    resultAdapter.setFollowListener(this::followUser); //关注用户

                    //绑定关键字
                    resultAdapter.setKeyword(keyword);
                    // The adapter is set before the layout manager, and the span lookup reads item
                    // view types from resultAdapter.
                    rcv.setAdapter(resultAdapter);
                    rcv.setHasFixedSize(true);
                    // Two columns; the span lookup below lets full-row items take both.
                    GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
                    //添加不同Header的占位
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            // View type 3 and the header type fill the whole row of two columns.
                            // Every other item takes one column.
                            boolean headerWorkItem = resultAdapter.getItemViewType(i) == 3 || resultAdapter.getItemViewType(i) == RcvBaseAdapter.getHeaderType();
                            return headerWorkItem ? layoutManager.getSpanCount() : 1;
                        }
                    });
                    // The 14dp spacing decoration is added only here, when the adapter is created,
                    // so repeated searches do not stack decorations.
                    GridItemDecoration decoration = new GridItemDecoration(DensityUtil.dip2px(this, 14));
                    decoration.drawFirstColBefore(true)
                            .drawLastColAfter(true)
                            .drawLastRowAfter(true);
                    rcv.addItemDecoration(decoration);
                    rcv.setLayoutManager(layoutManager);
                } else {
                    //单独刷新
                    resultAdapter.setKeyword(keyword);
                    // A new first page replaces the old items rather than appending to them.
                    resultAdapter.setmData(lists);
                }

                //底部的搜索用户
                if (resultAdapter != null) {
                    //搜索类型是用户的时候隐藏头部
                    if (searchType == 3) {
                        // User searches drop the user-search header row.
                        resultAdapter.removeHeader();
                    } else {
                        // An existing header is reused, and only its label is updated for the new
                        // keyword.
                        View headerView = resultAdapter.getHeader();
                        if (headerView == null) {
                            headerView = getLayoutInflater().inflate(R.layout.item_search_top, null);
                            TextView tv_name = headerView.findViewById(R.id.tv_name);
                            // The label text and the pink colour are passed to
                            // TextUtil.matcherSearchTitle together with the keyword.
                            CharSequence content = TextUtil.matcherSearchTitle(GeneralUtils.getColors(R.color.mainPink), "搜索包含“" + keyword + "”的用户", keyword);
                            tv_name.setText(content);
                            //跳转到用户搜索
                            headerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchToUserSearch();
                                }
                            });
                            // Tapping the header switches to user search and reruns the current
                            // keyword.
                            resultAdapter.setHeader(headerView);
                        } else {
                            TextView tv_name = headerView.findViewById(R.id.tv_name);
                            CharSequence content = TextUtil.matcherSearchTitle(GeneralUtils.getColors(R.color.mainPink), "搜索包含“" + keyword + "”的用户", keyword);
                            tv_name.setText(content);
                        }
                    }
                }

            } else {
                // Later pages keep the keyword current and append their items after the existing
                // ones.
                resultAdapter.setKeyword(keyword);
                //添加到末尾
                if(resultAdapter != null)
                    resultAdapter.addAll(lists);
            }
            //长度小于16直接拦截
            refreshLayout.setEnableLoadmore(size >= 16);
            // 16 is the pagerows value requestSearch sends for detailed searches; for example, 16
            // items keep load more on, while 9 turn it off because no further page is expected.
            refreshLayout.setAutoLoadMore(size >= 16);
        } else {
            // A reply with a non-success status leaves the current list as it was.
            ToastUtil.show(this, "搜索失败，请重试~");
        }
    }

    /**
     * 更新搜索用户布局内容
     *
     * @param searchType 搜索类型
     */
    private void updateSearchUserLayout(int searchType) {
        // In user search the separate user-search bar is hidden.
        if (searchType == 3) {
            ll_search_user.setVisibility(View.GONE);
        } else {
            // The label is looked up across the whole content view, and the bar is made visible
            // only when such a view is found.
            TextView tv_name = findViewById(R.id.tv_name);
            if(null != tv_name) {
                CharSequence content = TextUtil.matcherSearchTitle(GeneralUtils.getColors(R.color.mainPink), "搜索包含“" + keyword + "”的用户", keyword);
                tv_name.setText(content);
                ll_search_user.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 搜索类型切换到用户搜索
     */
    private void switchToUserSearch() {
        // Selects grid position 2, copies its text to the type label and sets type 3 with the user
        // hint before the search is rerun.
        typeAdapter.setSelectedPosition(2);
        tv_search_type.setText(typeAdapter.getItemText(2));
        searchType = 3;
        et_search.setHint("用户名/用户ID");
        if(!TextUtils.isEmpty(keyword))
            doSearch();
    }

    /**
     * 处理用户搜索结果
     *
     * @param response 服务器返回的json数据
     */
    private void handleUserSearchResponse(String response) {
        //判断前端数据是否为空
        if (TextUtils.isEmpty(keyword)) {
            // A short-search reply that arrives after the box was cleared is dropped, so it does
            // not cover the history panel.
            return;
        }
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List lists = apiParams.getList();
            // A null list leaves the suggestions unchanged, yet the suggestion panel is still
            // shown below.
            if(lists != null) {
                if(userAdapter == null) {
                    // The adapter is created once and later fed new data with the keyword through
                    // updateData.
                    userAdapter = new FuzzySearchAdapter(this, lists, keyword);
                    lsv_search.setAdapter(userAdapter);
                }else{
                    userAdapter.updateData(lists, keyword);
                }
            }
           // State 1 shows suggestions and hides history and the menu, but leaves the result grid
           // and empty page as they were.
           showState(1);
        }
    }

    //显示上传视频
    private void setUploadLayoutVisible(boolean flag) {
        // Only visibility changes; the upload click is bound in bindListeners.
        if (flag) {
            fl_upload_video.setVisibility(View.VISIBLE);
        } else {
            fl_upload_video.setVisibility(View.GONE);
        }
    }

    /**
     * 不同页面显示控制
     *
     * @param state 状态值 0 -> 搜索历史 1 -> 模糊搜索列表 2 -> 搜索结果 3 -> 视频搜索空 4 -> 专辑搜索空
     *              5 -> 用户搜索空 6 -> 关闭搜索类型列表
     */
    private void showState(int state) {
        // Any state change first removes the guide tag if it was shown.
        if (customTagView != null)
            customTagView.removeViewByAnim(true);
        // Each case hides the type menu and turns the arrow back; the call does nothing when the
        // arrow is already down.
        switch (state) {
            case 0:
                refreshLayout.setVisibility(View.GONE);
                ll_history.setVisibility(View.VISIBLE);
                lsv_search.setVisibility(View.GONE);
                ll_do_data.setVisibility(View.GONE);
                fl_search_type.setVisibility(View.GONE);
                animateDirection(false);
                setUploadLayoutVisible(false);
                break;
            // Suggestions do not hide the result grid or empty page, which stay in their last
            // visibility.
            case 1:
                lsv_search.setVisibility(View.VISIBLE);
                ll_history.setVisibility(View.GONE);
                fl_search_type.setVisibility(View.GONE);
                animateDirection(false);
                setUploadLayoutVisible(false);
                break;
            case 2:
                refreshLayout.setVisibility(View.VISIBLE);
                ll_history.setVisibility(View.GONE);
                lsv_search.setVisibility(View.GONE);
                ll_do_data.setVisibility(View.GONE);
                fl_search_type.setVisibility(View.GONE);
                animateDirection(false);
                setUploadLayoutVisible(false);
                break;
            case 3:
                refreshLayout.setVisibility(View.GONE);
                ll_history.setVisibility(View.GONE);
                lsv_search.setVisibility(View.GONE);
                fl_search_type.setVisibility(View.GONE);
                ll_do_data.setVisibility(View.VISIBLE);
                animateDirection(false);
                setUploadLayoutVisible(true);
                tv_content.setText("未搜索到相关视频");
                break;
            case 4:
                refreshLayout.setVisibility(View.GONE);
                ll_history.setVisibility(View.GONE);
                lsv_search.setVisibility(View.GONE);
                fl_search_type.setVisibility(View.GONE);
                ll_do_data.setVisibility(View.VISIBLE);
                animateDirection(false);
                setUploadLayoutVisible(true);
                tv_content.setText("未搜索到相关专辑");
                break;
            case 5:
                refreshLayout.setVisibility(View.GONE);
                ll_history.setVisibility(View.GONE);
                lsv_search.setVisibility(View.GONE);
                fl_search_type.setVisibility(View.GONE);
                ll_do_data.setVisibility(View.VISIBLE);
                animateDirection(false);
                setUploadLayoutVisible(false);
                tv_content.setText("未搜索到相关用户");
                break;
            // State 6 only closes the type menu and leaves the other panels as they were.
            case 6:
                fl_search_type.setVisibility(View.GONE);
                animateDirection(false);
                break;
        }
    }

    /**
     * 添加监听器
     */
    private void bindListeners() {
        // All clicks go to onClick, which dispatches on the view id.
        ll_search_type.setOnClickListener(this);
        ll_search_user.setOnClickListener(this);
        tv_cannel.setOnClickListener(this);
        fl_search_type.setOnClickListener(this);
        //上传视频
        tv_upload_video.setOnClickListener(this);

        // The keyboard shows a search action, and the key listener below handles Enter.
        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); //显示搜索按钮
        et_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //点击回车搜索
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    LogUtil.i("发送搜索");
                    // The type menu is closed before the detailed search runs.
                    showState(6);
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //缩略搜索
                keyword = s.toString();
                // An empty box brings back the history panel instead of searching.
                if (s.length() == 0) {
                    loadHistory();
                } else {
                    ll_history.setVisibility(View.GONE);
                    // page goes back to 1 on any non-empty edit.
                    page = 1;
                    requestSearch(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page is raised before the request is sent, so requestSearch(0) asks for the
                // next page. A failed request lowers it again in the handler.
                page++;
                requestSearch(0);
            }
        });
        //recyclerView滑动监听
        rcv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        //ListView模糊字滑动时关闭键盘
        lsv_search.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * 加载搜索历史记录
     */
    private void loadHistory() {
        // The history panel is shown before the stored list is read, so it appears even when the
        // list turns out empty.
        showState(0);
        ArrayList<String> historyList = SearchHistoryDao.getInstance(getApplicationContext()).getHistoryList();
        // With nothing stored, no adapter or listener is set up here.
        if (historyList.isEmpty()) {
            return;
        }
        if (historyAdapter == null) {
            // history takes the DAO's list itself; later calls copy new entries into it so the
            // adapter's data stays the same object.
            history = historyList;
            // The footer acts as the clear button, and its listener is set once with the adapter.
            mFooterView.setOnClickListener(v -> clearHistory(v)); //清空
            historyAdapter = new HistoryAdapter(this, history, true);
            lsv_history.setAdapter(historyAdapter);
            lsv_history.setOnItemClickListener((parent, view, position, id) -> onHistoryItemSelected(parent, view, position, id)); //点击历史记录
        } else {
            history.clear();
            history.addAll(historyList);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 清空历史记录
     *
     * @param v View
     */
    private void clearHistory(View v) {
        // Both the stored history and the in-memory list are emptied, and the adapter is told to
        // redraw.
        SearchHistoryDao.getInstance(getApplicationContext()).clearHistory();
        // The shown list is emptied and the view hidden. The next loadHistory finds the stored
        // list empty and returns early.
        history.clear();
        historyAdapter.notifyDataSetChanged();
        ll_history.setVisibility(View.GONE);
    }

    /**
     * 点击历史记录
     *
     * @param parent   ListView
     * @param view     View
     * @param position 下标
     * @param id       item id
     */
    private void onHistoryItemSelected(AdapterView parent, View view, int position, long id) {
        // setText also fires onTextChanged, which sends a short search first. doSearch then sends
        // the detailed search; each reply is routed by its own what, 3 or 1.
        et_search.setText(history.get(position));
        // The cursor is moved to the end of the inserted text.
        GeneralUtils.setSelectionToEnd(et_search);
        // doSearch reads the keyword back from the box, so it uses the text set just above.
        doSearch();
    }

    /**
     * 开始搜索
     */
    private void doSearch() {
        // A second call within 200 ms of the last one is ignored; for example, calls at 1000 and
        // 1150 ms send one search.
        if (GlobalUtil.getCurrentTime() - lastSearchTime < 200) {
            return;
        }
        lastSearchTime = GlobalUtil.getCurrentTime();
        page = 1;
        keyword = et_search.getText().toString();
        // History stores type 0 as 1 and other types as they are.
        SearchHistoryDao.getInstance(getApplicationContext()).addHistory(keyword, searchType == 0 ? 1 : searchType);
        requestSearch(0);
        // The keyboard is hidden after the request is sent.
        hideKeyboard();
    }

    /**
     * 灰色箭头翻转
     *
     * @param flag true->旋转到180度 false->转回
     */
    private void animateDirection(boolean flag) {
        // isTranslateNow makes each call a no-op unless the arrow is in the opposite state, so
        // repeated closes do not spin it.
        if (flag) {
            if (!isTranslateNow) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(iv_gray, "rotation", 0f, 180f);
                animator.setDuration(200);
                animator.start();
                isTranslateNow = true;
            }
        } else {
            if (isTranslateNow) {
                // Closing turns it from 180 to 360 degrees, which looks the same as upright, and
                // the next open starts again from 0.
                ObjectAnimator animator = ObjectAnimator.ofFloat(iv_gray, "rotation", 180f, 360f);
                animator.setDuration(200);
                animator.start();
                isTranslateNow = false;
            }
        }
    }

    /**
     * 加载搜索类型
     */
    private void initSearchTypeList() {
        // The type grid is built and wired once, and later calls do nothing.
        if (typeAdapter == null) {
            // The labels come from the search_type string array resource.
            String[] typeList = getResources().getStringArray(R.array.search_type);
            typeAdapter = new SearchTypeAdapter(this, typeList);
            lv_type.setAdapter(typeAdapter);
            lv_type.setOnItemClickListener((parent, view, position, id) -> onSearchTypeSelected(parent, view, position, id)); //选择搜索类型
        }
    }

    /**
     * 选择搜索类型
     *
     * @param parent   GridView
     * @param view     View
     * @param position 下标
     * @param id       item id
     */
    private void onSearchTypeSelected(AdapterView parent, View view, int position, long id) {
        // The menu closes first, then the grid selection and type label are updated.
        showState(6);
        typeAdapter.setSelectedPosition(position);
        tv_search_type.setText(typeAdapter.getItemText(position));
        // Position 0 sets type 1 with the video hint and position 1 sets type 3 with the user
        // hint; any other position keeps the current type.
        if (position == 0) {
            et_search.setHint("请输入要搜索的视频名称");
            searchType = 1;
        } else if (position == 1) {
            et_search.setHint("用户名/用户ID");
            searchType = 3;
        }
        // A non-empty keyword is searched again under the new type.
        if(!TextUtils.isEmpty(keyword))
            doSearch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search_type:
                //切换到缩略搜索
                if (ll_history.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(et_search.getText().toString())) {
                        toggleSearchTypeMenu();
                    } else {
                        showState(2);
                    }
                } else {
                    // showState(0) has just hidden the menu, so the check below passes and the
                    // menu opens again.
                    showState(0);
                    //没有显示列表时，显示列表
                    if (fl_search_type.getVisibility() != View.VISIBLE) {
                        toggleSearchTypeMenu();
                    }
                }
                break;
            case R.id.ll_search_user:
                //搜索用户
                switchToUserSearch();
                break;
            case R.id.tv_cannel:
                //取消
                onBackPressed();
                break;
            case R.id.fl_search_type:
                //搜索类型
                showState(6);
                break;
            case R.id.tv_upload_video:
                //上传视频
                MaterialProductionListActivity.start(this);
                SPUtils.getInstance().put("materialMadeIsNew", false);
                break;
        }
    }

    /**
     * 切换搜索类型的列表
     */
    private void toggleSearchTypeMenu() {
        // typeAdapter is built before the menu is first shown.
        initSearchTypeList();
        if (fl_search_type.getVisibility() == View.VISIBLE) {
            showState(6);
            animateDirection(false);
        } else {
            // Opening only shows the menu and turns the arrow; other panels keep their visibility.
            fl_search_type.setVisibility(View.VISIBLE);
            animateDirection(true);
        }
    }

    /**
     * 关闭软键盘
     */
    private void hideKeyboard() {
        // The keyboard is hidden only when the input method is active and a view has focus, using
        // that view's window token.
        InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 当前请求的搜索方式 1 缩略搜索 0 详细搜索
     */
    private int loadMode;
    /**
     * 分页
     */
    private int page = 1;
    /**
     * 上次搜索时间，用于防止重复搜索
     */
    private long lastSearchTime = 1;

}
