/*
 * Shows paged search results in a two-column grid, with filter controls for the search mode
 * ("set", "video" or "joinIden"), the category, the label and, in "joinIden" mode only, a sex
 * filter. Each filter appears both as a grid in the list header and as a drop-down popup in the
 * tag bar. Every request goes through requestSearch with a loadType of 1 to 4, and
 * messageHandler's cases of the same numbers send the response to handleFirstPage,
 * handleLabelsResponse, handleSearchResponse or handleLoadMoreResponse. The select methods change
 * shared state (pageNo, searchType, typeId, labelId, sexId and the entries' selected flags) before
 * each request, and the handlers read it. onCreate must run readIntent and initSpecialFilters
 * before the first request, and the grid adapters and load-more listener exist only after the
 * first page succeeds.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.show.adapter.LabelAdapter;
import com.melnelix.peiyinkuang.show.adapter.SearchConditionAdapter;
import com.melnelix.peiyinkuang.show.adapter.SearchLabelAdapter;
import com.melnelix.peiyinkuang.show.adapter.SearchListRcvAdapter;
import com.melnelix.peiyinkuang.show.model.LabelEntity;
import com.melnelix.peiyinkuang.show.model.SearchConditionEntity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridViewUtility;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;

public class SearchVideoTagActivity2 extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Built while the activity is constructed, so it runs on the main thread and its cases update
     * views directly; case 0 is the shared failure path for every loadType.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://网络错误
                    // After a first page has succeeded, removeLoadingView has set loadingView to
                    // null, so this case receives null from then on.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0://请求失败
                    if (null != refreshLayout) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    dismissSearchDialog();
                    ToastUtil.show(SearchVideoTagActivity2.this, R.string.network_error);
                    // onLoadMore raises pageNo before it sends, so a failed page is rolled back
                    // and the next scroll asks for it again: page 3 fails, pageNo returns to 2,
                    // and the next load-more requests 3. The guard keeps pageNo at 1 or more when
                    // a first-page request fails.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    break;
                case 1://加载视频类型结果 首次打开时
                    handleFirstPage(msg.obj.toString());
                    break;
                case 2://加载视频分类结果
                    dismissSearchDialog();
                    handleLabelsResponse(msg.obj.toString());
                    break;
                case 3://按条件搜索
                    dismissSearchDialog();
                    handleSearchResponse(msg.obj.toString());
                    break;
                case 4://继续加载更多
                    //加载数据完毕
                    if (null != refreshLayout) {
                        refreshLayout.finishLoadmore();
                    }
                    //处理加载更多结果
                    if (pageNo > 1) {
                        handleLoadMoreResponse(msg.obj.toString());
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Inflated once and set as the result adapter's header at position 0. Because of this,
     * scrollToPosition(1) jumps to the first result, and the scroll listener hides the tag bar
     * while position 0 is the first one visible.
     */
    private View headerView;
    /**
     * True while the two removed categories are out of typeList. requestSearch then sends "sex"
     * instead of "labelId".
     */
    private boolean joinIdenMode;
    private RecyclerView recyclerView;
    private SearchListRcvAdapter resultAdapter;

    /**
     * One-based page index that each selection resets to 1. showResults replaces the data on page
     * 1 and appends on later pages.
     */
    private int pageNo = 1;
    private ArrayList<SearchConditionEntity> specialList;//选择条件专辑、单个视频、合配素材列表
    private List<LabelEntity> typeList;//分类列表
    private List<LabelEntity> labelList;//筛选列表
    private List<LabelEntity> sexList;
    /**
     * String form of the selected category id. readIntent overwrites the default with the intent
     * extra, which may be null. Only ids "9" and "6" make the handlers read a label list.
     */
    private String typeId = "1";//分类id
    /**
     * Null or "" means no label filter, and requestSearch then leaves the parameter out.
     */
    private String labelId;//筛选id,可为空
    private String level = "";
    private String order = "";
    private String searchType = "video";
    private String typeName = "";
    private String labelName = "";
    private String specialName = "";
    /**
     * Label id of the chosen sex entry (0, 1 or 2 in setupSexGrid). It is sent only in joinIden
     * mode, and its default of 0 matches the preselected first entry.
     */
    private int sexId;


    private SearchConditionAdapter specialAdapter;
    private LabelAdapter typeAdapter;
    private LabelAdapter labelAdapter;
    private LabelAdapter dubAdapter;

    private GridView gvType;
    private GridView gvLabel;
    private GridView gvSpecial;
    private GridView gvDub;

    private TwinklingRefreshLayout refreshLayout;
    private LinearLayout llTag;
    private PageLoadingView loadingView;
    private TextView tvDubSpecial;
    private FrameLayout flDubSpecial;
    private TextView tvDubType;
    private FrameLayout flDubType;
    private TextView tvLabel;
    private TextView tvDubSex;
    private FrameLayout flDubSex;
    private TextView tvDub;
    private PopupWindow specialPopup;
    private PopupWindow typePopup;
    private PopupWindow sexPopup;
    private LoadingMoreDialog2 loadingDialog;
    private SearchLabelAdapter specialPopupAdapter;
    private SearchLabelAdapter sexPopupAdapter;
    private LinearLayout llSearch;
    /**
     * Set to true by the popup click listeners and to false by the grid listeners. When it is
     * true, the response handlers scroll to position 1 so the new results show below the header.
     */
    private boolean fromPopup;
    /**
     * The category entries taken out of typeList in joinIden mode. They are kept here so they can
     * be put back when another mode is chosen.
     */
    private LabelEntity englishLabel;
    private LabelEntity songLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_video2);
        readIntent();
        initViews();
        bindListeners();
        //设置选项列表
        initSpecialFilters();
        // Runs after readIntent and initSpecialFilters because it relies on searchType and typeId.
        // The first request sends the labelId read from the intent.
        requestSearch(pageNo, searchType, typeId, labelId, level, order, null, true, 1);
    }

    /**
     * Any type other than the three known values leaves searchType at its default "video", so
     * initSpecialFilters always gets a value it handles. For "joinIden" the typeId extra is
     * replaced by "4".
     */
    private void readIntent() {
        Intent intent = getIntent();
        typeId = intent.getStringExtra("typeId");
        String type = intent.getStringExtra("type");
        if ("video".equals(type)) {
            searchType = "video";
        } else if ("set".equals(type)) {
            searchType = "set";
        } else if ("joinIden".equals(type)) {
            searchType = "joinIden";
            typeId = "4";
        }
        labelId = intent.getStringExtra("labelId");
    }

    /**
     * The loading view covers fl_parent until the first page succeeds. Pull-to-refresh is turned
     * off, so the refresh layout is used only for load-more.
     */
    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout fl_parent = (FrameLayout) findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);
        TextView tv_header = (TextView) findViewById(R.id.titleTt);
        tv_header.setText("搜索视频");
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableRefresh(false);
        initRefreshLayout(refreshLayout);
        llTag = (LinearLayout) findViewById(R.id.ll_tag);
        tvDubType = (TextView) findViewById(R.id.tv_dub_type);
        flDubType = (FrameLayout) findViewById(R.id.fl_dub_type);
        tvDubSex = (TextView) findViewById(R.id.tv_dub_sex);
        flDubSex = (FrameLayout) findViewById(R.id.fl_dub_sex);
        tvDubSpecial = (TextView) findViewById(R.id.tv_dub_special);
        flDubSpecial = (FrameLayout) findViewById(R.id.fl_dub_special);
        headerView = View.inflate(this, R.layout.layout_head_seach_video_item, null);
        gvSpecial = (GridView) headerView.findViewById(R.id.gv_special);
        gvType = (GridView) headerView.findViewById(R.id.gv_type);
        gvLabel = (GridView) headerView.findViewById(R.id.gv_label);
        gvDub = (GridView) headerView.findViewById(R.id.gv_dub);
        tvLabel = (TextView) headerView.findViewById(R.id.tv_label);
        tvDub = (TextView) headerView.findViewById(R.id.tv_dub);
        llSearch = (LinearLayout) headerView.findViewById(R.id.ll_search);
        // Tapping the title scrolls to position 1, the first item after the filter header.
        tv_header.setOnClickListener(this);
    }

    private void bindListeners() {
        llSearch.setOnClickListener(this);
        flDubSpecial.setOnClickListener(this);
        flDubType.setOnClickListener(this);
        flDubSex.setOnClickListener(this);
        // Retrying from the loading view repeats the first-page request with loadType 1, so
        // handleFirstPage rebuilds every filter list.
        loadingView.setOnReLoadClickListener(() -> {
            pageNo = 1;
            requestSearch(pageNo, searchType, typeId, labelId, level, order, null, true, 1);
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // The layout manager is only set in showResults, so before the first page it is
                // null. Once set it is always the GridLayoutManager created there, which makes the
                // cast hold.
                if (layoutManager != null) {
                    int scrollY = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    // While the header with its inline filter grids is the first visible item, the
                    // tag bar would repeat the same filters, so it is hidden. hideTagBar and
                    // showTagBar check the current visibility, so the fade runs only when the
                    // state actually changes.
                    if (scrollY == 0) {
                        hideTagBar();
                    } else {
                        showTagBar();
                    }
                }
            }
        });
    }

    /**
     * Called once, from handleFirstPage, after typeList and labelList have been parsed. typeId
     * must be numeric here, because each entry's int id is compared with Integer.parseInt(typeId).
     */
    private void setupFilterAdapters() {
        if (null == typeList) {
            typeList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(typeId)) {
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).getTypeId() == Integer.parseInt(typeId)) {
                    LabelEntity label = typeList.get(i);
                    label.setSelect(true);
                    typeName = label.getTypeName();
                }
            }
        }

        // Index 0 is the "全部" entry that handleFirstPage put first, so on a first load "no label"
        // is shown as selected.
        if (null != labelList && labelList.size() > 0) {
            labelList.get(0).setSelect(true);
            labelName = labelList.get(0).getLabelName();
        }

        //初始化分类类型
        typeAdapter = new LabelAdapter(this, typeList);
        gvType.setAdapter(typeAdapter);
        GridViewUtility.setGridViewHeightBasedOnChildren(gvType, 3);
        typeAdapter.setListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                selectType(position);
            }
        });
        //初始化小标签列表
        labelAdapter = new LabelAdapter(this, labelList);
        gvLabel.setAdapter(labelAdapter);
        GridViewUtility.setGridViewHeightBasedOnChildren(gvLabel, 3);
        labelAdapter.setListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                fromPopup = false;
                selectLabel(position);
            }
        });
        specialAdapter = new SearchConditionAdapter(this, specialList);
        gvSpecial.setAdapter(specialAdapter);
        specialAdapter.setListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                fromPopup = false;
                selectSpecial(position);
            }
        });

        refreshFilterTexts();
    }

    //选择条件，专辑、单个视频、合配素材
    private void selectSpecial(int position) {
        for (int i = 0; i < specialList.size(); i++) {
            if (i == position) {
                SearchConditionEntity entity = specialList.get(i);
                if (entity.isSelect()) {
                    return;//点击已选中项不做任何处理
                } else {
                    entity.setSelect(true);
                }
                specialName = entity.getSpecialName();
                searchType = entity.getSpecial();
                pageNo = 1;
                //选择了合配物料时
                if (searchType.equals("joinIden")) {
                    for (int j = 0; j < typeList.size(); j++) {
                        LabelEntity typeEntity = typeList.get(j);
                        if ("少儿英语".equals(typeEntity.getTypeName())) {
                            englishLabel = typeEntity;
                        } else if ("歌曲翻唱".equals(typeEntity.getTypeName())) {
                            songLabel = typeEntity;
                        } else if ("奇趣动漫".equals(typeEntity.getTypeName())) {
                            if (typeEntity.isSelect()) {
                                break;
                            }
                            typeEntity.setSelect(true);
                            typeName = typeEntity.getTypeName();
                            typeId = String.valueOf(typeEntity.getTypeId());
                            pageNo = 1;
                            labelId = "";
                            refreshFilterTexts();
                        } else {
                            typeList.get(j).setSelect(false);
                        }
                    }
                    // The removals run after the index loop, because removing elements while
                    // iterating by index would skip the element that follows each one.
                    typeList.remove(englishLabel);
                    typeList.remove(songLabel);
                    if (null != typeAdapter) {
                        typeAdapter.notifyDataSetChanged();
                    }
                    enterJoinIdenMode();
                    joinIdenMode = true;
                } else {//从合配物料切换到专辑或视频
                    // Leaving joinIden mode puts both saved entries back at index 0. English is
                    // inserted first and song second, so the list starts with song, then English.
                    // Label controls reappear only for categories "9" and "6".
                    if (joinIdenMode) {
                        if (null != englishLabel) {
                            englishLabel.setSelect(false);
                            typeList.add(0, englishLabel);
                        }
                        if (null != songLabel) {
                            songLabel.setSelect(false);
                            typeList.add(0, songLabel);
                        }
                        if (null != typeAdapter) {
                            typeAdapter.notifyDataSetChanged();
                        }
                    }
                    joinIdenMode = false;
                    if (tvDub.getVisibility() == View.VISIBLE) {
                        tvDub.setVisibility(View.GONE);
                    }
                    if (gvDub.getVisibility() == View.VISIBLE) {
                        gvDub.setVisibility(View.GONE);
                    }
                    if (tvLabel.getVisibility() == View.GONE && ("9".equals(typeId) || "6".equals(typeId))) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }
                    if (gvLabel.getVisibility() == View.GONE && ("9".equals(typeId) || "6".equals(typeId))) {
                        gvLabel.setVisibility(View.VISIBLE);
                    }
                    if (flDubSex.getVisibility() == View.GONE && ("9".equals(typeId) || "6".equals(typeId))) {
                        flDubSex.setVisibility(View.VISIBLE);
                    }
                }
                // Sends with isTypeChange false (queryData 1) and loadType 3, so
                // handleSearchResponse refreshes only the results and the filter lists stay as
                // they are.
                showSearchDialog();
                requestSearch(pageNo, searchType, typeId, labelId, level, order, null, false, 3);
                refreshFilterTexts();
            } else {
                specialList.get(i).setSelect(false);
            }
        }

        if (null != specialAdapter) {
            specialAdapter.setConditions(specialList);
        }
    }

    //选择分类
    private void selectType(int position) {
        for (int i = 0; i < typeList.size(); i++) {
            if (i == position) {
                LabelEntity entity = typeList.get(i);
                if (entity.isSelect()) {
                    return;//点击已选中项不做任何处理
                } else {
                    entity.setSelect(true);
                }
                typeName = entity.getTypeName();
                typeId = String.valueOf(entity.getTypeId());
                pageNo = 1;
                labelId = "";
                showSearchDialog();
                requestSearch(pageNo, searchType, typeId, null, "", "", null, true, 2);
                refreshFilterTexts();
            } else {
                typeList.get(i).setSelect(false);
            }
        }
        if (null != typeAdapter) {
            typeAdapter.notifyDataSetChanged();
        }
    }

    //选择筛选条件
    private void selectLabel(int position) {
        for (int i = 0; i < labelList.size(); i++) {
            if (i == position) {
                LabelEntity entity = labelList.get(i);
                if (entity.isSelect()) {
                    return;
                } else {
                    entity.setSelect(true);
                }
                labelName = entity.getLabelName();
                // The prepended "全部" entry has id -1, and it maps to null so that no label filter
                // is sent.
                labelId = entity.getLabelId() == -1 ? null : String.valueOf(entity.getLabelId());
                pageNo = 1;
                showSearchDialog();
                requestSearch(pageNo, searchType, typeId, labelId, level, order, null, false, 3);
                refreshFilterTexts();
            } else {
                labelList.get(i).setSelect(false);
            }
        }

        if (null != labelAdapter) {
            labelAdapter.notifyDataSetChanged();
        }
    }

    //性别
    private void selectSex(int position) {
        for (int i = 0; i < specialList.size(); i++) {
            if (i == position) {
                LabelEntity entity = sexList.get(i);
                if (entity.isSelect()) {
                    return;//点击已选中项不做任何处理
                } else {
                    entity.setSelect(true);
                }
                sexId = entity.getLabelId();
                labelName = entity.getLabelName();
                pageNo = 1;
                showSearchDialog();
                requestSearch(pageNo, searchType, typeId, labelId, level, order, null, false, 3);
                refreshFilterTexts();
            } else {
                sexList.get(i).setSelect(false);
            }
        }
        if (null != dubAdapter) {
            dubAdapter.notifyDataSetChanged();
        }
    }

    //显示性别筛选
    private void enterJoinIdenMode() {
        setupSexGrid();
        tvDub.setVisibility(View.VISIBLE);
        gvDub.setVisibility(View.VISIBLE);
        //合配素材时隐藏小标签
        tvLabel.setVisibility(View.GONE);
        gvLabel.setVisibility(View.GONE);
    }

    /**
     * Copies the current mode, category and label or sex names into the three tag-bar drop-downs.
     * Every select method calls this after changing those names.
     */
    private void refreshFilterTexts() {
        //更新及显示下拉框选中的内容
        tvDubSpecial.setText(specialName);
        tvDubType.setText(typeName);
        tvDubSex.setText(labelName);
    }

    /**
     * Runs after handleLabelsResponse has put "全部" at index 0, so get(0) always exists here. A new
     * adapter is made each time, because labelList is a new list object after parsing.
     */
    private void setupLabelGrid() {
        //默认选中全部内容
        labelList.get(0).setSelect(true);
        labelName = labelList.get(0).getLabelName();
        refreshFilterTexts();
        labelAdapter = new LabelAdapter(this, labelList);
        gvLabel.setAdapter(labelAdapter);
        GridViewUtility.setGridViewHeightBasedOnChildren(gvLabel, 3);
        labelAdapter.setListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                fromPopup = false;
                selectLabel(position);
            }
        });
    }

    /**
     * Always builds the same three entries and selects the one matching searchType, which
     * readIntent limits to these three values. specialName is the label shown in the tag bar.
     */
    private void initSpecialFilters() {
        specialList = new ArrayList<>();
        if ("video".equals(searchType)) {
            specialList.add(new SearchConditionEntity("专辑", "set", "", "", "", "", false));
            specialList.add(new SearchConditionEntity("单个视频", "video", "", "", "", "", true));
            specialList.add(new SearchConditionEntity("合配素材", "joinIden", "", "", "", "", false));
            specialName = "视频";
        } else if ("set".equals(searchType)) {
            specialList.add(new SearchConditionEntity("专辑", "set", "", "", "", "", true));
            specialList.add(new SearchConditionEntity("单个视频", "video", "", "", "", "", false));
            specialList.add(new SearchConditionEntity("合配素材", "joinIden", "", "", "", "", false));
            specialName = "专辑";
        } else if ("joinIden".equals(searchType)) {
            specialList.add(new SearchConditionEntity("专辑", "set", "", "", "", "", false));
            specialList.add(new SearchConditionEntity("单个视频", "video", "", "", "", "", false));
            specialList.add(new SearchConditionEntity("合配素材", "joinIden", "", "", "", "", true));
            specialName = "合配素材";
        }
    }

    /**
     * The list and adapter are built only once, so leaving and re-entering joinIden mode keeps the
     * earlier sex choice and sexId.
     */
    private void setupSexGrid() {
        if (sexList == null) {
            sexList = new ArrayList<>();
            sexList.add(new LabelEntity("合配素材", 2, "不限", 0, true));
            sexList.add(new LabelEntity("合配素材", 2, "男", 1, false));
            sexList.add(new LabelEntity("合配素材", 2, "女", 2, false));
            dubAdapter = new LabelAdapter(this, sexList);
            gvDub.setAdapter(dubAdapter);
            dubAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    fromPopup = false;
                    selectSex(position);
                }
            });
        }
    }

    /**
     * The first successful page builds the adapter, the layout manager, the item decoration and
     * the load-more listener. Later page-1 results only swap in new data and list type. Adding the
     * decoration only once stops the spacing from piling up.
     */
    private void showResults(List resultList) {
        if (pageNo == 1) {
            if (null == resultAdapter) {
                resultAdapter = new SearchListRcvAdapter(this, resultList, searchType);
                resultAdapter.setHeader(headerView);
                recyclerView.setHasFixedSize(true);
                GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
                // Two spans per row, with the header taking both spans so it spreads across the
                // full width above the two-column results.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (resultAdapter.getItemViewType(position) == RcvBaseAdapter.getHeaderType()) {
                            return 2;
                        }
                        return 1;
                    }
                });
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(this, 14)).drawFirstColBefore(true).drawLastColAfter(true).drawLastRowAfter(true));
                recyclerView.setAdapter(resultAdapter);

                // Load-more is attached only after the first page is shown, so it cannot fire
                // before there is data to append to.
                refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
                    @Override
                    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                        super.onLoadMore(refreshLayout);
                        // pageNo goes up before the request, and each failure path lowers it
                        // again.
                        pageNo++;
                        //加载更多视频
                        requestSearch(pageNo, searchType, typeId, labelId, level, order, null, false, 4);
                    }
                });
            } else {
                resultAdapter.setListType(searchType);
                resultAdapter.setmData(resultList);
            }
        } else {
            if (null != resultAdapter) {
                resultAdapter.setListType(searchType);
                resultAdapter.addAll(resultList);
            }
        }
    }

    /**
     * Handles loadType 1. On success it removes the loading overlay, parses the category list and,
     * for categories "9" or "6" only, the label list. It then sets up the filter grids and shows
     * the results. On failure the overlay switches to its error state, from which the reload
     * listener retries.
     */
    private void handleFirstPage(String result) {
        //首次进入时加载分类列表和筛选列表
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            removeLoadingView();
            List resultList = apiParams.getList();
            List<LabelEntity> typeEntityList = null;
            List<LabelEntity> labelEntityList = null;
            typeEntityList = (List<LabelEntity>) apiParams.getValue("typeList");
            if ("9".equals(typeId) || "6".equals(typeId)) {
                labelEntityList = (List<LabelEntity>) apiParams.getValue("labelList");
            }
            Gson gson = new Gson();

            if (null != refreshLayout) {
                // Requests ask for 30 rows, so a full page means more may follow. 30 results turn
                // load-more on, and 12 turn it off.
                refreshLayout.setEnableLoadmore(resultList.size() >= 30);
                refreshLayout.setAutoLoadMore(resultList.size() >= 30);
            }

            if (null != typeEntityList && typeEntityList.size() != 0) {
                if (null != typeList) {
                    typeList.clear();
                }
                // The value is run through JSON and parsed with a TypeToken so that the elements
                // are built as LabelEntity objects whatever type getValue returned. A parse error
                // stops setup and shows a toast.
                String json = JsonUtil.toJson(apiParams.getValue("typeList"));
                try {
                    typeList = gson.fromJson(json, new TypeToken<List<LabelEntity>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(this, R.string.data_load_error);
                    return;
                }

                // Starting directly in joinIden mode removes the same two categories that
                // selectSpecial removes, but leaves the selection as it is.
                if (searchType.equals("joinIden")) {
                    for (int j = 0; j < typeList.size(); j++) {
                        LabelEntity typeEntity = typeList.get(j);
                        if ("少儿英语".equals(typeEntity.getTypeName())) {
                            englishLabel = typeEntity;
                        } else if ("歌曲翻唱".equals(typeEntity.getTypeName())) {
                            songLabel = typeEntity;
                        }
                    }
                    typeList.remove(englishLabel);
                    typeList.remove(songLabel);
                    enterJoinIdenMode();
                    joinIdenMode = true;
                }
                gvType.setVisibility(View.VISIBLE);
            }

            if (null != labelEntityList && labelEntityList.size() != 0) {
                if (null != labelList) {
                    labelList.clear();
                }
                String json = JsonUtil.toJson(apiParams.getValue("labelList"));
                try {
                    labelList = gson.fromJson(json, new TypeToken<List<LabelEntity>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(this, R.string.data_load_error);
                    return;
                }
            } else {//为空，隐藏界面元素
                if (null != labelList) {
                    labelList.clear();
                }
                tvLabel.setVisibility(View.GONE);
                gvLabel.setVisibility(View.GONE);
                flDubSex.setVisibility(View.GONE);
            }

            // Adds the "全部" entry with id -1 at the front. setupFilterAdapters then selects it,
            // and selectLabel maps it to null labelId.
            if (null != typeList && typeList.size() != 0 && null != labelList) {
                LabelEntity entity = new LabelEntity("", -1, "全部", -1, false);
                labelList.add(0, entity);
            }

            setupFilterAdapters();

            showResults(resultList);
        } else {
            if (null != loadingView) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Stops the animation, detaches the overlay and sets the field to null, so later calls do
     * nothing.
     */
    private void removeLoadingView() {
        if (null != loadingView) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = (FrameLayout) findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * Handles loadType 2 after a category change. It rebuilds labelList from the response for
     * categories "9" and "6", adds "全部" and rebuilds the grid, or hides the label controls when
     * nothing was returned. It then shows the results.
     */
    private void handleLabelsResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List resultList = apiParams.getList();
            List<LabelEntity> labelEntityList = null;
            if (typeId.equals("9") || "6".equals(typeId)) {//获取筛选条件
                labelEntityList = (List<LabelEntity>) apiParams.getValue("labelList");
            }
            if (null != refreshLayout) {
                refreshLayout.setEnableLoadmore(resultList.size() >= 30);
                refreshLayout.setAutoLoadMore(resultList.size() >= 30);
            }
            if (null != labelEntityList && labelEntityList.size() != 0) {//有筛选条件
                if (!joinIdenMode) {
                    gvLabel.setVisibility(View.VISIBLE);//显示小标签
                    tvLabel.setVisibility(View.VISIBLE);
                    flDubSex.setVisibility(View.VISIBLE);
                }
                if (null != labelList) {
                    labelList.clear();
                }
                String json = JsonUtil.toJson(labelEntityList);
                labelList = new Gson().fromJson(json, new TypeToken<List<LabelEntity>>() {
                }.getType());
            } else {
                gvLabel.setVisibility(View.GONE);//隐藏小标签
                tvLabel.setVisibility(View.GONE);
                flDubSex.setVisibility(View.GONE);
                if (null != labelList) {
                    labelList.clear();
                }
            }
            //还要加上全部选项
            if (null != labelList && labelList.size() != 0) {
                if (!joinIdenMode) {
                    gvLabel.setVisibility(View.VISIBLE);//显示小标签
                    tvLabel.setVisibility(View.VISIBLE);
                    flDubSex.setVisibility(View.VISIBLE);
                }
                LabelEntity entity = new LabelEntity("", -1, "全部", -1, false);
                labelList.add(0, entity);
                setupLabelGrid();
            } else {
                gvLabel.setVisibility(View.GONE);//隐藏小标签
                tvLabel.setVisibility(View.GONE);
                flDubSex.setVisibility(View.GONE);
            }
            showResults(resultList);
            // Label controls never show in joinIden mode, whatever the response held.
            if (joinIdenMode) {
                //合配素材时强制隐藏小标签
                gvLabel.setVisibility(View.GONE);
                tvLabel.setVisibility(View.GONE);
            }

            if (fromPopup) {
                recyclerView.scrollToPosition(1);
            }

            // Results for the "少儿英語" category outside joinIden mode also scroll past the header,
            // the same as a popup-driven change.
            if (!searchType.equals("joinIden") && typeName.equals("少儿英语")) {
                recyclerView.scrollToPosition(1);
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * Handles loadType 3 after a mode, label or sex change. It replaces the results, updates
     * load-more and scrolls past the header under the same conditions as handleLabelsResponse.
     */
    private void handleSearchResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List resultList = apiParams.getList();
            if (null != refreshLayout) {
                refreshLayout.setEnableLoadmore(resultList.size() >= 30);
                refreshLayout.setAutoLoadMore(resultList.size() >= 30);
            }
            showResults(resultList);
            //点击条件，分类筛选或者类型筛选，回到顶部
            if (!searchType.equals("joinIden") && typeName.equals("少儿英语")) {
                recyclerView.scrollToPosition(1);
            } else if (fromPopup) {
                recyclerView.scrollToPosition(1);
            }
            if (null != specialAdapter) {
                specialAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * Handles loadType 4 by appending the page. A null list counts as zero rows, which turns
     * load-more off. A failed status rolls pageNo back so the same page is asked for next time.
     */
    private void handleLoadMoreResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List resultList = apiParams.getList();
            int resultSize = resultList == null ? 0 : resultList.size();
            showResults(resultList);
            if (null != refreshLayout) {
                refreshLayout.setEnableLoadmore(resultSize >= 30);
                refreshLayout.setAutoLoadMore(resultSize >= 30);
            }
        } else {
            pageNo--;
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * 1、进入页面 刷新视频列表-分类类型-筛选
     * 2、选择请求分类类型--》刷新视频列表-筛选
     * 3、选择请求专辑-单个视频-合配素材--》刷新视频列表
     */
    private void requestSearch(int pageNo, String type, String typeId, String labelId, String level, String order, String name, boolean isTypeChange, int loadType) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.addPageParam("pageno", pageNo);
            apiParams.addPageParam("pagerows", 30);
            apiParams.addParam("type", type);
            apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
            if (isTypeChange) {
                // queryData 0 lets the response carry the category and label lists. Filter-only
                // changes send 1.
                apiParams.addParam("queryData", 0);
            } else {
                apiParams.addParam("queryData", 1);//筛选条件时，不请求查询其他类型
            }
            if (!TextUtils.isEmpty(typeId)) {
                apiParams.addParam("typeId", typeId);
            }
            if (level != null && !"".equals(level)) {
                apiParams.addParam("level", level);
            }
            if (order != null && !"".equals(order)) {
                apiParams.addParam("order", order);
            }
            if (name != null && !"".equals(name)) {
                apiParams.addParam("name", name);
            }
            if (joinIdenMode) {
                apiParams.addParam("sex", sexId);
            } else {
                if (labelId != null && !"".equals(labelId)) {
                    apiParams.addParam("labelId", labelId);
                }
            }
            // Only the first-page request passes the extra true argument. Its loadType of 1 sends
            // the reply to handleFirstPage.
            if (loadType == 1) {//加载第一页时
                HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.app.example/api/app/v1/vshow/search", messageHandler, loadType, true, getRequestTag());
            } else {
                HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.app.example/api/app/v1/vshow/search", messageHandler, loadType, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissSearchDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // The three tag-bar drop-downs build their popups the first time they are opened and
        // refresh their adapters before each showing, so the selections made in the grids appear
        // in them.
        switch (v.getId()) {
            case R.id.titleTt:
                recyclerView.scrollToPosition(1);
                break;
            case R.id.ll_search:
                startActivity(SearchVideoActivity.newIntent(this, 0));
                break;
            case R.id.fl_dub_special:
                if (null == specialPopup) {
                    createSpecialPopup();
                }
                if (null != specialPopupAdapter) {
                    specialPopupAdapter.notifyDataSetChanged();
                }
                if (null != specialPopup) {
                    specialPopup.showAsDropDown(v, 0, 0);
                }

                break;
            case R.id.fl_dub_type:
                if (null == typePopup) {
                    createTypePopup();
                }
                if (null != typeAdapter) {
                    typeAdapter.notifyDataSetChanged();
                }
                if (null != typePopup) {
                    typePopup.showAsDropDown(v, 0, 0);
                }
                break;
            case R.id.fl_dub_sex:
                if (null == sexPopup) {
                    createSexPopup();
                }
                if (null != sexPopupAdapter) {
                    // The third drop-down lists sexList in joinIden mode and labelList otherwise.
                    // Its click listener uses the same test to choose selectSex or selectLabel.
                    if (searchType.equals("joinIden")) {
                        sexPopupAdapter.updateLabels(sexList);
                    } else {
                        sexPopupAdapter.updateLabels(labelList);
                    }
                }
                if (null != sexPopup && null != sexPopupAdapter) {
                    int count = sexPopupAdapter.getCount();
                    int height;
                    // Up to 11 rows take 44dp each, so 5 rows give 220dp. More rows take the
                    // screen height minus the status bar and 94dp, and the list scrolls inside
                    // that space.
                    if (count > 11) {
                        height = DensityUtil.getDisplayHeight(this) - DensityUtil.getStatusBarHeight(this) - DensityUtil.dip2px(this, 94);
                    } else {
                        height = count * DensityUtil.dip2px(this, 44);
                    }
                    sexPopup.setHeight(height);
                    sexPopup.showAsDropDown(v, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fades the tag bar out over 400 ms, then sets it to GONE. The visibility check means repeated
     * scroll events do not restart the animation.
     */
    private void hideTagBar() {
        if (llTag.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(400);
            llTag.startAnimation(alphaAnimation);
            llTag.setVisibility(View.GONE);
        }
    }

    private void showTagBar() {
        if (llTag.getVisibility() == View.GONE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(400);
            llTag.startAnimation(alphaAnimation);
            llTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is created once and reused. The back key can cancel it, and each response handler
     * dismisses it.
     */
    private void showSearchDialog() {
        //正在搜索
        if (null == loadingDialog) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("素材搜索中...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void dismissSearchDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The popup list is a new ArrayList holding the same entry objects as specialList, so
     * selection flags set by selectSpecial show in the popup after notifyDataSetChanged. The width
     * is a third of the screen.
     */
    private void createSpecialPopup() {
        if (specialList == null) {
            return;
        }
        @SuppressLint("InflateParams") View popView = LayoutInflater.from(this).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView lv = popView.findViewById(R.id.lv_item_list);
        ArrayList<SearchConditionEntity> list = new ArrayList<>(specialList);
        specialPopupAdapter = new SearchLabelAdapter(this, list);
        lv.setAdapter(specialPopupAdapter);
        int screenWidth = DensityUtil.getDisplayWidth(this);
        specialPopup = new PopupWindow(popView, screenWidth / 3, WindowManager.LayoutParams.WRAP_CONTENT);
        specialPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        specialPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        specialPopup.setFocusable(true);
        specialPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                specialPopup.dismiss();
                fromPopup = true;
                selectSpecial(position);
            }
        });
    }

    /**
     * The adapter is built on typeList itself, so entries removed or re-added for joinIden mode
     * show here while typeList is the same list object.
     */
    private void createTypePopup() {
        if (typeList == null) {
            return;
        }
        @SuppressLint("InflateParams") View popView = LayoutInflater.from(this).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView lv = popView.findViewById(R.id.lv_item_list);
        SearchLabelAdapter adapter = new SearchLabelAdapter(this, typeList);
        lv.setAdapter(adapter);
        int screenWidth = DensityUtil.getDisplayWidth(this);
        typePopup = new PopupWindow(popView, screenWidth / 3, WindowManager.LayoutParams.WRAP_CONTENT);
        typePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        typePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        typePopup.setFocusable(true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typePopup.dismiss();
                fromPopup = true;
                selectType(position);
            }
        });
    }

    /**
     * Built with sexList, which is null until joinIden mode has been entered. onClick replaces the
     * contents through updateLabels before each showing and overwrites the initial height of 200.
     */
    private void createSexPopup() {
        @SuppressLint("InflateParams") View popView = LayoutInflater.from(this).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView lv = popView.findViewById(R.id.lv_item_list);
        sexPopupAdapter = new SearchLabelAdapter(this, sexList);
        lv.setAdapter(sexPopupAdapter);
        int screenWidth = DensityUtil.getDisplayWidth(this);
        sexPopup = new PopupWindow(popView, screenWidth / 3, 200, true);
        sexPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        sexPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sexPopup.setFocusable(true);
        sexPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sexPopup.dismiss();
                fromPopup = true;
                if (searchType.equals("joinIden")) {
                    selectSex(position);
                } else {
                    selectLabel(position);
                }
            }
        });
    }

    /**
     * Dismisses the dialog and detaches the loading overlay so that neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissSearchDialog();
        removeLoadingView();
        resultAdapter = null;
        labelAdapter = null;
    }
}
