/*
 * Shows a paged feed of posts filtered by one label taken from the launch intent, with
 * pull-to-refresh, load-more, praise, follow, share, report and a hide-this-user action. onCreate
 * reads the label, builds the views, listeners and adapter, then calls requestList. Network
 * replies come back through the single handler, keyed by message code: 4 for the list, 2 for
 * praise, 7 for follow, 8 for block, and 0 and -1 for failures. Row state lives in dynamicList, a
 * list of maps. Each action stores the tapped row index in a position field before its request,
 * and the matching reply reads that field. pageNo and loadingMore carry paging state from
 * requestList into handleListResult.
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
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.OperateRcvAdapter;
import com.melnelix.peiyinkuang.base.event.DynamicEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemClickListener;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemListener;
import com.melnelix.peiyinkuang.dynamic.listener.OnSelectListener;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.RcvPauseOnScrollListener;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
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
 * 按标签展示动态列表的页面
 */
public class DynamicLabelActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private Context context;
    /**
     * Row index of the post whose operate menu was opened; onMenuAction reads its row through this
     * field.
     */
    private int operatePosition;  //操作的数据
    /**
     * Row index of the post opened in DynamicDetailActivity. onDynamicEvent applies delete and
     * refresh events to this row, so it has to still point at that post when the event arrives.
     */
    private int detailPosition;
    /**
     * Set in blockDynamic before the request goes out, and read in handleBlockResult when the
     * reply arrives.
     */
    private int blockPosition;  // 记录当前被点击拉黑的项在列表中的位置，用于刷新页面
    /**
     * Label from the launch intent; it is shown as the title and sent with each list request.
     */
    private String label;
    /**
     * Null until the first successful list reply, and handleListResult uses that null to tell a
     * first load from later ones. Rows are maps with keys such as dynamicId, createId, follow,
     * praiseIden and praiseCount.
     */
    private List<Map<String, Object>> dynamicList;
    //UI
    private DynamicBaseAdapter adapter;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private PageLoadingView loadingView;
    //没有动态的页面
    private LinearLayout noDataLayout;
    private TextView noDataText;
    private TextView noDataClickView;
    /**
     * The follow reply (message 7) carries no row index, so case 7 reads this field to find the
     * row.
     */
    private int followPosition;     //需要关注的用户userId所在的位置
    /**
     * Also sent with the praise request. Case 2 overwrites it from msg.arg1, so the row that was
     * answered is the one updated.
     */
    private int praisePosition;     //需要点赞的动态dynamicId所在的位置

    /**
     * Created lazily by toggleLoadingDialog on the first show and reused afterwards.
     */
    private LoadingMoreDialog2 loadingDialog;

    /**
     * Order matters here. context is set before readLabelFromIntent uses it. The label is read
     * before initViews puts it in the title. initViews finds the views that initListeners and
     * initAdapter use. requestList comes last, so its reply finds an adapter to fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_collect);
        this.context = this;
        // Registered here and unregistered in onDestroy, so onDynamicEvent receives events from
        // the detail page for the life of this page.
        EventBus.getDefault().register(this);
        // On an empty label this calls finish(), but onCreate still runs the rest of setup and the
        // first request.
        readLabelFromIntent();
        initViews();
        initListeners();
        initAdapter();
        requestList();
    }

    //初始化操作
    private void initViews() {
        // The loading view is built in code and added over fl_parent. dismissLoadingView later
        // removes it and nulls the field.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
        TextView titleTt = (TextView) this.findViewById(R.id.titleTt);
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        noDataLayout = (LinearLayout) findViewById(R.id.ll_no_data);
        noDataText = (TextView) findViewById(R.id.tv_no_data);
        noDataClickView = (TextView) findViewById(R.id.tv_no_data_click);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        titleTt.setText(label);
        noDataLayout.setVisibility(View.GONE);  //默认不显示，没有数据时再显示
        noDataText.setText("暂无内容~");
    }

    //初始化监听器
    private void initListeners() {
        noDataClickView.setOnClickListener(this);
        // Retry from the loading view restarts at page 1 as a fresh load, not a load-more.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                pageNo = 1;
                loadingMore = false;
                requestList();
            }
        });
        // Pull-down resets to page 1 and clears loadingMore. Pull-up raises pageNo first and sets
        // loadingMore, so a failed reply can step the page back. Example: on page 2 a load-more
        // asks for page 3, and an error returns pageNo to 2.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadingMore = false;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo++;
                loadingMore = true;
                requestList();
            }
        });
        recyclerView.addOnScrollListener(new RcvPauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }

    //初始化Adapter
    private void initAdapter() {
        // Change animations are off so that notifyItemChanged after a praise or follow redraws the
        // row in place without a cross-fade. The cast assumes the default item animator.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DynamicBaseAdapter(this);
        adapter.setRecycledViewPool(recyclerView.getRecycledViewPool());
        recyclerView.setHasFixedSize(true);
        // 6 dp gap between rows, converted to pixels for the item decoration.
        int space = DensityUtil.dip2px(this, 6);
        recyclerView.addItemDecoration(new LinearItemDecoration(space).drawLastRowAfter(true));
        recyclerView.setAdapter(adapter);
        adapter.setDynamicItemListener(new DynamicItemListener() {
        });
        // Despite the setter name, this handler follows the post's author. It asks for login when
        // no user id is stored, refuses the user's own posts, and records followPosition before
        // sending.
        adapter.setCommentClickListener(new DynamicItemClickListener() {
            @Override
            public void click(int position) {
                String mUserId = SettingUtil.getUserInfo(context).getUserId();
                if (TextUtils.isEmpty(mUserId)) {
                    new LoginPopupWindow(DynamicLabelActivity.this).show(recyclerView);
                } else {
                    String userId = dynamicList.get(position).get("createId").toString();
                    if (mUserId.equals(userId)) {
                        ToastUtil.show(DynamicLabelActivity.this, "不必关注自己~");
                        return;
                    }
                    followPosition = position;
                    followUser(userId);
                }
            }
        });
        // This item click toggles praise. The adapter supplies praiseIden, and the dynamicId is
        // read from the row map at that position.
        adapter.setItemClickListener(new DynamicBaseAdapter.OnItemClickListener2() {
            @Override
            public void click(int position, String praiseIden) {
                String mUserId = SettingUtil.getUserInfo(context).getUserId();
                if (TextUtils.isEmpty(mUserId)) {
                    new LoginPopupWindow(DynamicLabelActivity.this).show(recyclerView);
                } else {
                    Map<String, Object> map = dynamicList.get(position);
                    praisePosition = position;
                    requestPraise(map.get("dynamicId").toString(), praiseIden);
                }
            }
        });
        // A tap on the user area opens the operate menu. The chosen item id goes to onMenuAction,
        // which finds the row through operatePosition.
        adapter.setUserClickListener(new ItemClickListener() {
            @Override
            public void onClick(final int position) {
                operatePosition = position;
                OperatePopupWindow window = new OperatePopupWindow(DynamicLabelActivity.this, 0);
                window.setOperateListener(new OperateRcvAdapter.OnOperateListener() {
                    @Override
                    public void onOperate(OperateItem item) {
                        onMenuAction(item.getId());
                    }
                });
                window.show(recyclerView);
            }
        });
        // Opens the post detail. dynamicId must be a numeric string, because Integer.parseInt
        // throws NumberFormatException otherwise. detailPosition is saved so that events from that
        // page can update or remove this row.
        adapter.setActionClickListener(new DynamicBaseAdapter.OnItemClickListener2() {
            @Override
            public void click(int position, String dynamicId) {
                detailPosition = position;
                startActivity(DynamicDetailActivity.createIntent(context, Integer.parseInt(dynamicId), "flag"));
            }
        });
        adapter.setSelectListener(new OnSelectListener() {
        });
        // A long press on the no-look target leads to the hide-this-user bubble menu.
        adapter.setNoLookListener((position, userId, view) -> onItemLongPress(position, userId, view));
    }

    private void onItemLongPress(int position, String userId, View view) {
        showBlockMenu(view, userId, position);
    }

    /**
     * Shows a half-screen-wide bubble menu under the anchor and dims the window to 0.7 alpha. The
     * dismiss listener restores full alpha however the menu closes.
     */
    private void showBlockMenu(View anchorView, String userId, int position) {
        // 从布局文件中加载气泡菜单布局
        View blockMenuView = View.inflate(this, R.layout.popupwind_dynamic_black_list_operation, null);

        int width = ScreenUtils.getScreenWidth() / 2;
        // Created focusable (last argument true). Together with the transparent background set
        // next, this lets a tap outside the menu dismiss it.
        final PopupWindow blockMenu = new PopupWindow(blockMenuView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        blockMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        blockMenu.setOnDismissListener(() -> restoreBackgroundAlpha());

        LinearLayout noLookLayout = blockMenuView.findViewById(R.id.ll_no_look);
        noLookLayout.setOnClickListener((View v) -> showBlockConfirmDialog(blockMenu, position, userId, v));
        PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);
        // Shifts the menu left by its own width less 25 dp, so its right edge sits 25 dp right of
        // the anchor's left edge. Example: on a 1080 px screen, width is 540; if 25 dp is 75 px,
        // xoff is -540 + 75 = -465.
        int xoff = -width + DensityUtil.dip2px(this, 25);
        int yoff = DensityUtil.dip2px(this, 8);
        blockMenu.showAsDropDown(anchorView, xoff, yoff);
    }

    /**
     * 恢复背景透明度
     */
    private void restoreBackgroundAlpha() {
        PopUpWindowUtil.setBackgroundAlpha(this, 1f);
    }

    /**
     * The menu is dismissed first, which also restores the background alpha through its dismiss
     * listener. Then the confirm dialog is shown, and the listener passed to it calls
     * blockDynamic.
     */
    private void showBlockConfirmDialog(PopupWindow menuWindow, int position, String userId, View v) {
        menuWindow.dismiss();
        GeneralUtils.showToastDialog(this, "", "确定不看该用户动态？",
                "取消", "确定", (dialogInterface, i) -> blockDynamic(position, userId, dialogInterface, i));
    }

    /**
     * Stores the row before the request so that handleBlockResult knows which row to drop. The
     * dialog is closed before sending.
     */
    private void blockDynamic(int position, String userId, DialogInterface dialogInterface, int i) {
        blockPosition = position;
        dialogInterface.dismiss();
        sendBlockRequest(userId);
    }

    /**
     * The reply arrives as message 8, and that case hides this progress dialog before parsing.
     */
    private void sendBlockRequest(String userId) {
        // 显示加载进度条
        toggleLoadingDialog(true, "");

        ApiRequests.addDynamicBlacklist(userId, this.handler, 8, this.getRequestTag());
    }

    /**
     * On success it removes the blocked row from dynamicList and notifies the adapter, using
     * getAdjustedPosition to turn the list index into an adapter position. A permission error
     * shows the login popup and returns without a toast. Other failures show the server message.
     */
    private void handleBlockResult(String result) {
        ApiParams aparams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(aparams.getCode())) {  //拉黑成功
            ToastUtil.showToast("操作成功!");

            if (adapter != null) {
                // 列表只剩一条且位置为1时，移除首项
                if (blockPosition == 1 && dynamicList.size() == 1) {
                    dynamicList.remove(blockPosition - 1);
                } else {
                    dynamicList.remove(blockPosition);
                }

                adapter.notifyItemRemoved(adapter.getAdjustedPosition(blockPosition));
                // Rebinds every row from the removed position to the end so that the rows below
                // get their new positions. Example: with 10 adapter items and adjusted position 3,
                // items 3 through 9 are rebound.
                adapter.notifyItemRangeChanged(adapter.getAdjustedPosition(blockPosition), adapter.getItemCount() - adapter.getAdjustedPosition(blockPosition));
            }
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(aparams.getCode())) {
                // 无权限，需要重新登录
                new LoginPopupWindow(this).show(recyclerView);
                return;
            }

            ToastUtil.showLongToast(aparams.getMsg());
        }
    }

    /**
     * Does nothing while the page is finishing. A hide request before any dialog exists is
     * ignored, so the dialog is only created when asked to show. An empty msg keeps the current
     * title, which starts as the default set on creation.
     */
    private void toggleLoadingDialog(boolean visible, String msg) {
        if (isFinishing()) {
            return;
        }

        if (!(visible || loadingDialog != null)) {
            return;
        }
        if(loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (visible) {
            if(!TextUtils.isEmpty(msg)) {
                loadingDialog.setTitle(msg);
            }
            // The isShowing check keeps show from being called on a dialog that is already
            // visible.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Page number starting at 1, sent as pageno. Refresh and retry reset it to 1; load-more raises
     * it before the request.
     */
    private int pageNo = 1;    //当前页
    private boolean loadingMore;    // a load-more request is waiting for its reply

    //解析结果
    private void handleListResult(String resultList) {
        dismissLoadingView();  //解析数据前就关闭加载动画
        ApiParams aparams = new ApiParams(resultList);
        if (ApiParams.SUCCESS_STATUS.equals(aparams.getCode())) {

            List<Map<String, Object>> buffer;
            if (aparams.getList() == null) {  //没有更多数据
                buffer = new ArrayList<>();
            } else {
                buffer = aparams.getList();
            }
            if (dynamicList == null) {  //第一次加载
                if (buffer.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setEnableRefresh(false);
                    refreshLayout.setEnableLoadmore(false);
                }
                // dynamicList becomes the same list handed to adapter.setItems. Later code edits
                // dynamicList and then calls the adapter's notify methods.
                dynamicList = buffer;
                adapter.setItems(buffer);
            } else {
                if (pageNo == 1) {
                    // Clears and refills the existing list instead of swapping the reference.
                    dynamicList.clear();
                    dynamicList.addAll(buffer);
                    adapter.notifyDataSetChanged();
                    // Only hides the empty view; a refresh that returns no rows leaves it as it
                    // was.
                    if (buffer.size() > 0) {
                        noDataLayout.setVisibility(View.GONE);
                    }
                } else {
                    dynamicList.addAll(buffer);
                    adapter.notifyDataSetChanged();
                }
                // Any later reply with no rows shows the all-loaded toast, including a page-1
                // refresh.
                if (buffer.size() == 0) {
                    ToastUtil.show(context, "全部数据加载完毕~");
                }
            }
        } else {
            // Example: a load-more of page 3 that gets an error code sets pageNo back to 2. Case 4
            // clears loadingMore after this method returns.
            if (loadingMore) {
                pageNo--;
            }
            ToastUtil.show(context, aparams.getMsg());
        }
    }

    /**
     * After the first call the field is null, so later calls skip the removal.
     */
    private void dismissLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    //请求动态标签数据
    private void requestList() {
        try {
            ApiParams aparams = new ApiParams();
            String token = SettingUtil.getUserInfo(context).getUserToken();     //Token
            if (!TextUtils.isEmpty(token)) {
                aparams.putParam("token", token);
            }
            if (!TextUtils.isEmpty(label)) {
                aparams.putParam("label", label);
            }
            aparams.putParam("currentTime", GlobalUtil.getCurrentTime());
            aparams.putPageParam("pageno", pageNo);
            int pageItemNum = 15;
            aparams.putPageParam("pagerows", pageItemNum);
            HttpUtil.sendPostEncodeAndResultDecode(aparams.buildParams(), "https://api.service.example/api/app/v1/dynamic/dynamicList", handler, 4, true, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //关注用户
    private void followUser(String followUserId) {
        ApiRequests.sendFollowUser(this.handler, followUserId, 7, -1, this.getRequestTag());
    }

    //点赞
    private void requestPraise(String dynamicId, String operation) {
        // Reply arrives in the handler as message 2, with the tapped row as arg1.
        ApiRequests.praiseDynamic(this.handler, dynamicId, 2, praisePosition);
    }

    /**
     * Writes the new flag and count into the row at praisePosition and redraws only that row. The
     * key names come from the caller.
     */
    private void updatePraiseState(String praiseIden, String praiseIdenValue, String praiseCount, int praiseCountValue) {
        dynamicList.get(praisePosition).put(praiseIden, praiseIdenValue);
        dynamicList.get(praisePosition).put(praiseCount, praiseCountValue);
        adapter.notifyItemChanged(adapter.getAdjustedPosition(praisePosition));
    }

    /**
     * Runs on the looper of the thread that built the activity, the main thread, so every case may
     * touch views. Cases that change a row use an index stored before the request, so rows are
     * assumed not to have shifted in between.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ends both the refresh and load-more animations and shows the network error text.
                case 0:  //网络错误
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(DynamicLabelActivity.this, R.string.network_error);
                    break;
                case -1:  // 服务器异常（网络错误） 处理
                    // Only the list request reports its failures here. A failed load-more gives
                    // its page back and ends the spinner, so the next pull asks for it again.
                    if (loadingMore) {
                        pageNo--;
                        loadingMore = false;
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 2:  //点赞
                    // Takes the row from arg1 as requestPraise passed it, so overlapping praise
                    // taps each update their own row.
                    praisePosition = msg.arg1;
                    String praiseResult = msg.obj.toString();
                    LogUtil.e("点赞结果", praiseResult);
                    ApiParams praiseResultParams = new ApiParams(praiseResult);
                    if (ApiParams.SUCCESS_STATUS.equals(praiseResultParams.getCode())) {
                        Map<String, Object> praiseMap = dynamicList.get(praisePosition);
                        int count = 0;
                        // praiseCount is cast straight to int, so a present value must be an
                        // Integer. A missing count starts from 0.
                        if (praiseMap.get("praiseCount") != null) {
                            count = (int) praiseMap.get("praiseCount");
                        }
                        // A missing praiseIden counts as "1". When it is "1", the flag becomes "0"
                        // and the count goes up; otherwise it becomes "1" and the count goes down.
                        // Example: praiseIden "1" with count 4 becomes "0" with count 5.
                        String praiseIden = praiseMap.get("praiseIden") == null ? "1" : praiseMap.get("praiseIden").toString();
                        if ("1".equals(praiseIden)) {
                            updatePraiseState("praiseIden", "0", "praiseCount", ++count);
                        } else {
                            updatePraiseState("praiseIden", "1", "praiseCount", --count);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(praiseResultParams.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                        new LoginPopupWindow(DynamicLabelActivity.this).show(recyclerView);
                    } else {
                        ToastUtil.showToast(praiseResultParams.getMsg());
                    }
                    break;
                // The animations end before parsing. loadingMore is cleared only after
                // handleListResult, because that method reads it to decide whether to step pageNo
                // back.
                case 4:  //加载动态列表
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    String resultList = msg.obj.toString();
                    handleListResult(resultList);
                    loadingMore = false;
                    break;
                // Shows a toast for the collect outcome and the login popup on a permission error;
                // no row is changed.
                case 3:  // 收录 结果
                    String collectResult = msg.obj.toString();
                    LogUtil.e("收录结果", collectResult);
                    ApiParams aParams = new ApiParams(collectResult);
                    if (ApiParams.SUCCESS_STATUS.equals(aParams.getCode())) {
                        ToastUtil.show(context, "收录成功~");
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(aParams.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                        new LoginPopupWindow(DynamicLabelActivity.this).show(recyclerView);
                    } else {
                        ToastUtil.show(context, "很遗憾，收录失败，请稍候重试~");
                    }
                    break;
                // Takes the row index from arg1, not from a field, removes that row and rebinds
                // from there onward.
                case 6:  // 删除动态 结果
                    String delResult = msg.obj.toString();
                    LogUtil.e("删除动态:" + delResult);
                    ApiParams params = new ApiParams(delResult);
                    if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
                        int pos = msg.arg1;
                        ToastUtil.show(context, "图文动态删除成功!");
                        dynamicList.remove(pos);
                        adapter.notifyItemRemoved(adapter.getAdjustedPosition(pos));
                        adapter.notifyItemRangeChanged(adapter.getAdjustedPosition(pos), adapter.getItemCount());
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                        new LoginPopupWindow(DynamicLabelActivity.this).show(recyclerView);
                    } else {
                        ToastUtil.show(context, "很遗憾，图文动态删除失败，请稍候重试~");
                    }
                    break;
                // Flips follow between "0" and "1" on the stored row. Any other value, including a
                // missing one that String.valueOf turns into "null", leaves the row unchanged,
                // though it is still redrawn. Failures other than permission errors show nothing.
                case 7:  // 关注用户 结果
                    String followResult2 = msg.obj.toString();
                    ApiParams followResultApi = new ApiParams(followResult2);
                    if (ApiParams.SUCCESS_STATUS.equals(followResultApi.getCode())) {
                        String follow = String.valueOf(dynamicList.get(followPosition).get("follow"));
                        if ("0".equals(follow)) {
                            dynamicList.get(followPosition).put("follow", "1");
                        } else if ("1".equals(follow)) {
                            dynamicList.get(followPosition).put("follow", "0");
                        }
                        adapter.notifyItemChanged(adapter.getAdjustedPosition(followPosition));
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(followResultApi.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                        new LoginPopupWindow(DynamicLabelActivity.this).show(recyclerView);
                    }
                    break;

                // Hides the progress dialog that sendBlockRequest showed, then handles the result.
                case 8:  // 不看该用户动态 结果
                    toggleLoadingDialog(false, "");
                    handleBlockResult(msg.obj.toString());
                    break;

                default:
                    break;
            }
        }
    };

    //打开指定标签的动态列表
    public static void launch(Context context, String label) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DynamicLabelActivity.class);
        intent.putExtra("label", label);
        context.startActivity(intent);
    }

    private void readLabelFromIntent() {
        Intent intent = getIntent();
        label = intent.getStringExtra("label");
        if(TextUtils.isEmpty(label)) {
            ToastUtil.show(context, "打开页面失败，请重试~");
            finish();
        }
    }

    //处理操作菜单的点击
    private void onMenuAction(int id) {
        if (id == 1) {  //分享
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())) {
                // images holds a JSON array, and only the first entry's smallUrl is used as the
                // preview. A null field, an empty string or an empty array shares nothing.
                // content, userName and headPicture must be present, because toString is called on
                // them directly.
                String images = dynamicList.get(operatePosition).get("images") == null ? "" : dynamicList.get(operatePosition).get("images").toString();
                List<Map<String, Object>> list = new Gson().fromJson(images, List.class);
                if (list != null && !list.isEmpty()) {
                    Map<String, Object> map = list.get(0);
                    String imageUrl = map.get("smallUrl") == null ? "" : map.get("smallUrl").toString();
                    String shareMsgContent = TIMSendMessageUtils.getShareDynamicMessage(dynamicList.get(operatePosition).get("dynamicId").toString(),
                            dynamicList.get(operatePosition).get("content").toString(), dynamicList.get(operatePosition).get("userName").toString(),
                            dynamicList.get(operatePosition).get("headPicture").toString(), imageUrl);
                    FansSelectActivity.startShare(context, "选择分享", true, shareMsgContent, false, "");
                }
            } else {
                new LoginPopupWindow(this).show(recyclerView);
            }
        } else if (id == 2) {  //分享到聊天
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())) {
                String images = dynamicList.get(operatePosition).get("images") == null ? "" : dynamicList.get(operatePosition).get("images").toString();
                List<Map<String, Object>> list = new Gson().fromJson(images, List.class);
                if (list != null && !list.isEmpty()) {
                    Map<String, Object> map = list.get(0);
                    String imageUrl = map.get("smallUrl") == null ? "" : map.get("smallUrl").toString();
                    String shareMsgContent = TIMSendMessageUtils.getShareDynamicMessage(dynamicList.get(operatePosition).get("dynamicId").toString(),
                            dynamicList.get(operatePosition).get("content").toString(), dynamicList.get(operatePosition).get("userName").toString(),
                            dynamicList.get(operatePosition).get("headPicture").toString(), imageUrl);
                    startActivity(ShareChooseListActivity.createIntent(context, true, shareMsgContent));
                }
            } else {
                new LoginPopupWindow(this).show(recyclerView);
            }
        } else if (id == 10) {
            if (TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())) {
                new LoginPopupWindow(this).show(recyclerView);
            }
        } else if (id == 11) {  //举报
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId())) {
                DynamicReportActivity.start(context, dynamicList.get(operatePosition).get("dynamicId").toString(), 0);
            } else {
                new LoginPopupWindow(this).show(recyclerView);
            }
        } else if (id == 12) {  //删除
            LogUtil.e("删除操作");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_no_data_click) {
            finish();
        }
    }

    /**
     * Delivered on the main thread. "dynamic.del" removes the row at detailPosition and, once the
     * list is empty, shows the empty state and turns off refresh and load-more. "dynamic.refresh"
     * copies follow, the praise flag and the count from the detail page into that row. Both are
     * skipped before the first list load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicEvent(DynamicEvent event) {
        String eventName = event.getAction();
        if ("dynamic.del".equals(eventName)) {
            if (dynamicList != null) {
                dynamicList.remove(detailPosition);
                adapter.notifyItemRemoved(adapter.getAdjustedPosition(detailPosition));
                adapter.notifyItemRangeChanged(adapter.getAdjustedPosition(detailPosition), adapter.getItemCount());
                if(dynamicList.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setEnableRefresh(false);
                    refreshLayout.setEnableLoadmore(false);
                }
            }
        } else if ("dynamic.refresh".equals(eventName)) {
            if (dynamicList != null) {
                //关注、点赞的结果传递进来
                String follow = event.getFollow();
                String praiseIden = event.getPraiseIden();
                int praiseCount = event.getPraiseCount();
                dynamicList.get(detailPosition).put("follow", follow);
                dynamicList.get(detailPosition).put("praiseIden", praiseIden);
                dynamicList.get(detailPosition).put("praiseCount", praiseCount);
                try {
                    adapter.notifyItemChanged(adapter.getAdjustedPosition(detailPosition));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(e.toString());
                }
            }
        }
    }

    /**
     * Stops the adapter's playback when the page leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.stopPlayback();
        }
    }

    /**
     * Pairs the EventBus register call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
