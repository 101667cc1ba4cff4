/*
 * Lists one user's dynamic entries inside a view pager, 15 per page, and loads only once the
 * fragment is first shown. onCreate takes the user id, onCreateView builds the view once, and
 * onFragmentVisibleChange adds the loading overlay and requests page 1 on the first visible call.
 * List replies arrive as what 2 in handleResponse, which creates the adapter or appends rows, and
 * the scroll listener asks for further pages. A praise tap records the row in itemPosition and
 * sends a request whose reply (what 6) flips that row's praise state and count. The row menu
 * records operatePosition and opens an operate popup, whose choice goes to handleOperate for
 * sharing.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.app.Activity;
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

import com.google.gson.Gson;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemListener;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.adapter.OtherPeopleHomePageRVAdapter;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * describe：它人的动态Fragment
 */

public class OtherUserDynamicListFragment extends ViewPagerFragment implements View.OnClickListener {

    /**
     * Created by initAdapter on the first successful reply.
     */
    private OtherPeopleHomePageRVAdapter adapter;

    private Context context;

    //recycleView数据源
    private List<Map<String,Object>> dataList;
    private LinearLayout noDataLayout;
    private TextView noDataClickView;
    private TextView contentText;
    //动态列表
    private RecyclerView recyclerView;
    //分页加载
    private boolean isLoading;
    private boolean hasMore;
    private PageLoadingView loadingView;

    /**
     * Sent as pageno. The scroll listener raises it and a failed page (what 0) lowers it again.
     */
    private int page = 1;
    //点赞和操作的条目位置
    private int itemPosition;
    /**
     * The row whose menu was opened; handleOperate reads it after the popup choice.
     */
    private int operatePosition;

    /**
     * Replaced in onCreate by the "userId" argument.
     */
    private String userId = "37194";

