/*
 * Shows one dynamic post in full (author header, text with an optional clickable topic label,
 * image grid, optional voice clip, like strip and a paged comment list) and lets the user like,
 * follow, collect, share, report, comment and delete. onCreate reads the dynamicId extra and
 * requests the detail. Each request made here is handed the shared handler plus a message code,
 * and the handler routes the reply to bindDetail, handlePraiseResult, handleMoreComments or an
 * inline branch. The state strings praiseState, followState and collectState use "0" for the
 * active state and are flipped locally after each successful reply. When the screen is left, an
 * EventBus DynamicEvent reports follow and like state to other screens.
 */
package com.melnelix.peiyinkuang.dynamic.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.adapter.OperateRcvAdapter;
import com.melnelix.peiyinkuang.base.event.DynamicEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicDetailCommentListAdapter;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicDetailPraiseListAdapter;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.NineGridImageView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Listens for its own view clicks and for the shared MusicPlayerUtil's start and finish callbacks,
 * which drive the voice icon animation. Most fields stay empty or default until the first
 * successful bindDetail fills them.
 */
public class DynamicDetailActivity extends BaseWhiteStatusActivity implements View.OnClickListener, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    private ImageView voicePlayIcon;
    private MusicPlayerUtil player;
    private String voicePath;
    private TextView voiceTimeText;
    private View voiceView;
    public NineGridImageView imageGrid;
    private View commentEntry;
    private Context activityContext;
    private int dynamicId;
    private PageLoadingView loadingView;
    private String authorId;

    private TextView userNameText;
    private TextView contentText;
    /**
     * "0" means the current user has liked the post and "1" means not liked. It starts as "1" and
     * is overwritten by praiseIden on each detail load.
     */
    private String praiseState = "1";
    private String headPicture;
    private PortraitPendantImageView headImage;
    private TextView followButton;
    /**
     * Stays null until a detail load. The collect branch of the handler turns "1" into "0" on a
     * successful collect and back again on an uncollect, so "0" is the collected state passed to
     * the more-menu.
     */
    private String collectState;
    private LinearLayout areaLayout;
    private TextView areaNameText;
    private TextView signatureText;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Number of the last comment page held by the adapter. loadComments asks for pageNo + 1 and
     * handleMoreComments advances it only on success, so a failed request retries the same page.
     */
    private int pageNo = 1;
    private int commentCount;
    private TextView dubText;
    private String content;
    private String followState;
    private String coverUrl;
    private String userName;
    /**
     * Kept in step with the server count by local increments and decrements in handlePraiseResult,
     * and sent out in the refresh DynamicEvent.
     */
    private int praiseCount = 0;
    private LottieAnimationView likeAnimation;
    private ImageView likeIcon;
    private TextView likeCountText;
    private TextView praiseCountText;
    private LinearLayout praiseCountLayout;
    /**
     * Set once the screen is finishing through postDynamicEvent or back press, so onDestroy does
     * not post the refresh event a second time.
     */
    private boolean leaving;
    /**
     * Server comment policy read in bindDetail: -1 blocks comments (also forced when the viewer is
     * blacklisted), 0, 1 and 3 allow them, and 2 allows them only to followers.
     */
    private int commentPermit;
    /**
     * Read by showCommentDialog to disable the input. It is true for the author's own post and
     * recomputed when a follow toggles under policy 2.
     */
    private boolean commentAllowed;
    private String dubId;
    private TextView commentCountText;
    private List<Map<String, Object>> praiseList;
    private DynamicDetailPraiseListAdapter praiseAdapter;
    private RecyclerView praiseRecycler;
    private DynamicDetailCommentListAdapter commentAdapter;
    private RecyclerView commentRecycler;
    private LinearLayout praiseLayout;
    /**
     * Created on the main thread during construction, so every reply is handled on the main thread
     * and may touch views directly. msg.what selects the request that produced the reply, and
     * msg.obj holds the raw JSON text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            String json;

            // Codes 1 and 5 both end the refresh layout's load-more state before parsing, and code
            // 0 ends it as well, so the footer spinner never stays stuck after a detail or page
            // reply.
            switch (msg.what) {
                case 0:
                    ToastUtil.show(activityContext, R.string.network_error);
                    if (null != refreshLayout)
                        refreshLayout.finishLoadmore();
                    break;
                case 1:
                    if (null != refreshLayout) {
                        refreshLayout.finishLoadmore();
                    }
                    json = msg.obj.toString();
                    bindDetail(json);
                    break;
                case 2:    //点赞
                    json = msg.obj.toString();
                    handlePraiseResult(json);
                    break;
                case 3:    //收藏
                    json = msg.obj.toString();
                    ApiParams collectApiParams = new ApiParams(json);
                    if (ApiParams.SUCCESS_STATUS.equals(collectApiParams.getStatus())) {
                        // Flips the local state only after the server confirms. For example, "1"
                        // becomes "0" on a collect, and a second tap sends the same request and
                        // flips it back.
                        if ("0".equals(collectState)) {
                            collectState = "1";
                            ToastUtil.show(activityContext, "取消收录");
                        } else {
                            collectState = "0";
                            ToastUtil.show(activityContext, "收录成功");
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(collectApiParams.getStatus())) {
                        ToastUtil.show(activityContext, R.string.user_permission_error);
                        new LoginPopupWindow(activityContext).show(commentRecycler);
                    } else {
                        ToastUtil.show(activityContext, "很遗憾，操作失败，请稍候重试~");
                    }
                    break;
                case 4:    //结果回显
                    json = msg.obj.toString();
                    ApiParams commentApiParams = new ApiParams(json);
                    if (ApiParams.SUCCESS_STATUS.equals(commentApiParams.getStatus())) {
                        ToastUtil.show(activityContext, "评论成功~");
                        List data = commentApiParams.getList() == null ? new ArrayList<>() : commentApiParams.getList();
                        // The reply to a new comment carries a fresh first page plus the total in
                        // rowsall. The count shown is taken from the server rather than
                        // incremented locally, and the cast assumes the value parses as an
                        // Integer.
                        commentCount = (int) commentApiParams.get("rowsall");
                        commentCountText.setText("评论 (" + TextUtil.intFormatFloat(commentCount) + ")");
                        if (null != commentAdapter) {
                            commentAdapter.setmData(data);
                            // The replaced list is page one again, so the next load-more asks for
                            // page 2.
                            pageNo = 1;
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(commentApiParams.getStatus())) {
                        ToastUtil.show(activityContext, R.string.user_permission_error);
                        new LoginPopupWindow(activityContext).show(commentRecycler);
                    } else {
                        ToastUtil.show(activityContext, "很遗憾，发表评论失败，请稍候重试~");
                    }
                    break;
                case 5:
                    if (null != refreshLayout) {
                        refreshLayout.finishLoadmore();
                    }

                    json = msg.obj.toString();
                    handleMoreComments(json);
                    break;
                case 6:    //删除动态
                    json = msg.obj.toString();
                    ApiParams deleteDynamicApiParams = new ApiParams(json);
                    if (ApiParams.SUCCESS_STATUS.equals(deleteDynamicApiParams.getStatus())) {
                        ToastUtil.show(activityContext, "图文动态删除成功!");
                        postDynamicEvent(true, true);
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(deleteDynamicApiParams.getStatus())) {
                        ToastUtil.show(activityContext, R.string.user_permission_error);
                        new LoginPopupWindow(activityContext).show(commentRecycler);
                    } else {
                        ToastUtil.show(activityContext, "很遗憾，图文动态删除失败，请稍候重试~");
                    }
                    break;
                case 7:   //关注
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        // Toggles the button only when followState is already "0" or "1". An empty
                        // followState, which is possible when the detail lacked the field, leaves
                        // the button unchanged.
                        if ("1".equals(followState)) {
                            followButton.setText("已关注");
                            followButton.setBackgroundResource(R.drawable.bg_radius50_gray_d3d5db);
                            followState = "0";
                        } else if ("0".equals(followState)) {
                            followButton.setText("+关注");
                            followButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                            followState = "1";
                        }
                        //如果评论权限为仅关注，则关注后评论权限变为可评论
                        if (commentPermit == 2) {
                            // Under policy 2, following ("0") allows comments and unfollowing
                            // takes the right away again.
                            commentAllowed = "0".equals(followState);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.show(activityContext, R.string.user_permission_error);
                        new LoginPopupWindow(activityContext).show(commentRecycler);
                    } else {
                        ToastUtil.show(activityContext, "关注失败~");
                    }
                    break;
                case 8:
                    json = msg.obj.toString();
                    ApiParams deleteCommentApiParams = new ApiParams(json);
                    if (ApiParams.SUCCESS_STATUS.equals(deleteCommentApiParams.getStatus())) {
                        ToastUtil.show(activityContext, "删除评论成功!");
                        // arg1 carries the adapter position passed to deleteComment, the row that
                        // was long-pressed when the request was sent. The count shown afterwards
                        // is the server total minus the deleted comment.
                        int pos = msg.arg1;
                        if (null != commentAdapter) {
                            commentAdapter.removeData(pos);
                            commentCount--;
                            commentCountText.setText("评论 (" + TextUtil.intFormatFloat(commentCount) + ")");
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(deleteCommentApiParams.getStatus())) {
                        ToastUtil.show(activityContext, R.string.user_permission_error);
                        new LoginPopupWindow(activityContext).show(commentRecycler);
                    } else {
                        ToastUtil.show(activityContext, "很遗憾，删除评论失败，请稍候重试~");
                    }
                    break;
                // Hands the failure code in arg1 to NetRequestFailManager together with the
                // loading view. After hideLoading has run, that view is null.
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Default page size. bindDetail replaces it with commentPageSize from the server, and
     * sendComment, loadComments and the load-more checks all use the current value.
     */
    private int pageSize = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail2);
        activityContext = this;
        // activityContext must be set before readDynamicId, because that method's toast uses it.
        // Views must exist before setListeners wires them.
        readDynamicId();
        initViews();
        setListeners();

        // The detail request is the only load on entry, and its reply in handler case 1 builds
        // both adapters.
        loadDetail();
    }

    private void initViews() {
        loadingView = new PageLoadingView(activityContext);
        // The loading overlay is added on top of fl_parent until hideLoading removes it. Its
        // reload button calls loadDetail again.
        loadingView.startLoading();
        FrameLayout fl_parent = findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);

        commentRecycler = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);

        // Pull-to-refresh is off and only load-more at the bottom is used. setTargetView points
        // the layout at the comment list so it can tell when that list has reached its end.
        refreshLayout.setNestedScrollingEnabled(false);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(true);
        refreshLayout.setTargetView(commentRecycler);


        commentEntry = findViewById(R.id.tv_to_comment);

        TextView titleTextView = findViewById(R.id.titleTt);
        titleTextView.setText("动态详情");
        RelativeLayout relativeLayout = findViewById(R.id.rl_btn);
        ImageView imageView = new ImageView(this);

        imageView.setImageResource(R.mipmap.icon_more_black);
        imageView.setBackgroundResource(R.drawable.bg_oval_gray_f5f6fa);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        relativeLayout.addView(imageView);

        // 32 dp converted to pixels for a square more-button. For example, at density 3 this gives
        // 96 px.
        int width = DensityUtil.dip2px(this, 32);
        LayoutUtils.setLayoutParams(imageView, width, width);
        relativeLayout.setOnClickListener(this);

        headImage = findViewById(R.id.ppv_head);
        userNameText = findViewById(R.id.tv_user_name);
        dubText = findViewById(R.id.tv_dub);
        signatureText = findViewById(R.id.tv_user_sign);
        followButton = findViewById(R.id.tv_follow);
        contentText = findViewById(R.id.tv_dynamic_content);
        imageGrid = findViewById(R.id.ngv_img);
        areaNameText = findViewById(R.id.tv_areaName);
        areaLayout = findViewById(R.id.ll_area);
        praiseRecycler = findViewById(R.id.rcv_praise);
        commentCountText = findViewById(R.id.tv_review_count);
        praiseLayout = findViewById(R.id.ll_praise);

        praiseCountLayout = findViewById(R.id.ll_praise_count);

        likeAnimation = findViewById(R.id.animation_view);
        likeIcon = findViewById(R.id.iv_like);
        likeCountText = findViewById(R.id.tv_praise_count2);
        praiseCountText = findViewById(R.id.tv_praise_count);

        // The likers strip scrolls sideways. The comment list gets its layout manager later, in
        // bindDetail.
        praiseRecycler.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.HORIZONTAL, false));

    }

    private void setListeners() {
        followButton.setOnClickListener(this);
        commentEntry.setOnClickListener(this);
        praiseCountLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);

        commentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Over-scroll is enabled only while scrolling down (dy > 0), so flinging back up
                // does not bounce the load-more footer.
                if (dy > 0) {
                    refreshLayout.setEnableOverScroll(true);
                } else {
                    refreshLayout.setEnableOverScroll(false);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);

                // The next page is requested, and pageNo advances only once handleMoreComments
                // receives it and appends the results for any page after the first.
                loadComments();
            }
        });

        // Retries the whole detail load. This listener is reachable only while the overlay exists,
        // which is before the first reply arrives.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                loadDetail();
            }
        });
    }

    /**
     * The voice block is a ViewStub that can be inflated only once. The first call inflates it and
     * caches its views, and later calls only change visibility.
     */
    private void setVoiceVisible(boolean visible) {
        if (voiceView == null) {
            voiceView = ((ViewStub) findViewById(R.id.vs_voiceView)).inflate();
            voiceTimeText = voiceView.findViewById(R.id.tv_voice_time);
            voicePlayIcon = voiceView.findViewById(R.id.iv_voice_play);

            FrameLayout fl_voice = voiceView.findViewById(R.id.fl_voice);
            fl_voice.setOnClickListener(this);
        }

        if (visible) {
            voiceView.setVisibility(View.VISIBLE);
        } else {
            voiceView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a new comment or a reply. With no token, a login popup is shown and nothing is sent.
     * An empty text only shows a toast. The reply goes to handler code 4, and any exception while
     * building the request is printed and swallowed, but the keyboard is still hidden.
     */
    private void sendComment(String commentText, boolean isReply, String replyUserId, String replyUserName) {
        String token = SettingUtil.getUserInfo(activityContext).getUserToken();
        if (TextUtils.isEmpty(token)) {
            new LoginPopupWindow(this).show(commentRecycler);
        } else if (!TextUtils.isEmpty(commentText)) {
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("token", token);
                apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                apiParams.put("content", commentText);
                apiParams.put("dynamicId", dynamicId);
                if (isReply) {
                    apiParams.put("replyUserId", replyUserId);
                    apiParams.put("replyUserName", replyUserName);
                }
                // The reply to a new comment returns a page of pageSize comments, which replaces
                // the list in the handler.
                apiParams.putPageParam("pagerows", pageSize);

                String result = apiParams.buildParams();
                // Code 4 makes the handler replace the comment list and reset pageNo to 1.
                HttpUtil.sendPostEncode(result, "https://api.app.example/api/app/v1/dynamic/addComment", handler, 4, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideKeyboard();
        } else {
            ToastUtil.show(activityContext, "评论内容不能为空~");
        }
    }


    /**
     * Delegates to ApiRequests with code 7, so the handler's follow branch toggles followState on
     * success.
     */
    private void followUser(String authorId) {
        ApiRequests.followUserDefault(handler, authorId, 7);
    }

    /**
     * The like request toggles on the server, and handler code 2 flips praiseState and the count
     * locally.
     */
    private void praiseDynamic(String dynamicId) {
        ApiRequests.praiseDynamic(handler, dynamicId, 2, 0);
    }


    /**
     * Sent without a token check here. handleOperateAction checks for a logged-in user before
     * calling this.
     */
    private void collectDynamic(String dynamicId) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(activityContext).getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("dynamicId", dynamicId);

            String result = apiParams.buildParams();
            HttpUtil.sendPostEncode(result, "https://api.app.example/api/app/v1/dynamic/saveDynamicCollect", handler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the page after pageNo. For example, with pageNo 1 and pageSize 15 it asks for page
     * 2 of 15 rows, and handleMoreComments appends the result.
     */
    private void loadComments() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.putPageParam("pageno", pageNo + 1);
            apiParams.putPageParam("pagerows", pageSize);
            apiParams.put("dynamicId", dynamicId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());

            String result = apiParams.buildParams();
            HttpUtil.sendPostEncodeAndResultDecode(result, "https://api.app.example/api/app/v1/dynamic/commentList", handler, 5, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteDynamic() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(activityContext).getUserToken());
            apiParams.put("dynamicId", dynamicId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());

            String result = apiParams.buildParams();
            HttpUtil.sendPostEncode(result, "https://api.app.example/api/app/v1/dynamic/deleteDynamic", handler, 6, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pos travels with the request as arg1 and comes back in handler code 8, where it selects the
     * adapter row to remove.
     */
    private void deleteComment(String commentId, int pos) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(activityContext).getUserToken());
            apiParams.put("commentId", commentId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());

            String result = apiParams.buildParams();
            HttpUtil.sendPostEncode(result, "https://api.app.example/api/app/v1/dynamic/deleteComment", handler, 8, pos, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The token is added only when logged in, so a guest still receives the detail without
     * per-user flags. The reply goes to handler code 1.
     */
    private void loadDetail() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("dynamicId", dynamicId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(activityContext).getUserToken())) {
                apiParams.put("token", SettingUtil.getUserInfo(activityContext).getUserToken());
            }

            String decodeResult = apiParams.buildParams();
            HttpUtil.sendPostEncodeAndResultDecode(decodeResult, "https://api.app.example/api/app/v1/dynamic/dynamicInfo", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the detail reply and fills every view. A missing field falls back to an empty string,
     * "1" or 0. The first call creates both adapters and later calls reuse them. A non-success
     * status shows a toast and finishes the screen.
     */
    private synchronized void bindDetail(String json) {
        String videoName;
        ApiParams apiParams = new ApiParams(json);
        hideLoading();
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            userName = apiParams.get("userName") == null ? "" : apiParams.get("userName").toString();
            String labels = apiParams.get("labels") == null ? "" : apiParams.get("labels").toString();
            String areaName = apiParams.get("areaName") == null ? "" : apiParams.get("areaName").toString();
            content = apiParams.get("content") == null ? "" : apiParams.get("content").toString();
            String signature = apiParams.get("signature") == null ? "" : apiParams.get("signature").toString();
            String levelIcon = apiParams.get("levelIcon") == null ? "" : apiParams.get("levelIcon").toString();
            String sex = apiParams.get("sex") == null ? "1" : apiParams.get("sex").toString();
            headPicture = apiParams.get("headPicture") == null ? "" : apiParams.get("headPicture").toString();
            praiseState = apiParams.get("praiseIden") == null ? "1" : apiParams.get("praiseIden").toString();
            followState = apiParams.get("follow") == null ? "" : apiParams.get("follow").toString();
            // The counts are cast straight to int, which holds only if ApiParams yields Integer
            // values for these keys.
            praiseCount = apiParams.get("praiseCount") == null ? 0 : (int) apiParams.get("praiseCount");

            authorId = apiParams.get("createId") == null ? "" : apiParams.get("createId").toString();
            commentCount = apiParams.get("commentCount") == null ? 0 : (int) apiParams.get("commentCount");
            // The server may set its own page size. It decides both the load-more request size and
            // whether a further page is expected.
            pageSize = apiParams.get("commentPageSize") == null ? 15 : (int) apiParams.get("commentPageSize");
            collectState = apiParams.get("collectIden") == null ? "1" : apiParams.get("collectIden").toString();
            String image = apiParams.get("images") == null ? "" : apiParams.get("images").toString();

            String voiceJson = apiParams.get("voice") == null ? "" : apiParams.get("voice").toString();
            // dubId links to a dub video. When it is non-empty, the dub label is shown and made
            // clickable.
            dubId = (String) apiParams.getOrDefault("dubId", "");
            videoName = (String) apiParams.getOrDefault("videoName", "");

            String ornamentJson = apiParams.getValue("faceSurround", "");
            Gson gson = new Gson();
            List<Map<String, Object>> images = gson.fromJson(image, new TypeToken<List<Map<String, Object>>>() {
            }.getType());

            // Only the first image sets coverUrl, and sharing later requires a non-empty coverUrl,
            // so a post without images cannot be shared from the menu.
            if (null != images && !images.isEmpty()) {
                imageGrid.notifyDataForMap(new ArrayList<>(images), null);
                Map<String, Object> cover = images.get(0);
                coverUrl = cover.get("smallUrl") == null ? "" : cover.get("smallUrl").toString();
            }
            praiseCountLayout.setVisibility(View.VISIBLE);
            userNameText.setText(userName);
            //处理性别
            if (sex.equals("1")) {
                Drawable rightDrawable = activityContext.getResources().getDrawable(R.mipmap.icon_sex_girl);
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                userNameText.setCompoundDrawables(null, null, rightDrawable, null);
            } else {
                Drawable rightDrawable = activityContext.getResources().getDrawable(R.mipmap.icon_sex_boy);
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                userNameText.setCompoundDrawables(null, null, rightDrawable, null);
            }
            //处理配音
            if (!TextUtils.isEmpty(dubId)) {
                // The label shows the video name and opens the dub detail through onClick.
                dubText.setText(videoName);
                dubText.setVisibility(View.VISIBLE);
                dubText.setOnClickListener(this);
            } else {
                dubText.setVisibility(View.GONE);
            }
            //处理话题
            if (TextUtils.isEmpty(labels)) {
                // With no topic label the text view is hidden when the content is empty. With a
                // label it is always shown.
                if (TextUtils.isEmpty(content)) {
                    contentText.setVisibility(View.GONE);
                } else {
                    contentText.setText(content);
                    contentText.setVisibility(View.VISIBLE);
                }
            } else {
                // LinkMovementMethod is needed for the ClickableSpan to receive taps. Without it
                // the label would be coloured but inert.
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
                SpannableStringBuilder labelSpan = new SpanUtils().append("#" + labels + "#").setForegroundColor(GeneralUtils.getColors(R.color.mainPink)).setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        DynamicLabelActivity.launch(DynamicDetailActivity.this, labels);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(GeneralUtils.getColors(R.color.mainPink));
                        ds.setUnderlineText(false);
                    }
                }).create();
                // The label is wrapped in '#' and prefixed to the body. For example, labels "cat"
                // and content "hi" show "#cat#hi", and only the "#cat#" part opens
                // DynamicLabelActivity.
                contentText.setText(labelSpan.append(content));
                contentText.setVisibility(View.VISIBLE);
            }

            // Passes the fields in as arguments, and updatePraiseView draws the icon, the colour
            // and both count texts from them.
            updatePraiseView(praiseState, likeIcon, praiseCount, praiseCountText);

            areaNameText.setText(areaName);
            signatureText.setText(signature);

            commentCountText.setText("评论 (" + TextUtil.intFormatFloat(commentCount) + ")");

            //加载头像和等级
            GlobalUtil.imageLoad(headImage.getIvHeadPic(), "https://media.app.example" + headPicture);
            // Image paths from the server are relative and are joined to the media host here.
            GlobalUtil.imageLoadNoDefault(headImage.getIvLevel(), "https://media.app.example" + levelIcon);
            headImage.loadPortraitPendantImg(ornamentJson);

            // On the viewer's own post the follow button is hidden and comments are always
            // allowed, whatever policy the server sends.
            if (SettingUtil.getUserId().equals(authorId)) {
                followButton.setVisibility(View.GONE);
                commentAllowed = true;
            } else {
                // Any other followState, such as the empty fallback, leaves the button's text and
                // background as laid out.
                if ("0".equals(followState)) {
                    followButton.setText("已关注");
                    followButton.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                } else if ("1".equals(followState)) {
                    followButton.setText("+关注");
                    followButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                }
                followButton.setVisibility(View.VISIBLE);

                //处理评论限制
                if (null == apiParams.get("blacklist")) {
                    // Policies outside -1..3 hit the default branch and keep the previous
                    // commentAllowed value, which is false on the first load.
                    commentPermit = apiParams.getValue("commentPermit", 0);

                    switch (commentPermit) {
                        case -1:
                            commentAllowed = false;
                            break;
                        case 0: //不作限制，可回复
                        case 1: //不作限制，可回复
                            commentAllowed = true;
                            break;
                        case 2: //仅关注我可以回复
                            commentAllowed = "0".equals(followState);
                            break;
                        case 3:
                            commentAllowed = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    //在黑名单中，直接不可评论
                    commentPermit = -1;
                    // A non-null blacklist field marks the viewer as blocked whatever its value,
                    // and -1 also keeps the follow branch from re-enabling comments.
                    commentAllowed = false;
                }
            }
            //是否有地区
            if (TextUtils.isEmpty(areaName)) {
                areaLayout.setVisibility(View.GONE);
            } else {
                areaNameText.setText(areaName);
                areaLayout.setVisibility(View.VISIBLE);
            }
            //是否有音频
            if (!TextUtils.isEmpty(voiceJson)) {
                // The voice JSON needs "path" and "length" in milliseconds. The length is divided
                // as ints before rounding, so 2500 shows "2″". A parse failure still leaves the
                // block visible.
                setVoiceVisible(true);
                try {
                    JSONObject jsonObject = new JSONObject(voiceJson);
                    voicePath = jsonObject.getString("path");
                    int voiceLenght = jsonObject.getInt("length");
                    voiceTimeText.setText(Math.round(voiceLenght / 1000) + "″");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both lists default to empty so the adapters always get a non-null list.
            List<Map<String, Object>> comments = apiParams.get("commentList") == null ? new ArrayList<>() : (List<Map<String, Object>>) apiParams.get("commentList");
            List<Map<String, Object>> praises = apiParams.get("praiseList") == null ? new ArrayList<>() : (List<Map<String, Object>>) apiParams.get("praiseList");
            // commentAdapter being null marks the first bind. Both adapters are created together,
            // and the long-press listener is attached once.
            if (null == commentAdapter) {
                praiseList = praises;

                praiseAdapter = new DynamicDetailPraiseListAdapter(activityContext, praises);
                praiseRecycler.setHasFixedSize(true);
                praiseRecycler.addItemDecoration(new LinearItemDecoration(0, DensityUtil.dip2px(this, 4)));
                praiseRecycler.setAdapter(praiseAdapter);
                updatePraiseListVisibility();

                commentAdapter = new DynamicDetailCommentListAdapter(activityContext, comments);
                commentAdapter.setEmptyResId(R.layout.layout_dynamic_no_comment);
                commentRecycler.setHasFixedSize(true);
                commentRecycler.setLayoutManager(new LinearLayoutManager(this));
                commentRecycler.setAdapter(commentAdapter);

                commentAdapter.setClickListener((pos, commentId, userId) -> onCommentLongPress(pos, commentId, userId));
            } else {
                commentAdapter.setmData(comments);

                // Refills in place the list object that was handed to the praise adapter on the
                // first bind, instead of replacing the field, and then notifies the adapter.
                praiseList.clear();
                praiseList.addAll(praises);
                praiseAdapter.notifyDataSetChanged();
                ToastUtil.show(activityContext, "刷新成功~");
            }
            // A full page suggests more may follow. For example, with pageSize 15, receiving 15
            // comments enables auto load-more, while 9 disables it and shows the list's bottom
            // view.
            refreshLayout.setEnableLoadmore(comments.size() >= pageSize);
            refreshLayout.setAutoLoadMore(comments.size() >= pageSize);

            if (null != commentAdapter)
                commentAdapter.showBottomView(comments.size() < pageSize);
        } else {
            ToastUtil.show(activityContext, "动态详情加载失败或已删除!");
            finish();
        }
    }

    /**
     * Called from the adapter's long-press callback with the row position, comment id and the
     * comment author's id.
     */
    private void onCommentLongPress(int pos, String commentId, String createId) {

        showCommentPopup(commentId, pos, createId);
    }

    /**
     * Removes the overlay once and then nulls the field, so later detail replies skip this and the
     * reload listener can no longer fire.
     */
    private void hideLoading() {
        if (null != loadingView) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * On success, "0" (liked) becomes "1" with the count reduced by one, for example 5 to 4, while
     * "1" becomes "0" with the count raised and the animation played. praiseState is updated
     * before updatePraiseList, which reads it to decide whether to remove the viewer's avatar.
     */
    private void handlePraiseResult(String json) {
        ApiParams praiseApiParams = new ApiParams(json);

        if (ApiParams.SUCCESS_STATUS.equals(praiseApiParams.getStatus())) {
            if (praiseState.equals("0")) {
                likeCountText.setTextColor(GeneralUtils.getColors(R.color.black_383C50));
                likeIcon.setImageResource(R.mipmap.icon_praise_false);
                praiseCount--;
                praiseState = "1";

                updatePraiseList(false);
            } else {
                praiseCount++;
                praiseState = "0";

                updatePraiseList(true);
                playLikeAnimation();
            }
            // This text is set even when the count drops to 0. updatePraiseView is the method that
            // blanks it for 0.
            praiseCountText.setText("等" + praiseCount + "人点赞");
            likeCountText.setText(String.valueOf(praiseCount));
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(praiseApiParams.getStatus())) {
            ToastUtil.show(activityContext, R.string.user_permission_error);
            new LoginPopupWindow(activityContext).show(commentRecycler);
        } else {
            ToastUtil.showToast(praiseApiParams.getMessage());
        }
    }

    /**
     * Old listeners are cleared first so repeated likes do not stack callbacks. The composition is
     * loaded synchronously from the praise.json asset, and when it fails to load no animation runs
     * and the icon keeps its previous image.
     */
    private void playLikeAnimation() {
        likeAnimation.removeAllAnimatorListeners();
        LottieComposition composition = LottieCompositionFactory.fromAssetSync(this, "praise.json").getValue();
        if (null != composition) {
            likeAnimation.setComposition(composition);
            likeAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The static icon is hidden while the animation plays over it and is restored
                    // when the animation ends or is cancelled.
                    likeCountText.setTextColor(getResources().getColor(R.color.mainPink));
                    likeIcon.setImageResource(R.mipmap.icon_praise_true);
                    likeIcon.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    likeAnimation.setVisibility(View.GONE);
                    likeIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    likeAnimation.setVisibility(View.GONE);
                    likeIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            likeAnimation.setVisibility(View.VISIBLE);
            likeAnimation.setProgress(0);
            likeAnimation.playAnimation();
        }
    }

    /**
     * The parameters shadow fields of the same names, but likeCountText is always the field. A
     * count of 0 blanks the summary text instead of showing a zero.
     */
    private void updatePraiseView(String praiseState, ImageView likeIcon, int praiseCount, TextView praiseCountText) {
        if (praiseCount == 0) {
            praiseCountText.setText("");
        } else {
            praiseCountText.setText("等" + praiseCount + "人点赞");
        }
        likeCountText.setText(String.valueOf(praiseCount));
        if (praiseState.equals("0")) {    //已点赞
            likeIcon.setImageResource(R.mipmap.icon_praise_true);
            likeCountText.setTextColor(GeneralUtils.getColors(R.color.mainPink));
        } else {
            likeIcon.setImageResource(R.mipmap.icon_praise_false);
            likeCountText.setTextColor(GeneralUtils.getColors(R.color.black_383C50));
        }
    }

    /**
     * The likers row is shown only when at least one liker is listed.
     */
    private void updatePraiseListVisibility() {
        if (praiseList.size() > 0)
            praiseLayout.setVisibility(View.VISIBLE);
        else
            praiseLayout.setVisibility(View.GONE);
    }

    /**
     * Parses one page from loadComments. On success pageNo advances and the rows are appended,
     * because the first page came from bindDetail. Load-more stays enabled only when a full page
     * arrived. Failure keeps pageNo, so the next pull asks for the same page.
     */
    private void handleMoreComments(String json) {
        ApiParams commentsApiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(commentsApiParams.getStatus())) {
            List<Map<String, Object>> list = commentsApiParams.getList() == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) commentsApiParams.getList();
            // For example, pageNo 1 becomes 2, so the else branch appends page 2 after the first
            // page.
            pageNo++;
            if (pageNo == 1) {
                if (null != commentAdapter) {
                    commentAdapter.setmData(list);
                }
            } else {
                if (null != commentAdapter) {
                    commentAdapter.addAll(list);
                }
            }
            refreshLayout.setEnableLoadmore(list.size() >= pageSize);
            refreshLayout.setAutoLoadMore(list.size() >= pageSize);

            if (null != commentAdapter)
                commentAdapter.showBottomView(list.size() < pageSize);
        } else {
            ToastUtil.show(activityContext, "加载更多评论数据失败~");
        }
    }

    /**
     * Matches the viewer by createId. On an unlike, the first match is removed, which relies on
     * the caller having set praiseState to "1" already. On a like, a local entry is inserted at
     * position 0 only when the viewer was not already listed, so a duplicate avatar is not added.
     */
    private void updatePraiseList(boolean isPraise) {
        UserInfo userInfo = SettingUtil.getUserInfo(activityContext);
        boolean isNeverPraise = true;
        for (int i = 0; i < praiseList.size(); i++) {
            Map<String, Object> praiseUser = praiseList.get(i);
            // Each liker entry must carry createId, because toString is called on it directly.
            if (userInfo.getUserId().equals(praiseUser.get("createId").toString())) {
                isNeverPraise = false;
                if (!isPraise && praiseState.equals("1")) {
                    praiseAdapter.removeData(i);
                    break;
                }
            }
        }
        if (isPraise && isNeverPraise) {
            Map<String, Object> praiseUser = new HashMap<>();
            praiseUser.put("headPicture", userInfo.getHeadPicture());
            praiseUser.put("createId", userInfo.getUserId());
            praiseUser.put("dynamicId", dynamicId);
            praiseUser.put("createTime", GlobalUtil.getCurrentTime());
            praiseUser.put("userName", userInfo.getUserName());
            if (null != praiseAdapter) {
                praiseAdapter.insertDataAndRefresh(praiseUser, 0);
            }
        }
        updatePraiseListVisibility();
    }

    /**
     * A missing extra leaves dynamicId at -1. Only a toast follows, and loadDetail still runs with
     * -1, so the server's failure reply finishes the screen.
     */
    private void readDynamicId() {
        Intent intent = getIntent();
        dynamicId = intent.getIntExtra("dynamicId", -1);

        //健壮性处理
        if (dynamicId == -1) {
            ToastUtil.show(activityContext, "获取动态详情失败，可尝试重新打开详情页面~");
        }
    }

    /**
     * Builds the same intent as start but without launching it, for callers that launch the
     * activity themselves.
     */
    public static Intent createIntent(Context context, int dynamicId, String fromType) {
        Intent intent = new Intent(context, DynamicDetailActivity.class);
        intent.putExtra("dynamicId", dynamicId);
        return intent;
    }

    /**
     * A null context makes this a no-op instead of a crash.
     */
    public static void start(Context context, int dynamicId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DynamicDetailActivity.class);
        intent.putExtra("dynamicId", dynamicId);
        context.startActivity(intent);
    }

    /**
     * One handler for every clickable view. Each case checks login or state as needed before
     * starting a request or a screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Finishes only when followState is non-empty, which means a detail has loaded.
            // Otherwise postDynamicEvent does nothing and the screen stays open.
            case R.id.backRl:
                postDynamicEvent(true, false);
                break;
            case R.id.fl_voice:
                // The shared player is fetched lazily and its listeners are registered once, so
                // playStart and playFinish come back to this screen.
                if (null == player) {
                    player = MusicPlayerUtil.getInstance();
                    player.setOnPlayFinishListener(this);
                    player.setOnPlayStartListener(this);
                }
                // Acts as a toggle. While playing, a tap stops the clip, and otherwise the
                // relative voicePath is joined to the media host and played.
                if (player.isPlaying()) {
                    player.stop();
                } else {
                    LogUtil.e("准备播放");
                    String path = "https://media.app.example" + voicePath;
                    player.initMediaPlayer(path, -1, true);
                }

                break;
            case R.id.ll_praise_count:
                // Liking requires a token, so a guest gets the login popup anchored to the tapped
                // view.
                if (!TextUtils.isEmpty(SettingUtil.getUserInfo(activityContext).getUserToken())) {
                    praiseDynamic(String.valueOf(dynamicId));
                } else {
                    new LoginPopupWindow(this).show(view);
                }
                break;
            case R.id.tv_to_comment:
                // A top-level comment has no reply user. The empty id makes the dialog build a
                // plain comment rather than a reply.
                openCommentDialog(false, "", "动态");
                break;
            case R.id.ppv_head:
                startActivity(OtherPeopleHomePageActivity.createIntent(activityContext, authorId, SettingUtil.getUserInfo(activityContext).getUserId()));
                break;
            case R.id.tv_follow:
                // The viewer's own id is compared with authorId, so following oneself is refused
                // with a toast.
                String userId = SettingUtil.getUserInfo(activityContext).getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    if (!userId.equals(authorId)) {
                        followUser(authorId);
                    } else {
                        ToastUtil.show(activityContext, "不必关注自己~");
                    }
                } else {
                    new LoginPopupWindow(this).show(view);
                }
                break;
            case R.id.rl_btn:
                // authorId is empty until the detail loads, so the more-menu cannot open before
                // then.
                if (!TextUtils.isEmpty(authorId)) {
                    OperatePopupWindow popupWindow = new OperatePopupWindow(this);
                    popupWindow.setOperateType(1);
                    popupWindow.setTitle("更多操作");
                    // The first flag tells the menu the post is already collected ("0"), and the
                    // second tells it the viewer is the author.
                    popupWindow.showForDynamicDetailData("0".equals(collectState), !TextUtils.isEmpty(authorId) && authorId.equals(SettingUtil.getUserInfo(activityContext).getUserId()));
                    popupWindow.setOperateListener(new OperateRcvAdapter.OnOperateListener() {
                        @Override
                        public void onOperate(OperateItem item) {
                            handleOperateAction(item.getId());
                        }
                    });
                    popupWindow.show(view);
                }
                break;
            case R.id.tv_dub:
                // A missing dubId returns before anything is launched.
                if (TextUtils.isEmpty(dubId)) {
                    return;
                }
                startActivity(UserDubVideoDetailActivity.newIntent(this, dubId));
                break;
            default:
                break;
        }

    }

    /**
     * The menu item ids handled are: 1 share to fans, 2 share to a chat list, 10 collect, 11
     * report the post, 12 delete after confirmation. Other ids do nothing.
     */
    private void handleOperateAction(int operateId) {
        if (operateId == 1) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(activityContext).getUserId())) {
                // Both share paths silently do nothing when coverUrl is empty, which is the case
                // for a post without images.
                if (!TextUtils.isEmpty(coverUrl)) {
                    String dynamicIdText = String.valueOf(dynamicId);
                    String message = TIMSendMessageUtils.getShareDynamicMessage(dynamicIdText, this.content, userName, headPicture, coverUrl);
                    FansSelectActivity.startShare(activityContext, "选择分享", true, message, false, "");
                }
            } else {
                new LoginPopupWindow(this).show(commentRecycler);
            }
        } else if (operateId == 2) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(activityContext).getUserId())) {
                if (!TextUtils.isEmpty(coverUrl)) {
                    String dynamicIdText = String.valueOf(dynamicId);
                    String message = TIMSendMessageUtils.getShareDynamicMessage(dynamicIdText, this.content, userName, headPicture, coverUrl);
                    startActivity(ShareChooseListActivity.createIntent(activityContext, true, message));
                }
            } else {
                new LoginPopupWindow(this).show(commentRecycler);
            }
        } else if (operateId == 10) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(activityContext).getUserId())) {
                collectDynamic(dynamicId + "");
            } else {
                new LoginPopupWindow(this).show(commentRecycler);
            }
        } else if (operateId == 11) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(activityContext).getUserId())) {
                // Type 0 reports a dynamic, while reportComment passes 2 for a comment.
                DynamicReportActivity.start(activityContext, String.valueOf(dynamicId), 0);
            } else {
                new LoginPopupWindow(this).show(commentRecycler);
            }
        } else if (operateId == 12) {
            // The delete is sent only after the user confirms, and its reply in handler code 6
            // posts the delete event and finishes the screen.
            GeneralUtils.showToastDialog(this, "提示", "确认删除当前图文动态吗？", "取消", "确定", (dialog, which) -> {
                dialog.dismiss();
                deleteDynamic();
            });
        }
    }

    /**
     * Hides the soft keyboard only when it is active and some view holds focus, using that view's
     * window token.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            if (inputMethodManager.isActive() && getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void openCommentDialog(boolean isReply, String replyUserId, String replyUserName) {
        showCommentDialog(isReply, replyUserId, replyUserName);
    }

    /**
     * Builds and shows the comment dialog. The reply label comes from whether replyUserId is
     * non-empty, while isReply separately decides whether the reply fields are sent.
     */
    public void showCommentDialog(boolean isReply, String replyUserId, String replyUserName) {
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(this);
        builder.setReplay(!TextUtils.isEmpty(replyUserId), replyUserName);
        builder.setOnClickListener(new CommentShowDialog.OnSubmitListener() {
            @Override
            public void submit(CommentShowDialog commentDialog, String text) {
                // Input that is only whitespace is rejected here, but the untrimmed text is what
                // gets sent.
                if (TextUtils.isEmpty(builder.getText().trim())) {
                    ToastUtil.showToast("请输入评论内容");
                    return;
                }

                commentDialog.dismiss();

                sendComment(text, isReply, replyUserId, replyUserName);
            }
        });
        final CommentShowDialog dialog = builder.Create();
        if (dialog == null)
            return;
        // When comments are not allowed, the dialog still opens but its input is disabled with a
        // hint.
        if (!commentAllowed) {
            EditText et = builder.getEt();
            et.setHint("该作者设置了评论限制，当前不可评论");
            et.setEnabled(false);
        }
        // Showing is skipped if the dialog has no window.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        dialog.show();

        // The 200 ms delay lets the dialog attach before the keyboard is requested, because
        // opening it earlier may not take effect.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                builder.openInputMethod();
            }
        }, 200);
    }

    /**
     * The delete option appears only for the comment's author or the post's author, and everyone
     * else gets report instead. The popup dims the activity to 0.5 alpha, and the dismiss listener
     * restores full alpha.
     */
    private void showCommentPopup(String commentId, int pos, String createId) {
        final boolean isDelete;
        String userId = SettingUtil.getUserId();

        // createId and authorId are dereferenced directly, so a long press before the detail
        // loads, when authorId is still null, would fail.
        isDelete = (createId.equals(userId) || authorId.equals(userId));
        //获取popup布局
        View view = View.inflate(this, R.layout.popwind_group_member_operate, null);
        TextView btn_report = view.findViewById(R.id.btn_invite);
        TextView btn_delete = view.findViewById(R.id.btn_delete);
        TextView btn_cannel = view.findViewById(R.id.btn_cannel);
        // The focusable popup takes taps and the back key, and the transparent background lets
        // outside taps dismiss it.
        PopupWindow popup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        //设置动画效果
        popup.setAnimationStyle(R.style.popupstyle_bottom);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popup.setFocusable(true);

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置消失的监听事件
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(activityContext, 1f);
            }
        });
        btn_cannel.setOnClickListener((v) -> dismissPopup(popup, v));
        if (isDelete) {
            btn_report.setVisibility(View.GONE);
            btn_delete.setVisibility(View.VISIBLE);
            btn_delete.setText("删除");
            btn_delete.setOnClickListener((v) -> deleteCommentFromPopup(popup, commentId, pos, v));
        } else {
            btn_report.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.GONE);
            btn_report.setText("举报");
            btn_report.setTextColor(GeneralUtils.getColors(R.color.black_000832));
            btn_report.setOnClickListener((v) -> reportComment(popup, commentId, v));
        }
        popup.showAtLocation(commentRecycler, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(activityContext, 0.5f);
    }

    /**
     * The view argument matches the click lambda and is not used.
     */
    private static void dismissPopup(PopupWindow popup, View v) {
        popup.dismiss();
    }

    /**
     * Dismisses first, then sends the delete. The row is removed only when handler code 8 reports
     * success.
     */
    private void deleteCommentFromPopup(PopupWindow popup, String commentId, int pos, View v) {
        popup.dismiss();
        deleteComment(commentId, pos);
    }

    /**
     * A guest gets the login popup after the menu closes. Otherwise the report screen opens with
     * type 2 for a comment.
     */
    private void reportComment(PopupWindow popup, String commentId, View v) {
        popup.dismiss();
        if (TextUtils.isEmpty(SettingUtil.getUserId())) {
            new LoginPopupWindow(this).show(praiseLayout);
        } else {
            DynamicReportActivity.start(this, commentId, 2);
        }
    }

    /**
     * Does nothing until followState is set by a detail load. Otherwise it posts an optional
     * delete event and always a refresh event carrying follow state, like state and count, then
     * finishes when asked.
     */
    private void postDynamicEvent(boolean finish, boolean isDeleteDynamic) {
        if (!TextUtils.isEmpty(followState)) {
            if (isDeleteDynamic) {
                EventBus.getDefault().post(new DynamicEvent("dynamic.del"));
            }
            EventBus.getDefault().post(new DynamicEvent("dynamic.refresh", followState, praiseState, praiseCount));

            if (finish) {
                leaving = true;
                finish();
            }
        }
    }

    /**
     * leaving is set before posting, so onDestroy skips a second refresh event.
     */
    @Override
    public void onBackPressed() {
        leaving = true;
        postDynamicEvent(false, false);
        super.onBackPressed();
    }

    /**
     * Stops the frame animation and resets it to frame 0, restoring the static icon.
     */
    @Override
    public void playFinish(int audioId) {
        voicePlayIcon.clearAnimation();
        voicePlayIcon.setImageResource(R.mipmap.icon_dynamic_voice);
        AnimationDrawable animationDrawable = (AnimationDrawable) voicePlayIcon.getBackground();
        if (null != animationDrawable && animationDrawable.isRunning()) {
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
        }
    }

    /**
     * The icon's background must be an AnimationDrawable. The foreground image is cleared so the
     * animation frames show.
     */
    @Override
    public void playStart(int index) {
        voicePlayIcon.setImageDrawable(null);
        ((AnimationDrawable) voicePlayIcon.getBackground()).start();
    }


    /**
     * Any playing clip stops when the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != player) {
            player.stop();
        }
    }

    /**
     * Covers exits that did not pass through back or postDynamicEvent, so other screens still
     * receive the final state. Only the reference to the shared player is dropped.
     */
    @Override
    protected void onDestroy() {
        if (!leaving) {
            postDynamicEvent(false, false);
        }
        super.onDestroy();
        if (null != player) {
            player = null;
        }
    }
}
