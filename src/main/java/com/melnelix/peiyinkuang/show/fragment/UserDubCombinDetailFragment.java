/*
 * Shows one combined-dub sponsorship, identified by the "sponsorId" argument, and lets the user
 * preview and act on its participants' dubs. loadDubJoinInfo fetches the data in pages of 8, and
 * messageHandler routes each server reply by its what code: 1 for the detail page, 2 for product
 * generation, 3 for subtitles and 6 for closing the sponsorship. handleDetailResponse fills the
 * header, builds sponsorInfo for sharing, puts the sponsor's own entry at the front of dataList
 * and attaches a footer. Tapping a row can load subtitles, open a preview and then an input
 * dialog, and that dialog leads to generateCombineProduct. On success the list reloads from page
 * 1.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.NoResourcesActivity;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnPreviewListener;
import com.melnelix.peiyinkuang.base.event.RemoveCombineEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubCombinDetailAdapter;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Needs a non-empty "sponsorId" argument. An optional "data" argument holds an already fetched
 * first-page response, which is used instead of a network load.
 */
public class UserDubCombinDetailFragment extends BaseFragment {

    /**
     * 合配发起的id
     */
    private String sponsorId;
    /**
     * 父布局
     */
    private View rootView;

    /**
     * Serves as the anchor for every popup this screen opens: share menu, login, preview.
     */
    private RecyclerView recyclerView;

    /**
     * Used only for load more, because pull-to-refresh is disabled in initViews.
     */
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Created once by setupAdapter after the first successful detail response, and null until
     * then.
     */
    private UserDubCombinDetailAdapter adapter;
    /**
     * Shared with the adapter. After page 1 loads, index 0 is the sponsor's own entry. The
     * position the adapter reports is used as a direct index into this list.
     */
    private List<Map<String, Object>> dataList;

    /**
     * 加载错误或无网络时显示重试
     */
    private PageLoadingView pageLoadingView;

    /**
     * 头部视图
     */
    private View headerView;
    /**
     * 发起人信息区域，点击进入发起人主页
     */
    private View sponsorHeadLayout;
    /**
     * 视频封面截图
     */
    private SelectableRoundedImageView ivCoverPhoto;
    /**
     * 标题
     */
    private TextView tvVideoName;
    /**
     * 作品介绍
     */
    private TextView tvRemark;
    /**
     * 合配说明文字
     */
    private TextView tvDesc;
    /**
     * 视频名称
     */
    private String videoName;
    /**
     * 发起人id
     */
    private String sponsorUserId;
    /**
     * 发起人是否是其他用户
     */
    private boolean sponsorIsOther;
    /**
     * 申请的配音流水表id
     */
    private String joinId;
    /**
     * 发起人头部数据
     */
    private Map<String, Object> sponsorInfo;

    /**
     * 发起人信息头部
     */
    /**
     * 发起人头像
     */
    private SelectableRoundedImageView ivHeadPic;
    /**
     * 发起人等级显示
     */
    private ImageView ivLevel;
    /**
     * 发起人名字
     */
    private TextView tvUserName;
    /**
     * 发起人签名
     */
    private TextView tvUserSign;
    /**
     * 参与人数
     */
    private TextView tvJoinCount;
    /**
     * 预览的视频
     */
    private String previewPath;
    /**
     * 预览的索引
     */
    private int previewPosition;
    /**
     * 发起详细信息的id
     */
    private String infoId;


