/*
 * Shows the personal-center screen: the user's profile header, counters, a grid of feature entries
 * and, when signed out, login shortcuts. onCreateView binds views and listeners and builds the
 * grid, then loadAllData runs four loads. One is a server request for the counters, answered
 * through messageHandler as message 2; the others read stored user info from settings and count
 * the local draft and download folders. Login and user-info EventBus events, pull-to-refresh and
 * the fragment becoming visible again rerun parts of that load, and a portrait upload reports back
 * as message 13. onResume, onPause, onHiddenChanged and onDestroy play, pause or stop the pendant
 * Lottie animation, and pendantAnimReady records whether a composition is loaded.
 */
package com.melnelix.peiyinkuang.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.blankj.utilcode.util.ThreadUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.FM.activity.FMDownloadActivity;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionMainActivity;
import com.melnelix.peiyinkuang.material.activity.MaterialProductionListActivity;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.FansOrFollowActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.LevelPrivilegesActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPraisedDataDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyTimbreIdentifyActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyVisitorActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.PortraitPendantShopActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.PersonalCenterItemRcvAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.PersonItemInfo;
import com.melnelix.peiyinkuang.show.activity.AuditDubWorksListActivity;
import com.melnelix.peiyinkuang.show.activity.DubStarCommentListActivity;
import com.melnelix.peiyinkuang.show.activity.HowToUpLevelActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.db.DraftsBoxDao;
import com.melnelix.peiyinkuang.utils.BitmapUtil;
import com.melnelix.peiyinkuang.utils.ChoocePhoto;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.ObjectAnimatorUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.TakePhoto;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.BounceScrollView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.customView.UserCenterItemLayout;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.LookMyBigPicPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for every header and item view wired in bindListeners, and
 * onClick dispatches on the clicked view's id.
 */
public class PersonalCenterFragment extends BaseFragment implements View.OnClickListener {

    private BounceScrollView scrollView;

    private ImageView loginPhoneIcon, loginWeixinIcon, loginWeiboIcon, loginHwIcon,
                      settingRedPoint, settingRedPoint1;

    private TextView loginTypeText;

    private LinearLayout loginLayout;

    private FrameLayout topSettingLayout, setting1Layout;

    private UserCenterItemLayout dubItem, myCollectionItem, myCourseItem,
                                 materialMakeItem, dubTogetherItem, courseDownloadItem, draftBoxItem, myDynamicItem;

    private PortraitPendantImageView headPendantImage;

    private TextView portraitPendantText;

    private LottieAnimationView pendantLottieView;
    /**
     * Set to true only by onPendantComposition once a composition is attached, and reset by
     * stopPendantAnim. While it is false, controlPendantAnim does nothing and playPendantAnim is
     * allowed to load the animation.
     */
    private boolean pendantAnimReady;

    private TextView userNameText, userSignatureText,
                     integralCountText, followCountText, fansCountText, praiseCountText, visitorCountText, vipDataText;

    private View integralLayout, settingLayout, beVipLayout;

    private LinearLayout loginTypeLayout, infoLayout, visitorLayout, fansLayout, followLayout, praiseLayout;

    private View userParentLayout;

    private TextView beVipText;

    private RecyclerView recyclerView;

    /**
     * A Handler built without a Looper binds to the looper of the thread that creates the
     * fragment. The what codes match the ones passed to HttpUtil.sendPostEncode (2) and
     * TakePhoto.send (13), plus the delayed 3 sent from onCreateView. Code 0 is only logged. Codes
     * 2 and 13 call toString on msg.obj, so both need a non-null payload.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    LogUtil.e("个人中心的某个接口有异常!");
                    break;
                case 2:
                    handleUserData(msg.obj.toString());
                    break;
                case 3:
                    checkNotifyPermission();
                    break;
                case 13:
                    handlePortraitUpload(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created in initRecycler, which onCreateView runs before loadAllData, so the handlers that
     * add or remove grid items find it set.
     */
    private PersonalCenterItemRcvAdapter itemAdapter;

    /**
     * Relative icon path from the last user-data response, or empty when the response had none. It
     * is prefixed with the media host for display and passed as-is to the settings screen.
     */
    private String levelIconUrl;

    /**
     * Counters kept from the last successful user-data response because click handlers pass them
     * on to the level, praise, visitor and dub-list screens. They keep their old values when a
     * request fails.
     */
    private int todayVisitorCount = 0, allVisitCount = 0,
                dubPraiseCount = 0, dynamicPraiseCount = 0, musicPraiseCount = 0, praiseCount = 0,
                dubCount = 0, dubJoinCount = 0;

    /**
     * 等级名称
     */
    private String levelName = "";

    /**
     * Time of the last successful user-data response, in the units of GlobalUtil.getCurrentTime.
     * onHiddenChanged compares it with a five-minute window expressed in milliseconds.
     */
    private long lastSyncTime = 0;

    private int draftCount = 0;

