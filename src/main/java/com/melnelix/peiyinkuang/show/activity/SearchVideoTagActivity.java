/*
 * Shows a two-column grid of video search results under a header of filter grids: a type selector,
 * a label grid, and, for the joinIden type, a sex grid that takes the label grid's place. Each
 * filter tap updates searchType, labelId or sexId, resets pageNo to 1 and calls requestSearch,
 * which posts the query. The reply comes back through handler, which stops the spinners and passes
 * success bodies to handleSearchResponse. That method builds the label grid and RecyclerView setup
 * only on the first successful reply, then replaces rows on page 1 and appends rows on later
 * pages. Load-more at the list end increments pageNo, and failed later pages step it back.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.adapter.LabelAdapter;
import com.melnelix.peiyinkuang.show.adapter.SearchConditionAdapter;
import com.melnelix.peiyinkuang.show.adapter.SearchListRcvAdapter;
import com.melnelix.peiyinkuang.show.model.LabelEntity;
import com.melnelix.peiyinkuang.show.model.SearchConditionEntity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;

public class SearchVideoTagActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private SearchListRcvAdapter searchAdapter;
    /**
     * 1-based page of the latest request; load-more increments it and a failed later page
     * decrements it, so the next load-more asks for the same page again.
     */
    private int pageNo = 1;
    private View headerView;
    /**
     * These grids live inside headerView, which becomes the adapter's header row, so the filters
     * scroll with the results.
     */
    private GridView specialGrid, typeGrid, labelGrid, dubGrid;
    /**
     * After any tap, exactly one entry is selected, and that entry's special value is the current
     * searchType.
     */
    private ArrayList<SearchConditionEntity> conditions;
    private SearchConditionAdapter conditionAdapter;
    private TextView labelTextView, dubTextView;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * labels is built from the first successful reply; sexLabels is built lazily the first time
     * the joinIden filter is shown.
     */
    private List<LabelEntity> labels, sexLabels;
    private LabelAdapter labelAdapter, sexAdapter;
    /**
     * Decimal string of the chosen label id, or null for the all-labels entry; it is sent only
     * while sexFiltered is false.
     */
    private String labelId;
    private LinearLayout searchLayout;
    /**
     * Sent as the type parameter; readIntent and the type grid keep it to set, video or joinIden,
     * with set used when the intent gives another value or none.
     */
    private String searchType = "set";
    /**
     * True while joinIden is the type; it makes the request send sex instead of labelId and keeps
     * the label grid hidden.
     */
    private boolean sexFiltered;
    /**
     * Starts at 0, which matches the first sex entry (id 0) that starts selected.
     */
    private int sexId;

    private PageLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_video);
        readIntent();
        initViews();
        bindListeners();
        initConditions();
        initConditionGrid();
        if (sexFiltered)
            showJoinIdenFilter();
        // First request is page 1 with 30 rows and no keywords.
        requestSearch(pageNo, 30, searchType, null);
    }

    /**
     * An unrecognised or missing type leaves searchType at set; a missing LABEL_ID leaves labelId
     * null, so no label filter is sent.
     */
    private void readIntent() {
        Intent intent = getIntent();

        String type = intent.getStringExtra("type");
        if ("video".equals(type)) {
            searchType = "video";
        } else if ("set".equals(type)) {
            searchType = "set";
        }else if ("joinIden".equals(type)) {
            searchType = "joinIden";
            sexFiltered = true;
        }
        labelId = intent.getStringExtra("LABEL_ID");
    }

    /**
     * A PageLoadingView covers fl_parent until the first successful reply removes it. Pull-down
     * refresh is disabled, so only load-more fetches pages after the first.
     */
    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);

        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("搜索视频");
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableRefresh(false);
        initRefreshLayout(refreshLayout);
        // Inflated with no parent because it is handed to the adapter as its header on the first
        // successful reply.
        headerView = View.inflate(this, R.layout.layout_head_seach_video_item, null);
        specialGrid = headerView.findViewById(R.id.gv_special);
        typeGrid = headerView.findViewById(R.id.gv_type);
        labelGrid = headerView.findViewById(R.id.gv_label);
        dubGrid = headerView.findViewById(R.id.gv_dub);
        dubTextView = headerView.findViewById(R.id.tv_dub);
        labelTextView = headerView.findViewById(R.id.tv_label);
        searchLayout = headerView.findViewById(R.id.ll_search);

        titleTt.setOnClickListener(this);
    }

    private void bindListeners() {
        searchLayout.setOnClickListener(this);

        // Reload after an error restarts from page 1 with the current filters.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                pageNo = 1;
                requestSearch(pageNo, 30, searchType, null);
            }
        });
    }

    private void initConditionGrid() {
        conditionAdapter = new SearchConditionAdapter(this, conditions);
        specialGrid.setAdapter(conditionAdapter);
        conditionAdapter.setListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                selectCondition(position);
            }
        });
    }

    /**
     * Marks the tapped entry selected and clears the others. A tap on the entry that is already
     * selected returns at once, with no request and no adapter refresh. Example: with set
     * selected, tapping index 2 sets searchType to joinIden, shows the sex grid, and requests page
     * 1 with sex=sexId.
     */
    private void selectCondition(int position) {
        for (int i = 0; i < conditions.size(); i++) {
            if (i == position) {
                SearchConditionEntity conditionEntity = conditions.get(i);
                if (conditionEntity.isSelect())
                    return;
                conditionEntity.setSelect(true);
                searchType = conditionEntity.getSpecial();
                pageNo = 1;
                // joinIden swaps the label grid for the sex grid, and sexFiltered makes the next
                // request send sex.
                if (searchType.equals("joinIden")) {
                    showJoinIdenFilter();
                    sexFiltered = true;
                }
                else {
                    // Leaving joinIden hides the sex grid and brings back the label grid, so
                    // labelId is sent again if it is set.
                    sexFiltered = false;
                    if (dubTextView.getVisibility() == View.VISIBLE)
                       dubTextView.setVisibility(View.GONE);
                    if (dubGrid.getVisibility() == View.VISIBLE)
                        dubGrid.setVisibility(View.GONE);

                    labelTextView.setVisibility(View.VISIBLE);
                    labelGrid.setVisibility(View.VISIBLE);
                }
                // The dialog is dismissed by handler when any reply arrives.
                showLoadingDialog();
                requestSearch(pageNo, 30, searchType, null);

            } else {
                conditions.get(i).setSelect(false);
            }
        }
        // Reached only when the tap changed the selection; the loop keeps running after the tapped
        // index, so later entries are cleared too.
        if (conditionAdapter != null)
            conditionAdapter.setConditions(conditions);
    }

    /**
     * An entry id of -1 (the all-labels entry) sets labelId to null, which drops labelId from the
     * request. Example: tapping an entry with id 7 sets labelId to "7" and requests page 1.
     */
    private void selectLabel(int position) {

        for (int i = 0; i < labels.size(); i++) {
            if (i == position) {
                LabelEntity label = labels.get(i);
                if (label.isSelect())
                    return;
                label.setSelect(true);
                labelId = label.getLabelId() == -1 ? null : String.valueOf(label.getLabelId());
                pageNo = 1;
                showLoadingDialog();
                requestSearch(pageNo, 30, searchType, null);

            } else {
                labels.get(i).setSelect(false);
            }
        }
        if (labelAdapter != null)
            labelAdapter.notifyDataSetChanged();
    }

    /**
     * The tapped entry's id (0, 1 or 2 as built in initSexFilter) becomes sexId and is sent as
     * sex; a tap on the selected entry returns without a request.
     */
    private void selectSex(int position) {

        for (int i = 0; i < conditions.size(); i++) {
            if (i == position) {
                LabelEntity label = sexLabels.get(i);
                if (label.isSelect())
                    return;
                label.setSelect(true);
                sexId = label.getLabelId();
                pageNo = 1;
                showLoadingDialog();
                requestSearch(pageNo, 30, searchType, null);

            } else {
                sexLabels.get(i).setSelect(false);
            }
        }
        if (sexAdapter != null)
            sexAdapter.notifyDataSetChanged();
    }


    /**显示合配素材的筛选框*/
    private void showJoinIdenFilter(){
        // initSexFilter builds the grid only once, so later calls here only switch which grid is
        // visible.
        initSexFilter();
        dubTextView.setVisibility(View.VISIBLE);
        dubGrid.setVisibility(View.VISIBLE);
        labelTextView.setVisibility(View.GONE);
        labelGrid.setVisibility(View.GONE);
    }

    /**
     * Builds the three type entries in the fixed order set, video, joinIden, preselecting the one
     * equal to searchType; readIntent leaves searchType as one of these three, so one entry always
     * starts selected.
     */
    private void initConditions() {
        conditions = new ArrayList<>();
        if ("video".equals(searchType)) {
            conditions.add(new SearchConditionEntity("专辑", "set", "", "", "", "", false));
            conditions.add(new SearchConditionEntity("单个视频", "video", "", "", "", "", true));
            conditions.add(new SearchConditionEntity("合配素材", "joinIden", "", "", "", "", false));
        } else if ("set".equals(searchType)) {
            conditions.add(new SearchConditionEntity("专辑", "set", "", "", "", "", true));
            conditions.add(new SearchConditionEntity("单个视频", "video", "", "", "", "", false));
            conditions.add(new SearchConditionEntity("合配素材", "joinIden", "", "", "", "", false));
        } else if ("joinIden".equals(searchType)) {
            conditions.add(new SearchConditionEntity("专辑", "set", "", "", "", "", false));
            conditions.add(new SearchConditionEntity("单个视频", "video", "", "", "", "", false));
            conditions.add(new SearchConditionEntity("合配素材", "joinIden", "", "", "", "", true));
        }
    }

    /**
     * The null check creates the list, adapter and listener once; the first entry starts selected
     * to match sexId's default of 0.
     */
    private void initSexFilter(){
        if (sexLabels == null) {
            sexLabels = new ArrayList<>();
            sexLabels.add(new LabelEntity("合配素材", 2, "不限", 0, true));
            sexLabels.add(new LabelEntity("合配素材", 2, "男", 1, false));
            sexLabels.add(new LabelEntity("合配素材", 2, "女", 2, false));

            sexAdapter = new LabelAdapter(this, sexLabels);
            dubGrid.setAdapter(sexAdapter);
            sexAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    selectSex(position);
                }
            });
        }
    }

    /**
     * Any status other than success shows the load error on the overlay, if it still exists, and
     * steps a later page back.
     */
    private void handleSearchResponse(String content) {
        ApiParams apiParams = new ApiParams(content);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {

            // The overlay is removed on the first success, and loadingView becomes null from then
            // on.
            removeLoadingView();
            List showListEntities = apiParams.getList();
            // An empty result only shows a toast and does not return, so on page 1 the empty list
            // still replaces the rows shown.
            if (showListEntities == null || showListEntities.isEmpty()) {
                ToastUtil.show(this, "暂无有关视频");
            }
            // A full page of 30 suggests more rows: 30 rows enable auto load-more, while 12 rows
            // disable it.
            if (refreshLayout != null && showListEntities != null) {
                refreshLayout.setEnableLoadmore(showListEntities.size() >= 30);
                refreshLayout.setAutoLoadMore(showListEntities.size() >= 30);
            }
            // searchAdapter is still null only on the first successful reply, so the label grid
            // comes from that reply's labelList and later labelLists are ignored.
            if (searchAdapter == null) {
                labels = new ArrayList<>();
                LabelEntity allLabel = new LabelEntity();
                allLabel.setLabelName("全部");
                allLabel.setLabelId(-1);
                allLabel.setSelect(TextUtils.isEmpty(labelId));
                labels.add(allLabel);
                // Serialising the untyped list back to JSON lets Gson rebuild it as LabelEntity
                // objects; a missing labelList becomes an empty array.
                String labelListStr = JsonUtil.toJson(apiParams.get("labelList") == null ? new ArrayList() : (List) apiParams.get("labelList"));
                Gson gson = new Gson();
                labels.addAll(gson.fromJson(labelListStr, new TypeToken<List<LabelEntity>>() {
                }.getType()));
                //标记是否选中了，没有则选中【全部】
                boolean hasSelect = false;
                // labelId must be a decimal integer here, since Integer.parseInt throws otherwise.
                // Example: LABEL_ID "5" selects the entry with id 5; if no entry matches, the
                // all-labels entry at index 0 is selected below.
                if (!TextUtils.isEmpty(labelId)) {
                    int labelSize = labels.size();
                    for (int i = 0; i < labelSize; i++) {
                        if (labels.get(i).getLabelId() == Integer.parseInt(labelId)) {
                            labels.get(i).setSelect(true);
                            hasSelect = true;
                            break;
                        }
                    }
                }
                if (!hasSelect && labels.size() > 0) {
                    labels.get(0).setSelect(true);
                }
                // Under joinIden the label grid stays hidden, because the sex grid occupies the
                // header.
                labelGrid.setVisibility(sexFiltered ? View.GONE : View.VISIBLE);
                labelTextView.setVisibility(sexFiltered ? View.GONE : View.VISIBLE);
                labelAdapter = new LabelAdapter(this, labels);
                labelAdapter.setListener(position -> selectLabel(position));
                labelGrid.setAdapter(labelAdapter);
            }

            // Page 1 replaces the rows and later pages append them; a later page that arrives
            // before any adapter exists is dropped.
            if (pageNo == 1) {
                if (searchAdapter == null) {
                    // The first page creates the adapter, the grid layout, the spacing and the
                    // load-more listener once; later page-1 replies reuse them.
                    searchAdapter = new SearchListRcvAdapter(this, showListEntities, searchType);
                    searchAdapter.setHeader(headerView);
                    recyclerView.setHasFixedSize(true);
                    GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
                    // The header row spans both columns, and every result takes one column.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (searchAdapter.getItemViewType(position) == RcvBaseAdapter.getHeaderType()) {
                                return 2; //header占用两个格子
                            } else {
                                return 1;
                            }
                        }
                    });
                    recyclerView.setLayoutManager(layoutManager);
                    // 14dp gaps, also drawn before the first column, after the last column and
                    // after the last row.
                    GridItemDecoration gridItemDecoration = new GridItemDecoration(DensityUtil.dip2px(this, 14f));
                    gridItemDecoration.drawFirstColBefore(true);
                    gridItemDecoration.drawLastColAfter(true);
                    gridItemDecoration.drawLastRowAfter(true);
                    recyclerView.addItemDecoration(gridItemDecoration);

                    recyclerView.setAdapter(searchAdapter);
                    // Load-more increments pageNo before requesting, and the failure paths undo
                    // that step.
                    refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
                        @Override
                        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                            super.onLoadMore(refreshLayout);
                            pageNo++;
                            requestSearch(pageNo, 30, searchType, null);
                        }
                    });
                } else {
                    // The adapter receives the current type so rows of the newly chosen type are
                    // displayed as that type.
                    searchAdapter.setListType(searchType);
                    searchAdapter.setmData(showListEntities);
                }
            } else {
                if (searchAdapter != null) {
                    searchAdapter.setListType(searchType);
                    searchAdapter.addAll(showListEntities);
                }
            }
            if (searchAdapter != null && showListEntities != null) {
                // A page shorter than 30 rows shows the bottom view marking the end of the list.
                searchAdapter.showBottomView(showListEntities.size() < 30);
            }
        } else {
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
            if (pageNo > 1)
                pageNo--;
        }
    }

    /**
     * Setting loadingView to null makes later calls do nothing, including the one from onDestroy.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * queryData depends on the pageNo field, not the parameter: 0 on the first page and 1 after
     * it. sex takes priority over labelId, so the two are never sent together. Every call in this
     * class passes null keyWords, so name is never sent. An exception while building the request
     * is printed and the dialog is closed.
     */
    private void requestSearch(int pageNo, int pageRows, String type, String keyWords) {
        try {
            ApiParams params = new ApiParams();
            params.putPageParam("pageno", pageNo);
            params.putPageParam("pagerows", pageRows);
            params.put("type", type);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            if (keyWords != null && !"".equals(keyWords)) {
                params.put("name", keyWords);
            }
            if (this.pageNo == 1)
                params.put("queryData", 0);
            else
                params.put("queryData", 1);
            if (sexFiltered)
                params.put("sex", sexId);
            else if (!TextUtils.isEmpty(labelId))
                params.put("labelId", labelId);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/search", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Each reply first ends the refresh and load-more spinners and closes the dialog. what 1
     * carries the response body, 0 is a network error, and -1 passes the failure code in arg1 to
     * NetRequestFailManager along with the overlay, which may already be null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    handleSearchResponse(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.show(SearchVideoTagActivity.this, R.string.network_error);
                    if (pageNo > 1)
                        pageNo--;
                    break;
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    if (pageNo > 1)
                        pageNo--;
                    break;
            }
        }
    };

    /**
     * Tapping the title scrolls back to the header; tapping the search bar opens
     * SearchVideoActivity with 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleTt:
                recyclerView.scrollToPosition(0);
                break;
            case R.id.ll_search:
                startActivity(SearchVideoActivity.newIntent(this, 0));
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is created once and reused, and it is shown only if it is not already visible, so
     * repeated taps do not stack dialogs.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("素材搜索中...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Removes the overlay if no successful reply ever arrived.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeLoadingView();
    }
}
