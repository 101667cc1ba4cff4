/*
 * Shows a full-height bottom popup that lists the comments on one dub, taken from the caller's
 * list and then refreshed page by page from the server. Pull-to-refresh and load-more change the
 * page number and call sendRequest(), and the replies come back through the handler to setData(),
 * which replaces or appends rows. Praise taps go from the adapter to sendDubCommentPraise(), and
 * the result is applied in setCommentPraiseResult() and posted as a DubDetailEvent.
 * DubDetailEvents of types 2 and 3 for the same dub update or remove rows here. Dragging the title
 * bar moves the popup and can dismiss it. The constructor registers with EventBus, so onDestroy()
 * must be called to unregister.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.event.DubDetailEvent;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.adapter.CommentListAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @Description 配音作品评论
 */
public class DubAllCommentPopupWind extends PopupWindow implements View.OnClickListener {
    /**
     * Both codes are the message "what" values that the request helpers send back to the handler.
     */
    private static final int DUB_COMMENT_LIST = 0x01;
    private static final int DUB_COMMENT_PRAISE = 0x0A;

    /**
     * Page size sent to the server. A reply with at least this many rows is taken to mean more
     * pages may exist.
     */
    private static final int PAGE_ROWS = 14;

    /**
     * How far, in pixels, the title bar must be dragged down to dismiss. For example, at a density
     * of 3 this is 540 + 60 = 600 px.
     */
    private int dismissDistance;

    private int statusHeight;
    private View fl_title;

    private RecyclerView rcv;
    private Context mContext;
    /**
     * A private copy of the caller's list, so changes in this popup do not reach the list it came
     * from.
     */
    private List dataList;
    private CommentListAdapter adapter;
    private TwinklingRefreshLayout refresh;
    /**
     * Row to scroll to when the adapter is first created.
     */
    private int position;
    private int page = 1;
    private String dubId;
    private String title;

    private ImageView iv_close;
    /**
     * y is the touch offset inside the title bar at ACTION_DOWN; rawY is the last screen y handled
     * during the drag.
     */
    private float y, rawY;
    /**
     * Kept weakly and used only as the anchor for the login popup.
     */
    private WeakReference<View> mParentRootView;
    private TextView tv_to_comment;

    public DubAllCommentPopupWind(Context context, List dataList, int position, int page, String dubId, String title, View view) {
        super(context);
        this.mContext = context;
        this.position = position;
        this.page = page;
        this.dubId = dubId;
        this.title = title;
        // dip2px converts 180 dp to pixels, and 60 more pixels are added on top.
        dismissDistance = DensityUtil.dip2px(context, 180) + 60;
        statusHeight = DensityUtil.getStatusBarHeight(mContext);
        this.mParentRootView = new WeakReference<>(view);
        init();
        // Must come after init(), because setAdapter uses the RecyclerView and refresh layout
        // created there.
        setAdapter(dataList);
        //注册EventBus事件
        EventBus.getDefault().register(this);
    }

    /**
     * Reuses this popup for another dub. Because the adapter already exists, the list scrolls to
     * the top rather than to position.
     */
    public void setNewData(List dataList, int position, int page, String dubId, String title) {
        this.position = position;
        this.page = page;
        this.dubId = dubId;
        this.title = title;
        TextView tv_title = getContentView().findViewById(R.id.tv_title);
        tv_title.setText("全部" + title);
        setAdapter(dataList);
    }

    public String getDubId() {
        return dubId;
    }

