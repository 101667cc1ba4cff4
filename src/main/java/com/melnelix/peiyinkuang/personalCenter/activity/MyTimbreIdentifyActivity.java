/*
 * Loads the user's voice-timbre identification result and fills the screen with it: main timbre,
 * nearby timbres, three scores and recommended rules. The main timbre's color from the reply sets
 * themeColor, which tints most of the page. A loading dialog is shown before the request and
 * dismissed by the handler on either outcome. From the share button, the result area is rendered
 * into an off-screen card, saved as a PNG, and either passed to the share SDK or opened in the
 * dynamic publishing screen.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicPublicActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.UserOptimumRuleRcvAdapter;
import com.melnelix.peiyinkuang.personalCenter.adapter.UserRimTimberRcvAdapter;
import com.melnelix.peiyinkuang.utils.BitmapUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.FlowLayoutItemDecoration;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ObjectAnimatorUtils;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.FlowLayoutManager;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.BorderTextView;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;
import com.melnelix.peiyinkuang.view.rc_relativeLayout.RCRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTimbreIdentifyActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private CircleImageView timbreImage;
    private FrameLayout parentLayout;
    private TextView mainTimbreTitle;
    private BorderTextView mainTimbreText;
    private LinearLayout mainTimbreLayout;
    private RecyclerView rimTimbreRcv;
    private LinearLayout rimTimbreLayout;
    private TextView cardiacValue;
    private TextView friendValue;
    private TextView memorableValue;
    private TextView recommendRuleText;
    private RecyclerView ruleRcv;
    private View bgView;
    private RCRelativeLayout shareLayout;
    private ImageView shareIcon;

    private LinearLayout contentParent;
    private LinearLayout contentLayout;

    /**
     * Set in handleResponse, either from the reply's color or from the mainBlue resource. The
     * share card reads it later, so it only holds a real color after a successful reply.
     */
    private int themeColor;
    private LoadingMoreDialog2 loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status is applied before the layout is inflated.
        StatusBarUtil.setTranslucentStatus(this, true);
        setContentView(R.layout.activity_my_timbre_identify);
        this.bindViews();
        this.bindClicks();
        this.loadTimbre();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        this.backLayout = findViewById(R.id.backRl);

        this.timbreImage = findViewById(R.id.iv_pic);
        this.parentLayout = findViewById(R.id.fl_parent);

        this.mainTimbreTitle = findViewById(R.id.tv_main_timber_title);
        this.mainTimbreText = findViewById(R.id.tv_main_timber);
        this.mainTimbreLayout = findViewById(R.id.ll_main_timbre);

        this.rimTimbreRcv = findViewById(R.id.rcv_rim_timber);
        this.rimTimbreLayout = findViewById(R.id.ll_rim_timber);

        this.cardiacValue = findViewById(R.id.tv_cardiac_value);
        this.friendValue = findViewById(R.id.tv_friend_value);
        this.memorableValue = findViewById(R.id.tv_memorable_value);

        this.recommendRuleText = findViewById(R.id.tv_recommend_rule);
        this.ruleRcv = findViewById(R.id.rcv_rule);

        this.shareLayout = findViewById(R.id.rcl_share);
        this.shareIcon  = findViewById(R.id.iv_share);

        this.bgView = findViewById(R.id.v_bg);

        this.contentParent = findViewById(R.id.ll_parent);
        this.contentLayout = findViewById(R.id.ll_content);
    }

    private void bindClicks(){
        shareIcon.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    /**
     * 加载音色鉴定结果
     */
    private void loadTimbre() {
        // The dialog shows before the request. On the normal path the handler dismisses it, so the
        // catch block must dismiss it itself when no request goes out.
        this.showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());

            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/vshowRim/timberAuthenticate", handler, 1, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            this.hideLoading();
        }
    }

    private void handleResponse(String response) {
        ApiParams result = new ApiParams(response);
        String status = result.getStatus();
        if (ApiParams.SUCCESS_STATUS.equals(status)) {
            // Score fields missing from the reply show a placeholder instead of empty text.
            String palValue = (String) result.getOrDefault("palValue", "_._");
            String headValue = (String) result.getOrDefault("headValue", "_._");
            String memorableValue = (String) result.getOrDefault("memorableValue", "_._");

            Object mainTimber = result.get("timber");
            if (mainTimber instanceof Map){
                Map map = (Map)mainTimber;
                // Each missing main-timbre field gets its own fallback: an empty name, a "--%"
                // ratio, or a fixed hex color that Color.parseColor can read.
                String name = map.get("timberName") == null ? "" : map.get("timberName").toString();
                String percent = map.get("ratio") == null ? "--%" : map.get("ratio").toString();
                String color = map.get("color") == null ? "#006FFF" :map.get("color").toString();
                String imgUrl = map.get("timberImage") == null ? "" : map.get("timberImage").toString();

                this.mainTimbreText.setText(String.format("%s %s", name, percent));
                themeColor = Color.parseColor(color);

                // Without a timbre image, it falls back to the portrait path saved in the
                // "userInfo" preferences. Both paths are relative and get the same media host
                // prefix.
                if (TextUtils.isEmpty(imgUrl)){
                    String portrait = SPUtils.getInstance("userInfo").getString("portrait", "");
                    GlobalUtil.imageLoad(timbreImage, "https://media.app.example" + portrait);
                } else{
                    GlobalUtil.imageLoad(timbreImage, "https://media.app.example" + imgUrl);
                }
            } else {
                this.mainTimbreLayout.setVisibility(View.GONE);
                // With no main timbre, its block is hidden and the theme falls back to the app's
                // blue.
                themeColor = GeneralUtils.getColors(R.color.mainBlue);
            }

            Object rimTimber = result.get("rimTimbers");
            if (rimTimber instanceof List) {
                this.rimTimbreRcv.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                this.rimTimbreRcv.setLayoutManager(linearLayoutManager);
                // Item decorations add up on each call. This method runs once per load, so each
                // list gets exactly one.
                this.rimTimbreRcv.addItemDecoration(new LinearSpacingItemDecoration(
                        DensityUtil.dip2px(this, 10), false));
                UserRimTimberRcvAdapter adapter = new UserRimTimberRcvAdapter(this, (List) rimTimber);
                this.rimTimbreRcv.setAdapter(adapter);
            } else {
                this.rimTimbreLayout.setVisibility(View.GONE);
            }

            Object optimumRule = result.get("optimumRules");
            if (optimumRule instanceof List) {
                List rules = (List) optimumRule;
                // An empty rules list and a missing one are handled the same way: the heading and
                // the list are both hidden.
                if (rules.size() == 0){
                    this.recommendRuleText.setVisibility(View.GONE);
                    this.ruleRcv.setVisibility(View.GONE);
                } else {
                    this.ruleRcv.setHasFixedSize(true);
                    this.ruleRcv.setLayoutManager(new FlowLayoutManager());
                    this.ruleRcv.addItemDecoration(new FlowLayoutItemDecoration(
                            DensityUtil.dip2px(this, 8)));
                    UserOptimumRuleRcvAdapter adapter = new UserOptimumRuleRcvAdapter(
                            this, rules, themeColor);
                    this.ruleRcv.setAdapter(adapter);
                }
            } else {
                this.recommendRuleText.setVisibility(View.GONE);
                this.ruleRcv.setVisibility(View.GONE);
            }

            this.cardiacValue.setText(headValue);
            this.friendValue.setText(palValue);
            // The local String memorableValue shadows the TextView field of the same name.
            // this.memorableValue is the view, and the plain name is the text.
            this.memorableValue.setText(memorableValue);
            this.timbreImage.setBorderColor(themeColor);
            this.contentParent.setBackgroundColor(themeColor);

            this.mainTimbreTitle.setTextColor(themeColor);
            this.mainTimbreText.setTextColor(themeColor);
            this.cardiacValue.setTextColor(themeColor);
            this.friendValue.setTextColor(themeColor);
            this.memorableValue.setTextColor(themeColor);
            this.bgView.setBackgroundColor(themeColor);
            this.mainTimbreText.setStrokeColor(themeColor);

            View chartView = findViewById(R.id.cv);
            chartView.setVisibility(View.VISIBLE);
            // The chart slides up 70 px and fades in over the same 500 ms.
            ObjectAnimatorUtils.translationAnim(chartView, "translationY", 500,
                    new float[]{70.0F, 0.0F});
            ObjectAnimatorUtils.translationAnim(chartView, "alpha", 500,
                    new float[]{0.0F, 1.0F});
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(status)) {
            new LoginPopupWindow(this).show(this.mainTimbreLayout);
        } else {
            // On any other failure, the server message shows in the no-data view. The share icon
            // is made INVISIBLE rather than GONE, so the header keeps its layout.
            TextView tvNoData = findViewById(R.id.tv_no_data);
            tvNoData.setText(result.getMessage());
            tvNoData.setVisibility(View.VISIBLE);

            shareIcon.setVisibility(View.INVISIBLE);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case 0:
                    // The dialog is dismissed on both the failure code and the success code 1
                    // passed in loadTimbre, so it never stays up after a reply.
                    MyTimbreIdentifyActivity.this.hideLoading();
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    MyTimbreIdentifyActivity.this.hideLoading();
                    MyTimbreIdentifyActivity.this.handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backRl:
                onBackPressed();
                break;
            case R.id.rcl_share:
            // The whole share area and its icon open the same share popup.
            case R.id.iv_share:
                OperatePopupWindow window = new OperatePopupWindow(this, 3);
                window.setTitle("分享到");
                window.setOperateListener((item) -> onShareItemSelected(item));
                window.show(mainTimbreLayout);
                break;
        }
    }

    private void onShareItemSelected(OperateItem item) {
        // The chosen item's id is used directly as the share type in shareImage.
        this.shareTimbreCard(item.getId());
    }

    //分享音色鉴定结果卡片
    private void shareTimbreCard(int shareType) {
        // The card is inflated without a parent, so it must be measured and laid out before it can
        // be drawn. layoutWithLoadBitmap does this at full screen size.
        View cardView = LayoutInflater.from(this).inflate(R.layout.layout_timbre_share,
                null);
        View parent = cardView.findViewById(R.id.fl_parent);
        TextView titleText = cardView.findViewById(R.id.tv_title);
        ImageView childImgView = cardView.findViewById(R.id.iv_child);
        parent.setBackgroundColor(themeColor);
        titleText.setTextColor(themeColor);
        titleText.setText(String.format("%s的音色鉴定",
                SPUtils.getInstance("userInfo").getString("username", "我")));

        // The visible result area is captured as a bitmap and placed inside the card. If the
        // capture returns null, the card's image stays empty.
        Bitmap chartBitmap = BitmapUtil.getViewBitmap(this.contentLayout);
        if (chartBitmap != null) {
            childImgView.setImageBitmap(chartBitmap);
        }

        Bitmap shareBitmap = BitmapUtil.layoutWithLoadBitmap(cardView,
                ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        // A fixed file name is used, so each share overwrites the previous image in the temp
        // directory.
        File bmpFile = new File(FileUtil.getTempPath() + "timbre_identify.png");
        if (BitmapUtil.savePNGPictureByBitmap(shareBitmap, bmpFile)) {
            String imagePath = bmpFile.getPath();
            this.shareImage(shareType, imagePath);
        } else {
            ToastUtil.showToast("分享失败，请稍后重试!");
        }
    }

    private void shareImage(int shareType, String imagePath) {
        // Ids 3 and 4 share the local image to the ShareSDK Wechat and WechatMoments platforms. Id
        // 13 hands it to the publishing screen. Any other id does nothing.
        if (shareType == 3) {
            ShareSdkUtil.shareLocalImage(this, Wechat.NAME, false, imagePath);
        } else if (shareType == 4) {
            ShareSdkUtil.shareLocalImage(this, WechatMoments.NAME, false, imagePath);
        } else if (shareType == 13) {
            // The single ImageItem is filled from the saved file's path, name and modification
            // time, in the form the publishing screen accepts.
            File file = new File(imagePath);
            ImageItem imageItem = new ImageItem();
            imageItem.addTime = file.lastModified();
            imageItem.name = file.getName();
            imageItem.path = file.getPath();
            ArrayList<ImageItem> imageItems = new ArrayList<>();
            imageItems.add(imageItem);
            DynamicPublicActivity.start(this, imageItems);
        }
    }

    private void showLoading() {
        // The dialog is created once and reused. It is cancelable, so the user can dismiss it
        // before the reply arrives.
        if (this.loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("正在鉴定音色...");
            loadingDialog.setCancelable(true);
        }
        // Checking isShowing first keeps repeated calls from showing the dialog twice.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        // Does nothing if the dialog was never created.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * 页面启动器
     */
    public static void start(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, MyTimbreIdentifyActivity.class);
        context.startActivity(intent);
    }
}
