/*
 * Shows one course's introduction page: it fetches the course by the id in its launch intent,
 * fills the header views and three HTML-backed tab pages from the reply, and shows comments in a
 * pop-up dialog instead of a fourth page. Each network call passes messageHandler and a what code,
 * and the handler sends each reply to the matching callback on the main thread. Fields such as
 * status, videoUrl, price and courseDetail are written only by onCourseDetailLoaded and read later
 * by the click handlers, dialogs and onResume, so most actions depend on the detail request having
 * succeeded first. Join, buy and trial-play choices branch on the stored user's identity and login
 * state, leading to the VIP join request, the payment screen, the VIP detail screen or a login
 * pop-up.
 */
package com.melnelix.peiyinkuang.elective.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidkun.xtablayout.XTabLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.Html5Activity;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.model.ChannelNo;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.elective.adapter.CourseFragmentAdapter;
import com.melnelix.peiyinkuang.elective.fragment.CourseDetailFragment;
import com.melnelix.peiyinkuang.elective.fragment.SyllabusFragment;
import com.melnelix.peiyinkuang.elective.fragment.TeacherIntroductionFragment;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CustomViewPager;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.CommentDialog;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

public class CourseIntroduceActivity
        extends BaseWhiteStatusActivity
        implements View.OnClickListener {

    private View backView;
    private TextView courseNameView;
    private TextView courseTimeView;
    private TextView courseDescView;
    private TextView priceView;
    private ImageView introduceImage;
    private TextView originalPriceView;
    private TextView buyCourseView;
    private TextView teacherView;
    private TextView joinCourseView;
    private XTabLayout tabLayout;
    private CustomViewPager viewPager;
    private PageLoadingView loadingView;
    // 课程ID
    private String courseId;
    /**
     * Course status string from the detail reply: null before the reply arrives and empty when the
     * reply lacks it. The value "0" makes the join button open MyCourseDetailActivity instead of
     * joining or buying.
     */
    private String status;
    // 是否来自于推送
    private boolean isPush;

    /**
     * Built by showCommentDialog when the first page-one comment reply arrives, then reused. It is
     * null until then, which is why the handler cases check it before calling refreshComplete.
     */
    private CommentDialog.Builder commentBuilder;
    // 评论数据分页，总页数
    private int totalPages;
    /**
     * Taken from the detail reply and sent with each posted comment, so comments are posted by
     * video id while they are fetched by course id.
     */
    private String videoId;
    private CommentDialog commentDialog;

    private ArrayList<Fragment> fragments;
    private CourseDetailFragment courseDetailFragment;
    private SyllabusFragment syllabusFragment;
    private TeacherIntroductionFragment teacherIntroductionFragment;
    /**
     * The comment page number, starting at 1. Each successful comment reply overwrites it with the
     * server's pageno, and it is reset to 1 before a refresh and after posting.
     */
    private int pageNo = 1;
    private int totalComments = 0;
    /**
     * Only indexes 0 to 2 are stored here. Tab 3 opens the comment dialog, and the tab bar is then
     * switched back to this value.
     */
    private int selectedTab = 0;//记录选择的tab
    private String courseDetail;
    private String lecturer;//讲师
    private String syllabus;//课程大纲
    private String lectureDesc;//讲师介绍
    private String courseName;
    private String videoUrl;
    /**
     * Start position passed to the player for non-VIP trial playback. It is -1 when the reply has
     * no keyFrame, and VIP users are given -1 in every case.
     */
    private int keyFrame;
    private String originalPrice;
    private String price;
    private String responseCourseId;

    /**
     * The what codes match the integers given to HttpUtil: 1 is the course detail, 2 the VIP join,
     * 3 a comment page and 5 a posted comment. Codes 0 and -1 signal failures, and 4 only ends the
     * comment dialog's refresh or load-more animation.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 网络请求出错
                    if (commentBuilder != null)
                        commentBuilder.refreshComplete();
                    ToastUtil.show(CourseIntroduceActivity.this, R.string.network_error);
                    break;

                case 1:
                    onCourseDetailLoaded(msg.obj.toString());
                    break;

                case 2:
                    handleJoinCourseResult(msg.obj.toString());
                    break;

                case 3:
                    if (commentBuilder != null)
                        commentBuilder.refreshComplete();
                    onCommentsLoaded(msg.obj.toString());
                    break;

                case 4:
                    // 分页加载显示数据完成
                    if (commentBuilder != null)
                        commentBuilder.refreshComplete();
                    break;
                case 5:
                    onCommentPosted(msg.obj.toString());
                    break;
                // Hands the failure code in arg1, together with the page loading view, to
                // NetRequestFailManager.
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The extras must be read before loadCourseDetail uses courseId, and
        // the views must be looked up before bindListeners attaches listeners to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_introduce_layout2);
        readIntentExtras();
        initViews();
        bindListeners();
        loadCourseDetail();
    }

    /**
     * Covers fl_parent with the loading view until hideLoading removes it, and creates four tabs
     * with the first one selected. The ViewPager later gets only three fragments, so tab index 3
     * never maps to a page.
     */
    private void initViews() {
        // 初始化加载动画
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout parentView = findViewById(R.id.fl_parent);
        parentView.addView(loadingView);
        introduceImage = findViewById(R.id.introduceImage);
        introduceImage.setOnClickListener(this);
        viewPager = findViewById(R.id.vp);
        backView = findViewById(R.id.iv_back);
        joinCourseView = findViewById(R.id.bt_join_course);
        tabLayout = findViewById(R.id.tab);
        courseNameView = findViewById(R.id.tv_course_name);
        teacherView = findViewById(R.id.tv_teacher);
        courseTimeView = findViewById(R.id.tv_course_time);
        priceView = findViewById(R.id.tv_price);
        courseDescView = findViewById(R.id.tv_course_desc);
        originalPriceView = findViewById(R.id.tv_original_price);
        buyCourseView = findViewById(R.id.tv_buy_course);
        // 设置tab的显示文字
        tabLayout.addTab(tabLayout.newTab().setText("课程详情"), true);
        tabLayout.addTab(tabLayout.newTab().setText("课程大纲"));
        tabLayout.addTab(tabLayout.newTab().setText("教师介绍"));
        tabLayout.addTab(tabLayout.newTab().setText("评论"));
    }

    /**
     * Requests the course detail, and the reply is handled by handler case 1. Nothing is sent when
     * courseId is null, and the loading view then stays up. The token is added only when one is
     * stored, so the request also goes out when no user is logged in.
     */
    private void loadCourseDetail() {
        if (courseId != null) {
            try {
                ApiParams params = new ApiParams();
                String userToken = SettingUtil.getUserToken();
                if (!TextUtils.isEmpty(userToken))
                    params.put("token", userToken);
                params.put("courseId", courseId);
                params.put("channelNo", ChannelNo.getAndroid());
                params.put("currentTime", GlobalUtil.getCurrentTime());
                // Any exception while building or sending the request is only printed, and no
                // handler message is sent for it.
                HttpUtil.sendPostEncodeAndResultDecode(
                        params.build(),
                        "https://api.app.example/api/app/v1/course/selectCourseById",
                        messageHandler,
                        1,
                        true,
                        getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        joinCourseView.setOnClickListener(this);
        buyCourseView.setOnClickListener(this);
        // 加载动画点击后加载事件
        loadingView.setOnReLoadClickListener(this::loadCourseDetail);
        tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                if (tab == null) {
                    return;
                }
                int pos = tab.getPosition();
                // Index 3 is the comment tab. The first tap fetches page pageNo, and the dialog is
                // created when that reply arrives; later taps reopen the existing dialog.
                if (pos == 3) {
                    // A pager with no child pages means the detail reply has not yet set up the
                    // fragments, so tab taps are ignored until it has.
                    if (viewPager.getChildCount() == 0) {
                        return;
                    }
                    if (commentDialog == null) {
                        loadComments();
                    } else {
                        commentDialog.show();
                    }
                    // 评论以弹框显示，延时切回之前选中的tab
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabLayout.getTabAt(selectedTab).select();
                        }
                    }, 800);
                } else {
                    if (viewPager.getChildCount() == 0) {
                        return;
                    }
                    // The tab index equals the page index because setupFragments adds the
                    // fragments in the same order as tabs 0 to 2.
                    selectedTab = pos;
                    viewPager.setCurrentItem(pos);
                }
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {
                // Tapping tab 0, 1 or 2 again while it is selected opens the same HTML full screen
                // in Html5Activity. Tab 3 has no case here, so reselecting it does nothing.
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        Html5Activity.start(CourseIntroduceActivity.this,
                                "",
                                courseDetail,
                                "课程详情");
                        break;
                    case 1:
                        Html5Activity.start(CourseIntroduceActivity.this,
                                "",
                                syllabus,
                                "课程大纲");
                        break;
                    case 2:
                        Html5Activity.start(CourseIntroduceActivity.this,
                                "",
                                lectureDesc,
                                "教师介绍");
                        break;
                }
            }
        });
    }

    /**
     * 提交评论后的回调
     */
    private void onCommentPosted(String response) {
        // On success the list is reloaded from page 1 so the new comment appears, and the input is
        // cleared. commentBuilder exists at this point because submitComment is only called from
        // its dialog's send listener.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            pageNo = 1;
            loadComments();
            ToastUtil.show(CourseIntroduceActivity.this, "评论发送成功");
            commentBuilder.clearText();
        } else {
            ToastUtil.showToast(params.getMessage());
        }
    }

    /**
     * 加载课程评论后的回调
     */
    private void onCommentsLoaded(String response) {
        // Page 1 replaces the dialog's list, creating the dialog on first use, while later pages
        // are appended. Example: with pagenoall 3, pageno 2 and 10 rows, the rows are appended and
        // load-more stays on, while a 4-row page turns it off. Message 4 is sent whatever the
        // reply code, so the animation also ends on a failed reply.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            // pagenoall:总页数,pageno:当前页,rowsall:总记录数
            totalPages = (Integer) params.get("pagenoall");
            totalComments = (Integer) params.get("rowsall");
            pageNo = (Integer) params.get("pageno");
            List list = params.getList();
            if (pageNo == 1) {
                // 显示最新的数据
                if (commentBuilder == null) {
                    showCommentDialog(list);
                } else {
                    commentBuilder.changeData(list);
                    commentBuilder.setCommentCount(totalComments);
                }
            } else {
                // 显示历史的数据
                if (commentBuilder != null) {
                    commentBuilder.addAllData(list);
                    commentBuilder.setCommentCount(totalComments);
                }
            }
            // pagerows为10,如果获取的数据小于10，则不支持上拉加载更多
            if (commentBuilder != null)
                commentBuilder.autoLoadMore(list.size() >= 10);
        }
        messageHandler.sendEmptyMessage(4);
    }

    /**
     * 加入课程后的回调
     */
    private void handleJoinCourseResult(String response) {
        // The server's message is shown for every outcome. Success opens MyCourseActivity, and a
        // permission error code opens the login pop-up anchored at the buy button.
        ApiParams params = new ApiParams(response);
        ToastUtil.show(this, params.getMessage());
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            startActivity(new Intent(this, MyCourseActivity.class));
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(this).show(buyCourseView);
        }
    }

    /**
     * 请求课程详情成功的回调处理
     */
    private void onCourseDetailLoaded(String response) {
        // The loading view is removed before the code is checked, so a failed reply leaves the
        // page visible with its views unfilled, plus a toast.
        hideLoading();
        ApiParams params = new ApiParams(response);
        if ("0000".equals(params.getCode())) {
            UserInfo userInfo = SettingUtil.getUserInfo(this);
            // Each value falls back to an empty string, or to -1 for keyFrame, when its key is
            // missing. Later string formatting and equality checks therefore never receive null
            // from the reply.
            String picture = (params.getValue("picture") == null) ? "" :
                    params.getValue("picture").toString();
            videoUrl = (params.getValue("videoUrl") == null) ? "" :
                    params.getValue("videoUrl").toString();
            responseCourseId = (params.getValue("courseId") == null) ? "" :
                    params.getValue("courseId").toString();
            keyFrame = (params.getValue("keyFrame") == null) ? -1 :
                    (int) params.getValue("keyFrame");
            courseName = params.getValue("courseName") == null ? "" :
                    params.getValue("courseName").toString();
            videoId = (params.getValue("videoId") == null) ? "" :
                    params.getValue("videoId").toString();
            price = (params.getValue("price") == null) ? "" :
                    params.getValue("price").toString();
            originalPrice = (params.getValue("originalPrice") == null) ? "" :
                    params.getValue("originalPrice").toString();
            String hours = (params.getValue("classHours") == null) ? "" :
                    params.getValue("classHours").toString();
            lecturer = params.getValue("lecturer") == null ? "" : params.getValue("lecturer").toString();
            lectureDesc = (params.getValue("lectureDesc") == null) ? "" :
                    params.getValue("lectureDesc").toString();
            syllabus = (params.getValue("syllabus") == null) ? "" :
                    params.getValue("syllabus").toString();
            courseDetail = (params.getValue("courseDetail") == null) ? "" :
                    params.getValue("courseDetail").toString();
            status = (params.getValue("status") == null) ? "" :
                    params.getValue("status").toString();
            // The description is read with a default and its view is hidden when the text is
            // empty.
            String desc = params.getString("courseDescRiption", "");

            if (TextUtils.isEmpty(desc)) {
                courseDescView.setVisibility(View.GONE);
            } else {
                courseDescView.setText(desc);
            }
            // picture is appended to the image base path, so a missing picture gives the bare
            // path.
            GlobalUtil.imageLoad(introduceImage,
                    "https://media.app.example/Image/course/middle/" + picture);
            introduceImage.setScaleType(ImageView.ScaleType.FIT_XY);
            courseNameView.setText(courseName);
            priceView.setText(String.format("¥ %s", price));
            teacherView.setText(String.format("主讲老师：%s", lecturer));
            courseTimeView.setText(String.format("课时：%s", hours));
            originalPriceView.setText(String.format("¥%s", originalPrice));
            originalPriceView.getPaint().setAntiAlias(true);
            // setFlags replaces the paint's flags, keeping anti-aliasing and adding a
            // strike-through so the original price is drawn crossed out.
            originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Status "0" takes priority over identity. Otherwise VIP users get the VIP join label
            // and everyone else the promotional label, and onResume repeats this same choice.
            if ("0".equals(status)) {
                joinCourseView.setText("进入学习");
            } else if ("vip".equals(userInfo.getIdentity())) {
                joinCourseView.setText("VIP参加课程");
            } else {
                joinCourseView.setText("限时特大优惠！");
            }
            // The fragments are created last, from the HTML just stored. Once the pager has pages,
            // the tab listener stops ignoring taps.
            setupFragments();
        } else {
            ToastUtil.show(CourseIntroduceActivity.this, R.string.data_load_error);
        }
    }

    /**
     * Stops and detaches the loading view and drops the reference, so a second call does nothing.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentView = findViewById(R.id.fl_parent);
            parentView.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * 设置碎片列表
     */
    private void setupFragments() {
        // Each call builds new fragment instances and a new adapter. The list order decides which
        // tab index shows which HTML.
        fragments = new ArrayList<>();
        courseDetailFragment = new CourseDetailFragment();
        courseDetailFragment.setHtml(courseDetail);
        syllabusFragment = new SyllabusFragment();
        syllabusFragment.setHtml(syllabus);
        teacherIntroductionFragment = new TeacherIntroductionFragment();
        teacherIntroductionFragment.setHtml(lectureDesc);
        fragments.add(courseDetailFragment);
        fragments.add(syllabusFragment);
        fragments.add(teacherIntroductionFragment);
        CourseFragmentAdapter adapter = new CourseFragmentAdapter(
                getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_join_course:
                onJoinCourseClicked();
                break;
            case R.id.introduceImage:
                // Tapping the cover image offers trial playback. Identity changes only the message
                // and the right button's label; showConfirmDialog gives the buttons the same
                // actions for both.
                UserInfo userInfo = SettingUtil.getUserInfo(getApplicationContext());
                if ("vip".equals(userInfo.getIdentity())) {
                    showConfirmDialog("",
                            "此视频为本课程第1讲，仅供试听，完整学习请点击下方参加课程按钮",
                            "我先试听",
                            "参加课程！"
                    );
                } else {
                    showConfirmDialog("",
                            "此视频为本课程的第1集，购买后您才能学习完整课程！",
                            "我先试听",
                            "查看详情！"
                    );
                }
                break;
            case R.id.iv_back:
                goBack();
                break;
            // The buy button needs a stored user id. VIP users then take the same path as the join
            // button, and everyone else goes to the payment screen with the name and price strings
            // stored from the detail reply.
            case R.id.tv_buy_course:
                UserInfo ui = SettingUtil.getUserInfo(getApplicationContext());
                String userId = ui.getUserId();
                String identity = ui.getIdentity();
                if (userId == null || "".equals(userId)) {
                    new LoginPopupWindow(this).show(v);
                } else {
                    if ("vip".equals(identity)) {
                        onJoinCourseClicked();
                    } else {
                        startActivity(WXPayEntryActivity.createCourseIntent(CourseIntroduceActivity.this,
                                courseId,
                                courseName,
                                price,
                                originalPrice));
                    }
                }
                break;
        }
    }

    /**
     * Status "0" opens the course for study with the stored user id. Otherwise VIP users are
     * enrolled by a request, and everyone else is sent to the VIP detail screen.
     */
    private void onJoinCourseClicked() {
        UserInfo ui = SettingUtil.getUserInfo(this);
        String userId = ui.getUserId();
        if("0".equals(status)) {
            startActivity(MyCourseDetailActivity.createIntent(this, userId, courseId));
        } else {
            if ("vip".equals(ui.getIdentity())) {
                requestVipAddCourse();
            } else {
                CourseVipDetailActivity.startDefault(this);
            }
        }
    }

    /**
     * Posts the stored token and the course id, and the reply is handled as message 2 by
     * handleJoinCourseResult.
     */
    private void requestVipAddCourse() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("courseId", courseId);
            HttpUtil.sendPostEncode(params.build(),
                    "https://api.app.example/api/app/v1/course/vipAddCourse",
                    messageHandler,
                    2,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载课程评论数据
     */
    private void loadComments() {
        // Fetches page pageNo of this course's comments, 10 rows per page. That 10 must match the
        // autoLoadMore threshold in onCommentsLoaded. No token is sent, so comments load without a
        // login.
        try {
            ApiParams params = new ApiParams();
            params.putPageParam("pageno", pageNo);
            params.putPageParam("pagerows", 10);
            params.put("courseId", courseId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(),
                    "https://api.app.example/api/app/v1/course/selectCourseComments",
                    messageHandler,
                    3,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示评论弹出框
     */
    private void showCommentDialog(List list) {
        // Skipped while the activity is finishing. show can still throw BadTokenException if the
        // window is gone; it is caught so the callback does not crash.
        if (!isFinishing()) {
            commentBuilder = new CommentDialog.Builder(this);
            commentBuilder.setPushListener(new RefreshListenerAdapter() {
                @Override
                public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                    super.onRefresh(refreshLayout);
                    // Pull-to-refresh always restarts from page 1, and onCommentsLoaded then
                    // replaces the list.
                    pageNo = 1;
                    loadComments();
                }

                @Override
                public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                    super.onLoadMore(refreshLayout);

                    // Ask for the next page only while pages remain; pageNo itself is set from the
                    // reply, so a failed request leaves it unchanged. Otherwise send message 4 so
                    // the load-more animation still ends.
                    if (totalPages > pageNo) {
                        // Example: with totalPages 3 and pageNo 1, page 2 is requested and pageNo
                        // goes back to 1; the reply then sets it to 2.
                        pageNo++;
                        loadComments();
                        pageNo--;
                    } else {
                        ToastUtil.show(CourseIntroduceActivity.this, R.string.no_data);
                        messageHandler.sendEmptyMessage(4);
                    }
                }
            });
            commentBuilder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input is rejected before the login check. Login is judged by a stored
                    // user name here, whereas the buy button checks the user id.
                    String content = commentBuilder.getText().trim();
                    if (TextUtils.isEmpty(content)) {
                        ToastUtil.show(CourseIntroduceActivity.this, "请输入评论内容");
                    } else {
                        UserInfo userInfo = SettingUtil.getUserInfo(CourseIntroduceActivity.this);
                        if (userInfo.getUserName() == null || "".equals(userInfo.getUserName())) {
                            new LoginPopupWindow(CourseIntroduceActivity.this).show(v);
                        } else {
                            submitComment();
                        }
                    }
                }
            });
            commentBuilder.setCommentCount(totalComments);
            commentBuilder.setData(list);
            commentDialog = commentBuilder.Create();
            try {
                commentDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交评论
     */
    private void submitComment() {
        try {
            // The token comes from the stored UserInfo rather than SettingUtil.getUserToken. The
            // text is read again from the builder and trimmed, as in the send check.
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", videoId);
            params.put("content", commentBuilder.getText().trim());
            HttpUtil.sendPostEncode(params.build(),
                    "https://api.app.example/api/app/v1/course/addCourseComment",
                    messageHandler,
                    5,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * st and sg fill the title and message. str1 labels the positive button, which plays the trial
     * video, and str2 the negative button, which joins or opens VIP details.
     */
    private void showConfirmDialog(String st, String sg, String str1, String str2) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(st);
        builder.setMessage(sg);
        builder.setLeftOk(true);
        builder.setPositiveButton(str1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without a video URL a network error toast is shown and the dialog stays open.
                if (videoUrl == null || "".equals(videoUrl)) {
                    ToastUtil.show(CourseIntroduceActivity.this, R.string.network_error);
                    return;
                }
                UserInfo userInfo = SettingUtil.getUserInfo(CourseIntroduceActivity.this);
                // Non-VIP users get the reply's keyFrame as the player's position argument, and
                // VIP users get -1.
                if (!"vip".equals(userInfo.getIdentity())) {
                    startActivity(MediaPlayerActivity.createIntentWithName(CourseIntroduceActivity.this,
                            videoUrl,
                            "NETWORK_VIDEO",
                            courseName,
                            keyFrame));
                } else {
                    startActivity(MediaPlayerActivity.createIntentWithName(CourseIntroduceActivity.this,
                            videoUrl,
                            "NETWORK_VIDEO",
                            courseName,
                            -1));
                }
                // The play log is sent with no reply handler, so its outcome never reaches the UI.
                try {
                    ApiParams params = new ApiParams();
                    params.put("courseId", courseId);
                    params.put("currentTime", GlobalUtil.getCurrentTime());
                    HttpUtil.sendPostEncodeNoResponse("https://api.app.example/api/app/v1/course/updateCoursePlayLog",
                            params.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(str2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Takes the same route as onJoinCourseClicked, minus the status "0" branch.
                dialog.dismiss();
                UserInfo ui = SettingUtil.getUserInfo(getApplicationContext());
                if ("vip".equals(ui.getIdentity())) {
                    requestVipAddCourse();
                } else {
                    CourseVipDetailActivity.startDefault(CourseIntroduceActivity.this);
                }
            }
        });
        builder.create().show();
    }

    private void goBack(){
        // When launched from a push, back starts IndexActivity and finishes this screen. Otherwise
        // the base back behaviour runs through super, which skips this class's override, so it
        // does not loop back here.
        if (isPush) {
            startActivity(new Intent(this, IndexActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * These extra keys must match the ones read in readIntentExtras.
     */
    public static Intent newIntent(Context context, String courseId, boolean isPush) {
        Intent intent = new Intent(context, CourseIntroduceActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("isPush", isPush);
        return intent;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        courseId = intent.getStringExtra("courseId");
        // isPush defaults to false when the extra is missing. A missing courseId stays null, and
        // then the detail request is never sent.
        isPush = intent.getBooleanExtra("isPush", false);
    }

    @Override
    protected void onResume() {
        // Refreshes the join button label on every resume, using the identity stored at that
        // moment. Before the detail reply arrives status is null, so only identity decides the
        // label.
        super.onResume();
        UserInfo userInfo = SettingUtil.getUserInfo(this);
        if("0".equals(status)) {
            joinCourseView.setText("进入学习");
        } else {
            if ("vip".equals(userInfo.getIdentity())) {
                joinCourseView.setText("VIP参加课程");
            } else {
                joinCourseView.setText("限时特大优惠！");
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Sends the system back key through goBack so it behaves the same as the on-screen back
        // arrow.
        goBack();
    }

}