    /**
     * Built without an explicit Looper, so it uses the looper of the thread that constructs the
     * fragment. HttpUtil and ApiRequests are given this handler with the what codes handled below.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // Hands the failure code carried in arg1, together with the current loading
                    // view, to NetRequestFailManager.
                    new NetRequestFailManager(pageLoadingView, msg.arg1);
                    break;

                case 0:
                    // The network error toast appears only when the failure message carries an
                    // object.
                    if (msg.obj != null) {
                        ToastUtil.show(getActivity(), R.string.network_error);
                    }
                    break;

                case 1:
                    // Receives both network replies and the pre-fetched "data" argument posted
                    // from onCreateView.
                    handleDetailResponse(msg.obj.toString());
                    break;

                case 2:
                    handleGenerateResult(msg.obj.toString());
                    break;

                case 3:
                    // Handles the subtitle reply requested from the preview listener. The stored
                    // previewPath and previewPosition say which row to preview.
                    ApiParams subtitleParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(subtitleParams.getStatus())) {
                        List<Map<String, Object>> infoList = subtitleParams.getDataList();
                        // When the subtitle list is null or empty, the preview still opens, just
                        // without subtitles.
                        if (infoList == null || infoList != null && infoList.isEmpty()) {
                            showVideoPreview(previewPath, videoName, previewPosition, null);
                        } else {
                            Gson gson = new Gson();
                            // Converts the generic list of maps into typed DubEntity objects by
                            // serialising it back to JSON and parsing that with a TypeToken.
                            List<DubEntity> infos = gson.fromJson(gson.toJson(infoList), new TypeToken<List<DubEntity>>() {
                            }.getType());
                            showVideoPreview(previewPath, videoName, previewPosition, infos);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(subtitleParams.getStatus())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                    break;

                case 6:
                    // The server's message is always shown, whether or not the close succeeded.
                    ApiParams deleteParams = new ApiParams(msg.obj.toString());
                    ToastUtil.showLongToast(deleteParams.getMessage());
                    if (ApiParams.SUCCESS_STATUS.equals(deleteParams.getStatus())) {
                        // On success, posts RemoveCombineEvent so other EventBus subscribers can
                        // drop this sponsorship, then closes the host activity if it is still
                        // attached.
                        EventBus.getDefault().post(new RemoveCombineEvent(sponsorId));
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * One-based page index. It is reset to 1 on refresh and after a product is generated, and
     * incremented on load more.
     */
    private int pageNo = 1;

    /**
     * "0" means the sponsorship has no subtitles. It is set from each detail response, defaulting
     * to "0" when the field is absent.
     */
    private String subTitleType="";

