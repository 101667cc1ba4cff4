/*
 * Shows a paged, two-column grid of search results filtered by a type and an optional label. The
 * filters appear as grids in a list header and as dropdown popups from a bar that shows once the
 * list is scrolled away from position 0. Every fetch goes through requestData; its reply arrives
 * on handler and is applied by handleResponse, where request type 2 rebuilds the label grid for a
 * new type and type 1 keeps it. pageNo, typeId and labelId are shared by the refresh listener, the
 * selection methods and the response code, and selection marks live on the LabelNewEntity objects
 * that the grids and popups display. The first successful reply builds the type list, the label
 * list and the results adapter; later replies only update them.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.adapter.LabelNewAdapter;
import com.melnelix.peiyinkuang.show.adapter.LabelNewAdapter2;
import com.melnelix.peiyinkuang.show.adapter.SearchListRcvAdapter2;
import com.melnelix.peiyinkuang.show.model.LabelNewEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridViewUtility;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;

public class AlbumMaterialCenterFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private LinearLayout tagLayout;
    private FrameLayout typeLayout;
    private FrameLayout labelLayout;
    private TextView typeText;
    private TextView labelText;
    private View rootView;
    /**
     * Filled from the first successful reply and null until then, which keeps initTypePopup from
     * building the type popup.
     */
    private List<LabelNewEntity> typeList;
    /**
     * Starts with a synthetic 全部 entry. setupSubLabels replaces this list object on a type change.
     */
    private List<LabelNewEntity> labelList;
    private GridLayoutManager layoutManager;
    private String typeName;
    private String labelName = "全部";

    private LabelNewAdapter labelFilterAdapter;
    //二级分类筛选
    private View headView;
    private GridView labelGrid;
    private GridView typeGrid;
    private TextView labelTitleView;
    private LabelNewAdapter2 labelAdapter;
    private LabelNewAdapter2 typeAdapter;

    private SearchListRcvAdapter2 searchAdapter;
    private String typeId = "1";
    private String labelId;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * 1-based page number. onRefresh and every new selection reset it to 1, onLoadMore increments
     * it before requesting, and a -1 reply rolls that increment back.
     */
    private int pageNo = 1;
    private String searchType = "set";
    /**
     * Set by setupLabels when the initial type's name is 少儿英语, and cleared only after
     * handleResponse scrolls; see the scroll rule there.
     */
    private boolean kidsEnglishSelected;
    /**
     * Set by the host through setVisibleToUser; showTagLayout shows the bar only while this is
     * true.
     */
    private boolean visibleToUser;
    private boolean fromPopup;

    private PopupWindow labelPopup;
    private PopupWindow typePopup;

    /**
     * msg.what is -1 on network failure; otherwise it is the requestType passed to requestData. The
     * loading dialog is dismissed before the switch, so no outcome leaves it open.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both the refresh and load-more indicators are stopped whatever the outcome, because
            // either gesture may have started this request.
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            dismissLoadingDialog();
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                // Undoes the increment from onLoadMore so the next load-more asks for the same
                // page again; for example, a failed request for page 3 sets pageNo back to 2.
                case -1:
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    break;
                // Cases 1 and 2 pass the reply body on with the request type, so handleResponse
                // knows whether to rebuild the label grid.
                case 1:
                    handleResponse(msg.obj.toString(), 1);
                    break;
                case 2:
                    handleResponse(msg.obj.toString(), 2);
                    break;
            }
        }
    };


    /**
     * An empty typeId is replaced with "1" just like a missing one; labelId is kept as given and
     * may be null.
     */
    private void readArguments(){
        Bundle bundle = getArguments();
        if (null != bundle){
            typeId = bundle.getString("typeId", "1");
            labelId = bundle.getString("labelId");
            if (TextUtils.isEmpty(typeId)){
                typeId = "1";
            }
        }
    }

    /**
     * Both values go into the arguments bundle, which onCreate reads back through readArguments; a
     * null typeId comes back as the default "1".
     */
    public static AlbumMaterialCenterFragment newInstance(String typeId, String labelId) {
        AlbumMaterialCenterFragment fragment = new AlbumMaterialCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        bundle.putString("labelId", labelId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            readArguments();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so views, listeners and the first request are
        // set up once per fragment instance even if the view is asked for again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_album_material_center, container, false);
            initViews();
            initListeners();
            requestData(1);
        }
        return rootView;
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        tagLayout = rootView.findViewById(R.id.ll_tag);
        typeLayout = rootView.findViewById(R.id.fl_dub_type);
        labelLayout = rootView.findViewById(R.id.fl_dub_label);
        typeText = rootView.findViewById(R.id.tv_dub_type);
        labelText = rootView.findViewById(R.id.tv_dub_label);


        // Inflated without a parent; handleResponse attaches it as the results adapter's header
        // when it first creates that adapter.
        headView = View.inflate(getContext(), R.layout.layout_head_seach_material_item, null);
        typeGrid = headView.findViewById(R.id.gv_type);
        labelGrid = headView.findViewById(R.id.gv_label);
        labelTitleView = headView.findViewById(R.id.tv_label);

        // Hands the refresh layout to the host only when the host is a BaseVideoSearchActivity.
        if (getActivity() instanceof BaseVideoSearchActivity){
            ((BaseVideoSearchActivity)getActivity()).setRefreshLayout(1, refreshLayout);
        }
    }

    private void initListeners() {
        typeLayout.setOnClickListener(this);
        labelLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter(){
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                requestData(1);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo++;
                requestData(1);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // layoutManager is null until the first successful reply, so scrolling before then
                // changes nothing. After that, the bar is hidden while position 0 is the first
                // visible item and shown otherwise.
                if (layoutManager != null){
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        hideTagLayout();
                    } else {
                        showTagLayout();
                    }
                }
            }
        });
    }

    /**
     * Fades the bar out over 400 ms and does nothing if it is already gone.
     */
    private void hideTagLayout() {
        if (tagLayout.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(400);
            tagLayout.startAnimation(animation);
            tagLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fades in only while visibleToUser is true and the bar is gone, so scrolling in a fragment
     * hidden from the user leaves the bar hidden.
     */
    private void showTagLayout() {
        if (visibleToUser) {
            if (tagLayout.getVisibility() == View.GONE) {
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(400);
                tagLayout.startAnimation(animation);
                tagLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts one page of 30 results for typeId and, when set, labelId, with queryData 0 for page 1
     * and 1 for later pages. requestType is passed through as msg.what so the reply can be told
     * apart on handler.
     */
    private void requestData(int requestType) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.addPageParam("pageno", pageNo);
            apiParams.addPageParam("pagerows", 30);
            apiParams.addParam("type", searchType);
            apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
            apiParams.addParam("typeId", typeId);
            if (pageNo == 1){
                apiParams.addParam("queryData", 0);
            } else {
                apiParams.addParam("queryData", 1);
            }
            if (!TextUtils.isEmpty(labelId)) {
                apiParams.addParam("labelId", labelId);
            }

            HttpUtil.sendPostEncode(apiParams.getParams(), "https://api.server.example/api/app/v3/vshow/search", handler, requestType, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            // Closes the loading dialog that selectType or selectLabel may have opened before this
            // request.
            dismissLoadingDialog();
        }
    }


    private void handleResponse(String result, int requestType) {
        ApiParams apiParams = new ApiParams(result);
        // Any code other than SUCCESS_STATUS is reported as a network error.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List resultList = apiParams.getList();
            // This local shadows the labelList field and stays null unless typeId is "9" or "6". A
            // null value makes setupLabels skip the label grid and setupSubLabels hide it.
            List labelList = null;
            if ("9".equals(typeId) || "6".equals(typeId)) {
                labelList = (List) apiParams.get("labelList");
            }
            if (resultList == null || resultList.isEmpty()) {
                ToastUtil.showToast("暂无有关视频");
            }

            // Load-more stays on only while a page comes back full: 30 items keeps it on, 12 turns
            // it off. A null list leaves the setting unchanged.
            if (refreshLayout != null && resultList != null){
                refreshLayout.setEnableLoadmore(resultList.size() >= 30);
                refreshLayout.setAutoLoadMore(resultList.size() >= 30);
            }

            // searchAdapter is created further down in this same call, so only the first
            // successful reply builds the type and label lists here.
            if (searchAdapter == null) {
                List typeList = apiParams.get("typeList") == null ? new ArrayList<>() : (List) apiParams.get("typeList");
                setupLabels(labelList, typeList);
            }

            // A reply to a type change rebuilds the label grid from this reply's labels and resets
            // the label to 全部.
            if (requestType == 2){
                setupSubLabels(labelList);
            }

            // On the first reply, page 1 creates the adapter, layout manager and item spacing; on
            // later replies, page 1 replaces the data and later pages are appended. If no adapter
            // exists yet, appending is skipped.
            if (pageNo == 1) {
                if (searchAdapter == null) {
                    searchAdapter = new SearchListRcvAdapter2(getContext(), resultList, searchType);
                    searchAdapter.setHeader(headView);
                    recyclerView.setHasFixedSize(true);
                    layoutManager = new GridLayoutManager(getContext(), 2);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Header rows and view types 111, 222 and 333 span both columns; every
                            // other item takes one column, so two ordinary results share a row.
                            return searchAdapter.getItemViewType(position) == RcvBaseAdapter.getHeaderType() ||
                                    searchAdapter.getItemViewType(position) == 111 ||
                                    searchAdapter.getItemViewType(position) == 222
                                    || searchAdapter.getItemViewType(position) == 333 ? 2 : 1;
                        }
                    });
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(), 14))
                            .drawAll(true));
                    recyclerView.setAdapter(searchAdapter);
                } else {
                    searchAdapter.setMode(searchType);
                    searchAdapter.setmData(resultList);
                }
            } else {
                if (searchAdapter != null) {
                    searchAdapter.setMode(searchType);
                    searchAdapter.addAll(resultList);
                }
            }

            if (searchAdapter != null && resultList != null) {
                // The bottom view shows under the same condition that turns load-more off: fewer
                // than 30 items on this page.
                searchAdapter.showBottomView(resultList.size() < 30);
                if (layoutManager != null) {
                    // Parsed as pageNo == 1 && ((!kidsEnglishSelected && typeName is 少儿英语) || bar
                    // visible). On page 1 this jumps to position 2 when the bar is showing, or
                    // when the type is 少儿英语 after the flag was cleared. Because setupLabels sets
                    // the flag for an initial 少儿英语 type, that first reply jumps only if the bar is
                    // showing.
                    if (pageNo == 1 && (!kidsEnglishSelected && "少儿英语".equals(typeName) || tagLayout.getVisibility() == View.VISIBLE)) {
                        layoutManager.scrollToPositionWithOffset(2, 0);
                        kidsEnglishSelected = false;
                    }
                }
            }
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }


    /**
     * Converts both raw lists to LabelNewEntity by writing them to JSON and reading them back with
     * Gson. It then marks the entries matching typeId and labelId as selected and builds the
     * grids.
     */
    private void setupLabels(List labels, List types) {
        if (types != null && types.size() != 0) {
            if (this.typeList != null) {
                this.typeList.clear();
            }
            String json = JsonUtil.toJson(types);
            Gson gson = new Gson();
            try {
                this.typeList = gson.fromJson(json, new TypeToken<List<LabelNewEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                // On a type parse error, the method returns before building the labels or setting
                // the title texts.
                ToastUtil.showToast(R.string.data_load_error);
                return;
            }

            // typeId must parse as an int here. Every type with that id is marked selected and
            // sets typeName, so with duplicates the last match supplies the name.
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).getTypeId() == Integer.parseInt(typeId)) {
                    LabelNewEntity entity = typeList.get(i);
                    entity.setSelect(true);
                    typeName = entity.getTypeName();
                    if ("少儿英语".equals(typeName)) {
                        kidsEnglishSelected = true;
                    }
                }
            }
            typeAdapter = new LabelNewAdapter2(getContext(), typeList);
            typeGrid.setAdapter(typeAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(typeGrid, 3);
            typeAdapter.setListener(position -> onTypeSelected(position));
        }

        // The 全部 entry has id -1 and is selected when no labelId was given. With no labels from
        // the server it is the only entry, and the label grid is not made visible.
        labelList = new ArrayList<>();
        LabelNewEntity entity = new LabelNewEntity();
        entity.setLabelName("全部");
        entity.setLabelId(-1);
        entity.setSelect(TextUtils.isEmpty(labelId));
        labelList.add(entity);

        if (labels != null && labels.size() != 0) {
            String json = JsonUtil.toJson(labels);
            Gson gson = new Gson();
            List<LabelNewEntity> arrayList = gson.fromJson(json, new TypeToken<List<LabelNewEntity>>() {
            }.getType());
            labelList.addAll(arrayList);

            // labelId must parse as an int. A match selects that entry; otherwise 全部 is selected.
            // For example, labelId "12" with server labels 5 and 12 gives [全部, 5, 12] with index 2
            // selected, while labelId "7" falls back to index 0.
            boolean hasLabelSelected = false;
            if (!TextUtils.isEmpty(labelId)) {
                for (int i = 0, size = labelList.size(); i < size; i++) {
                    if (labelList.get(i).getLabelId() == Integer.parseInt(labelId)) {
                        labelList.get(i).setSelect(true);
                        hasLabelSelected = true;
                        break;
                    }
                }
            }
            if (!hasLabelSelected && labelList.size() > 0) {
                labelList.get(0).setSelect(true);
            }

            labelGrid.setVisibility(View.VISIBLE);
            labelTitleView.setVisibility(View.VISIBLE);
            labelAdapter = new LabelNewAdapter2(getContext(), labelList);
            labelAdapter.setListener(position -> selectLabel(position));
            labelGrid.setAdapter(labelAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(labelGrid, 3);
        }
        refreshTitleText();
    }

    private void onTypeSelected(int position) {
        selectType(position);
    }

    /**
     * Replaces the label list with the labels from a type-change reply, puts a 全部 entry in front
     * and hands it to setupLabelAdapter. With no labels, the grid and its title are hidden and
     * labelName goes back to 全部.
     */
    private void setupSubLabels(List labels) {
        if (labels == null || labels.size() == 0) { // 标签为空时隐藏label分类
            labelGrid.setVisibility(View.GONE);
            labelTitleView.setVisibility(View.GONE);
            if (labelList != null) {
                labelList.clear();
            }
            labelName = "全部";
        } else {
            labelGrid.setVisibility(View.VISIBLE);
            labelTitleView.setVisibility(View.VISIBLE);
            if (labelList != null) {
                labelList.clear();
            }
            String json = JsonUtil.toJson(labels);
            Gson gson = new Gson();
            labelList = gson.fromJson(json, new TypeToken<List<LabelNewEntity>>() {
            }.getType());
        }

        // Also catches a parse that yields null or no entries even when labels was non-empty.
        if (labelList == null || labelList.size() == 0) {
            labelGrid.setVisibility(View.GONE);
            labelTitleView.setVisibility(View.GONE);
            labelName = "全部";
            return;
        } else {
            labelGrid.setVisibility(View.VISIBLE);
            labelTitleView.setVisibility(View.VISIBLE);
        }

        LabelNewEntity entity = new LabelNewEntity("", -1, "全部", -1, false);
        labelList.add(0, entity);
        setupLabelAdapter();
    }

    /**
     * Always selects index 0 and shows its name, so after a type change the label filter starts at
     * 全部, matching the empty labelId set by selectType. labelList must be non-empty here.
     */
    private void setupLabelAdapter() {
        labelList.get(0).setSelect(true);
        labelName = labelList.get(0).getLabelName();
        refreshTitleText();
        labelAdapter = new LabelNewAdapter2(getContext(), labelList);
        labelGrid.setAdapter(labelAdapter);
        GridViewUtility.setGridViewHeightBasedOnChildren(labelGrid, 3);
        labelAdapter.setListener(new OnIntClickListener() {
            @Override
            public void onClick(int position) {
                fromPopup = false;
                selectLabel(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_dub_type:
                // initTypePopup builds nothing until typeList exists, so a tap before the first
                // successful reply shows no popup.
                if (typePopup == null) {
                    initTypePopup();
                }
                if (typeAdapter != null) {
                    typeAdapter.notifyDataSetChanged();
                }
                if (typePopup != null && typeAdapter != null) {
                    int count = typeAdapter.getCount();
                    // More than 11 entries use the screen height minus the status bar and 94 dp;
                    // otherwise each entry gets 44 dp, so 5 types give 220 dp.
                    int popupHeight = count > 11 ? DensityUtil.getDisplayHeight(getContext()) - DensityUtil.getStatusBarHeight(getContext()) - DensityUtil.dip2px(getContext(), 94) :
                            count * DensityUtil.dip2px(getContext(), 44);
                    typePopup.setHeight(popupHeight);
                    typePopup.showAsDropDown(v, 0, 0);
                }
                break;
            case R.id.fl_dub_label:
                if (labelPopup == null) {
                    initLabelPopup();
                }
                if (labelFilterAdapter != null) {
                    // Passes the current labelList because setupSubLabels replaces that list
                    // object after the popup adapter was created.
                    labelFilterAdapter.updateLabels(labelList);
                }
                if (labelPopup != null && labelFilterAdapter != null) {
                    int count = labelFilterAdapter.getCount();
                    // An empty label list still gets one 44 dp row.
                    if (count == 0) count = 1;
                    int popupHeight = count > 11 ?
                            DensityUtil.getDisplayHeight(getContext()) - DensityUtil.getStatusBarHeight(getContext()) - DensityUtil.dip2px(getContext(), 94)
                            : count * DensityUtil.dip2px(getContext(), 44);
                    labelPopup.setHeight(popupHeight);
                    labelPopup.showAsDropDown(v, 0, 0);
                }
                break;

        }
    }

    /**
     * Builds a half-screen-wide dropdown listing typeList; tapping an item closes it and goes
     * through selectType.
     */
    private void initTypePopup() {
        if (typeList == null) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView lv = view.findViewById(R.id.lv_item_list);
        lv.setAdapter(new LabelNewAdapter(getContext(), typeList));
        typePopup = new PopupWindow(view, DensityUtil.getDisplayWidth(getContext()) / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        typePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        typePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        typePopup.setFocusable(true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        lv.setOnItemClickListener((parent, view1, position, id) -> onTypePopupItemClick(parent, view1, position, id));
    }

    private void onTypePopupItemClick(AdapterView<?> parent, View view, int position, long id) {
        typePopup.dismiss();
        fromPopup = true;
        selectType(position);
    }

    /**
     * Marks only the tapped type as selected and resets paging. It clears labelId to an empty
     * string so requestData sends no label, then requests with type 2 so the reply rebuilds the
     * label grid. Tapping the type already selected returns without a request.
     */
    private void selectType(int position) {
        for (int i = 0; i < typeList.size(); i++) {
            if (i == position) {
                if (typeList.get(i).isSelect()) {
                    return;
                }
                typeList.get(i).setSelect(true);
                typeName = typeList.get(i).getTypeName();
                typeId = String.valueOf(typeList.get(i).getTypeId());
                pageNo = 1;
                labelId = "";

                showLoadingDialog();
                requestData(2);
                refreshTitleText();
            } else {
                typeList.get(i).setSelect(false);
            }
        }
        if (typeAdapter != null) {
            typeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built once over the labelList of that moment; onClick replaces its 200 px height before
     * every show.
     */
    private void initLabelPopup() {
        if (labelList == null) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView lv = view.findViewById(R.id.lv_item_list);
        labelFilterAdapter = new LabelNewAdapter(getContext(), labelList);
        lv.setAdapter(labelFilterAdapter);
        labelPopup = new PopupWindow(view, DensityUtil.getDisplayWidth(getContext()) / 2, 200, true);
        labelPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        labelPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        labelPopup.setFocusable(true);
        labelPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lv.setOnItemClickListener((parent, view1, position, id) -> onLabelPopupItemClick(parent, view1, position, id));
    }

    private void onLabelPopupItemClick(AdapterView<?> parent, View view, int position, long id) {
        labelPopup.dismiss();
        fromPopup = true;
        selectLabel(position);
    }

    /**
     * Works like selectType but for labels. An id of -1, as on the 全部 entry built in setupLabels,
     * becomes a null labelId, and the request uses type 1 so the current label grid is kept.
     */
    private void selectLabel(int position) {
        for (int i = 0; i < labelList.size(); i++) {
            if (i == position) {
                if (labelList.get(i).isSelect()) {
                    return;
                }
                labelList.get(i).setSelect(true);
                labelName = labelList.get(i).getLabelName();
                labelId = labelList.get(i).getLabelId() == -1 ? null :
                        String.valueOf(labelList.get(i).getLabelId());
                pageNo = 1;

                showLoadingDialog();
                requestData(1);
                refreshTitleText();
            } else {
                labelList.get(i).setSelect(false);
            }
        }
        if (labelAdapter != null) {
            labelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * typeName stays null until a type matches typeId, and in that case the type text is empty.
     */
    private void refreshTitleText() {
        typeText.setText(typeName);
        labelText.setText(labelName);
    }

    /**
     * Created once and reused; show is skipped while the dialog is already on screen, so quick
     * successive selections do not open it twice.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.loadDialog);
            loadingDialog.setTitle("素材搜索中...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    /**
     * Does nothing if no dialog was ever created, so the handler can call it after any reply.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Does nothing before the first successful reply, while layoutManager is still null.
     */
    public void scrollToTop(){
        if (layoutManager != null){
            layoutManager.scrollToPositionWithOffset(0,0);
        }
    }

    /**
     * Hiding the fragment also fades out the tag bar; becoming visible does not bring it back
     * until the next scroll.
     */
    public void setVisibleToUser(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
        if (!visibleToUser) {
            hideTagLayout();
        }
    }
}
