/*
 * Shows a paged, pull-to-refresh list of collected dynamics and handles the actions a user can
 * take on each row. Every server request is sent with this activity's Handler and a numeric code,
 * and handleMessage routes each reply to the matching handler method by that code. Before a
 * request, each row action stores the tapped index in a field. The reply handler then reads that
 * field to edit dataList and notify the adapter. dataList stays null until the first successful
 * list reply, and EventBus events from the detail screen later patch or remove the row that was
 * opened.
 */
package com.melnelix.peiyinkuang.dynamic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemListener;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.DynamicEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LookBigPicUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.RcvPauseOnScrollListener;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @desc: 收录的动态
 */
public class DynamicCollectActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private LinearLayout noDataLayout;
    private TextView noDataClickView;
    private DynamicBaseAdapter adapter;

    private Context context;
    /**
     * Row index of the latest follow tap; the code-7 reply toggles this row, since the follow
     * request carries no position back in its message.
     */
    private int followPosition;
    /**
     * Every handleMenuAction branch reads this to pick the row whose data is shared, forwarded or
     * reported.
     */
    private int operatePosition;
    /**
     * Created lazily by showLoading the first time it is shown, then reused for later requests.
     */
    private LoadingMoreDialog2 loadingDialog;

    /**
     * Full-page loader shown until the first list reply arrives; dismissPageLoading removes it
     * from the layout and sets this field to null, so it is removed only once.
     */
    private PageLoadingView pageLoadingView;
    /**
     * Null until the first successful list reply; handleListResponse uses that null to tell the
     * first page apart from a refresh. Each removal or edit below is followed by an adapter notify
     * on the position returned by getAdjustedPosition for the same index.
     */
    private List<Map<String, Object>> dataList;
    /**
     * currentPosition is the row last opened in the detail screen by openDetail, and it is the row
     * onDynamicEvent later removes or patches.
     */
    private int praisePosition, currentPosition;

    //屏蔽的操作
    private int blockPosition;
    /**
     * All network results arrive here, keyed by msg.what. The keys match the codes passed with
     * each request: 1 list, 2 praise, 3 collect, 6 delete, 7 follow, 8 block. 0 is a network
     * error, and -1 is a failed list request with its code in arg1; it also finishes the refresh
     * layout.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message codes not listed below fall through without any effect.
            switch (msg.what) {
                case -1:
                    // Both finish calls run because the reply does not say whether pull-to-refresh
                    // or load-more started the request, so whichever indicator is active gets
                    // stopped.
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(pageLoadingView, msg.arg1);
                    break;
                case 0://网络异常
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(DynamicCollectActivity.this, R.string.network_error);
                    break;
                case 1://列表
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // msg.obj holds the raw response JSON; it is parsed only after the refresh
                    // indicators are stopped, so a parse path that shows a toast still leaves the
                    // layout idle.
                    String dynamicListResultJson = msg.obj.toString();
                    handleListResponse(dynamicListResultJson);
                    break;
                case 2://点赞
                    praisePosition = msg.arg1;
                    String praiseResultJson = msg.obj.toString();
                    ApiParams praiseParams = new ApiParams(praiseResultJson);
                    if (ApiParams.SUCCESS_STATUS.equals(praiseParams.getCode())) {
                        // praisePosition is set back to the row tapped for this request (arg1), so a
                        // second tap before this response arrives does not take its result.
                        Map<String, Object> praiseMap = dataList.get(praisePosition);
                        // A missing praiseCount counts as 0 and a missing praiseIden as "1", so a
                        // row lacking those keys is treated as not yet praised.
                        int praiseCount = 0;
                        if (praiseMap.get("praiseCount") != null) {
                            praiseCount = (Integer) praiseMap.get("praiseCount");
                        }
                        String praiseIden = "1";
                        if (praiseMap.get("praiseIden") != null) {
                            praiseIden = praiseMap.get("praiseIden").toString();
                        }
                        // praiseIden "1" flips to "0" with the count raised by one; any other
                        // value flips to "1" with the count lowered by one. For example, a row
                        // with "1" and 4 praises becomes "0" with 5, and a second successful tap
                        // turns it back into "1" with 4.
                        if ("1".equals(praiseIden)) {//增加
                            updatePraiseState("praiseIden", "0", "praiseCount", praiseCount + 1);
                        } else {//减少
                            updatePraiseState("praiseIden", "1", "praiseCount", praiseCount - 1);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(praiseParams.getCode())) {
                        ToastUtil.show(DynamicCollectActivity.this.context, R.string.user_permission_error);
                        LoginPopupWindow loginPopupWindow = new LoginPopupWindow(DynamicCollectActivity.this, true);
                        loginPopupWindow.show(recyclerView);
                    } else {
                        ToastUtil.showToast(praiseParams.getMessage());
                    }
                    break;
                case 3://收录
                    String collectResultJson = msg.obj.toString();
                    ApiParams collectParams = new ApiParams(collectResultJson);
                    if (ApiParams.SUCCESS_STATUS.equals(collectParams.getCode())) {
                        // A successful collect only shows a toast; no row data or adapter state
                        // changes here.
                        ToastUtil.show(context, "收录成功~");
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(collectParams.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                        LoginPopupWindow loginPopupWindow = new LoginPopupWindow(DynamicCollectActivity.this, true);
                        loginPopupWindow.show(recyclerView);
                    } else {
                        ToastUtil.show(context, "很遗憾，收录失败，请稍候重试~");
                    }
                    break;
                case 6://删除返回数据
                    String deleteResultJson = msg.obj.toString();
                    ApiParams deleteParams = new ApiParams(deleteResultJson);
                    if (ApiParams.SUCCESS_STATUS.equals(deleteParams.getCode())) {
                        // arg1 is the position given to requestDelete, so the removed row is the
                        // one confirmed in the dialog, not whichever row was tapped last.
                        int position = msg.arg1;
                        ToastUtil.show(context, "图文动态删除成功!");
                        dataList.remove(position);
                        adapter.notifyItemRemoved(adapter.getAdjustedPosition(position));
                        // After removal, every row from the removed index onward is rebound so
                        // each binds to its shifted position; e.g. with 10 items left and an
                        // adjusted position of 3, rows 3 through 9 (7 rows) are refreshed.
                        adapter.notifyItemRangeChanged(adapter.getAdjustedPosition(position), adapter.getItemCount() - adapter.getAdjustedPosition(position));
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(deleteParams.getCode())) {
                        ToastUtil.show(DynamicCollectActivity.this.context, R.string.user_permission_error);
                        LoginPopupWindow loginPopupWindow = new LoginPopupWindow(DynamicCollectActivity.this, true);
                        loginPopupWindow.show(recyclerView);
                    } else {
                        ToastUtil.show(context, "很遗憾，图文动态删除失败，请稍候重试~");
                    }
                    break;
                case 7://关注
                    String followResultJson = msg.obj.toString();
                    ApiParams followParams = new ApiParams(followResultJson);
                    if (ApiParams.SUCCESS_STATUS.equals(followParams.getCode())) {
                        // The row comes from the followPosition field, so it is the row of the
                        // most recent follow tap.
                        Map<String, Object> dynamicMap = dataList.get(followPosition);
                        String follow = String.valueOf(dynamicMap.get("follow"));
                        // Only "0" and "1" are toggled; any other value stays as it is, but the
                        // row is still rebound.
                        if ("0".equals(follow)) {
                            dynamicMap.put("follow", "1");
                        } else if ("1".equals(follow)) {
                            dynamicMap.put("follow", "0");
                        }
                        adapter.notifyItemChanged(adapter.getAdjustedPosition(followPosition));
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(followParams.getCode())) {
                        ToastUtil.show(DynamicCollectActivity.this.context, R.string.user_permission_error);
                        LoginPopupWindow loginPopupWindow = new LoginPopupWindow(DynamicCollectActivity.this, true);
                        loginPopupWindow.show(recyclerView);
                    } else {
                        ToastUtil.showToast(followParams.getMessage());
                    }
                    break;
                case 8://屏蔽动态黑名单
                    // The loading dialog opened by requestBlock is closed before the reply is
                    // parsed, so it closes for success, login errors and other failures alike.
                    showLoading(false,"");
                    String result = msg.obj.toString();
                    handleBlockResult(result);
                    break;
            }
        }
    };

    //分页请求
    private int pageNo = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views exist before listeners are attached, the adapter exists before
        // the first list reply can arrive, and the request is sent last.
        super.onCreate(savedInstanceState);
        initStatusBar(true);
        setContentView(R.layout.activity_dynamic_collect);
        context = this;
        // Registered here and unregistered in onDestroy, so onDynamicEvent receives events for the
        // whole life of the activity.
        EventBus.getDefault().register(this);
        initViews();
        initListeners();
        initRecyclerView();
        // The first request goes out with pageNo at 1 and dataList still null, so its reply takes
        // the first-page branch of handleListResponse.
        loadList();
    }

    private void initViews() {
        // The loader is placed on top of fl_parent and starts spinning before any request is sent.
        pageLoadingView = new PageLoadingView(this);
        pageLoadingView.startLoading();
        FrameLayout flParent = findViewById(R.id.fl_parent);
        flParent.addView(pageLoadingView);
        TextView titleTv = findViewById(R.id.titleTt);
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        initRefreshLayout(refreshLayout);
        
        noDataLayout = findViewById(R.id.ll_no_data);
        noDataClickView = findViewById(R.id.tv_no_data_click);
        titleTv.setText("收录的动态");
    }

    private void initListeners() {
        noDataClickView.setOnClickListener(this);

        // Retrying from the loader resets to page 1, the same as pull-to-refresh.
        pageLoadingView.setOnReLoadClickListener(() -> reloadData());
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                //刷新请求
                pageNo = 1;
                // With pageNo back at 1 and dataList already set, the reply replaces the list
                // contents instead of appending to them.
                loadList();

            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                //加更多
                pageNo++;
                // pageNo is raised before the request, so its reply lands in the append branch of
                // handleListResponse.
                loadList();
            }
        });
        RcvPauseOnScrollListener onScrollListener = new RcvPauseOnScrollListener(ImageLoader.getInstance(), true, true);
        recyclerView.addOnScrollListener(onScrollListener);
    }

    private void reloadData() {
        //刷新请求
        pageNo = 1;
        loadList();
    }

    private void initRecyclerView() {
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DynamicBaseAdapter(this);
        adapter.setRecycledViewPool(recyclerView.getRecycledViewPool());
        recyclerView.setHasFixedSize(true);
        // LinearItemDecoration gets a 6dp gap converted to pixels for this screen's density.
        recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(this,6)).drawLastRowAfter(true));
        recyclerView.setAdapter(adapter);
        //点赞 (the adapter reports a praise tap here; the picture grid opens big pictures itself)
        adapter.setItemClickListener((position, praiseIden) -> praiseItem(position, praiseIden));
        //点击关注
        adapter.setCommentClickListener(position -> followUser(position));
        //点赞
        adapter.setDynamicItemListener(new DynamicItemListener() {
            @Override
            public void praise(int position, String praiseIden) {
                praiseItem(position, praiseIden);
            }
        });
        //更多操作
        adapter.setUserClickListener(position -> showOperateMenu(position));
        //点击跳转到动态详情
        adapter.setActionClickListener((position, dynamicId) -> openDetail(position, dynamicId));
        //屏蔽这个动态
        adapter.setNoLookListener((position, userId, anchorView) -> showBlackListMenu(position, userId, anchorView));

    }

    /**
     * 查看大图
     * @param url
     * @param imageView
     */
    private void lookBigPic(String url, ImageView imageView) {
        // The row stores a relative image path, so the media host is prepended before the viewer
        // opens the full picture.
        url = "https://media.server-two.example" + url;
        LookBigPicUtil.LookBigPic(context,url,recyclerView,imageView.getDrawable(),true);
    }

    /**
     * 关注用户
     * @param position 位置
     */
    private void followUser(int position) {
        // An empty user id means no one is signed in; in that case the login popup is shown and no
        // request is sent.
        String userId = SettingUtil.getUserInfo(context).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            String objId = dataList.get(position).get("createId").toString();
            // The row's createId is compared with the signed-in id, and following one's own post
            // ends here with a toast and no request.
            if(userId.equals(objId)){
                ToastUtil.show(this,"不必关注自己~");
                return;
            }
            // Stored before the request because the code-7 reply reads this field rather than
            // anything in the message.
            followPosition = position;
            requestFollow(objId);
        } else {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(recyclerView);
        }
    }

    /**
     * 点赞
     * @param position 位置
     */
    private void praiseItem(int position, String praiseIden) {
        String userId = SettingUtil.getUserInfo(context).getUserId();
        // Same sign-in check as following: an empty id opens the login popup instead of sending a
        // request.
        if (!TextUtils.isEmpty(userId)) {
            //请求点赞网络请求
            Map<String, Object> dynamicMap = dataList.get(position);
            // Also passed to the request as its arg, so the reply restores it through msg.arg1.
            praisePosition = position;
            requestPraise(dynamicMap.get("dynamicId").toString(), praiseIden);
        } else {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(context);
            loginPopupWindow.show(recyclerView);
        }
    }

    /**
     *显示操作菜单
     * @param position 位置
     */
    private void showOperateMenu(int position) {
        // The row that handleMenuAction acts on.
        operatePosition = position;
        OperatePopupWindow operatePopupWindow = new OperatePopupWindow(this, 0);
        // The id of the chosen menu item is handed to handleMenuAction, which acts on
        // operatePosition.
        operatePopupWindow.setOperateListener(operateItem -> onOperateItem(operateItem));
        operatePopupWindow.show(recyclerView);
    }

    /**
     * 处理操作菜单选项
     * @param operateItem
     */
    private void onOperateItem(OperateItem operateItem) {
        handleMenuAction(operateItem.getId());
    }

    /**
     * 图文动态详情
     * @param position
     * @param dynamicId
     */
    private void openDetail(int position, String dynamicId) {
        currentPosition = position;
        // dynamicId must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise; currentPosition is stored first so that detail-screen
        // events can find this row.
        startActivity(DynamicDetailActivity.createIntent(context, Integer.parseInt(dynamicId), "flag"));
    }


    /**
     * 图文动态信息删除
     * @param position
     */
    private void confirmDelete(int position) {
        // The positive button leads to onConfirmDelete, which sends the delete for this position;
        // the negative button only closes the dialog.
        showConfirmDialog("提示", "确认删除当前图文动态吗？", "删除", "取消", position);
    }

    /**
     * 动态屏蔽点击操作
     * @param anchorView
     * @param position
     * @param userId
     */
    private void showBlackListMenu(int position,String userId,View anchorView) {
        showBlackListPopup(anchorView, userId, position);
    }
    /**
     * Popup确认是否需要屏蔽
     */
    private void showBlackListPopup(View anchorView, String userId,int position) {
        View contentView = View.inflate(this, R.layout.popupwind_dynamic_black_list_operation, null);
        // The popup is half the screen wide and is later shown shifted left by that width plus
        // 25dp, so it opens to the left of the anchor. For example, on a 1080 px screen at density
        // 3 the width is 540 px, the x offset is -540 + 75 = -465 px and the y offset is 24 px.
        int maxWidth = ScreenUtils.getScreenWidth() / 2;
        // The height wraps the content. Focusable true, together with the background drawable
        // set below, lets a touch outside dismiss the popup.
        PopupWindow popupWindow = new PopupWindow(contentView, maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // However the popup is closed, this listener brings the window back to full alpha after
        // the 0.7 dimming applied before showing.
        popupWindow.setOnDismissListener(() -> restoreBackgroundAlpha());
        LinearLayout llNoLook = contentView.findViewById(R.id.ll_no_look);
        // Tapping the item closes the popup and asks for confirmation before any request is made.
        llNoLook.setOnClickListener(v -> {
            confirmBlock(popupWindow, position, userId, v);
        });
        //背景变灰
        PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);
        //显示弹出页面
        popupWindow.showAsDropDown(anchorView, 0 - maxWidth + DensityUtil.dip2px(this, 25), DensityUtil.dip2px(this, 8));
    }

    private void restoreBackgroundAlpha() {
        PopUpWindowUtil.setBackgroundAlpha(this, 1.0f);
    }
    private void confirmBlock(PopupWindow popupWindow, int position, String userId, View view) {
        // Dismissing first also restores the window alpha through the dismiss listener before the
        // confirmation dialog appears.
        popupWindow.dismiss();
        GeneralUtils.showToastDialog(this, "", "确定不看该用户动态？", "取消", "确定", (dialog, which) -> {
            blockUser(position, userId, dialog, which);
        });
    }
    private void blockUser(int position, String userId, DialogInterface dialog, int whichButton) {
        // Stored for handleBlockResult, which reads it when the code-8 reply arrives.
        blockPosition = position;
        dialog.dismiss();
        requestBlock(userId);
    }
    private void requestBlock(String userId) {
        // Opened here and closed by handler case 8 once the reply arrives.
        showLoading(true,"");
        ApiRequests.addDynamicBlacklist(userId, handler, 8,getRequestTag());
    }

    private void handleBlockResult(String result) {
        ApiParams apiParams = new ApiParams(result);
        // On success the row is removed and the rows after it are rebound, the same way the delete
        // reply does it.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            ToastUtil.showToast("操作成功!");
            if (adapter != null) {
                if (blockPosition == 1 && dataList.size() == 1) {
                    dataList.remove(blockPosition - 1);
                } else {
                    dataList.remove(blockPosition);
                }
                adapter.notifyItemRemoved(adapter.getAdjustedPosition(blockPosition));
                adapter.notifyItemRangeChanged(adapter.getAdjustedPosition(blockPosition), adapter.getItemCount() - adapter.getAdjustedPosition(blockPosition));
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            // A permission error here opens the login popup without the toast used by the other
            // reply handlers.
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void showLoading(boolean isShow, String message) {
        // Returns early if the activity is finishing, or if a hide is asked for before any dialog
        // has ever been created.
        if (isFinishing() || (loadingDialog == null && !isShow)) {
            return;
        }
        // The first call that shows the dialog builds it with the default title.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (isShow) {
            // An empty message keeps the current title, which is the default on first use or the
            // last message that was set.
            if (!TextUtils.isEmpty(message)) {
                loadingDialog.setTitle(message);
            }
            // Guarded so that repeated show calls do not show the dialog again.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * 图文动态删除
     * @param position
     */
    private void requestDelete(int position) {
        // Any exception while building or sending is caught and printed; no message then reaches
        // the handler, so the row stays in the list.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(context).getUserToken());
            params.put("dynamicId", dataList.get(position).get("dynamicId").toString());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // position travels with the request and comes back as msg.arg1 in the code-6 reply.
            HttpUtil.sendPostEncode(params.encode(),
                    "https://api.server-one.example/api/app/v1/dynamic/deleteDynamic",
                    handler, 6, position,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 列表数据读取
     */
    private void loadList() {
        // A failure while building or sending the request is printed and leaves the loader and
        // refresh indicators as they are.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putNumber("pageno", pageNo);
            // Asks for 15 rows per request, with the page number taken from pageNo.
            params.putNumber("pagerows", 15);
            HttpUtil.sendPostEncode(params.encode(),
                    "https://api.server-one.example/api/app/v1/dynamic/dynamicCollectList",handler, 1, true,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关注用户
     * @param objId
     */
    private void requestFollow(String objId) {
        // The follow request carries no row position; the reply relies on followPosition instead.
        ApiRequests.followUserDefault(handler,objId, 7);
    }

    private void requestPraise(String dynamicId, String praiseIden) {
        // praisePosition is passed as the arg, so the code-2 reply gets the row that was tapped
        // for this request.
        ApiRequests.praiseDynamic(handler, dynamicId, 2, praisePosition);
    }

    private void handleListResponse(String result) {
        // The full-page loader is removed on every list reply, including failed ones.
        dismissPageLoading();
        ApiParams listParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(listParams.getCode())) {
            List<Map<String, Object>> list;
            // A reply without a list is treated as an empty page.
            if (listParams.getList() == null) {
                list = new ArrayList<>();
            } else {
                list = listParams.getList();
            }
            if (dataList == null) {//第一页数据
                // An empty first page turns off both pull-to-refresh and load-more, so no more
                // list requests come from gestures.
                if (list.size() == 0) {
                    refreshLayout.setEnableRefresh(false);
                    refreshLayout.setEnableLoadmore(false);
                }else{
                    noDataLayout.setVisibility(View.GONE);
                }
                dataList = list;
                adapter.setItems(dataList);
            } else if (pageNo == 1) {//刷新或重新加载
                // The existing list is cleared and refilled in place rather than replaced by a new
                // object.
                dataList.clear();
                dataList.addAll(list);
                adapter.notifyDataSetChanged();
                // A refresh that returns nothing shows the no-data layout and turns off both
                // gestures, as the event-driven delete does.
                if (dataList.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setEnableRefresh(false);
                    refreshLayout.setEnableLoadmore(false);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                }
            } else {//加载更多
                // Later pages are appended; an empty page leaves the list unchanged and only shows
                // a toast.
                dataList.addAll(list);
                adapter.notifyDataSetChanged();
                if(list.size() == 0){
                    ToastUtil.show(this,"没有更多数据了~");
                }
            }
        } else {
            // A non-success code shows the server's message and leaves dataList unchanged.
            ToastUtil.show(DynamicCollectActivity.this, listParams.getMessage());
        }
    }

    private void dismissPageLoading() {
        // The null check lets this run on every list reply while removing the loader only once.
        if (pageLoadingView != null) {
            pageLoadingView.stopLoading();
            pageLoadingView.setVisibility(View.GONE);
            FrameLayout flParent = findViewById(R.id.fl_parent);
            flParent.removeView(pageLoadingView);
            pageLoadingView = null;
        }
    }

    private void updatePraiseState(String key1, String value1, String key2, int value2) {
        // Both keys are written on the praisePosition row before a single notify rebinds it.
        dataList.get(praisePosition).put(key1, value1);
        dataList.get(praisePosition).put(key2, value2);
        adapter.notifyItemChanged(adapter.getAdjustedPosition(praisePosition));
    }

    /**
     * 点击事件
     * @param operateId 操作项 id
     */
    private void handleMenuAction(int operateId) {
        // Sharing needs a signed-in user and at least one image; with no images nothing happens.
        if (operateId == 1) {//分享
            String userId = SettingUtil.getUserInfo(context).getUserId();
            if (!TextUtils.isEmpty(userId)) {
                // A missing images value becomes an empty string, which Gson parses to null and
                // the check below skips.
                String images = dataList.get(this.operatePosition).get("images") == null ? "" : dataList.get(this.operatePosition).get("images").toString();
                Gson gson = new Gson();
                // Parsing with the raw List.class gives Gson's default element types, so each
                // image arrives as a map.
                List<Map<String,Object>> objectDynamicList = gson.fromJson(images, List.class);
                // 没有图片时 Gson 返回 null
                if(objectDynamicList != null && !objectDynamicList.isEmpty()){
                    // Only the first image's smallUrl is used as the thumbnail in the message, and
                    // it stays an empty string when that key is missing.
                    Map<String, Object> stringObjectMap = objectDynamicList.get(0);
                    String smallIconUrl = "";
                    if (stringObjectMap.get("smallUrl") != null) {
                        smallIconUrl = stringObjectMap.get("smallUrl").toString();
                    }
                    String message = TIMSendMessageUtils.getShareDynamicMessage(dataList.get(this.operatePosition).get("dynamicId").toString(),
                            dataList.get(this.operatePosition).get("content").toString(),
                            dataList.get(this.operatePosition).get("userName").toString(),
                            dataList.get(this.operatePosition).get("headPicture").toString(),
                            smallIconUrl);
                    // The built message is passed to the fan-picker screen for sharing.
                    FansSelectActivity.startShare(context, "选择分享", true, message, false, "");
                }
            } else {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                loginPopupWindow.show(recyclerView);
            }
        }
        else if(operateId == 2){//转发
            // Builds the same message as the share branch, but sends the user to the chat-list
            // chooser instead.
            String userId = SettingUtil.getUserInfo(context).getUserId();
            if (!TextUtils.isEmpty(userId)) {
                String images = dataList.get(this.operatePosition).get("images") == null ? "" : dataList.get(this.operatePosition).get("images").toString();
                Gson gson = new Gson();
                List<Map<String,Object>> objectDynamicList = gson.fromJson(images, List.class);
                // 没有图片时 Gson 返回 null
                if(objectDynamicList != null && !objectDynamicList.isEmpty()){
                    Map<String, Object> stringObjectMap = objectDynamicList.get(0);
                    String smallIconUrl = "";
                    if (stringObjectMap.get("smallUrl") != null) {
                        smallIconUrl = stringObjectMap.get("smallUrl").toString();
                    }
                    String message = TIMSendMessageUtils.getShareDynamicMessage(dataList.get(this.operatePosition).get("dynamicId").toString(),
                            dataList.get(this.operatePosition).get("content").toString(),
                            dataList.get(this.operatePosition).get("userName").toString(),
                            dataList.get(this.operatePosition).get("headPicture").toString(),
                            smallIconUrl);
                    Intent intent = ShareChooseListActivity.createIntent(context, true, message);
                    startActivity(intent);
                }
            } else {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                loginPopupWindow.show(recyclerView);
            }
        }
        else if(operateId == 10){//收录
            // With no signed-in user only the login popup is shown; when signed in nothing else
            // happens in this branch.
            String userId = SettingUtil.getUserInfo(context).getUserId();
            if (TextUtils.isEmpty(userId)) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                loginPopupWindow.show(recyclerView);
            }
        } else if (operateId == 11) {//举报
            // Reporting also needs a signed-in user; the report screen receives the row's
            // dynamicId and 0.
            String userId = SettingUtil.getUserInfo(context).getUserId();
            if (!TextUtils.isEmpty(userId)) {
                //图文动态 id
                DynamicReportActivity.start(context,dataList.get(this.operatePosition).get("dynamicId").toString(),0);
            } else {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                loginPopupWindow.show(recyclerView);
            }
        }else if(operateId == 12){//删除
            LogUtil.e("删除操作");
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The no-data action closes this screen.
        if (i == R.id.tv_no_data_click) {
            finish();
        }
    }

    private void showConfirmDialog(String title, String defaultContentText,
                                          String positiveText, String negativeText,
                                          int position) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(defaultContentText);
        // Each button gets its own handler: the positive one sends the delete, the negative one
        // only dismisses.
        builder.setPositiveButton(positiveText, (dialog, which) -> onConfirmDelete(position, dialog, which));
        builder.setNegativeButton(negativeText, (dialog, which) -> dismissDialog(dialog,which));
        builder.create().show();
    }

    /**
     * 确定删除内容
     * @param position
     * @param dialog
     * @param which
     */
    private void onConfirmDelete(int position, DialogInterface dialog, int which) {
        // The request goes out before the dialog closes, and its result arrives later as code 6.
        requestDelete(position);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery so a destroyed activity no longer receives events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so dataList and the adapter are only touched from the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicEvent(DynamicEvent dynamicEvent) {
        String eventType = dynamicEvent.getAction();
        if ("dynamic.del".equals(eventType)) {//删除
            // Ignored until the first list reply has arrived, since there is no list to change
            // yet.
            if (this.dataList == null) {
                return;
            }
            // Removes the row last opened with openDetail, then rebinds the rows after it.
            this.dataList.remove(this.currentPosition);
            adapter.notifyItemRemoved(adapter.getAdjustedPosition(this.currentPosition));
            adapter.notifyItemRangeChanged(adapter.getAdjustedPosition(this.currentPosition), adapter.getItemCount() - adapter.getAdjustedPosition(this.currentPosition));
            // Removing the last row shows the no-data layout and turns off both gestures.
            if (this.dataList.size() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                refreshLayout.setEnableRefresh(false);
                refreshLayout.setEnableLoadmore(false);
            }
        } else if ("dynamic.refresh".equals(eventType)) {//刷新
            if (this.dataList == null) {
                return;
            }
            String follow = dynamicEvent.getFollow();
            String praiseIden = dynamicEvent.getPraiseIden();
            int praiseCount = dynamicEvent.getPraiseCount();
            // Follow and praise state from the detail screen overwrite the opened row's values, so
            // the list matches what the user changed there.
            this.dataList.get(this.currentPosition).put("follow", follow);
            this.dataList.get(this.currentPosition).put("praiseIden", praiseIden);
            this.dataList.get(this.currentPosition).put("praiseCount", praiseCount);
            // Any exception from the notify call is caught and logged, so a bad position cannot
            // crash the event handler.
            try {
                adapter.notifyItemChanged(adapter.getAdjustedPosition(this.currentPosition));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(e.toString());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            // Playback in the adapter is stopped whenever the screen leaves the foreground.
            adapter.stopPlayback();
        }
    }
}