    /**
     * True until the first visible load, so page 1 is requested automatically only once.
     */
    private boolean needLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before any view exists, so onCreateView can refuse to build without it.
        userId = getArguments().getString("userId");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built without a user id. The layout is inflated only once and reuses the dub
        // list layout; the overlay is added later, on first visibility.
        if (TextUtils.isEmpty(userId))return null;
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_other_user_dub_list,container,false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rcv);
        noDataLayout = view.findViewById(R.id.ll_do_data);
        noDataClickView = view.findViewById(R.id.tv_no_data_click);
        contentText = view.findViewById(R.id.tv_content);
    }

    /**
     * 更新当前点击的点赞动态
     */
    private void updateItemPraise(String key1, String value1,String key2,int value2) {
        // Writes both keys into the row map at itemPosition and refreshes only that row. dataList
        // must exist and itemPosition must be in range.
        dataList.get(itemPosition).put(key1, value1);
        dataList.get(itemPosition).put(key2,value2);
        adapter.notifyItemChanged(itemPosition);
    }


    private void setListeners() {
        noDataClickView.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Same paging rule as a bottom reached with a full list: with 15 rows and row 14
                // visible, page 2 is requested, and isLoading blocks repeats until a reply or
                // failure.
                if (hasMore && !isLoading){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    int visibleItemCount = recyclerView.getChildCount();
                    if (lastItemPosition == (itemCount-1) && visibleItemCount>0){
                        isLoading = true;
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    /**
     * 点赞动态
     * @param dynamicId 动态Id
     * @param praise 点赞状态
     */
    private void sendDynamicAction(String dynamicId,String praise) {
        // The reply arrives as what 6 in handler, with itemPosition as arg1, and flips the praise
        // state of that row.
        ApiRequests.praiseDynamic(handler,dynamicId,6,itemPosition);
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
            adapter = new OtherPeopleHomePageRVAdapter(context, this.dataList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Adds 6dp spacing, converted to pixels, with a gap also after the last row.
            recyclerView.addItemDecoration(new LinearItemDecoration
                            (DensityUtil.dip2px(getContext(), 6))
                            .drawLastRowAfter(true));
            recyclerView.setAdapter(adapter);
            adapter.setListType(2);
            adapter.setDynamicListener(new DynamicItemListener() {

            });
            adapter.setActionListener(new OtherPeopleHomePageRVAdapter.OnItemActionListener() {
                @Override
                public void onItemAction(int position, String type) {
                    // Praise needs a logged-in user id, otherwise the login popup appears. The
                    // position is stored first because sendDynamicAction sends itemPosition as
                    // arg1.
                    if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())) {
                        Map map = dataList.get(position);
                        itemPosition = position;
                        sendDynamicAction(map.get("dynamicId").toString(), type);
                    } else {
                        new LoginPopupWindow(context).show(recyclerView);
                    }
                }
            });

            adapter.setPositionClickListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    // Stored before the popup opens so handleOperate knows which row the chosen
                    // action is for.
                    operatePosition = position;
                    OperatePopupWindow operatePopupWindow = new OperatePopupWindow(getContext(),OperateItem.TYPE_DYNAMIC_LIST);
                    operatePopupWindow.setOperateListener(item -> handleOperate(item.getId()));
                    operatePopupWindow.show(recyclerView);
                }
            });
        }
    }



    /**
     * 请求动态列表数据
     */
    private void loadData() {
        try {
            ApiParams apiParams = new ApiParams();
            // The token comes from the stored user info and is sent only when non-empty.
            String token = SettingUtil.getUserInfo(context).getUserToken();
            if (!TextUtils.isEmpty(token)){
                apiParams.put("token", token);
            }

            if (!TextUtils.isEmpty(userId)){
                apiParams.put("createId", userId);
            }
            // Every page request carries the current time along with createId and the paging
            // fields.
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putInt("pageno", page);
            apiParams.putInt("pagerows", 15);
            // Page 1 uses the overload with the extra true flag and later pages the one without;
            // both reply to handler as what 2.
            if (page == 1){
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/dynamic/dynamicList", handler, 2, true, getCurrTag());
            }else {
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/dynamic/dynamicList", handler, 2, getCurrTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理动态列表
     */
    private void handleResponse(String result) {
        // Cleared first so paging is unlocked whatever the status.
        isLoading = false;
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List models;
            if (apiParams.getList() == null) {
                models = new ArrayList<>();
            } else {
                models = apiParams.getList();
            }
            // Any successful reply removes the overlay before rows are shown.
            hideLoading();
            // A null adapter means this is the first successful reply; initAdapter adopts the
            // list. If it is empty on page 1, the no-data layout shows with its click view
            // visible.
            if (adapter == null) {
                initAdapter(models);
                if (page == 1 && models.isEmpty()){
                    noDataClickView.setVisibility(View.VISIBLE);
                    contentText.setText("TA还没来得及发布动态呢~");
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-empty pages are appended and the fl_parent container is hidden. An empty
                // page 1 after the adapter exists shows the no-data layout instead.
                if (!models.isEmpty()){
                    adapter.addItems(models);
                    rootView.findViewById(R.id.fl_parent).setVisibility(View.GONE);
                }else if (page == 1){
                    noDataClickView.setVisibility(View.VISIBLE);
                    contentText.setText("TA还没来得及发布动态呢~");
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }

            // A full page keeps paging on; a short page ends it. For example, page 3 returning 4
            // rows ends paging and shows the "all loaded" toast, which page 1 never does.
            if (models.size() >= 15) {
                hasMore = true;
            }else {
                hasMore = false;
                if (page > 1) {
                    ToastUtil.show("全部动态已加载完毕!");
                }
            }
        }else {
            // A failed status shows the overlay's error view when one exists; hasMore is left as
            // it was.
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }


    /**
     * Removes the overlay once and nulls it, so later calls do nothing.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading(); // 终止加载动画
            loadingView.setVisibility(View.GONE);
            FrameLayout fl = rootView.findViewById(R.id.fl_parent);
            fl.removeView(loadingView);
            loadingView = null;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the adapter, the login popups and share intents.
        this.context = context;
    }

    /**
     * 处理操作弹窗中点击的对应操作
     */
    private void handleOperate(int operateId) {
        // SHARE_PRIVATE shares through the fan picker and SHARE_GROUP through the chat share list.
        // Both build the same message, and both need a logged-in user.
        if (operateId == OperateItem.SHARE_PRIVATE){
            //分享操作
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())){
                String img = "";

                // The images field is JSON text parsed by Gson. A missing field becomes "", which
                // parses to null, so nothing is shared.
                String fileImgs = dataList.get(operatePosition).get("images") == null ? "" : dataList.get(operatePosition).get("images").toString();
                List<Map<String,Object>> listImg = new Gson().fromJson(fileImgs,List.class);
                // The message is only built when at least one image exists; the first image's
                // smallUrl becomes the picture, or "" if absent.
                if (listImg != null && !listImg.isEmpty()){
                    Map<String,Object> imgMap = listImg.get(0);
                    if (imgMap.get("smallUrl") != null){
                        img = imgMap.get("smallUrl").toString();
                    }
                    // The row must hold dynamicId, content, userName and headPicture, since each
                    // is converted with toString.
                    String msgData = TIMSendMessageUtils.getShareDynamicMessage(dataList.get(operatePosition).get("dynamicId").toString(),
                            dataList.get(operatePosition).get("content").toString(),
                            dataList.get(operatePosition).get("userName").toString(),
                            dataList.get(operatePosition).get("headPicture").toString(), img);
                    FansSelectActivity.startShare(context,"选择分享",true,msgData,false,"");
                }
            }else {
                new LoginPopupWindow(context).show(recyclerView);
            }

        }else if (operateId == OperateItem.SHARE_GROUP){

            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())){
                String img = "";

                String fileImgs = dataList.get(operatePosition).get("images") == null ? "" : dataList.get(operatePosition).get("images").toString();
                List<Map<String,Object>> listImg = new Gson().fromJson(fileImgs,List.class);
                if (listImg != null && !listImg.isEmpty()){
                    Map<String,Object> imgMap = listImg.get(0);
                    if (imgMap.get("smallUrl") != null){
                        img = imgMap.get("smallUrl").toString();
                    }

                    String msgData = TIMSendMessageUtils.getShareDynamicMessage(dataList.get(operatePosition).get("dynamicId").toString(),
                            dataList.get(operatePosition).get("content").toString(),
                            dataList.get(operatePosition).get("userName").toString(),
                            dataList.get(operatePosition).get("headPicture").toString(), img);
                    // The same message goes to the chat share list instead of the fan picker.
                    startActivity(ShareChooseListActivity.createIntent(context,true,msgData));
                }
            }else {
                new LoginPopupWindow(context).show(recyclerView);
            }

        }else if (operateId == OperateItem.DYNAMIC_DEL){
            // Delete only writes a log line.
            LogUtil.e("删除操作");
        }
    }


    @Override
    public void onClick(View view) {
        // If the index activity is running, it switches to its dynamic tab, then IndexActivity is
        // started with "DynamicFragment".
        if (view.getId() == R.id.tv_no_data_click) {
            //标记，无数据后点击事件
            Activity activity = MyApplication.getInstance().getIndexActivity();
            if (activity != null){
                ((IndexActivity) activity).switchToFragment("DynamicFragment");
            }
            startActivity(IndexActivity.createIntent(context.getApplicationContext(), "DynamicFragment",false));
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // A detached fragment skips loading and keeps needLoad true, so the next visible call
        // tries again.
        if (getContext() == null)return;
        if (needLoad && isVisible) {

            // The overlay is added only when the view exists, but the request is sent either way.
            if (rootView != null) {
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                loadingView.setOnReLoadClickListener(this::loadData);
                FrameLayout fl = rootView.findViewById(R.id.fl_parent);
                fl.addView(loadingView);
            }
            loadData();
            // Cleared after the request so later visibility changes do not reload.
            needLoad = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // The adapter's audio is stopped whenever the fragment pauses.
            adapter.stopMusic();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        if (adapter!=null){
            adapter.stopMusic();
        }
        // Pending list and praise replies are dropped, and handler is nulled so a praise reply
        // already being handled is ignored.
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(6);
            handler = null;
        }
    }


    /**
     * Reply dispatcher: what 2 carries list data, -1 a request failure, 0 a failed page, and 6 a
     * praise reply.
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
                    if (page > 1) {
                        // Steps the page back so the next scroll asks for the same page again.
                        page--;
                    }
                    hasMore = true;
                    isLoading = false;
                    break;
                case 6:
                    // Dropped once destroyed; arg1 is the row tapped for this request.
                    if (handler == null) break;
                    // arg1 is used rather than the field's current value, since another row may
                    // have been tapped before this reply arrived.
                    itemPosition = msg.arg1;
                    String result = msg.obj.toString();
                    ApiParams apiParams = new ApiParams(result);
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())){
                        // 1表示未点赞
                        Map map = dataList.get(itemPosition);
                        // A missing count counts as 0.
                        int count = map.get("praiseCount") == null ? 0 : (int) map.get("praiseCount");
                        // A missing praiseIden counts as "1". For example, "1" with count 4
                        // becomes "0" with count 5, and "0" with count 5 becomes "1" with count 4.
                        if ("1".equals(map.get("praiseIden") == null ? "1" : map.get("praiseIden").toString())){
                            updateItemPraise("praiseIden","0","praiseCount",++count);
                        }else {
                            updateItemPraise("praiseIden","1","praiseCount",--count);
                        }
                    }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())){
                        // An expired login shows a toast and the login popup; the row is not
                        // changed.
                        ToastUtil.show(context, R.string.user_permission_error);
                        new LoginPopupWindow(getActivity()).show(recyclerView);
                    }else {
                        ToastUtil.showToast(apiParams.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };


}