    /**
     * 初始化view
     */
    private void init() {
        // Unlike the other popups here, a null inflater is not checked for.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popupwind_dub_all_comment, null);
        initView(contentView);
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        // Lets the soft keyboard appear over the popup and resize it.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stops any spinner still running, so a reopened popup does not show a stale refresh or
        // load-more state.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (refresh != null) {
                    refresh.finishRefreshing();
                    refresh.finishLoadmore();
                }
            }
        });

    }


    private void initView(View contentView) {
        fl_title = contentView.findViewById(R.id.fl_title);
        rcv = contentView.findViewById(R.id.rcv);
        refresh = contentView.findViewById(R.id.refresh);
        tv_to_comment = contentView.findViewById(R.id.tv_to_comment);
        TextView tv_title = contentView.findViewById(R.id.tv_title);
        iv_close = contentView.findViewById(R.id.iv_close);
        refresh.setFloatRefresh(true);
        refresh.setOverScrollTopShow(false);
        // title must already be set here, so the constructor assigns it before calling init().
        tv_title.setText("全部" + title);
        ((SimpleItemAnimator) rcv.getItemAnimator()).setSupportsChangeAnimations(false);//屏蔽掉更新的闪烁
    }

    private void setListener() {
        tv_to_comment.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        refresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A pull-to-refresh always reloads from the first page, which makes setData
                // replace the list.
                page = 1;
                sendRequest();

            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page is advanced before the request; on any failure it is stepped back (in
                // the handler, the catch block and setData) so the next load-more asks again.
                page += 1;
                sendRequest();

            }
        });
        // Dragging the title bar moves the whole popup by the distance the finger has travelled
        // since ACTION_DOWN. Moves are ignored while the touch is above the view and inside the
        // status bar, and when the screen y has not changed. On release, the popup is dismissed if
        // the drag passed dismissDistance and otherwise snaps back to y = 0. For example, with a
        // distance of 600, pressing at y = 20 and releasing at a raw y of 700 gives 680, which
        // dismisses.
        fl_title.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (event.getY() < 0 && event.getRawY() < statusHeight || rawY == event.getRawY())
                        return true;
                    rawY = event.getRawY();
                    // -1 for width and height keeps the current size; only the y offset changes.
                    update(0, (int) (rawY - y), -1, -1);
                    break;
                case MotionEvent.ACTION_DOWN:
                    y = event.getY();
                    rawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (event.getRawY() - y > dismissDistance) dismiss();
                    else update(0, 0, -1, -1);
                    break;
            }
            return true;
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                this.dismiss();
                break;
            case R.id.tv_to_comment:
                // Writing a comment needs a logged-in user; otherwise the login popup is shown
                // against the list.
                if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
                    if (mContext instanceof UserDubVideoDetailActivity) {
                        ((UserDubVideoDetailActivity) mContext).showCommentDialog("", "");
                    }
                } else {
                    ToastUtil.showToast("请先登录~");
                    new LoginPopupWindow(mContext).show(rcv);
                }

                break;
        }
    }

    /**
     * Unlike the other popups, this one does not dim the background.
     */
    public void show(View targetView) {
        showAtLocation(targetView, Gravity.BOTTOM, 0, 0);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply, whatever its code, first ends the refresh and load-more animations.
            if (refresh != null) {
                refresh.finishRefreshing();
                refresh.finishLoadmore();
            }
            switch (msg.what) {
                case DUB_COMMENT_PRAISE:
                    // msg.arg1 is taken as the row whose praise was toggled.
                    String praiseResult = msg.obj.toString();
                    setCommentPraiseResult(praiseResult, msg.arg1);
                    break;
                case DUB_COMMENT_LIST:
                    setData(msg.obj.toString());
                    break;
                // A failed list request; the load-more page is given back.
                case GlobalUtil.REQUEST_CODE_ERROR:
                    if (page > 1) page -= 1;
                    break;
            }

        }
    };

    /**
     * 配音评论点赞
     */
    private void sendDubCommentPraise(int showId, String commentId) {
        // Praising needs a logged-in user; without one the login popup is anchored on the parent
        // view, if it still exists.
        if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
            ApiRequests.praiseComment(showId, commentId, this.handler, DUB_COMMENT_PRAISE);
        } else {
            ToastUtil.showToast("你还没有登录，请先登录~");
            View targetView = mParentRootView.get();
            if (targetView == null) return;
            new LoginPopupWindow(mContext).show(targetView);
        }
    }


    /**
     * 发送评论列表网络请求
     */
    private void sendRequest() {
        try {
            ApiParams params = new ApiParams();
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token))
                params.put("token", token);
            // Sort 2 and the page and row values decide which slice of comments the server
            // returns.
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putNumber("pageno", page);
            params.putNumber("pagerows", PAGE_ROWS);
            params.put("dubId", dubId);
            params.put("sort", 2);
            // The reply is posted to the handler as DUB_COMMENT_LIST, tagged with the context's
            // tag.
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.service.example/api/app/v1/vshow/dubCommentList",
                    handler, DUB_COMMENT_LIST, true, GeneralUtils.getTagByContext(mContext));
        } catch (Exception e) {
            e.printStackTrace();
            // If building or sending the request throws, the page advance is undone and the
            // spinners are stopped.
            if (page > 1) page -= 1;
            if (refresh != null) {
                refresh.finishRefreshing();
                refresh.finishLoadmore();
            }
        }

    }


    private void setData(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List dataList = params.getList();
            // Page 1 replaces the list and later pages append to it; if no adapter exists yet, a
            // later page creates one.
            if (page == 1) {
                setAdapter(dataList);
            } else {
                if (adapter != null) {
                    adapter.addAll(dataList);
                } else {
                    setAdapter(dataList);
                }
            }
            if (refresh != null) {
                // A full page keeps load-more on. For example, 14 rows keeps it enabled, while 9
                // rows turns it off and shows the adapter's bottom view.
                boolean enableLoadMore = dataList != null && dataList.size() >= PAGE_ROWS;
                refresh.setEnableLoadmore(enableLoadMore);
                refresh.setAutoLoadMore(enableLoadMore);
                if (adapter != null) adapter.showBottomView(!enableLoadMore);
            }
        } else {
            if (page > 1) page -= 1;
            ToastUtil.showToast(R.string.data_load_error);
        }

    }

    /**
     * 评论赞返回结果
     */
    private void setCommentPraiseResult(String result, int position) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            // The row is read from the adapter's own list, so position must still refer to the
            // same row.
            HashMap<String, Object> hashMap = (HashMap<String, Object>) adapter.getData().get(position);
            if (hashMap != null) {
                // Praise is toggled from the row's current state. For example, a count of 5 with
                // isPraise "1" becomes 4 with "0"; with isPraise "0" it becomes 6 with "1".
                int praiseNum = hashMap.get("praise_count") == null ? 0 : (int) hashMap.get("praise_count");
                String isPraise = "0";
                if ("1".equals(hashMap.get("isPraise") != null ? hashMap.get("isPraise").toString() : "0")) {
                    praiseNum -= 1;//取消点赞
                } else {
                    isPraise = "1";
                    praiseNum += 1;
                }
                if (adapter != null)
                    adapter.togglePraise(rcv, position);
                // Type 1 tells other screens about the change. This class handles only types 2 and
                // 3, so its own post is not applied here again.
                EventBus.getDefault().post(new DubDetailEvent(1, dubId, position, isPraise, praiseNum));
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            ToastUtil.showToast(R.string.user_permission_error);
            View targetView = mParentRootView.get();
            if (targetView == null) return;
            new LoginPopupWindow(mContext).show(targetView);
        } else {
            ToastUtil.showToast("很遗憾，点赞失败，请稍候重试~");
        }
    }


    /**
     * @Description 全部评论点击抽屉按钮之后将评论列表展示出来
     */
    private void setAdapter(List data) {
        //抽屉弹出的时候不要让adapter的数据和dubAdapter的数据产生联动
        try {
            // A deep copy keeps rows, including their praise maps, separate from the caller's. If
            // copying fails, a new list holding the same row objects is used.
            this.dataList = GeneralUtils.deepCopy(data);
        } catch (Exception e) {
            e.printStackTrace();
            dataList = new ArrayList();
            dataList.addAll(data);
        }

        // The first call creates the adapter, wires the menu and praise listeners, and scrolls to
        // position. Later calls swap the data and scroll to the top.
        if (adapter == null) {
            adapter = new CommentListAdapter(mContext, dataList);
            adapter.setActionListener((word, commentId, position) -> {
                if (mContext instanceof UserDubVideoDetailActivity) {
                    ((UserDubVideoDetailActivity) mContext).showCommentMenu(word, commentId, position);
                }
            });
            adapter.setPraiseListener(this::sendDubCommentPraise);
            rcv.setHasFixedSize(true);
            rcv.setLayoutManager(new LinearLayoutManager(mContext));
            rcv.setAdapter(adapter);
            rcv.scrollToPosition(position);
        } else {
            adapter.setmData(dataList);
            rcv.scrollToPosition(0);
        }
        if (refresh != null) {
            boolean enableLoadMore = dataList != null && dataList.size() >= PAGE_ROWS;
            refresh.setEnableLoadmore(enableLoadMore);
            refresh.setAutoLoadMore(enableLoadMore);
            if (adapter != null) adapter.showBottomView(!enableLoadMore);
        }

    }

    /**
     * 侦听配音列表点赞时间接收
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubDetailEvent(DubDetailEvent event) {
        // Type 2 carries a praise state and count set elsewhere, and type 3 removes a row. Both
        // are applied only when the event is for the dub shown here.
        if (event.getType() == 2) {
            if (event.getDubId().equals(dubId)) {
                int position = event.getPosition();
                // The event's position is used directly as an index into this popup's list.
                HashMap<String, Object> hashMap = ((HashMap<String, Object>) adapter.getData().get(position));
                if (hashMap != null) {
                    hashMap.put("isPraise", event.getIsPraise());
                    hashMap.put("praise_count", event.getPraiseCount());
                    adapter.replace(hashMap, position);
                }
            }
        } else if (event.getType() == 3) {
            if (event.getDubId().equals(dubId) && adapter != null)
                adapter.remove(event.getPosition());
        }
    }

    /**
     * 解除eventbus注册
     */
    public void onDestroy() {
        // Must be called when the owner is destroyed, or EventBus keeps a reference to this popup.
        EventBus.getDefault().unregister(this);
    }


}
