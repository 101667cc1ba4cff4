/*
 * Lets a user pick videos for a new group task. The activity pages through a server video search
 * and shows the results in a two-column grid under a filter header. It also offers a full-screen
 * search popup with its own suggestions and paged results. Every network request posts its reply
 * to uiHandler, whose message code picks the method that parses the reply through ApiParams and
 * updates the lists. Picks are read from the shared static TaskSelectVideoUtil.videoList: each
 * check change refreshes the selected-video strips and every "(n/6)" counter, and onResume
 * re-syncs all adapters after returning from other screens. Tapping next opens the confirm screen,
 * a finish broadcast closes this one, and onDestroy clears the shared selection and unregisters
 * the receiver.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.txIM.adapter.GroupNewTaskRVAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.GroupNewTaskSelectedVideoAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.SearchTagAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.TypeSearchAdapter;
import com.melnelix.peiyinkuang.txIM.listener.CheckedChangeListener;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.NotScrollGridView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建群作业界面视频选择页面类
 */
public class GroupNewTaskActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Title bar and bottom bar views, looked up in findViews; the bottom bar holds the
     * picked-count text and the horizontal strip of picked videos.
     */
    private RelativeLayout headLayout;
    private ImageView backButton;
    private TextView groupNameText;
    private TextView titleText;
    private TextView todoText;
    private LinearLayout searchLayout;
    private LinearLayout bottomSelectedLayout;
    private RecyclerView allVideoList;
    private TextView selectCountText;
    private RecyclerView selectedVideoList;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Header row inflated on its own and handed to videoAdapter.setHeader after the first list
     * load; it holds the album/single tab grid, the type grid and the label grid.
     */
    private View headView;

    /**
     * Backing list of the main grid; it stays null until the first reply with code 5 arrives, and
     * showVideoList uses that null as its one-time setup guard.
     */
    private List<Map<String, Object>> videoList;
    private GroupNewTaskRVAdapter videoAdapter;
    private GroupNewTaskSelectedVideoAdapter selectedAdapter;
    private NotScrollGridView typeGrid;
    /**
     * specialGrid shows typeTabAdapter, typeGrid shows typeGridAdapter and labelGrid shows
     * labelFilterAdapter; all three are bound in showVideoList.
     */
    private NotScrollGridView specialGrid;
    private TypeSearchAdapter typeGridAdapter;
    private TypeSearchAdapter typeTabAdapter;
    private NotScrollGridView labelGrid;
    private TypeSearchAdapter labelFilterAdapter;
    private TextView labelTitle;

    /**
     * labelList always starts with a local "全部" entry whose labelId is empty, so choosing it sends
     * no labelId filter.
     */
    private List<Map<String, Object>> labelList;
    private List<Map<String, Object>> typeList;
    private List<Map<String, Object>> typeTabList;

    /**
     * Every TextView that shows the "(n/6)" counter; the popup's counter is added when the search
     * popup is built, and updateSelectedCount and refreshAdapters rewrite all of them.
     */
    private List<TextView> countTextViews;
    /**
     * Adapters that draw selection state: the main grid and main strip, and later the search grid
     * and search strip; passed to PopUpWindowUtil and redrawn in refreshAdapters.
     */
    private List<RecyclerView.Adapter> adapters;
    private PopupWindow searchPopup;
    private EditText searchInput;
    private TextView cancelSearchText;
    private TextView popupSelectCountText;
    private RecyclerView searchResultList;
    private GroupNewTaskRVAdapter searchVideoAdapter;
    /**
     * Assigned only on the first non-empty fresh search result; appends to the search grid are
     * skipped while it is null.
     */
    private List<Map<String, Object>> searchResults;
    private GroupNewTaskSelectedVideoAdapter searchSelectedAdapter;
    private RecyclerView popupSelectedList;
    private SearchTagAdapter searchTagAdapter;

    /**
     * Runs on the main thread for each server reply. It first hides the loading dialog and stops
     * both refresh animations, then dispatches on msg.what, which each request method sets to
     * choose the parser.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            if (refreshLayout != null) {
                //刷新完成结束刷新
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.show(GroupNewTaskActivity.this, R.string.data_load_error);
                    // Only a failed load-more undoes its page bump: if onLoadMore moved pageNo
                    // from 2 to 3 and that request fails, pageNo returns to 2, so the next pull
                    // asks for page 3 again.
                    if (isLoading) pageNo--;
                    isLoading = false;
                    break;
                case 4://滚动添加数据
                    appendVideoList(msg.obj.toString());
                    break;
                case 5://视频作业视频列表
                    showVideoList(msg.obj.toString());
                    break;
                case 6://按分类筛选视频
                    showFilteredVideos(msg.obj.toString());
                    break;

                case 7://作业搜索视频
                    showSearchVideos(msg.obj.toString(),false);
                    break;
                case 8://滚动作业搜索视频
                // Codes 8 and 2 both append to the search grid instead of replacing it.
                case 2:
                    showSearchVideos(msg.obj.toString(),true);
                    break;
                case 9://查询搜索建议
                    showSearchTags(msg.obj.toString());
                    break;
                case 3://按类别或标签筛选视频
                    showCategoryVideos(msg.obj.toString());
                    break;
                case 10://任务创建完成广播接收
                    // Sent by FinishBroadcastReceiver, so finish runs through this handler rather
                    // than directly in onReceive.
                    finish();
                    break;
            }
        }
    };


    /**
     * One-based page of the main grid; filter changes reset it to 1, and load-more increments it
     * before requesting.
     */
    private int pageNo = 1;
    /**
     * Page of the popup's search results; page 1 replaces the grid and higher pages append.
     */
    private int searchPageNo = 1;
    /**
     * Sent as the request's type parameter; the tab grid sets it to "set" or "video".
     */
    private String currentType = "set";//专辑或单个视频
    private String groupId;
    private String groupName;
    /**
     * Not a parameter of requestVideoList: every list request reads this field directly and sends
     * it when non-empty.
     */
    private String typeId = "1";//分类
    /**
     * Cleared to empty after the first list load and when a type is chosen, so later requests
     * carry no labelId until a label is tapped.
     */
    private String labelId = "1";//标签
    /**
     * Keeps the main grid to one load-more request in flight; onLoadMore sets it, and
     * appendVideoList or a failure reply clears it.
     */
    private boolean isLoading = false;
    private LoadingMoreDialog2 loadingDialog;
    private String searchKeyword;
    private List<Map<String, Object>> searchTagData;
    /**
     * Text most recently typed; it is sent for suggestions and handed to SearchTagAdapter along
     * with the suggestion data.
     */
    private String lastSearchText;
    private ListView searchTagList;
    /**
     * The same guard for the search grid; the scroll listener sets it and showSearchVideos clears
     * it.
     */
    private boolean isLoadingMoreSearch = false;
    private LinearLayout searchTagsLayout;
    private BroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_newtask_video);
        // Extras are read first because findViews writes groupName into the title bar, and the
        // views must exist before listeners are bound to them.
        readIntentExtras();
        findViews();
        bindClickListeners();
        // Requests the first page of 18 albums with queryData true. Reply code 5 routes to
        // showVideoList, which builds the grid and header, so no grid adapter exists until this
        // reply lands.
        requestVideoList(pageNo, 18, currentType, null, null, null, null, true, 5, true);
        registerFinishReceiver();
    }

    //发布任务完成广播接收
    private void registerFinishReceiver() {
        // Lets a later screen close this one by broadcasting the finish action; it is unregistered
        // in onDestroy.
        finishReceiver = new FinishBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnelix.peiyinkuang.finish");
        registerReceiver(finishReceiver, filter);
    }


    //初始化界面
    private void setupVideoList() {
        // A page shorter than 18 means nothing more to fetch, so load-more is on only when the
        // page came back full; for example, 18 items enable it and 12 disable it.
        refreshLayout.setEnableLoadmore(videoList.size() >= 18 ? true : false);//是否启用上拉加载功能
        refreshLayout.setAutoLoadMore(videoList.size() >= 18 ? true : false);//是否自动加载更多

        // Recreated here; adapters the search popup adds only join this list if this method has
        // already run.
        adapters = new ArrayList<>();
        videoAdapter = new GroupNewTaskRVAdapter(GroupNewTaskActivity.this, videoList);
        adapters.add(videoAdapter);
        allVideoList.setHasFixedSize(true);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //头部占满一行
                if (videoAdapter.getItemViewType(position) == 111) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });

        // Any check change redraws the bottom strip and every counter from
        // TaskSelectVideoUtil.videoList.
        videoAdapter.setCheckListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(int position, boolean status) {
                refreshSelectedViews();
            }
        });

        videoAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                // Derives the item kind. An explicit type value wins; otherwise videoId makes it
                // "video", then setId makes it "set", else it is empty, which openVideoOrSet
                // treats as a video.
                List list = videoAdapter.getData();
                String videoUrl = ((Map) list.get(position)).containsKey("videoPath") ? ((Map) list.get(position)).get("videoPath").toString() : "";
                String type;
                if (((Map) list.get(position)).get("type") == null) {
                    if (((Map) list.get(position)).get("videoId") == null) {
                        if (((Map) list.get(position)).get("setId") == null) {
                            type = "";
                        } else {
                            type = "set";
                        }
                    } else {
                        type = "video";
                    }
                } else {
                    type = ((Map) list.get(position)).get("type").toString();
                }
                // id is preferred over setId, so an item carrying both opens the set named by id.
                String setId;
                if (((Map) list.get(position)).get("id") == null) {
                    if (((Map) list.get(position)).get("setId") == null) {
                        setId = "";
                    } else {
                        setId = ((Map) list.get(position)).get("setId").toString();
                    }
                } else {
                    setId = ((Map) list.get(position)).get("id").toString();
                }

                openVideoOrSet(type, videoUrl, setId);
            }
        });

        allVideoList.setLayoutManager(layoutManager);
        allVideoList.setAdapter(videoAdapter);
        // The picked-video strip is built with no list of its own; tapping any of its items opens
        // the selected-video popup.
        selectedAdapter = new GroupNewTaskSelectedVideoAdapter(GroupNewTaskActivity.this);
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(GroupNewTaskActivity.this, LinearLayoutManager.HORIZONTAL, false);
        selectedVideoList.setLayoutManager(selectedLayoutManager);
        selectedVideoList.setAdapter(selectedAdapter);
        adapters.add(selectedAdapter);
        //已选择adapter监听
        setSelectedAdapterListener(selectedAdapter);
    }


    private void bindClickListeners() {
        headLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        todoText.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        bottomSelectedLayout.setOnClickListener(this);
        // The strip as well as the bar opens the selected popup.
        selectedVideoList.setOnClickListener(this);//已选择监听

        //下拉刷新设置
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Skipped while a page is in flight. Otherwise pageNo is bumped first; a reply
                // with code 4 appends the page, and a failure rolls the bump back.
                if (!isLoading) {
                    isLoading = true;
                    pageNo++;
                    requestVideoList(pageNo, 18, currentType, labelId, null, null, null, true, 4, false);
                }
            }
        });
    }


    private void findViews() {
        headLayout = (RelativeLayout) findViewById(R.id.rl_layout_head);
        backButton = (ImageView) findViewById(R.id.iv_return);
        groupNameText = (TextView) findViewById(R.id.tv_group_name);
        titleText = (TextView) findViewById(R.id.tv_title);
        todoText = (TextView) findViewById(R.id.tv_todo);
        searchLayout = (LinearLayout) findViewById(R.id.ll_tosearch_video);
        bottomSelectedLayout = (LinearLayout) findViewById(R.id.ll_bottom_selected);
        allVideoList = (RecyclerView) findViewById(R.id.rv_select_video_all);
        selectCountText = (TextView) findViewById(R.id.tv_video_select_count);
        selectedVideoList = (RecyclerView) findViewById(R.id.rv_select_video);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);//是否启用浮动下拉视图
        refreshLayout.setOverScrollTopShow(false);//是否启用边缘回滚效果

        // Inflated without a parent because the adapter places it as its first row; its grids are
        // found here but filled only in showVideoList.
        headView = View.inflate(GroupNewTaskActivity.this, R.layout.item_head_task_more_video, null);
        specialGrid = headView.findViewById(R.id.gv_special);
        labelGrid = headView.findViewById(R.id.gv_label);
        typeGrid = headView.findViewById(R.id.gv_type);
        labelTitle = headView.findViewById(R.id.tv_label);

        // The main counter is registered first; the search popup adds its own later.
        countTextViews = new ArrayList<>();
        countTextViews.add(selectCountText);
        groupNameText.setText(groupName);
        titleText.setText("发布新任务");
        todoText.setText("下一步");
        todoText.setTextColor(getResources().getColor(R.color.gray_cf));
        // Counter format is picked count over 6, the same format updateSelectedCount writes.
        selectCountText.setText("(0/6)");

        //禁止刷新动画
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) allVideoList.getItemAnimator();
        simpleItemAnimator.setSupportsChangeAnimations(false);
    }


    private void readIntentExtras() {
        // Missing extras become empty strings, so later putExtra and setText calls never receive
        // null.
        groupId = getIntent().getStringExtra("groupId") == null ? "" : getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName") == null ? "" : getIntent().getStringExtra("groupName");
    }


    //显示视频列表
    private synchronized void showVideoList(String result) {
        ApiParams params = new ApiParams(result);
        // Only the first reply builds the grid, header and filter adapters; a later code-5 reply
        // while videoList is set does nothing.
        if (videoList == null) {
            videoList = params.getList() == null ? new ArrayList<Map<String, Object>>() : params.getList();
            setupVideoList();

            typeList = new ArrayList<>();
            labelList = new ArrayList<>();
            //判断是否显示标签
            if ("9".equals(typeId) || "6".equals(typeId)) {
                Map<String, Object> first = new HashMap<>();
                first.put("labelName", "全部");
                first.put("labelId", "");
                labelList.add(first);
                // A missing labelList in the reply becomes an empty list, which leaves only the
                // "全部" entry.
                List<Map<String, Object>> tagList = params.get("labelList") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) params.get("labelList");
                labelList.addAll(tagList);
                labelGrid.setVisibility(View.VISIBLE);
                labelTitle.setVisibility(View.VISIBLE);
            } else {
                labelGrid.setVisibility(View.GONE);
                labelTitle.setVisibility(View.GONE);
            }

            // A missing typeList leaves the type grid empty.
            List<Map<String, Object>> types = params.get("typeList") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) params.get("typeList");
            typeList.addAll(types);
            typeGridAdapter = new TypeSearchAdapter(GroupNewTaskActivity.this, typeList, "type");

            typeGrid.setAdapter(typeGridAdapter);
            typeGridAdapter.setMatchByTypeId(true);
            labelFilterAdapter = new TypeSearchAdapter(GroupNewTaskActivity.this, labelList, "label");
            labelGrid.setAdapter(labelFilterAdapter);

            // Two fixed tabs built locally instead of taken from the server: position 0 is albums
            // with typeId "set", position 1 is single videos with "video". Position 0 is
            // preselected to match currentType's default.
            typeTabList = new ArrayList<>();
            if (typeTabList.size() == 0) {
                for (int i = 0; i < 2; i++) {
                    Map<String, Object> map = new HashMap<>();
                    if (i == 0) {
                        map.put("typeName", "专辑");
                        map.put("typeId", "set");
                    } else {
                        map.put("typeName", "单个视频");
                        map.put("typeId", "video");
                    }
                    typeTabList.add(map);
                }
            }

            typeTabAdapter = new TypeSearchAdapter(GroupNewTaskActivity.this, typeTabList, "type");
            specialGrid.setAdapter(typeTabAdapter);
            typeTabAdapter.setSelectedPosition(0);

            // Switching tab restarts at page 1 with queryData false and code 3, which replaces the
            // grid without touching the labels.
            typeTabAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    typeTabAdapter.setSelectedPosition(position);
                    typeTabAdapter.notifyDataSetChanged();
                    if (typeTabList != null) {
                        Map map = typeTabList.get(position);
                        currentType = map.containsKey("typeId") ? map.get("typeId").toString() : "";
                        pageNo = 1;
                        isLoading = false;
                        requestVideoList(pageNo, 18, currentType, labelId, "", "", null, false, 3, true);
                    }
                }
            });

            // Choosing a type clears labelId, passes null for it and uses code 6, so
            // showFilteredVideos also rebuilds the label grid for the new type.
            typeGridAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    typeGridAdapter.setSelection(position, false);
                    typeGridAdapter.notifyDataSetChanged();

                    if (typeList != null) {
                        Map map = typeList.get(position);
                        typeId = map.get("typeId") != null ? map.get("typeId").toString() : "";
                        pageNo = 1;
                        labelId = "";
                        isLoading = false;
                        requestVideoList(pageNo, 18, currentType, null, "", "", null, true, 6, true);
                    }
                }
            });

            // The "全部" entry at position 0 sets labelId to empty, so the request carries no
            // labelId.
            labelFilterAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    labelFilterAdapter.setSelectedPosition(position);
                    labelFilterAdapter.notifyDataSetChanged();
                    Map map = labelList.get(position);
                    labelId = map.containsKey("labelId") ? map.get("labelId").toString() : "";
                    pageNo = 1;
                    isLoading = false;
                    requestVideoList(pageNo, 18, currentType, labelId, "", "", null, false, 3, true);
                }
            });
            // The header is attached only after all three grids are filled.
            videoAdapter.setHeader(headView);
            // Cleared so load-more pages after the first load carry no labelId.
            labelId = "";
        }

    }


    //上拉数据追加
    private void appendVideoList(String result) {
        List<Map<String, Object>> moreList;
        ApiParams params = new ApiParams(result);
        // A reply whose status is not the success value counts as a failed page.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            moreList = params.getList() == null ? new ArrayList<Map<String, Object>>() : params.getList();
            // An empty page keeps the current list and only tells the user there is no more.
            if (moreList.size() > 0) {
                if (videoAdapter != null) {
                    videoAdapter.addAll(moreList);
                }
            } else {
                ToastUtil.show(GroupNewTaskActivity.this, "没有更多数据了~");
            }
            // Load-more stays on only while pages come back full: a reply of 18 keeps it on, and a
            // reply of 5 turns it off.
            refreshLayout.setEnableLoadmore(moreList.size() >= 18 ? true : false);
            refreshLayout.setAutoLoadMore(moreList.size() >= 18 ? true : false);

        } else {
            ToastUtil.show(GroupNewTaskActivity.this, "分页加载失败~");
            // Rolls back the bump from onLoadMore, so the same page is requested next time.
            pageNo--;
        }
        // Cleared in every branch, so the next pull can fire.
        isLoading = false;
    }


    //分类筛选结果
    private void showFilteredVideos(String res) {
        // This local list shadows the field, so the videoList field is not updated here.
        List<Map<String, Object>> videoList;
        ApiParams param = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(param.getStatus())) {
            videoList = param.getList() == null ? new ArrayList<Map<String, Object>>() : param.getList();
            refreshLayout.setEnableLoadmore(videoList.size() >= 18 ? true : false);
            refreshLayout.setAutoLoadMore(videoList.size() >= 18 ? true : false);
            // An empty category returns early and leaves the previous videos and labels on screen.
            if (videoList.size() == 0) {
                ToastUtil.show(GroupNewTaskActivity.this, "该分类没有视频数据，试试别的分类吧~");
                return;
            } else {
                if (videoAdapter != null) {
                    videoAdapter.setmData(videoList);
                }
            }
            // Labels come from the reply only when typeId is "9"; for any other type the list is
            // empty and the label grid is hidden.
            List<Map<String, Object>> list = param.get("labelList") == null ? new ArrayList<Map<String, Object>>() : "9".equals(typeId) ? (List<Map<String, Object>>) param.get("labelList") : new ArrayList<Map<String, Object>>();
            if (list == null || list.size() == 0) {
                labelGrid.setVisibility(View.GONE);
                labelTitle.setVisibility(View.GONE);
            } else {
                labelGrid.setVisibility(View.VISIBLE);
                labelTitle.setVisibility(View.VISIBLE);
                // labelList is refilled in place rather than replaced, with "全部" first again, and
                // the adapter, built with this same object, is reset to position 0.
                labelList.clear();
                LogUtil.e("列表标签", list.toString());
                Map<String, Object> map = new HashMap<>();
                map.put("labelName", "全部");
                map.put("labelId", "");
                labelList.add(map);
                labelList.addAll(list);
                labelFilterAdapter.setSelectedPosition(0);
                labelFilterAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtil.show(GroupNewTaskActivity.this, "很遗憾，搜索出错了~");
        }
    }


    /**
     * Handles code 3 (a tab or label change): it replaces the grid like showFilteredVideos but
     * leaves the label grid as it is.
     */
    private void showCategoryVideos(String res) {
        List<Map<String, Object>> videoList;
        ApiParams param = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(param.getStatus())) {
            videoList = param.getList() == null ? new ArrayList<Map<String, Object>>() : param.getList();
            refreshLayout.setEnableLoadmore(videoList.size() >= 18 ? true : false);
            refreshLayout.setAutoLoadMore(videoList.size() >= 18 ? true : false);

            // An empty result keeps the old videos on screen.
            if (videoList.size() == 0) {
                ToastUtil.show(GroupNewTaskActivity.this, "该类别没有视频数据，试试别的标签吧~");
            } else {
                if (videoAdapter != null) {
                    videoAdapter.setmData(videoList);
                }
            }
        } else {
            ToastUtil.show(GroupNewTaskActivity.this, "很遗憾，搜索出错了~");
        }
    }


    /**
     * Handles code 7 (first search page, replace) and codes 8 or 2 (later pages, append) for the
     * popup's grid, and builds its adapter on the first non-empty fresh result.
     */
    private void showSearchVideos(String res, boolean isAppendData) {
        List<Map<String, Object>> videoList;
        ApiParams param = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(param.getStatus())) {
            videoList = param.getList() == null ? new ArrayList<Map<String, Object>>() : param.getList();
            // An empty page leaves the popup grid as it was and only shows a toast.
            if (videoList == null || videoList.size() == 0) {
                ToastUtil.show(this, R.string.no_data);
            } else {
                searchResultList.setVisibility(View.VISIBLE);
                if (isAppendData) {
                    if (searchResults != null) {
                        if (searchVideoAdapter != null) {
                            searchVideoAdapter.addAll(videoList);
                        }
                    }
                } else {
                    // The first non-empty search builds the adapter, its listeners, the grid
                    // layout and the paging scroll listener; later fresh searches only swap the
                    // data.
                    if (searchVideoAdapter == null) {
                        searchResults = videoList;
                        searchVideoAdapter = new GroupNewTaskRVAdapter(GroupNewTaskActivity.this, searchResults);

                        searchVideoAdapter.setCheckListener(new CheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(int position, boolean status) {
                                // Redraws both picked-video strips and every counter, then writes
                                // the popup's own counter explicitly.
                                searchSelectedAdapter.notifyDataSetChanged();
                                refreshSelectedViews();
                                popupSelectCountText.setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
                            }
                        });
                        searchVideoAdapter.setClickListener(new ItemClickListener() {
                            @Override
                            public void onClick(int position) {
                                List list = searchVideoAdapter.getData();
                                String videoUrl = ((Map) list.get(position)).containsKey("videoPath") ? ((Map) list.get(position)).get("videoPath").toString() : "";
                                String type;
                                // Same derivation as the main grid, except setId is checked before
                                // videoId, so an item with both and no type opens as a set here.
                                if (((Map) list.get(position)).get("type") == null) {
                                    if (((Map) list.get(position)).get("setId") == null) {
                                        if (((Map) list.get(position)).get("videoId") == null) {
                                            type = "";
                                        } else {
                                            type = "video";
                                        }
                                    } else {
                                        type = "set";
                                    }
                                } else {
                                    type = ((Map) list.get(position)).get("type").toString();
                                }
                                String setId;
                                if (((Map) list.get(position)).get("id") == null) {
                                    if (((Map) list.get(position)).get("setId") == null) {
                                        setId = "";
                                    } else {
                                        setId = ((Map) list.get(position)).get("setId").toString();
                                    }
                                } else {
                                    setId = ((Map) list.get(position)).get("id").toString();
                                }

                                openVideoOrSet(type, videoUrl, setId);
                            }
                        });
                        searchResultList.setHasFixedSize(true);
                        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
                        searchResultList.setLayoutManager(layoutManager);
                        searchResultList.setItemAnimator(new DefaultItemAnimator());
                        searchResultList.setAdapter(searchVideoAdapter);
                        // Registered so refreshAdapters and the selected popup also redraw this
                        // grid; skipped if the main grid has not been set up yet.
                        if (adapters != null) {
                            adapters.add(searchVideoAdapter);
                        }
                        // setOnScrollListener replaces the scroll listener set in bindSearchInput,
                        // so from here on scrolling pages the results instead of hiding the
                        // keyboard; touches still hide it.
                        addLoadMoreListener(searchResultList);
                    } else {
                        searchVideoAdapter.setmData(videoList);
                    }
                }
            }

        } else {
            ToastUtil.show(this, R.string.data_load_error);
            // Only a failed append rolls back the search page counter.
            if (isAppendData) searchPageNo--;
        }
        // Cleared on every reply handled here, so the next bottom scroll can request again.
        isLoadingMoreSearch = false;
    }


    /**
     * Plays the video for type "video" or an empty type and opens the set screen for "set"; any
     * other type does nothing.
     */
    private void openVideoOrSet(String type, String videoUrl, String id) {
        //类别为视频或为空时播放视频
        if ("video".equals(type) || "".equals(type)) {
            LogUtil.e("videoUrl", videoUrl);
            if (!TextUtils.isEmpty(videoUrl)) {
                // The "/Video" segment is removed from the path before it is passed on as a
                // network video.
                startActivity(MediaPlayerActivity.createIntent(GroupNewTaskActivity.this, videoUrl.replace("/Video", ""), "NETWORK_VIDEO", -1));
            } else {
                ToastUtil.show(GroupNewTaskActivity.this, "预览视频失败~");
            }
        }
        //当类别为合辑时打开合辑
        else if ("set".equals(type)) {
            startActivity(GroupTaskSearchShowSetActivity.createIntent(GroupNewTaskActivity.this, id, groupId, groupName));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_tosearch_video://搜索视频
                // The first tap only builds the popup; later taps dismiss the existing one. Either
                // way, it is then shown over the whole window.
                toggleSearchPopup();
                searchPopup.showAtLocation(todoText, Gravity.NO_GRAVITY, 0, 0);
                InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard as the popup opens.
                inputMethodManager.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.rv_select_video:
            case R.id.ll_bottom_selected:
                showSelectedPopup();
                break;
            case R.id.iv_return://返回
                finish();
                break;
            case R.id.rl_layout_head:
                if (allVideoList != null) {
                    // Jumping to row 1 first means the smooth scroll to the top covers a single
                    // row, however far down the list is.
                    allVideoList.scrollToPosition(1);
                    allVideoList.smoothScrollToPosition(0);
                }
                break;
            case R.id.tv_cancel_search:
                // Cancel closes the popup and empties the input and the search grid; the popup
                // object is kept for reuse, and clearing the text also hides the suggestions.
                if (searchPopup != null) {
                    searchPopup.dismiss();
                    searchInput.setText("");
                    if (searchVideoAdapter != null) {
                        searchVideoAdapter.clear();
                    }
                }
                break;
            case R.id.tv_todo://下一步
                // At least one pick is needed before the confirm screen opens.
                if (TaskSelectVideoUtil.videoList.size() > 0) {
                    startActivity(createIntent(GroupNewTaskActivity.this, groupId, groupName));
                } else {
                    ToastUtil.show(this, "请先选择视频~");
                }
                break;
        }
    }


    /**
     * Builds the intent for the confirm screen, not for this activity, carrying the same group
     * extras that readIntentExtras reads.
     */
    public static Intent createIntent(Context context, String groupId, String groupName) {
        Intent intent = new Intent(context, GroupNewTaskComfirmActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        return intent;
    }


    //已选择adapter监听
    private void setSelectedAdapterListener(GroupNewTaskSelectedVideoAdapter adapter) {
        // Used for both the main and the popup strip, so tapping any picked video opens the same
        // selected-video popup.
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                showSelectedPopup();
            }
        });
    }


    //展示已选择popWindow
    private void showSelectedPopup() {
        if (TaskSelectVideoUtil.videoList.size() == 0) {
            ToastUtil.show(this, "您还没选择有视频呢~");
        } else {
            PopUpWindowUtil.setBackgroundAlpha(this, 0.5f);
            PopUpWindowUtil.showSelectedVideoPopup(searchLayout, GroupNewTaskActivity.this, groupId, groupName, adapters, countTextViews, todoText);
        }
    }

    //刷新已选择adapter
    private void refreshSelectedViews() {
        // selectedAdapter exists once setupVideoList has run, which happens before any grid can
        // fire a check change.
        selectedAdapter.notifyDataSetChanged();
        if (searchSelectedAdapter != null) {
            searchSelectedAdapter.notifyDataSetChanged();
        }
        //更新已选择数量
        updateSelectedCount();
    }


    /**
     * Builds and posts one paged list request. what is the handler code that picks the reply's
     * parser; queryData true is sent as 0 and false as 1; null or empty optional filters are left
     * out.
     */
    private void requestVideoList(int pageno, int pagerows, String type, String labelId, String level, String order, String word, boolean queryData, int what, boolean needLoadingDialog) {
        if (needLoadingDialog) {
            showLoadingDialog();
        }
        try {
            ApiParams params = new ApiParams();
            params.putPageParam("pageno", pageno);
            params.putPageParam("pagerows", pagerows);
            params.put("type", type);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            if (queryData) {
                params.put("queryData", 0);
            } else {
                params.put("queryData", 1);
            }
            if (labelId != null && !"".equals(labelId)) {
                params.put("labelId", labelId);
            }
            if (typeId != null && !"".equals(typeId)) {
                params.put("typeId", typeId);
            }
            if (level != null && !"".equals(level)) {
                params.put("level", level);
            }
            if (order != null && !"".equals(order)) {
                params.put("order", order);
            }
            if (word != null && !"".equals(word)) {
                params.put("name", word);
            }
            // The reply is delivered to uiHandler with the given code and tagged with this
            // activity's request tag.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/search", uiHandler, what, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //搜索更多视频
    private void requestSearchPage(int pageNo) {
        // An empty keyword only shows a toast and sends nothing.
        if (searchKeyword.length() > 0) {
            showLoadingDialog();
            try {
                ApiParams params = new ApiParams();
                params.put("name", searchKeyword);
                params.putPageParam("pageno", pageNo);
                params.putPageParam("pagerows", 14);
                params.put("info", "0");
                params.put("currentTime", GlobalUtil.getCurrentTime());

                // Page 1 posts code 7 to replace the search grid; pages 2 and up post code 8 to
                // append. Search pages hold 14 items.
                if (pageNo < 2) {
                    HttpUtil.sendPostEncode(params.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/searchByName", uiHandler, 7, getRequestTag());
                } else {
                    HttpUtil.sendPostEncode(params.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/searchByName", uiHandler, 8, getRequestTag());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // When building the request fails no reply will come, so the dialog is closed
                // here.
                dismissLoadingDialog();
            }

        } else {
            ToastUtil.show(this, "不能为空~");
        }
    }


    //搜索建议
    private void requestSearchByName(String name) {
        // Suggestion query for the first 20 matches of the typed text, answered with code 9; no
        // loading dialog is shown for it.
        ApiParams params = new ApiParams();
        try {
            params.put("name", name);
            params.putPageParam("pageno", 1);
            params.putPageParam("pagerows", 20);
            params.put("currentTime", GlobalUtil.getCurrentTime());

            HttpUtil.sendPostEncode(params.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/searchByName", uiHandler, 9, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showLoadingDialog(){
        // The dialog is created once and reused, and show is skipped while it is already visible.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("正在玩命加载中...");
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    private void dismissLoadingDialog(){
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * 收起键盘
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Acts only when a view holds focus, because the window token comes from that view.
        if (manager != null && manager.isActive() && getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    //开启搜索视频popWindow
    private void toggleSearchPopup() {
        // Never shows the popup itself; the caller in onClick does that after this returns.
        if (searchPopup != null) {
            searchPopup.dismiss();
        } else {
            createSearchPopup();//创建搜索视频popWindow
        }
    }

    /**
     * Restores full window brightness whenever the search popup closes.
     */
    private class PopupDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            //pop消失后背景变亮
            PopUpWindowUtil.setBackgroundAlpha(GroupNewTaskActivity.this, 1f);
        }
    }

    private void createSearchPopup() {
        // 创建PopupWindow对象
        View popupContentView = LayoutInflater.from(this).inflate(R.layout.popuwind_search_video_task, null);
        searchInput = (EditText) popupContentView.findViewById(R.id.edt_search_input);
        cancelSearchText = (TextView) popupContentView.findViewById(R.id.tv_cancel_search);
        searchResultList = (RecyclerView) popupContentView.findViewById(R.id.rcv_search_video);
        searchTagList = (ListView) popupContentView.findViewById(R.id.lv_search_tag);
        searchTagsLayout = (LinearLayout) popupContentView.findViewById(R.id.ll_search_tags);
        // This local bottom bar belongs to the popup and shadows the field; its clicks reach
        // onClick with the same id and open the selected popup.
        LinearLayout bottomSelectedLayout = popupContentView.findViewById(R.id.ll_bottom_selected);
        popupSelectCountText = popupContentView.findViewById(R.id.tv_video_select_count);
        popupSelectedList = popupContentView.findViewById(R.id.rv_select_video);

        // Input listeners are bound before the adapters exist; they only use the views found
        // above.
        bindSearchInput();
        popupSelectCountText.setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
        bottomSelectedLayout.setOnClickListener(this);
        // The popup's counter joins countTextViews, so all counters update together.
        if (countTextViews != null) countTextViews.add(popupSelectCountText);
        searchSelectedAdapter = new GroupNewTaskSelectedVideoAdapter(GroupNewTaskActivity.this);
        // Joins adapters only when the main grid has already been set up.
        if (adapters != null) adapters.add(searchSelectedAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(GroupNewTaskActivity.this,
                LinearLayoutManager.HORIZONTAL, false);
        popupSelectedList.setLayoutManager(layoutManager);
        popupSelectedList.setAdapter(searchSelectedAdapter);
        setSelectedAdapterListener(searchSelectedAdapter);
        searchTagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion hides the list and searches for that suggestion's name from
                // page 1.
                searchTagsLayout.setVisibility(View.GONE);
                hideKeyboard();
                Map map = searchTagData.get(position);
                searchKeyword = map.containsKey("name") ? map.get("name").toString() : "";
                resetSearchAndRequest();
            }
        });

        // Full-screen and focusable so the input can take the keyboard; resize mode shrinks the
        // content when the keyboard opens.
        searchPopup = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        searchPopup.setFocusable(true);
        searchPopup.setAnimationStyle(R.style.dialog);
        searchPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        searchPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        searchPopup.setFocusable(true);
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // 设置弹出窗体的背景
        searchPopup.setBackgroundDrawable(dw);
        searchPopup.setOnDismissListener(new PopupDismissListener());
        searchInput.setFocusable(true);

    }


    private void bindSearchInput() {
        //设置软键盘搜索
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter starts a fresh search with the typed text; returning false lets the key
                // keep its normal handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    LogUtil.e("TAG", "次数");
                    searchTagsLayout.setVisibility(View.GONE);
                    searchKeyword = searchInput.getText().toString();
                    resetSearchAndRequest();
                }
                return false;
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes send and enter actions in the editor; the search itself
                // starts from the key listener above.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field hides the suggestions. Any other change hides the results,
                // shows the suggestion list and asks the server for matches of the new text, one
                // request per change.
                if (s.length() == 0) {
                    searchTagsLayout.setVisibility(View.GONE);
                } else {
                    searchTagsLayout.setVisibility(View.VISIBLE);
                    searchResultList.setVisibility(View.GONE);
                    lastSearchText = s.toString();
                    requestSearchByName(lastSearchText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancelSearchText.setOnClickListener(this);
        searchResultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after hiding the keyboard lets the list still scroll on the
                // touch.
                hideKeyboard();
                return false;
            }
        });

        searchResultList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Handles code 9; a failed or listless reply leaves the previous suggestions in place.
     */
    private void showSearchTags(String res) {
        LogUtil.e("提示结果:",res);
        ApiParams params = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            searchTagData = params.getList();
            if (searchTagData != null) {
                // The adapter is built on the first reply and given new data and text afterwards.
                if (searchTagAdapter == null) {
                    searchTagAdapter = new SearchTagAdapter(this, searchTagData, lastSearchText);
                    searchTagList.setAdapter(searchTagAdapter);
                } else {
                    searchTagAdapter.setData(searchTagData, lastSearchText);
                }
            }
        }
    }


    private void resetSearchAndRequest() {
        // Every new keyword restarts at page 1, which posts code 7 and so replaces the grid.
        searchPageNo = 1;
        requestSearchPage(searchPageNo);
        hideKeyboard();
        searchTagsLayout.setVisibility(View.GONE);
    }

    /**
     * Rewrites every registered counter, then colours the next button dark when at least one video
     * is picked and grey otherwise.
     */
    private void updateSelectedCount() {
        if (countTextViews != null) {
            for (int i = 0; i < countTextViews.size(); i++) {
                countTextViews.get(i).setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
            }
        }
        if (TaskSelectVideoUtil.videoList.size() > 0) {
            todoText.setTextColor(getResources().getColor(R.color.black_000832));
        } else {
            todoText.setTextColor(getResources().getColor(R.color.gray_cf));
        }
    }


    /**
     * Pages the search grid: when scrolling stops with the last item visible after a downward drag
     * and no page is pending, the next page is requested. For example, with 14 results, stopping
     * with position 13 in view asks for page 2.
     */
    private void addLoadMoreListener(RecyclerView recyclerView) {
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (newState == recyclerView.SCROLL_STATE_IDLE && recyclerView.getChildCount() > 0) {
                    int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = gridLayoutManager.getItemCount();
                    LogUtil.e("TAG", "总数：" + totalItemCount);
                    if (lastVisibleItemPosition == totalItemCount - 1 && scrolledDown && !isLoadingMoreSearch) {
                        isLoadingMoreSearch = true;
                        searchPageNo++;
                        requestSearchPage(searchPageNo);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Downward motion sets the flag, a dy of zero clears it, and upward motion leaves
                // it unchanged.
                if (dy > 0) {
                    scrolledDown = true;
                } else if (dy >= 0) {
                    scrolledDown = false;
                }
            }
        });
    }



    /**
     * 清除选择
     */
    private void refreshAdapters() {
        // Calls clearSelection on each grid adapter and redraws every adapter, then rewrites all
        // counters from the shared list.
        if (adapters != null) {
            for (int i = 0; i < adapters.size(); i++) {
                if (adapters.get(i) instanceof GroupNewTaskRVAdapter) {
                    ((GroupNewTaskRVAdapter) adapters.get(i)).clearSelection();
                }
                adapters.get(i).notifyDataSetChanged();
            }
        }
        if (countTextViews != null) {
            for (int i = 0; i < countTextViews.size(); i++) {
                countTextViews.get(i).setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back, so picks changed on the confirm or set screens
        // show up here.
        refreshAdapters();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared selection is cleared when this screen is destroyed, so the next task starts
        // with nothing picked.
        TaskSelectVideoUtil.removeList();
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
    }


    class FinishBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the finish action is acted on, and the close is handed to uiHandler as code 10.
            if("com.melnelix.peiyinkuang.finish".equals(intent.getAction())){
                Message msg = uiHandler.obtainMessage(10);
                msg.sendToTarget();
            }
        }
    }
}
