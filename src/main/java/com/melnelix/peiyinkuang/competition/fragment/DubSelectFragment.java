/*
 * Lets the user browse competition dub videos in a two-column grid and pick them, with a header of
 * three filter grids: source type, video type and label. Each list request goes through
 * requestVideos, and its reply comes back to the handler with the request code as msg.what. That
 * code picks the method that applies the reply. The first-page reply (code 5) must arrive first,
 * because it creates the video adapter, the filter adapters and their click listeners, which the
 * other replies and clicks rely on. The fields pageNo, loadingMore, sourceType, typeId and labelId
 * hold the shared paging and filter state. VideoSelectEvent posts and
 * TaskSelectVideoUtil.videoList decide whether the next button looks enabled.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.competition.activity.CompetitionVideoSelectMainActivity;
import com.melnelix.peiyinkuang.competition.activity.VideoSelectComfirmActivity;
import com.melnelix.peiyinkuang.competition.adapter.DubVideoSelectRcvAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.TypeSearchAdapter;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.NotScrollGridView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 配音视频选择的fragment
 */
public class DubSelectFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout headLayout;
    private ImageView returnButton;
    private TextView nextButton;
    //搜索
    private LinearLayout searchLayout;
    private RecyclerView videoRecyclerView;
    //the header
    private View headerView;
    private NotScrollGridView specialGrid;
    private NotScrollGridView typeGrid;
    private NotScrollGridView labelGrid;
    private TextView labelTitle;

    //上拉刷新和加载
    private TwinklingRefreshLayout refreshLayout;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Every reply first closes the loading dialog and stops both refresh animations, and only then
     * dispatches. The codes are the requestCode values passed to requestVideos: 5 is the first
     * page, 4 is load more, 6 is a type change, and 3 is a source-type or label change. Case 0
     * handles errors.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                //错误
                case 0:
                    ToastUtil.showToast(R.string.data_load_error);
                    // A failed load-more undoes the page increment made in onLoadMore, so the next
                    // pull asks for the same page again. For example, a failed page 3 sets pageNo
                    // back to 2. Clearing loadingMore then allows a new attempt.
                    if (loadingMore && pageNo > 1) pageNo--;
                    loadingMore = false;
                    break;
                //上拉加载
                case 4:
                    handleLoadMore(msg.obj.toString());
                    break;
                //标签查询
                case 6:
                    handleLabelResult(msg.obj.toString());
                    break;
                //搜索update adapter
                case 3:
                    handleSearchResult(msg.obj.toString());
                    break;
                //第一次加载
                case 5:
                    handleFirstPage(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
    //recycler adapter
    private DubVideoSelectRcvAdapter videoAdapter;
    private TypeSearchAdapter typeAdapter;
    private TypeSearchAdapter labelAdapter;
    private TypeSearchAdapter sourceTypeAdapter;
    /**
     * One-based page number sent as "pageno". It goes up before each load-more and is reset to 1
     * on every filter click.
     */
    private int pageNo = 1;
    private List<Map<String, Object>> videos;
    private List<Map<String, Object>> sourceTypeItems;
    private List<Map<String, Object>> typeItems;
    private List<Map<String, Object>> labelItems;
    /**
     * Current filters. sourceType takes the "typeId" of the chosen source-type item, which is
     * "set" or "video". The initial labelId is never sent, because the first request passes null
     * and handleFirstPage then clears it.
     */
    private String sourceType = "set";
    private String typeId = "1";
    private String labelId = "1";
    /**
     * Blocks overlapping load-more requests. onLoadMore sets it, and it is cleared by
     * handleLoadMore, by the error case and by every filter click.
     */
    private boolean loadingMore = false;

    public static DubSelectFragment newInstance() {
        return new DubSelectFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the subscription follows the
        // fragment's lifetime rather than its view's.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dub_select, container, false);
        initViews(view);
        bindListeners();
        // First request: page 1 with 18 rows, no label, queryData 0, and the loading dialog shown.
        // Request code 5 sends the reply to handleFirstPage.
        requestVideos(pageNo, 18, sourceType, typeId, null, null, null, null, true, 5, true);
        return view;
    }

    private void initViews(View view) {
        Context context = getContext();
        if (context == null) return;
        headLayout = view.findViewById(R.id.rl_layout_head);
        returnButton = view.findViewById(R.id.iv_return);
        TextView titleText = view.findViewById(R.id.tv_title);
        nextButton = view.findViewById(R.id.tv_todo);
        searchLayout = view.findViewById(R.id.ll_tosearch_video);
        videoRecyclerView = view.findViewById(R.id.rv_select_video_all);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);

        // The header holds the three filter grids. It is inflated apart from the list and only
        // attached in handleFirstPage through setHeader, so it appears once the first page
        // arrives.
        headerView = View.inflate(context, R.layout.item_head_task_more_video, null);
        specialGrid = headerView.findViewById(R.id.gv_special);
        typeGrid = headerView.findViewById(R.id.gv_type);
        labelGrid = headerView.findViewById(R.id.gv_label);
        labelTitle = headerView.findViewById(R.id.tv_label);

        titleText.setText("设置比赛视频");
        nextButton.setText("下一步");
        // The next button is dark when at least one video is selected and gray otherwise.
        // onVideoSelectEvent applies the same rule again.
        if (TaskSelectVideoUtil.videoList.size() > 0) {
            nextButton.setTextColor(getResources().getColor(R.color.black_000832));
        } else {
            nextButton.setTextColor(getResources().getColor(R.color.gray_cf));
        }
        /*设置recyclerview局部刷新的时候不刷新*/
        ((SimpleItemAnimator) videoRecyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);
    }

    private void bindListeners() {
        headLayout.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);

        // Pulling down only calls super and sends no request. Only onLoadMore fetches data.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Runs only when no load-more is pending. It requests the next page with the
                // current filters and code 4, without the dialog. A labelId of "" is left out by
                // requestVideos.
                if (!loadingMore) {
                    loadingMore = true;
                    pageNo++;
                    requestVideos(pageNo, 18, sourceType, typeId, labelId, null, null, null, true, 4, false);
                }
            }
        });
    }

    /**
     * Optional values that are null or "" are left out of the request, so passing "" clears that
     * filter on the server side. isAll maps to queryData 0 when true and 1 when false. Any
     * exception while building or sending is printed and swallowed, so this method sends no reply
     * to the handler.
     */
    private void requestVideos(int pages, int pageRows, String type, String typeId, String labelId, String level, String orderBy, String searchStr, boolean isAll, int requestCode, boolean isFirst) {
        if (isFirst) showLoadingDialog();
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.putPageParam("pageno", pages);
            apiParams.putPageParam("pagerows", pageRows);
            apiParams.putParam("type", type);//set单个视频video
            apiParams.putParam("currentTime", GlobalUtil.getCurrentTime());
            if (isAll) apiParams.putParam("queryData", 0);//默认为0 查询全部
            else apiParams.putParam("queryData", 1);//不查
            //标签
            if (labelId != null && !"".equals(labelId)) apiParams.putParam("labelId", labelId);
            //类型
            if (typeId != null && !"".equals(typeId)) apiParams.putParam("typeId", typeId);
            //搜索级别
            if (level != null && !"".equals(level)) apiParams.putParam("level", level);
            //排序
            if (orderBy != null && !"".equals(orderBy)) apiParams.putParam("order", orderBy);
            //搜索的名称
            if (searchStr != null && !"".equals(searchStr)) apiParams.putParam("name", searchStr);
            // The reply is delivered to handler with requestCode as msg.what, which is what its
            // switch dispatches on.
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/search", handler, requestCode, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化布局
    private void setupVideoList() {
        // 18 is the page size used in every request. A first page shorter than that means there is
        // nothing more, so load more stays off. For example, 12 rows turn it off and 18 rows turn
        // it on.
        refreshLayout.setEnableLoadmore(videos.size() >= 18);
        refreshLayout.setAutoLoadMore(videos.size() >= 18);
        videoAdapter = new DubVideoSelectRcvAdapter(getContext(), videos, 1);
        videoRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        // The header row spans both columns and each video takes one. This lookup reads the
        // videoAdapter field, which is assigned just above.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = videoAdapter.getItemViewType(position);
                //header 占据gridLayout的一行
                return viewType == RcvBaseAdapter.getHeaderType() ? layoutManager.getSpanCount() : 1;
            }
        });
        videoAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                // A row's "type" value wins when present. Otherwise the row counts as "video" when
                // it has a videoId, as "set" when it has a setId, and as "" when it has neither.
                // For example, {setId: 12} gives type "set" and id "12".
                List<Map<String, Object>> data = videoAdapter.getData();
                String url = "";
                String type = "";
                String id = "";
                if (data.get(position).containsKey("videoPath"))
                    url = data.get(position).get("videoPath").toString();
                if (data.get(position).get("type") == null) {
                    if (data.get(position).get("videoId") == null) {
                        if (data.get(position).get("setId") == null) {
                            type = "";
                        } else {
                            type = "set";
                        }
                    } else {
                        type = "video";
                    }
                } else {
                    type = data.get(position).get("type").toString();
                }
                // "id" wins over "setId". With neither, id stays "".
                if (data.get(position).get("id") == null) {
                    if (data.get(position).get("setId") != null) {
                        id = data.get(position).get("setId").toString();
                    }
                } else {
                    id = data.get(position).get("id").toString();
                }
                handleItemClick(type, url, id);
            }
        });
        videoRecyclerView.setLayoutManager(layoutManager);
        videoRecyclerView.setAdapter(videoAdapter);
    }

    /**
     * Delivered on the main thread. Action 1 leaves the list alone. Action 4 also refreshes each
     * row's selection state before the redraw, and any other action only redraws. The button color
     * is updated for every action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSelectEvent(VideoSelectEvent event) {
        if (event.getAction() != 1) {
            if (videoAdapter != null) {
                //刷新
                if (event.getAction() == 4) videoAdapter.updateSelectState();
                videoAdapter.notifyDataSetChanged();
            }
        }
        if (TaskSelectVideoUtil.videoList.size() > 0) {
            nextButton.setTextColor(getResources().getColor(R.color.black_000832));
        } else {
            nextButton.setTextColor(getResources().getColor(R.color.gray_cf));
        }
    }

    private void handleItemClick(String type, String url, String id) {
        if (getActivity() == null) return;
        // An empty type is treated like a video, so rows with neither videoId nor setId try a
        // preview. Types other than "video", "" and "set" do nothing.
        if ("video".equals(type) || "".equals(type)) {
            LogUtil.e("videoUrl", url);
            if (!TextUtils.isEmpty(url)) {
                String localPath = url.replace("/Video", "");
                startActivity(MediaPlayerActivity.createIntent(getContext(), localPath, "NETWORK_VIDEO", -1));
            } else {
                ToastUtil.showToast("预览视频失败~");
            }
        } else if ("set".equals(type)) {
            ((CompetitionVideoSelectMainActivity) getActivity()).openSpecialFragment(id, 1);
        }
    }

    /* 首页请求的数据 */
    private synchronized void handleFirstPage(String json) {
        // Runs its body only while videos is still null, so this null check is what makes setup
        // happen once. Note that it does not check the reply status the way the other handlers do.
        Context context = getContext();
        if (context == null) return;
        ApiParams apiParams = new ApiParams(json);
        if (videos == null) {
            // A missing list becomes an empty one, so the size checks in setupVideoList always
            // have a list to work with.
            videos = apiParams.getList() == null ? new ArrayList<Map<String, Object>>() : apiParams.getList();
            /* 初始化布局 */
            setupVideoList();
            /* 只有类型为9或6时，才显示标签 */
            typeItems = new ArrayList<>();
            labelItems = new ArrayList<>();
            // The label row is shown only when typeId is "9" or "6". An "全部" entry with an empty
            // labelId comes first, so choosing it drops the label filter.
            if (typeId.equals("9") || typeId.equals("6")) {
                Map<String, Object> data = new HashMap<>();
                data.put("labelName", "全部");
                data.put("labelId", "");
                labelItems.add(data);
                List<Map<String, Object>> list = apiParams.getValue("labelList") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) apiParams.getValue("labelList");
                labelItems.addAll(list);
                labelGrid.setVisibility(View.VISIBLE);
                labelTitle.setVisibility(View.VISIBLE);
            } else {
                labelGrid.setVisibility(View.GONE);
                labelTitle.setVisibility(View.GONE);
            }
            List<Map<String, Object>> list = apiParams.getValue("typeList") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) apiParams.getValue("typeList");
            typeItems.addAll(list);
            typeAdapter = new TypeSearchAdapter(context, typeItems, "type");
            typeGrid.setAdapter(typeAdapter);
            typeAdapter.setMatchByTypeId(true);
            labelAdapter = new TypeSearchAdapter(context, labelItems, "label");
            labelGrid.setAdapter(labelAdapter);
            sourceTypeItems = new ArrayList<>();
            if (sourceTypeItems.size() == 0) {
                // There are two fixed entries: index 0 is album "set" and index 1 is single video
                // "video". Index 0 matches the initial sourceType, which is why
                // setSelectedPosition(0) follows.
                for (int i = 0; i < 2; i++) {
                    Map<String, Object> map = new HashMap<>();
                    if (i == 0) {
                        map.put("typeName", "专辑");
                        map.put("typeId", "set");
                    } else {
                        map.put("typeName", "单个视频");
                        map.put("typeId", "video");
                    }
                    sourceTypeItems.add(map);
                }
            }
            /* 专辑类型 */
            sourceTypeAdapter = new TypeSearchAdapter(context, sourceTypeItems, "type");
            specialGrid.setAdapter(sourceTypeAdapter);
            sourceTypeAdapter.setSelectedPosition(0);
            sourceTypeAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    // A source-type click resets paging and keeps the current type and label. It
                    // requests with queryData 1 and code 3, so only the video list is replaced.
                    sourceTypeAdapter.setSelectedPosition(position);
                    sourceTypeAdapter.notifyDataSetChanged();
                    Map<String, Object> data;
                    if (sourceTypeItems != null) {
                        data = sourceTypeItems.get(position);
                        sourceType = data.containsKey("typeId") ? data.get("typeId").toString() : "";
                        pageNo = 1;
                        loadingMore = false;
                        requestVideos(pageNo, 18, sourceType, typeId, labelId, "", "", null, false, 3, true);
                    }
                }
            });
            typeAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    // A type click clears labelId and sends no label. It uses code 6 so that
                    // handleLabelResult also rebuilds the label row for the new type.
                    typeAdapter.setSelection(position, false);
                    typeAdapter.notifyDataSetChanged();
                    Map<String, Object> data;
                    if (typeItems != null) {
                        data = typeItems.get(position);
                        typeId = data.get("typeId") != null ? data.get("typeId").toString() : "";
                        pageNo = 1;
                        labelId = "";//选择之后清空标签id
                        loadingMore = false;
                        requestVideos(pageNo, 18, sourceType, typeId, null, "", "", null, true, 6, true);
                    }
                }
            });
            labelAdapter.setListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    // Selecting "全部" gives labelId "", which requestVideos leaves out, so the
                    // results are no longer filtered by label.
                    labelAdapter.setSelectedPosition(position);
                    labelAdapter.notifyDataSetChanged();
                    Map<String, Object> data = labelItems.get(position);
                    labelId = data.containsKey("labelId") ? data.get("labelId").toString() : "";
                    pageNo = 1;
                    loadingMore = false;
                    requestVideos(pageNo, 18, sourceType, typeId, labelId, "", "", null, false, 3, true);
                }
            });
            // The header is added only after the adapter exists. Clearing labelId makes later
            // load-more and source-type requests send no label until the user picks one.
            videoAdapter.setHeader(headerView);
            labelId = "";
        }
    }

    /* 请求上拉加载更多数据 */
    private void handleLoadMore(String json) {
        // Appends the new rows. The local videos here hides the field, and the rows reach the list
        // only through the adapter. A page shorter than 18 turns load more off, so 7 rows are
        // appended and paging then stops. A failed status undoes the page increment. loadingMore
        // is cleared in every case.
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List<Map<String, Object>> videos = apiParams.getList() == null ? new ArrayList<Map<String, Object>>() : apiParams.getList();
            if (videos.size() > 0) {
                if (videoAdapter != null) videoAdapter.addAll(videos);
            } else ToastUtil.showToast("没有更多数据了~");
            refreshLayout.setEnableLoadmore(videos.size() >= 18);
            refreshLayout.setAutoLoadMore(videos.size() >= 18);
        } else {
            ToastUtil.showToast("分页加载失败~");
            if (pageNo > 1) pageNo--;
        }
        loadingMore = false;
    }

    /* 标签查询 */
    private void handleLabelResult(String json) {
        // Reply to a type change (code 6). A successful but empty result only shows a toast and
        // returns, which keeps the old list and label row. A successful, non-empty result replaces
        // the list and either rebuilds the label row or hides it.
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List<Map<String, Object>> list = apiParams.getList() == null ? new ArrayList<Map<String, Object>>() : apiParams.getList();
            refreshLayout.setEnableLoadmore(list.size() >= 18);
            refreshLayout.setAutoLoadMore(list.size() >= 18);
            if (list.size() == 0) {
                ToastUtil.showToast("该分类没有视频数据，试试别的分类吧~");
                return;
            }
            if (videoAdapter != null) videoAdapter.setmData(list);
            List<Map<String, Object>> labelList;
            if (apiParams.getValue("labelList") == null) labelList = new ArrayList<>();
            else {
                /* 只有类型为9或6时，才显示标签 */
                if (typeId.equals("9") || typeId.equals("6")) labelList = (List<Map<String, Object>>) apiParams.getValue("labelList");
                else labelList = new ArrayList<>();
            }
            if (labelList == null || labelList.size() == 0) {
                labelGrid.setVisibility(View.GONE);
                labelTitle.setVisibility(View.GONE);
            } else {
                labelGrid.setVisibility(View.VISIBLE);
                labelTitle.setVisibility(View.VISIBLE);
                // Clears and refills labelItems, the list labelAdapter was built with, putting the
                // "全部" entry first. The selection then goes back to that entry.
                labelItems.clear();
                LogUtil.e("列表标签", labelList.toString());
                Map<String, Object> data = new HashMap<>();
                data.put("labelName", "全部");
                data.put("labelId", "");
                labelItems.add(data);
                labelItems.addAll(labelList);
                labelAdapter.setSelectedPosition(0);
                labelAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtil.showToast("很遗憾，搜索出错了~");
        }
    }

    /* 搜索结果展示,重置视频列表 */
    private void handleSearchResult(String json) {
        // Reply to a source-type or label change (code 3). It replaces the list's rows, and on an
        // empty result it keeps the old rows and only shows a toast.
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List<Map<String, Object>> list = apiParams.getList() == null ? new ArrayList<Map<String, Object>>() : apiParams.getList();
            refreshLayout.setEnableLoadmore(list.size() >= 18);
            refreshLayout.setAutoLoadMore(list.size() >= 18);
            if (list.size() == 0) {
                ToastUtil.showToast("该类别没有视频数据，试试别的标签吧~");
                return;
            }
            if (videoAdapter != null) videoAdapter.setmData(list);
        } else {
            ToastUtil.showToast("很遗憾，搜索出错了~");
        }
    }

    private void showLoadingDialog() {
        // The dialog is created once on first use and reused after that. The isShowing check
        // avoids showing it twice, and because it is cancelable the user can close it early.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("正在玩命加载中...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // headLayout is registered as a click target too, but it has no case here, so its clicks
        // fall through to default.
        if (getActivity() == null) return;
        switch (v.getId()) {
            case R.id.iv_return:
                getActivity().finish();
                break;
            case R.id.tv_todo:
                // Going on to the confirm screen needs at least one selected video in
                // TaskSelectVideoUtil.videoList.
                if (TaskSelectVideoUtil.videoList.size() == 0)
                    ToastUtil.showToast("还没选择有视频，请先选择~");
                else VideoSelectComfirmActivity.launch(getContext());
                break;
            case R.id.ll_tosearch_video:
                ((CompetitionVideoSelectMainActivity) getActivity()).openSearchFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