    /**
     * Scroll offset in pixels at which the compact top bar appears. bindViews overwrites it with
     * 96dp converted to pixels, so at a density of 3 it becomes 288.
     */
    private int headerThreshold = 96;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_center, container, false);
        bindViews(view);
        bindListeners();
        initRecycler();
        // The grid must exist before this call, because handleUserData and refreshUserInfo insert
        // and remove items in itemAdapter.
        loadAllData();
        initPlaceholder();
        // The notification-permission check runs 1.5 seconds after creation through message 3, not
        // inline.
        messageHandler.sendEmptyMessageDelayed(3, 1500);
        return view;
    }

    private void bindViews(View view) {
        // Without a context the method returns and leaves every view field unset.
        if (getContext() == null) {
            return;
        }
        scrollView = view.findViewById(R.id.scroll);
        loginPhoneIcon = view.findViewById(R.id.iv_login_phone);
        loginWeixinIcon = view.findViewById(R.id.iv_login_weixin);
        loginWeiboIcon = view.findViewById(R.id.iv_login_weibo);
        loginHwIcon = view.findViewById(R.id.iv_login_hw);
        loginTypeText = view.findViewById(R.id.tv_login_type);
        loginLayout = view.findViewById(R.id.ll_login);
        topSettingLayout = view.findViewById(R.id.fl_top_setting);
        setting1Layout = view.findViewById(R.id.fl_setting_1);

        headPendantImage = view.findViewById(R.id.ppv_head);
        portraitPendantText = view.findViewById(R.id.tv_portrait_pendant);
        pendantLottieView = view.findViewById(R.id.lottie_layer_name);

        dubItem = view.findViewById(R.id.item_dub);
        dubTogetherItem = view.findViewById(R.id.item_dub_together);
        courseDownloadItem = view.findViewById(R.id.item_course_download);
        draftBoxItem = view.findViewById(R.id.item_draft_box);
        myDynamicItem = view.findViewById(R.id.item_my_dynamic);
        myCollectionItem = view.findViewById(R.id.item_my_collection);
        myCourseItem = view.findViewById(R.id.item_my_course);
        materialMakeItem = view.findViewById(R.id.item_material_make);

        userNameText = view.findViewById(R.id.tv_user_name);
        userSignatureText = view.findViewById(R.id.tv_user_signature);
        integralLayout = view.findViewById(R.id.ll_integral);
        integralCountText = view.findViewById(R.id.tv_integral_count);
        followCountText = view.findViewById(R.id.tv_follow_count);
        followLayout = view.findViewById(R.id.ll_follow);
        fansCountText = view.findViewById(R.id.tv_fans_count);
        fansLayout = view.findViewById(R.id.ll_fans);
        praiseCountText = view.findViewById(R.id.tv_praise_count);
        praiseLayout = view.findViewById(R.id.ll_praise);
        visitorCountText = view.findViewById(R.id.tv_visitor_count);
        visitorLayout = view.findViewById(R.id.ll_visitor);
        infoLayout = view.findViewById(R.id.ll_info);
        loginTypeLayout = view.findViewById(R.id.ll_login_type);
        userParentLayout = view.findViewById(R.id.rl_user_parent);

        beVipText = view.findViewById(R.id.tv_be_vip);
        vipDataText = view.findViewById(R.id.tv_vip_data);
        beVipLayout = view.findViewById(R.id.ll_be_vip);

        settingLayout = view.findViewById(R.id.fl_setting);
        settingRedPoint = view.findViewById(R.id.iv_setting_red_point);
        settingRedPoint1 = view.findViewById(R.id.iv_setting_red_point_1);

        recyclerView  = view.findViewById(R.id.rcv);
        // Nested scrolling is off so the grid moves with the outer BounceScrollView. Its height is
        // set explicitly by updateRecyclerHeight instead of by measuring its content.
        recyclerView.setNestedScrollingEnabled(false);

        View stateView = view.findViewById(R.id.v_state);
        // Sizes the spacer view to the status bar height so the header starts below the status
        // bar.
        LayoutUtils.setLayoutHeight(stateView, DensityUtil.getStatusBarHeight(getContext()));
        headerThreshold = DensityUtil.dip2px(getContext(), 96);
        GeneralUtils.setRcvDefaultAnim(recyclerView, false);
        // The "new" marker on the material item is shown until onClick clears this flag, which
        // defaults to true the first time it is read.
        boolean isNew = SPUtils.getInstance().getBoolean("materialMadeIsNew", true);
        if (isNew) {
            materialMakeItem.setIsNewView(true);
        }
    }

    private void bindListeners() {
        headPendantImage.setOnClickListener(this);
        portraitPendantText.setOnClickListener(this);
        dubItem.setOnClickListener(this);
        dubTogetherItem.setOnClickListener(this);
        courseDownloadItem.setOnClickListener(this);
        myCollectionItem.setOnClickListener(this);
        myCourseItem.setOnClickListener(this);
        materialMakeItem.setOnClickListener(this);
        draftBoxItem.setOnClickListener(this);
        myDynamicItem.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        beVipLayout.setOnClickListener(this);
        loginPhoneIcon.setOnClickListener(this);
        loginWeixinIcon.setOnClickListener(this);
        loginWeiboIcon.setOnClickListener(this);
        praiseLayout.setOnClickListener(this);
        visitorLayout.setOnClickListener(this);
        integralLayout.setOnClickListener(this);
        userParentLayout.setOnClickListener(this);
        setting1Layout.setOnClickListener(this);

        // Pull-to-refresh reruns the full load, and scroll changes drive the top bar through
        // onScrollChanged.
        scrollView.setOnRefresh(this::refreshData);
        scrollView.setOnScrollChangedListener(this::onScrollChanged);
    }

    private void refreshData() {
        LogUtil.i("刷新数据啦");
        loadAllData();
    }

    private void onScrollChanged(BounceScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // With a threshold of 288 px, a scrollY of 300 shows the top bar and a scrollY of 200
        // hides it.
        boolean showTop = scrollY >= headerThreshold;
        toggleTitleBar(showTop);
    }

    private void loadAllData() {
        // Only the first call is asynchronous, with its result arriving later as message 2. The
        // other three update the views at once from stored data and local files.
        requestUserRimData(SettingUtil.getUserToken());
        refreshUserInfo();
        updateDraftCount();
        updateDownloadCount();
    }

    private void checkNotifyPermission() {
        // Returns without a host activity because the dialog and the permission request both need
        // one.
        if (getActivity() == null) {
            return;
        }
        long currentTime = GlobalUtil.getCurrentTime();
        // A missing stored time defaults to the current time, so the equality test makes the
        // dialog show on the first check. After that it shows again only after more than 72 hours,
        // for example 80 hours later. In every case it shows only while ToastUtil.isEnableToast is
        // false.
        long lastCheckNotifyPermissionTime = SPUtils.getInstance().getLong("checkNotifyPermissionTime", currentTime);
        if (((currentTime - lastCheckNotifyPermissionTime) > 72 * 60 * 60 * 1000 || (currentTime == lastCheckNotifyPermissionTime)) && !ToastUtil.isEnableToast) {
            GeneralUtils.showToastDialog(getContext(), "", "检测到应用的通知权限没有打开，您将看不到显示在状态栏的FM与音乐后台播放情况，您可去设置打开.",
                    "取消", "去设置", this::onNotifyDialogClick);
            // Recording the time after showing starts the next 72-hour wait.
            SPUtils.getInstance().put("checkNotifyPermissionTime", currentTime);
        }
    }

    private void onNotifyDialogClick(DialogInterface dialog, int which) {
        // Closes the dialog before handing off to PermissionUtils to open the notification
        // permission request.
        dialog.dismiss();
        PermissionUtils.getNotifyPermission(getActivity());
    }

    private void requestUserRimData(String token) {
        // Without a token no request is sent. The signed-out layout is set by refreshUserInfo
        // instead.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            ApiParams map = new ApiParams();
            map.put("token", token);
            map.put("currentTime", GlobalUtil.getCurrentTime());
            LogUtil.i("request user/selectUserRimData");
            // Sends the encoded JSON body. The response is delivered to messageHandler with what 2
            // and tagged with this fragment's request tag. Any exception while building or sending
            // is only printed.
            HttpUtil.sendPostEncode(map.toJson(), "https://api.app.example/api/app/v1/user/selectUserRimData", messageHandler,
                    2, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleUserData(String result) {
        // Takes one of three paths based on the response code: success fills the screen, a
        // permission error signs the user out, and anything else shows a failure toast.
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            int fans = params.getOrDefault("fans", 0);
            int follow = params.getOrDefault("follow", 0);
            int visitorCount = params.getOrDefault("visitorCount", 0);
            // A missing level becomes -1, and that value is still passed to SettingUtil.saveLevel
            // below.
            int userLevel = params.getOrDefault("user_level", -1);
            todayVisitorCount = params.getOrDefault("todayVisitorCount", 0);
            // These counters are stored in fields, not locals, because onClick and onItemClick
            // read them later.
            praiseCount = params.get("praiseCount") == null ? 0 : (int) params.get("praiseCount");
            dynamicPraiseCount = params.get("dynamicPraiseCount") == null ? 0 : (int) params.get("dynamicPraiseCount");
            musicPraiseCount = params.get("musicPraiseCount") == null ? 0 : (int) params.get("musicPraiseCount");
            dubPraiseCount = params.get("dubPraiseCount") == null ? 0 : (int) params.get("dubPraiseCount");
            dubCount = params.get("dubCount") == null ? 0 : (int) params.get("dubCount");
            int dynamicCount = params.getOrDefault("dynamicCount", 0);
            dubJoinCount = params.get("dubJoinCount") == null ? 0 : (int) params.get("dubJoinCount");
            int courseCount = params.getOrDefault("courseCount", 0);
            int collectionCount = params.getOrDefault("collectCount", 0);
            int elementMadeCount = params.getOrDefault("elementCount", 0);

            levelIconUrl = params.get("levelIcon") == null ? "" : params.get("levelIcon").toString();

            String integralCount = params.get("integralCount") == null ? "0" : params.get("integralCount").toString();
            // When the response has no level name, a failure text is stored instead of an empty
            // string. levelName is then non-empty, so onHiddenChanged falls back to the
            // five-minute rule instead of requesting on every show.
            levelName = params.get("levelName") == null ? "获取失败" : params.get("levelName").toString();

            String headPicture = params.getOrDefault("headPicture", "");
            // An empty head path leaves the current picture and the cached "portrait" value
            // unchanged.
            if (!TextUtils.isEmpty(headPicture)) {
                GlobalUtil.imageLoadNoDefault(headPendantImage.getIvHeadPic(), "https://media.app.example" + headPicture);
                SPUtils.getInstance("userInfo").put("portrait", headPicture);
            }
            // The level badge is shown only when the response carried an icon path, and it is
            // hidden otherwise.
            if (!"".equals(levelIconUrl)) {
                headPendantImage.getIvLevel().setVisibility(View.VISIBLE);
                GlobalUtil.imageLoadNoDefault(headPendantImage.getIvLevel(), "https://media.app.example" + levelIconUrl);
            } else {
                headPendantImage.getIvLevel().setVisibility(View.GONE);
            }
            allVisitCount = visitorCount;
            visitorCountText.setText(TextUtil.intFormatFloat(visitorCount));
            praiseCountText.setText(TextUtil.intFormatFloat(praiseCount));
            fansCountText.setText(TextUtil.intFormatFloat(fans));
            followCountText.setText(TextUtil.intFormatFloat(follow));
            // This second setText overrides the one above. The visitor text ends up as today's
            // count and the total count, each formatted by TextUtil.intFormatFloat and joined by a
            // slash.
            visitorCountText.setText(String.format("%s/%s", TextUtil.intFormatFloat(todayVisitorCount),
                                                    TextUtil.intFormatFloat(allVisitCount)));
            SettingUtil.saveLevel(userLevel, getActivity());
            // The sync time advances only on a successful response, so failed requests do not
            // delay the next refresh.
            lastSyncTime = GlobalUtil.getCurrentTime();
            integralCountText.setText(integralCount);
            dubItem.setCount(String.valueOf(dubCount));
            myCourseItem.setCount(String.valueOf(courseCount));
            myDynamicItem.setCount(String.valueOf(dynamicCount));
            myCollectionItem.setCount(String.valueOf(collectionCount));
            dubTogetherItem.setCount(String.valueOf(dubJoinCount));
            materialMakeItem.setCount(String.valueOf(elementMadeCount));

            // Each permit defaults to "1" when absent. updatePermissionItem shows an item only
            // when its permit is "0", so a missing field hides it.
            String commentDubPermit = params.getOrDefault("commentDubPermit", "1");
            String auditDubPermit = params.getOrDefault("auditDubPermit", "1");
            String topDubPermit = params.getOrDefault("topHotDubPermit", "1");

            updatePermissionItem(commentDubPermit, "高手点评", "11", R.mipmap.icon_star_comment, "commentDubPermitTips");
            updatePermissionItem(auditDubPermit, "审核热门", "12", R.mipmap.icon_audit_hot_dub, "auditDubPermitTips");
            updatePermissionItem(topDubPermit, "审核置顶", "13", R.mipmap.icon_top_hot_dub, "topHotDubPermitTips");

            // The grid height is recomputed after the three permission items may have been added
            // or removed.
            updateRecyclerHeight(itemAdapter.getData().size());
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            // On a permission error the user is signed out locally and the login popup opens,
            // anchored to the fans count view.
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            LoginUtil.out();
            LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
            popupWindow.show(fansCountText);
        } else {
            ToastUtil.show(getActivity(), "用户信息获取失败");
        }
    }

    private void updatePermissionItem(String value, String text, String itemId, int drawableId, String tipsKey) {
        // The membership check happens before any change, so calling this repeatedly with the same
        // value never adds an item twice.
        boolean isContainsItem = itemAdapter.containsItem(itemId);
        // Settings are kept in a store named after the current user id, so permit values and tip
        // flags are separate for each account.
        SPUtils spUtils = SPUtils.getInstance(SettingUtil.getUserId());
        // The latest permit value is saved under a key chosen by the tips key. An unrecognised
        // tips key saves nothing.
        if ("commentDubPermitTips".equals(tipsKey)) {
            spUtils.put("commentDubPermit", value);
        } else if ("auditDubPermitTips".equals(tipsKey)) {
            spUtils.put("auditDubPermit", value);
        } else if ("topHotDubPermitTips".equals(tipsKey)) {
            spUtils.put("topHotDubPermit", value);
        }
        // The tips flag defaults to "0", which marks a newly added item as having a new message.
        // onItemClick sets the flag to "1" when the item is first opened.
        String permit = spUtils.getString(tipsKey, "0");
        // A value of "0" appends the item at the end of the grid if it is missing. Any other value
        // removes the item if present.
        if ("0".equals(value)) {
            if (!isContainsItem) {
                itemAdapter.add(new PersonItemInfo(itemId, text, drawableId, "0".equals(permit)));
            }
        } else {
            if (isContainsItem) {
                itemAdapter.removeItemById(itemId);
            }
        }
    }


    private void initRecycler() {
        List<PersonItemInfo> data = new ArrayList<>();
        // Holds the five fixed entries. Their ids are what onItemClick switches on and what later
        // insert and remove calls look up.
        data.add(new PersonItemInfo("1", "等级特权", R.mipmap.icon_level_privilege));
        data.add(new PersonItemInfo("3", "配音大赛", R.mipmap.icon_dub_competition));
        data.add(new PersonItemInfo("10", "遇见星球", R.mipmap.icon_meet_planet));
        data.add(new PersonItemInfo("6", "FM下载", R.mipmap.icon_fm_down));
        data.add(new PersonItemInfo("9", "推荐给朋友", R.mipmap.icon_recommend_app));
        itemAdapter = new PersonalCenterItemRcvAdapter(getContext(), data);
        itemAdapter.setItemClickListener(this::onItemClick);
        recyclerView.setHasFixedSize(true);
        // The grid has four columns, which matches the divisor in updateRecyclerHeight.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(itemAdapter);
        // Five initial items fill two rows, so the grid starts 160dp tall.
        updateRecyclerHeight(data.size());
    }

    private void refreshUserInfo() {
        UserInfo userInfo = SettingUtil.getUserInfo(MyApplication.getAppContext());
        // A non-empty stored user id is the signed-in test here. Other handlers test the token
        // instead.
        if (!TextUtils.isEmpty(userInfo.getUserId())) {
            showLoggedIn(true);
            String userName = userInfo.getUserName();
            if (!TextUtils.isEmpty(userInfo.getHeadPicture())) {
                String url = "https://media.app.example" + userInfo.getHeadPicture();
                // The head ImageView's tag holds the last URL requested, so the same URL is not
                // loaded again. The tag is cleared on sign-out so the next sign-in always reloads.
                if (headPendantImage.getIvHeadPic().getTag() != null) {
                    String oldUrl = headPendantImage.getIvHeadPic().getTag().toString();
                    if (!oldUrl.equals(url)) {
                        headPendantImage.getIvHeadPic().setTag(url);
                        loadHeadPicture(url);
                    }
                } else {
                    headPendantImage.getIvHeadPic().setTag(url);
                    loadHeadPicture(url);
                }
            }
            headPendantImage.loadPortraitPendantImg(userInfo.getFaceSurround());
            userNameText.setText(userName);

            // The timbre item is added only when the stored flag equals 0, and a missing flag
            // defaults to 1 and hides it.
            int timberAuthenticate = SPUtils.getInstance("userInfo").getInt("timberAuthenticate", 1);
            if (timberAuthenticate == 0) {
                if (itemAdapter != null) {
                    if (!itemAdapter.containsItem("4")) {
                        // The height is set for one more item before the insert because the
                        // adapter does not contain it yet.
                        updateRecyclerHeight(itemAdapter.getData().size() + 1);
                        PersonItemInfo info = new PersonItemInfo("4", "音色鉴定", R.mipmap.icon_timbre_identify);
                        // Position 3 places the item before the FM download entry when the list
                        // still starts with the five initial items.
                        itemAdapter.insert(info, 3);
                    }
                }
            }
            // Starts or skips the pendant animation according to the checks in playPendantAnim.
            playPendantAnim();
        } else {
            // Signing out clears the head tag and the pendant, resets the counters, and removes
            // items 4, 12 and 13. Item 11 is left in place here.
            headPendantImage.getIvHeadPic().setTag(null);
            headPendantImage.loadPortraitPendantImg("");
            beVipText.setText("购买英语任学套餐！");
            showLoggedIn(false);
            if (itemAdapter != null) {
                itemAdapter.removeItemById("4");
                itemAdapter.removeItemById("12");
                itemAdapter.removeItemById("13");
                updateRecyclerHeight(itemAdapter.getData().size());
            }
            // Pauses instead of stops, so a loaded composition can resume later.
            controlPendantAnim(false);
        }
        // Runs for both signed-in and signed-out users, because the update dot does not depend on
        // sign-in.
        updateSettingRedPoint();
    }

    private void updateRecyclerHeight(int size) {
        // Computes ceil(size / 4) rows at 80dp each. For example, 5 items give 1 row with
        // remainder 1, which makes 2 rows and 160dp. 8 items give exactly 2 rows, and 0 items give
        // a height of 0.
        int line = size / 4;
        int remainder = size % 4;
        if (remainder > 0) {
            line++;
        }
        LayoutUtils.setLayoutHeight(recyclerView, DensityUtil.dip2px(getContext(), 80 * line));
    }

    private void loadHeadPicture(String url) {
        // Loads the picture as a rounded image and falls back to the no-head placeholder.
        GlobalUtil.imageLoadRoundPic(headPendantImage.getIvHeadPic(), url, R.mipmap.img_person_center_no_head);
    }

    private void showLoggedIn(boolean show) {
        // Showing the signed-in layout leaves the counters alone because handleUserData fills
        // them. Showing the signed-out layout resets every counter to "0" and hides the VIP text
        // and the level badge.
        if (show) {
            loginLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            followCountText.setText("0");
            fansCountText.setText("0");
            praiseCountText.setText("0");
            visitorCountText.setText("0");
            dubItem.setCount("0");
            dubTogetherItem.setCount("0");
            myCourseItem.setCount("0");
            myDynamicItem.setCount("0");
            materialMakeItem.setCount("0");
            myCollectionItem.setCount("0");
            draftBoxItem.setCount("0");
            vipDataText.setVisibility(View.GONE);
            headPendantImage.getIvLevel().setVisibility(View.GONE);
        }
    }

    private void updateSettingRedPoint() {
        if (getActivity() == null) {
            return;
        }
        try {
            // A versionCode newer than the one stored through SettingUtil.getFirstOpenService, or
            // the global update flag, shows both setting dots.
            int versionCode = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            int localVersionCode = SettingUtil.getFirstOpenService(MyApplication.getAppContext());
            if (versionCode > localVersionCode || GlobalName.isUpdate) {
                settingRedPoint.setVisibility(View.VISIBLE);
                settingRedPoint1.setVisibility(View.VISIBLE);
            } else {
                settingRedPoint.setVisibility(View.GONE);
                settingRedPoint1.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the dots keep their current visibility.
            e.printStackTrace();
        }
    }

    private void toggleTitleBar(boolean show) {
        if (show) {
            // The fade-in runs only on the change from hidden to visible, so a stream of scroll
            // events does not restart it. Hiding is immediate and not animated.
            if (topSettingLayout.getVisibility() == View.GONE) {
                topSettingLayout.setVisibility(View.VISIBLE);
                ObjectAnimatorUtils.translationAnim(topSettingLayout, "alpha", 200, new float[]{0.2f, 1.0f});
            }
        } else {
            if (topSettingLayout.getVisibility() == View.VISIBLE) {
                topSettingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * EventBus delivers this on the main thread. Type 1 first stops the pendant animation, scrolls
     * to the top and hides the top bar. Every type then reloads all data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        if (event.getType() == 1) {
            stopPendantAnim();
            scrollView.scrollTo(0, 0);
            toggleTitleBar(false);
        }
        loadAllData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserInfoEvent(UpdateUserInfoEvent event) {
        // Type 0 rereads stored info only when refreshAll is set. Type 1 updates the setting dots,
        // type 3 requests the counters again, and type 4 reloads the pendant from the "userInfo"
        // store. Type 5 reloads the head picture.
        if (event.getEventType() == 0 && event.isRefreshAll()) {
            refreshUserInfo();
        } else if (event.getEventType() == 1) {
            updateSettingRedPoint();
        } else if (event.getEventType() == 2) {
            //该类型不处理
        } else if (event.getEventType() == 3) {
            String userToken = SettingUtil.getUserToken();
            requestUserRimData(userToken);

        } else if (event.getEventType() == 4) {
            //请求挂件图片
            String faceSurround = SPUtils.getInstance("userInfo").getString("faceSurround", "");
            headPendantImage.loadPortraitPendantImg(faceSurround);

        } else if (event.getEventType() == 5) {
            // The reload waits 300 ms and then reads the head path from settings on the UI thread.
            // handlePortraitUpload posts this type itself after a successful upload.
            ThreadUtils.runOnUiThreadDelayed(this::loadHeadPictureFromSettings, 300);
        }
    }

    private void loadHeadPictureFromSettings() {
        String newHeadPic = SettingUtil.getHeadPicture();
        // An empty stored path leaves the current picture unchanged.
        if (!TextUtils.isEmpty(newHeadPic)) {
            loadHeadPicture("https://media.app.example" + newHeadPic);
        }
    }

    /**
     * 分享应用
     */
    private void shareApp(int shareId) {
        // The logo is written to the temp folder once and reused, because the share call takes an
        // image path, not a bitmap.
        File imageFile = new File(FileUtil.getTempPath() + "peiyinkuang_logo.png");
        if (!imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
            BitmapUtil.savePictureByBitmap(bitmap, imageFile);
        }
        // The copy-link id only copies the link. The WeChat, Moments and QQ ids choose a share
        // platform, and any other id shares with an empty platform name.
        if (shareId == OperateItem.SHARE_COPY_URL) {
            GeneralUtils.copyContent(getContext(), "http://a.app.qq.com/o/simple.jsp?pkgname=com.melnelix.peiyinkuang");
        } else {
            String platform = "";
            if (shareId == OperateItem.SHARE_WECHAT) {
                platform = Wechat.NAME;
            } else if (shareId == OperateItem.SHARE_WECHAT_MOMENT) {
                platform = WechatMoments.NAME;
            } else if (shareId == OperateItem.SHARE_QQ) {
                platform = QQ.NAME;
            }
            // The two promotional phrases swap argument positions when the platform is Moments.
            // Every other platform, including the empty name, gets the same order.
            ShareSdkUtil.showShare(getContext(), platform, false,
                    platform.equals(WechatMoments.NAME) ? "邀您一起玩电影配音！" : "这个APP太赞了，配音学英语，英语玩着学！",
                    platform.equals(WechatMoments.NAME) ? "这个APP太赞了，配音学英语，英语玩着学！" : "邀您一起玩电影配音！",
                    "http://a.app.qq.com/o/simple.jsp?pkgname=com.melnelix.peiyinkuang", null,
                    imageFile.getAbsolutePath(), "");
        }
    }

    private void onItemClick(String itemId) {
        // Returns without a context because each branch opens a popup or another screen.
        if (getContext() == null) {
            return;
        }
        // Recommending the app is the only grid item that works without sign-in. Every other item
        // needs a token, and without one the login popup opens instead.
        if ("9".equals(itemId)) { //分享
            OperatePopupWindow window = new OperatePopupWindow(getContext(), 2);
            window.setTitle("推荐给朋友");
            window.setOperateListener(this::onShareItemSelected);
            window.show(beVipText);
            return;
        }
        String token = SettingUtil.getUserToken();
        if (TextUtils.isEmpty(token)) {
            showLoginPopup();
            return;
        }
        switch (itemId) {
            case "1": //等级特权
                // Passes the counters from the last user-data response, so the values may be the
                // initial zeros if no response has arrived yet.
                LevelPrivilegesActivity.start(getActivity(), dubCount, dubPraiseCount, levelName);
                break;
            case "3": //配音大赛
                DubCompetitionMainActivity.start(getActivity());
                break;
            case "4": //音色鉴定
                MyTimbreIdentifyActivity.start(getContext());
                break;
            case "5":
                startActivity(MyCollectActivity.createIntent(getActivity(), 0));
                break;
            case "6": //FM下载
                startActivity(FMDownloadActivity.newIntent(getActivity()));
                break;
            case "10": //遇见星球
                // Switches the discover tab only when the host is IndexActivity, and does nothing
                // otherwise.
                if (getActivity() instanceof IndexActivity) {
                    IndexActivity indexActivity = (IndexActivity) getActivity();
                    indexActivity.refreshDiscover(3);
                }
                break;
            case "11": //点评列表
                // The first open clears the item's red dot and stores "1" under its tips key.
                // updatePermissionItem then recreates the item without the dot.
                int commentIndex = itemAdapter.indexOfItem("11");
                PersonItemInfo commentItem = itemAdapter.getItemData(commentIndex);
                if (commentItem.isNewMessage()) {
                    SPUtils.getInstance(SettingUtil.getUserId()).put("commentDubPermitTips", "1");
                    commentItem.setNewMessage(false);
                    itemAdapter.notifyItemChanged(commentIndex);
                }
                DubStarCommentListActivity.start(getContext());
                break;
            case "12":
                // Works like item 11: the first open clears the dot and stores the audit tips flag
                // before the audit list opens with mode 0.
                int auditIndex = itemAdapter.indexOfItem("12");
                PersonItemInfo auditItem = itemAdapter.getItemData(auditIndex);
                if (auditItem.isNewMessage()) {
                    SPUtils.getInstance(SettingUtil.getUserId()).put("auditDubPermitTips", "1");
                    auditItem.setNewMessage(false);
                    itemAdapter.notifyItemChanged(auditIndex);
                }
                AuditDubWorksListActivity.start(getContext(), 0);
                break;
            case "13": //审核置顶
                // Works like item 11 for the top-hot item, and the audit list then opens with mode
                // 1.
                int topIndex = itemAdapter.indexOfItem("13");
                PersonItemInfo topItem = itemAdapter.getItemData(topIndex);
                if (topItem.isNewMessage()) {
                    SPUtils.getInstance(SettingUtil.getUserId()).put("topHotDubPermitTips", "1");
                    topItem.setNewMessage(false);
                    itemAdapter.notifyItemChanged(topIndex);
                }
                SPUtils.getInstance(SettingUtil.getUserId()).put("topHotDubPermitTips", "1");
                AuditDubWorksListActivity.start(getContext(), 1);
                break;
            default:
                break;
        }
    }

    private void onShareItemSelected(OperateItem item) {
        shareApp(item.getId());
    }

    @Override
    public void onClick(View v) {
        if (getContext() == null) {
            return;
        }
        // The settings, login shortcut and VIP views work without sign-in. Every other view checks
        // the user id first.
        if (v.getId() == R.id.fl_setting || v.getId() == R.id.fl_setting_1) {
            SettingListActivity.start(getActivity(), levelName, levelIconUrl);
        } else if (v.getId() == R.id.iv_login_phone) {
            showLoginPopup();
        } else if (v.getId() == R.id.iv_login_weixin) {
            // The login shortcuts build a LoginPopupWindow with its UI turned off and start the
            // matching authorization type directly.
            LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
            popupWindow.setNoUi(true);
            popupWindow.authorizationLogin(1);
        } else if (v.getId() == R.id.iv_login_weibo) {
            LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
            popupWindow.setNoUi(true);
            popupWindow.authorizationLogin(2);
        } else if (v.getId() == R.id.iv_login_hw) {
            LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
            popupWindow.setNoUi(true);
            popupWindow.signIn(true);
        } else if (v.getId() == R.id.ll_be_vip) {
            CourseVipDetailActivity.start(getActivity(), "1", "英语组合课程");
        } else {
            String userId = SettingUtil.getUserId();
            if (TextUtils.isEmpty(userId)) {
                showLoginPopup();
                return;
            }
            // Every view id handled below needs a signed-in user, since many of them pass userId
            // on to the next screen.
            switch (v.getId()) {
                case R.id.iv_level: //等级
                    startActivity(HowToUpLevelActivity.newIntent(getActivity()));
                    break;
                case R.id.item_dub:
                    // The dub item, the dub-together item and the draft box all open the same list
                    // screen with modes 0, 1 and 2.
                    MyDubListActivity.start(getActivity(), dubJoinCount, 0);
                    break;
                case R.id.item_dub_together:
                    MyDubListActivity.start(getActivity(), dubJoinCount, 1);
                    break;
                case R.id.item_course_download:
                    MyCourseActivity.start(getActivity(), 1);
                    break;
                case R.id.item_draft_box:
                    MyDubListActivity.start(getActivity(), dubJoinCount, 2);
                    break;
                case R.id.item_my_course:
                    startActivity(new Intent(getActivity(), MyCourseActivity.class));
                    break;
                case R.id.item_my_collection:
                    startActivity(MyCollectActivity.createIntent(getActivity(), 0));
                    break;
                case R.id.ll_praise: //获赞数
                    // Users above level 10 get the detail screen, and others get a popup with the
                    // same four praise counts.
                    if (SettingUtil.getUserInfo(getContext()).getUserLevel() > 10) {
                        MyPraisedDataDetailActivity.start(getActivity(), dubPraiseCount, dynamicPraiseCount, musicPraiseCount, praiseCount);
                    } else {
                        PopUpWindowUtil.showPraisePopupWindow(v, getActivity(), dubPraiseCount, dynamicPraiseCount, musicPraiseCount, praiseCount);
                    }
                    break;
                case R.id.ll_visitor: //来访数
                    Bundle bundle = new Bundle();
                    bundle.putInt("todayVisitorCount", todayVisitorCount);
                    bundle.putInt("allVisitCount", allVisitCount);
                    startActivity(MyVisitorActivity.newIntent(getActivity(), bundle));
                    // Stores the total visit count under a key built from the user id and
                    // "_todayVisitorCount" after opening the visitor screen.
                    SPUtils.setParam(getActivity(), userId + "_todayVisitorCount", allVisitCount);
                    break;
                case R.id.ll_follow:
                    startActivity(FansOrFollowActivity.newIntent(getActivity(), userId, "0", true));
                    break;
                case R.id.ll_fans:
                    startActivity(FansOrFollowActivity.newIntent(getActivity(), userId, "1", true));
                    break;
                case R.id.item_material_make: //素材制作
                    MaterialProductionListActivity.start(getContext());
                    // The "new" marker and its stored flag are cleared once, on the first open.
                    if (materialMakeItem.isNewView()) {
                        materialMakeItem.setIsNewView(false);
                        SPUtils.getInstance().put("materialMadeIsNew", false);
                    }
                    break;
                case R.id.ll_integral:
                    MyIntegralActivity.start(getActivity());
                    break;
                case R.id.item_my_dynamic:
                    if (getActivity() instanceof IndexActivity) {
                        IndexActivity indexActivity = (IndexActivity) getActivity();
                        indexActivity.refreshDiscover(2);
                    }
                    break;
                case R.id.rl_user_parent: //个人信息
                    startActivity(OtherPeopleHomePageActivity.createIntent(getActivity(), userId, userId));
                    break;
                case R.id.ppv_head:
                    // Shows the stored portrait full size, and tapping inside the popup starts the
                    // image picker. Setting the played flag stops playPendantAnim from loading the
                    // animation again, and stopPendantAnim hides it now.
                    String imgUrl = (String) SettingUtil.getParam("portrait", "");
                    LookMyBigPicPopupWind lookMyBigPicPopupWind = new LookMyBigPicPopupWind(getContext(), "https://media.app.example" + imgUrl);
                    lookMyBigPicPopupWind.setClickListener(this::startPhotoPicker);
                    lookMyBigPicPopupWind.showAtLocation(v, Gravity.CENTER, 0, 0);
                    SPUtils.getInstance().put("isPortraitPendantAnimPlay", true);
                    stopPendantAnim();
                    break;
                case R.id.tv_portrait_pendant: //头像挂件
                    PortraitPendantShopActivity.start(getContext());
                    break;
                default:
                    break;
            }
        }
    }

    private void startPhotoPicker(int position) {
        // Request code 200 is what onActivityResult matches. The position from the popup is not
        // used.
        ApiRequests.openImagePickerFromFragment(this, 200);
    }

    private void playPendantAnim() {
        // Returns without a context because loading the asset needs one.
        if (getContext() == null) {
            return;
        }
        // Loads only when the view exists, is not animating and has no composition yet. It also
        // skips the load once the played flag in settings is set.
        if (pendantLottieView != null && !pendantLottieView.isAnimating() && !pendantAnimReady) {
            boolean animPlay = SPUtils.getInstance().getBoolean("isPortraitPendantAnimPlay", false);
            if(animPlay) {
                return;
            }
            try {
                // Old listeners are removed before the composition is loaded asynchronously, and
                // onPendantComposition handles the result.
                pendantLottieView.removeAllAnimatorListeners();
                LottieCompositionFactory.fromAsset(getContext(), "portrait_pendant_anim.json")
                        .addListener(this::onPendantComposition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onPendantComposition(LottieComposition composition) {
        // A null composition leaves the view hidden and pendantAnimReady false, so a later
        // playPendantAnim can try again.
        if (composition != null) {
            pendantAnimReady = true;
            pendantLottieView.cancelAnimation();
            pendantLottieView.setComposition(composition);
            pendantLottieView.playAnimation();
            pendantLottieView.setVisibility(View.VISIBLE);
        }
    }

    private void controlPendantAnim(boolean isPlay) {
        // Does nothing before a composition is loaded or after stopPendantAnim. A true argument
        // resumes playback only when it is not already running, and false pauses it.
        if (pendantLottieView == null || !pendantAnimReady) {
            return;
        }
        if (isPlay) {
            if(pendantLottieView.isAnimating()) {
                return;
            }
            pendantLottieView.resumeAnimation();
        } else {
            pendantLottieView.pauseAnimation();
        }
    }

    private void stopPendantAnim() {
        // Fully resets the animation and hides the view. After this, controlPendantAnim does
        // nothing until playPendantAnim loads a composition again.
        if (pendantLottieView != null) {
            pendantLottieView.cancelAnimation();
            pendantLottieView.removeAllAnimatorListeners();
            pendantLottieView.clearAnimation();
            pendantAnimReady = false;
            pendantLottieView.setVisibility(View.GONE);
        }
    }

    /**
     * 统计草稿箱数量
     */
    private void updateDraftCount() {
        // Returns without a host activity, which leaves the previous draft count displayed.
        if (getActivity() == null) {
            return;
        }
        File draftFile = new File(GlobalUtil.DRAFTS_BOX_PATH);
        // The counter is reset before each scan, so repeated calls do not add up.
        draftCount = 0;
        if (!draftFile.exists()) {
            // A missing drafts folder also clears the draft records in DraftsBoxDao, and the count
            // stays 0.
            DraftsBoxDao.getInstance(MyApplication.getAppContext()).clearDrafts();
        } else {
            // The filter runs for its side effect of incrementing draftCount, and the array it
            // returns is not used.
            draftFile.listFiles(this::countDraftFiles);
        }
        draftBoxItem.setCount(String.valueOf(draftCount));
    }

    private boolean countDraftFiles(File file, String name) {
        // A name without an underscore is looked up whole with type 0. Otherwise the part before
        // the first underscore is looked up with type 1, so "abc_2" checks hasDraft("abc", 1).
        String[] split = name.split("_");
        boolean isExist;
        if (split.length == 1) {
            isExist = DraftsBoxDao.getInstance(MyApplication.getAppContext()).hasDraft(name, 0);
        } else {
            isExist = DraftsBoxDao.getInstance(MyApplication.getAppContext()).hasDraft(split[0], 1);
        }
        File filesFile = new File(file, name);
        String[] fileList = filesFile.list();
        // An entry that is not a directory lists as null and is skipped without being counted.
        if (fileList == null) {
            return false;
        }
        int length = fileList.length;
        // A draft counts only when the DAO knows it and its folder holds at least one file.
        if (isExist && length > 0) {
            draftCount++;
        }
        return file.isDirectory();
    }

    private void updateDownloadCount() {
        if (getActivity() == null) {
            return;
        }
        // When the download folder is missing, or listing it fails, the previous count stays on
        // the item.
        File downloadPathFile = new File(GlobalUtil.MY_DOWNLOAD_PATH);
        if (downloadPathFile.exists()) {
            // Each child folder that holds at least one mp4 file adds one to the count.
            File[] files = downloadPathFile.listFiles(PersonalCenterFragment::hasVideoFile);
            if (files != null) {
                courseDownloadItem.setCount(String.valueOf(files.length));
            }
        }
    }

    /**
     * Here dir is the folder being listed and name is a child inside it. When dir is not a
     * directory the method returns true.
     */
    private static boolean hasVideoFile(File dir, String name) {
        boolean isExist = true;
        boolean isDirectory = dir.isDirectory();
        if (isDirectory) {
            File subDir = new File(dir, name);
            File[] files = subDir.listFiles();
            // An empty or unreadable child folder counts as having no video.
            if (files == null || files.length == 0) {
                return false;
            }
            for (File f : files) {
                String fileFullName = f.getName();
                // The first file whose name is longer than 4 characters and ends in "mp4" is
                // enough. "a.mp4" matches, while a file named just "mp4" does not.
                if (fileFullName.length() > 4 && fileFullName.endsWith("mp4")) {
                    return isExist;
                }
            }
            isExist = false;
        }
        return isExist;
    }

    private void showLoginPopup() {
        if (getActivity() == null) {
            return;
        }
        // Anchored to the login-type row of the signed-out header.
        LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
        popupWindow.show(loginTypeLayout);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown and signed in, the fragment requests fresh data if levelName was never
        // filled. Otherwise it requests only when more than five minutes have passed: a sync 6
        // minutes ago gives 360000 > 300000, so it requests.
        if (!hidden) {
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                if (TextUtils.isEmpty(levelName)) {
                    //需要就刷新数据
                    requestUserRimData(token);
                } else {
                    //距离上次同步超过5分钟
                    if ((GlobalUtil.getCurrentTime() - lastSyncTime) > (5 * 60 * 1000)) {
                        requestUserRimData(token);
                    }
                }
            }
        }
        // Hiding pauses the pendant animation, and showing resumes it when a composition is
        // loaded.
        controlPendantAnim(!hidden);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 matches startPhotoPicker, and result code RESULT_CODE_ITEMS is what this screen
        // accepts from the picker. Only the first selected image is uploaded, and the result comes
        // back as message 13.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 200) {
            // The result list is read from the picker's "extra_result_items" extra. A missing or
            // empty list uploads nothing.
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            if (images != null && !images.isEmpty()) {
                ImageItem imageItem = images.get(0);
                String path = imageItem.path;
                // The first image's path goes to TakePhoto.send together with the handler and what
                // 13.
                TakePhoto.send(messageHandler, path, 13);
            }
        }
    }

    private void handlePortraitUpload(String result) {
        // On success the returned path is saved as "portrait", the head is reloaded, and event
        // type 5 is posted, which reloads the head again from settings after 300 ms. On failure
        // the server's message is shown.
        ApiParams params = new ApiParams(result);
        String code = params.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(code)) {
            String headPortrait = params.getOrDefault("headPortrait", "");
            SettingUtil.putParam("portrait", headPortrait);
            if (!TextUtils.isEmpty(headPortrait)) {
                loadHeadPicture("https://media.app.example" + headPortrait);
            }
            ToastUtil.showToast("头像图片上传成功！");
            SettingUtil.postUpdateInfoEvent(5, true);
        } else {
            ToastUtil.showToast(params.getMessage());
        }
        // Both picture caches are deleted whatever the result.
        TakePhoto.deleteCacheImg();
        ChoocePhoto.deleteCacheImg();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the pendant animation only when a composition is already loaded.
        controlPendantAnim(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the animation without unloading it, so onResume can continue from the same point.
        controlPendantAnim(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers in onCreate and unregisters in onDestroy, so event delivery matches the
        // fragment's lifetime and not its view's.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stopping the animation on destroy removes its listeners and clears the loaded state.
        stopPendantAnim();
    }

    private void initPlaceholder() {
        //空实现
    }
}