    public UserDubCombinDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            sponsorId = getArguments().getString("sponsorId");
        }
        // Without a sponsor id nothing is inflated or loaded, and the fragment returns no view.
        if (TextUtils.isEmpty(sponsorId)) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_user_dub_combin, null);

        initViews();

        // getArguments is known to be non-null here, because sponsorId could only be non-empty if
        // it came from the arguments.
        String responseStr = getArguments().getString("data");
        if (TextUtils.isEmpty(responseStr)) {
            loadDubJoinInfo();
        } else {
            // sendToTarget only queues the message. The response is therefore handled after
            // rootView has been returned, through the same path as a network reply.
            messageHandler.obtainMessage(1, responseStr).sendToTarget();
        }
        return rootView;
    }

    private void initViews() {
        // The loading overlay covers fl_parent until hideLoadingView removes it. Its retry button
        // calls loadDubJoinInfo again.
        pageLoadingView = new PageLoadingView(getActivity());
        pageLoadingView.startLoading();
        FrameLayout parent = rootView.findViewById(R.id.fl_parent);
        parent.addView(pageLoadingView);

        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Only load more is active, so in practice onRefresh below runs only if refresh is enabled
        // elsewhere.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);

        pageLoadingView.setOnReLoadClickListener(() -> {
            loadDubJoinInfo();
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadDubJoinInfo();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Load more advances the page only after a first response has set dataList, so a
                // premature load-more gesture cannot skip page 1.
                if (dataList != null) {
                    pageNo++;
                    loadDubJoinInfo();
                }
            }
        });

        /**header views*/
        headerView = View.inflate(getActivity(), R.layout.header_dub_combine_detail, null);
        sponsorHeadLayout = headerView.findViewById(R.id.fl_head);
        ivCoverPhoto = headerView.findViewById(R.id.iv_photo);
        FrameLayout flCoverPhoto = headerView.findViewById(R.id.fl_cover_photo);
        tvVideoName = headerView.findViewById(R.id.tv_video_name);
        tvRemark = headerView.findViewById(R.id.tv_remark);
        tvDesc = headerView.findViewById(R.id.tv_desc);
        ivHeadPic = headerView.findViewById(R.id.iv_head_pic);
        ivLevel = headerView.findViewById(R.id.iv_level);
        tvUserName = headerView.findViewById(R.id.tv_user_name);
        tvUserSign = headerView.findViewById(R.id.tv_user_sign);
        tvJoinCount = headerView.findViewById(R.id.tv_join_count);
        // The cover is the display width minus 28dp, with a 1.8:1 aspect. For example, a 1080px
        // display at density 3 gives 1080 − 84 = 996 wide and (int)(996 / 1.8) = 553 high.
        int width = DensityUtil.getDisplayWidth(getActivity()) - DensityUtil.dip2px(getActivity(), 28.0F);
        LayoutUtils.setLayoutParams(flCoverPhoto, width, (int) (width / 1.8));
        sponsorHeadLayout.setOnClickListener(v -> openSponsorHome(v));
    }

    private void openSponsorHome(View v) {
        // sponsorUserId stays empty until a detail response arrives, so taps made before then do
        // nothing.
        if (!TextUtils.isEmpty(sponsorUserId)) {
            OtherPeopleHomePageActivity.start(getContext(), sponsorUserId, SettingUtil.getUserId());
        }
    }

    /**
     * Opens the share menu anchored to the list. The chosen item goes to shareTo by its id.
     */
    public void showShareDialog() {
        OperatePopupWindow popupWindow = new OperatePopupWindow(getContext(), OperateItem.TYPE_DYNAMIC_LIST);
        popupWindow.setTitle("分享到");
        popupWindow.setOperateListener(op -> onShareItemSelected(op));
        popupWindow.show(recyclerView);
    }

    private void onShareItemSelected(OperateItem op) {
        shareTo(op.getId());
    }

    private void shareTo(int itemId) {
        // A null adapter means no detail response has succeeded yet, so there is no content to
        // share.
        if (adapter == null) {
            return;
        }
        // SHARE_PRIVATE shares to selected fans and SHARE_GROUP to the chat list. Both require a
        // logged-in user; otherwise the login popup is shown.
        if (itemId == OperateItem.SHARE_PRIVATE) {
            // A non-empty user id is the login check. The shared message is built from
            // sponsorInfo, which is filled by handleDetailResponse.
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                if (sponsorInfo != null) {
                    FansSelectActivity.startShare(getContext(), "选择分享", true, TIMSendMessageUtils.getShareDubJoinMessage(sponsorInfo), false, "");
                }
            } else {
                showLoginDialog();
            }
        } else if (itemId == OperateItem.SHARE_GROUP) {
            // Same login and sponsorInfo checks as the private share, but the target is the chat
            // list picker.
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                if (sponsorInfo != null) {
                    startActivity(ShareChooseListActivity.createIntent(getContext(), true, TIMSendMessageUtils.getShareDubJoinMessage(sponsorInfo)));
                }
            } else {
                showLoginDialog();
            }
        }
    }

    private void showLoginDialog() {
        LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
        popupWindow.show(recyclerView);
    }

    private void loadDubJoinInfo() {
        // Without a token, nothing is requested and no handler message is sent, so the loading
        // view keeps its current state.
        String token = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", token);
            apiParams.put("sponsorId", sponsorId);
            long currentTime = GlobalUtil.getCurrentTime();
            apiParams.put("currentTime", currentTime);
            apiParams.putInt("pageno", pageNo);
            // The page size of 8 matches the threshold in handleDetailResponse that decides
            // whether load more stays enabled.
            apiParams.putInt("pagerows", 8);
            String url = "https://api.appserver.example/api/app/v1/vshowJoin/selectDubJoinInfo";
            // The decoded reply arrives on messageHandler as what 1.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.build(), url, messageHandler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据配音流水表id 生成对应的作品
     *
     * @param joinId 配音流水表id
     * @param desc   作品描述
     */
    private void generateCombineProduct(String joinId, String desc) {
        String token = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            // joinId identifies which participant's dub record becomes the product, and desc is
            // sent as its remark.
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", token);
            apiParams.put("sponsorId", sponsorId);
            apiParams.put("remark", desc);
            // The tapped row's joinId, whoever the sponsor is.
            apiParams.put("joinId", joinId);
            long currentTime = GlobalUtil.getCurrentTime();
            apiParams.put("currentTime", currentTime);

            ToastUtil.show("正在请求合成作品...");
            String url = "https://api.appserver.example/api/app/v1/vshowJoin/generateDubProduct";
            // Sent with sendPostEncode rather than the decoding variant used for the detail load.
            // The reply arrives as what 2 and is handled by handleGenerateResult.
            HttpUtil.sendPostEncode(apiParams.build(), url, messageHandler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the first page and later pages alike. Each success rebuilds the header fields,
     * sponsorInfo and the footer, even when the page is only appended.
     */
    private void handleDetailResponse(String str) {
        // Skips the reply entirely once the fragment is detached, since every step below needs a
        // context.
        if (getContext() == null) {
            return;
        }
        // Ends any load-more animation before the status is checked, so it stops on failures too.
        refreshLayout.finishLoadmore();

        ApiParams apiParams = new ApiParams(str);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            hideLoadingView();

            // Missing fields become empty strings, except three: signature gets a placeholder
            // text, and sex and subTitleType both default to "0".
            String coverPath = apiParams.get("coverPath") == null ? "" : apiParams.get("coverPath").toString();
            videoName = apiParams.get("videoName") == null ? "" : apiParams.get("videoName").toString();
            String headPicture = apiParams.get("headPicture") == null ? "" : apiParams.get("headPicture").toString();
            String remark = apiParams.get("remark") == null ? "" : apiParams.get("remark").toString();
            String signature = apiParams.get("signature") == null ? "暂未设置签名" : apiParams.get("signature").toString();
            String ruleSex = apiParams.get("sex") == null ? "0" : apiParams.get("sex").toString();
            String userName = apiParams.get("userName") == null ? "" : apiParams.get("userName").toString();
            sponsorUserId = apiParams.get("userId") == null ? "" : apiParams.get("userId").toString();
            String levelIcon = apiParams.get("levelIcon") == null ? "" : apiParams.get("levelIcon").toString();
            String joinCount = apiParams.get("joinCount") == null ? "" : apiParams.get("joinCount").toString();
            String videoId = apiParams.get("videoId") == null ? "" : apiParams.get("videoId").toString();
            String ruleName = apiParams.get("ruleName") == null ? "" : apiParams.get("ruleName").toString();
            String videoFilePath = apiParams.get("videoFilePath") == null ? "" : apiParams.get("videoFilePath").toString();

            infoId = apiParams.get("infoId") == null ? "" : apiParams.get("infoId").toString();
            subTitleType = apiParams.get("subTitleType") == null ? "0" : apiParams.get("subTitleType").toString();
            // Stored on the fragment, so previews, sharing and the adapter callbacks see the
            // values from the most recent response.
            joinId = apiParams.get("joinId") == null ? "" : apiParams.get("joinId").toString();

            // The same map is reused and cleared, so no key from an earlier response survives into
            // the shared message.
            if (sponsorInfo == null) {
                sponsorInfo = new HashMap<>();
            } else {
                sponsorInfo.clear();
            }
            sponsorInfo.put("coverPath", coverPath);
            sponsorInfo.put("videoName", videoName);
            sponsorInfo.put("headPicture", headPicture);
            sponsorInfo.put("remark", remark);
            sponsorInfo.put("signature", signature);
            sponsorInfo.put("ruleSex", ruleSex);
            sponsorInfo.put("userName", userName);
            sponsorInfo.put("userId", sponsorUserId);
            sponsorInfo.put("videoId", videoId);
            sponsorInfo.put("levelIcon", levelIcon);
            sponsorInfo.put("ruleName", ruleName);
            sponsorInfo.put("videoFilePath", videoFilePath);
            sponsorInfo.put("joinId", joinId);
            sponsorInfo.put("sponsorId", sponsorId);
            sponsorInfo.put("infoId", infoId);
            sponsorInfo.put("subTitleType", subTitleType);

            // Picture paths from the server are relative, and the media host is prepended before
            // loading.
            GlobalUtil.imageLoad(ivHeadPic, "https://media.appmedia.example" + headPicture);
            GlobalUtil.imageLoad(ivLevel, "https://media.appmedia.example" + levelIcon);
            tvJoinCount.setText(joinCount + "人参与配音");
            GeneralUtils.drawableLeft(tvJoinCount, R.mipmap.icon_dub_combine_count);
            // The signature defaults to a non-empty placeholder, so the line is hidden only when
            // the server sends an empty string.
            if (TextUtils.isEmpty(signature)) {
                tvUserSign.setVisibility(View.GONE);
            } else {
                tvUserSign.setText(signature);
                tvUserSign.setVisibility(View.VISIBLE);
            }
            // "1" selects the girl icon. Any other value, including the default "0", selects the
            // boy icon.
            if (ruleSex.equals("1")) {
                GeneralUtils.drawableRight(tvUserName, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(tvUserName, R.mipmap.icon_sex_boy_big);
            }
            tvUserName.setText(userName);

            List<Map<String, Object>> infoList;
            // No participant list at all: the list holds only the sponsor entry, and load more is
            // turned off.
            if (apiParams.getDataList() == null) {
                dataList = null;
                prependSponsorItem(apiParams);

                setupAdapter();
                adapter.setmData(dataList);
                bindHeader(coverPath, videoName, remark);
                refreshLayout.setEnableLoadmore(false);
            } else {
                if (apiParams.getDataList() == null) {
                    infoList = new ArrayList<>();
                } else {
                    infoList = apiParams.getDataList();
                }
                // Page 1 replaces dataList with the server list and puts the sponsor entry at the
                // front. Later pages are appended through the adapter without a sponsor entry.
                if (pageNo == 1) {
                    dataList = infoList;
                    prependSponsorItem(apiParams);

                    // setupAdapter builds the adapter only once, so later page-1 reloads just pass
                    // it the new list through setmData.
                    setupAdapter();
                    adapter.setmData(dataList);
                    bindHeader(coverPath, videoName, remark);
                } else {
                    adapter.addAll(infoList);
                }
                // On page 1, infoList is the same list as dataList, so the prepended sponsor row
                // counts here. For example, 7 server rows become 8 and load more stays on. On
                // later pages, 8 rows keep it on and 5 turn it off.
                refreshLayout.setEnableLoadmore(infoList.size() >= 8);
            }

            // A new footer is inflated for every response. The row matches the refresh layout's
            // measured width, and the delete button takes half the screen width.
            View foot = LayoutInflater.from(getContext()).inflate(R.layout.item_combine_detail_bottom, null, true);
            View dubDel = foot.findViewById(R.id.tv_dub_del);
            View dubMyself = foot.findViewById(R.id.tv_dub_myself);
            LayoutUtils.setLayoutWidth(foot.findViewById(R.id.ll_parent), refreshLayout.getMeasuredWidth());
            LayoutUtils.setLayoutWidth(dubDel, ScreenUtils.getScreenWidth() / 2);

            dubDel.setOnClickListener(v -> showDeleteDialog(v));
            // The option to dub the same video oneself is shown only when the logged-in user is
            // the sponsor.
            if (SettingUtil.getUserId().equals(sponsorUserId)) {
                dubMyself.setVisibility(View.VISIBLE);
                dubMyself.setOnClickListener(v -> openDubActivity(videoId, v));
            } else {
                dubMyself.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.setFoot(foot);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            LoginPopupWindow popup = new LoginPopupWindow(getActivity());
            popup.show(recyclerView);
            hideLoadingView();
        } else if (ApiParams.NO_RESOURCE_STATUS.equals(apiParams.getStatus())) {
            hideLoadingView();
            NoResourcesActivity.start(getContext());
            getActivity().finish();
        } else if (pageLoadingView != null) {
            pageLoadingView.setNetLoadError();
        }
    }

    /**
     * Asks for confirmation first. Only the confirm button sends the close request, whose reply
     * comes back as what 6.
     */
    private void showDeleteDialog(View v) {
        GeneralUtils.showToastDialog(getContext(), "您确定要删除此合配发起吗？", "删除之后将不可恢复，请谨慎操作！", "取消", "确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApiRequests.closeDubSponsor(messageHandler, sponsorId, 6);
            }
        });
    }

    private void openDubActivity(String videoId, View v) {
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("sponsorId", sponsorId);
        // The bundle identifies the same video and sponsorship, so the dub made in DubActivity is
        // tied to this sponsorship.
        bundle.putInt("dubType", 8);
        startActivity(DubActivity.createIntent(getActivity(), bundle));
    }

    private void handleGenerateResult(String str) {
        ApiParams apiParams = new ApiParams(str);
        // A success reply without a dubId does nothing: there is no dialog and no reload.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            if (apiParams.get("dubId") != null) {
                showVideoDetailDialog("", "恭喜您,合成成功!", "查看作品", "好的", apiParams.get("dubId").toString());
                // Reloads from page 1 so the rows reflect the newly generated product.
                pageNo = 1;
                loadDubJoinInfo();
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            LoginPopupWindow popup = new LoginPopupWindow(getActivity());
            popup.show(recyclerView);
        } else {
            ToastUtil.show("合成失败，请稍候重试~");
        }
    }

    /**
     * Fills the header views and hands the header to the adapter. It runs after
     * prependSponsorItem, so sponsorIsOther is already set from the same response.
     */
    private void bindHeader(String coverPath, String videoName, String remark) {
        GlobalUtil.imageLoad(ivCoverPhoto, "https://media.appmedia.example" + coverPath);
        tvVideoName.setText(videoName);
        tvRemark.setText(remark);

        if (adapter != null) {
            adapter.setHeader(headerView);
        }

        if (sponsorIsOther) {
            // The description text depends on whether the logged-in user is the sponsor.
            tvDesc.setText(MyApplication.getAppContext().getResources().getString(R.string.dub_combine_other));
        } else {
            tvDesc.setText(MyApplication.getAppContext().getResources().getString(R.string.dub_combine_me));
        }
    }

    /**
     * Builds the sponsor's own row from the response's top-level fields. This row has no
     * sponsorStatus key, so showVideoPreview reads it as "".
     */
    private void prependSponsorItem(ApiParams apiParams) {
        Map<String, Object> item = new HashMap<>();

        String mHeadPicture = apiParams.get("headPicture") == null ? "" : apiParams.get("headPicture").toString();
        String mUserName = apiParams.get("userName") == null ? "" : apiParams.get("userName").toString();
        String mUserId = apiParams.get("userId") == null ? "" : apiParams.get("userId").toString();
        String videoFilePath = apiParams.get("videoFilePath") == null ? "" : apiParams.get("videoFilePath").toString();
        String mDubStatus = apiParams.get("dubStatus") == null ? "" : apiParams.get("dubStatus").toString();
        String mJoinId = apiParams.get("joinId") == null ? "" : apiParams.get("joinId").toString();
        String mInfoId = apiParams.get("infoId") == null ? "" : apiParams.get("infoId").toString();
        String mSubTitleType = apiParams.get("subTitleType") == null ? "0" : apiParams.get("subTitleType").toString();

        item.put("headPicture", mHeadPicture);
        item.put("userName", mUserName);
        item.put("userId", mUserId);
        item.put("videoFilePath", videoFilePath);
        item.put("dubStatus", mDubStatus);
        item.put("joinId", mJoinId);
        item.put("infoId", mInfoId);
        item.put("subTitleType", mSubTitleType);

        // Covers the branch where the server returned no list, so the sponsor row can still be
        // inserted.
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        // This is the only place the flag is assigned, and it is only ever set to true. It becomes
        // true when the sponsor's user id differs from the logged-in user's id.
        if (!mUserId.equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId())) {
            sponsorIsOther = true;
        }

        // Inserting at index 0 keeps the sponsor row at the top. Adapter positions therefore line
        // up with dataList, which already holds this row.
        dataList.add(0, item);
    }

    /**
     * 视频预览
     */
    private void showVideoPreview(String url, String videoName, int position, List<DubEntity> infos) {
        VideoPreviewView previewView = new VideoPreviewView(getActivity(), url, videoName);
        // position comes from the adapter and indexes dataList directly. Position 0 is the sponsor
        // row after a page-1 load.
        Map<String, Object> item = dataList.get(position);
        String userId = item.get("userId") == null ? "" : item.get("userId").toString();
        String dubStatus = item.get("dubStatus") == null ? "" : item.get("dubStatus").toString();
        String sponsorStatus = item.get("sponsorStatus") == null ? "" : item.get("sponsorStatus").toString();
        // The logged-in user's id is compared with each row's userId below. An empty row userId
        // never counts as the viewer's own row.
        String myId = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId();

        if (sponsorIsOther) {
            if (!TextUtils.isEmpty(userId) && myId.equals(userId)) {
                if (dubStatus.equals("2")) {
                    previewView.setBtnViewVisibility(View.GONE);
                } else {
                    previewView.setBottomViewText("生成作品");
                }
            } else {
                previewView.setBtnViewVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(userId) && myId.equals(userId)) {
                previewView.setBtnViewVisibility(View.GONE);
            } else if ("1".equals(sponsorStatus)) {
                previewView.setBtnViewVisibility(View.GONE);
            } else {
                previewView.setBottomViewText("合成作品");
            }
        }

        // Called after the button text and visibility are set, and before the listener and
        // playback are attached.
        previewView.initPlayView();
        previewView.setListener(new VideoPreviewView.OnBottomItemClickListener() {
            @Override
            public void onClick() {
                // Re-reads the row at click time and forwards its joinId to the description
                // dialog.
                Map<String, Object> data = dataList.get(position);
                String mJoinId = data.get("joinId") == null ? "" : data.get("joinId").toString();

                showInputDialog("", "给你的作品来一句个性介绍吧：", "确定", "再考虑一下", mJoinId);
            }
        });

        // Each DubEntity becomes a DiySubTitle built from its begin time, end time and text.
        // Passing null instead plays the video without subtitles.
        if (infos != null) {
            List<DiySubTitle> list = new ArrayList<>();
            for (DubEntity entity : infos) {
                list.add(new DiySubTitle(entity.getBeginTime(), entity.getEndTime(), entity.getSubTitleContent()));
            }
            previewView.startPreview(recyclerView, list);
        } else {
            previewView.startPreview(recyclerView);
        }

    }

    /**
     * Removes the overlay from fl_parent and drops the reference. Later error paths that check
     * pageLoadingView then find null.
     */
    private void hideLoadingView() {
        if (pageLoadingView != null) {
            pageLoadingView.stopLoading();
            pageLoadingView.setVisibility(View.GONE);
            FrameLayout parent = rootView.findViewById(R.id.fl_parent);
            parent.removeView(pageLoadingView);
            pageLoadingView.stopLoading();
            pageLoadingView = null;
        }
    }

    /**
     * Runs only while the adapter is null. The listeners and the manage mode set here keep the
     * values they had when the adapter was first built.
     */
    private void setupAdapter() {
        if (adapter == null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            adapter = new UserDubCombinDetailAdapter(getActivity(), dataList);

            adapter.setPreviewListener(new OnPreviewListener() {
                @Override
                public void onPreView(String url, String videoName, int position) {
                    // Stored on the fragment so the what 3 subtitle reply can still open the
                    // preview for this row.
                    previewPath = url;
                    previewPosition = position;

                    /**
                     * 只有在所属合配支持显示字幕的情况下才去发起接口加载字幕数组
                     */
                    if ("0".equals(subTitleType)) {
                        showVideoPreview(previewPath, UserDubCombinDetailFragment.this.videoName, previewPosition, null);
                    } else {
                        // Subtitles need the sponsorship's infoId. Without it, the preview opens
                        // straight away with no subtitles.
                        if (TextUtils.isEmpty(infoId)) {
                            showVideoPreview(previewPath, UserDubCombinDetailFragment.this.videoName, previewPosition, null);
                        } else {
                            // The reply returns as what 3, and the handler then opens the preview.
                            ApiRequests.loadSubtitles(messageHandler, infoId, 3);
                        }
                    }
                }
            });
            adapter.setDubListener(new OnStringClickListener() {
                @Override
                public void onClick(String joinId) {
                    // The adapter supplies the row's joinId directly, which skips the preview
                    // step.
                    showInputDialog("", "给你的作品来一句个性介绍吧：", "确定", "再考虑一下", joinId);
                }
            });

            // Manage mode is fixed from sponsorIsOther at the moment the adapter is created.
            adapter.setManageMode(sponsorIsOther);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * 显示输入dialog
     *
     * @param joinId 配音流水表id
     */
    private void showInputDialog(String title, String msg, String ok, String cancel, String joinId) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        View view = View.inflate(getActivity(), R.layout.layout_edt_view, null);
        EditText input = view.findViewById(R.id.edt_input);
        input.setHint("");
        input.setFocusableInTouchMode(true);
        // Caps the description at 500 characters.
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(500)};
        input.setFilters(inputFilters);
        builder.setExtendView(view);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The text may be empty. It is sent unchanged as the product's remark.
                String desc = input.getText().toString();
                generateCombineProduct(joinId, desc);
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 显示视屏详情dialog
     *
     * @param dubId  合成的配音id
     */
    private void showVideoDetailDialog(String title, String msg, String ok, String cancel, String dubId) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens the detail screen of the newly generated dub, identified by the dubId from
                // the generation reply.
                startActivity(UserDubVideoDetailActivity.newIntent(getActivity(), dubId));
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
