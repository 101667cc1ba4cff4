/*
 * Shows a course bundle purchase screen. It requests the bundle detail for a course id, then
 * renders up to two price plans, a promotion countdown and a grid of description items, and passes
 * the chosen plan to payment. onCreate reads the intent, builds the Handler, binds views and
 * listeners, and then posts the request. The reply comes back through the Handler as message 1 and
 * handleCourseDetail renders it, filling logIdMap and priceMap at keys 0 and 1 and setting
 * selectedLogId, which onClick later reads. The countdown runnable and queued messages share
 * messageHandler and stop once onDestroy sets destroyed and clears it.
 */
package com.melnelix.peiyinkuang.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.model.ChannelNo;
import com.melnelix.peiyinkuang.elective.adapter.CourseVipDescAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.DeleteLineTextView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.wxapi.WXPayEntryActivity;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class CourseVipDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backIcon;
    private RecyclerView courseDescRecycler;

    //第一个计划选择
    private TextView discount1Text;
    private TextView price1Text;
    private TextView time1Text;
    private DeleteLineTextView oldPrice1Text;
    private FrameLayout plan1Layout;

    //第二个计划选择
    private TextView discount2Text;
    private TextView price2Text;
    private TextView time2Text;
    private DeleteLineTextView oldPrice2Text;
    private FrameLayout plan2Layout;

    private TextView buyButton;
    private TextView titleText;

    private TextView expireText;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;

    private CourseVipDescAdapter descAdapter;

    private Handler messageHandler;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Set only in onDestroy; the countdown runnable checks it before it schedules its next tick.
     */
    private boolean destroyed;

    private String courseId;
    private String courseTitle;
    /**
     * Remaining promotion time in milliseconds, taken from the response; each countdown tick
     * lowers it by 1000.
     */
    private long vipExpireMillis;
    private LinearLayout countdownLayout;
    /**
     * Plan logIds keyed by plan position, 0 for the first plan and 1 for the second; filled by
     * handleCourseDetail and read by onClick to switch the selection.
     */
    private SparseArray<String> logIdMap = new SparseArray<>();
    /**
     * Plan prices under the same keys as logIdMap, used to rebuild the buy button text when the
     * selection changes.
     */
    private SparseArray<String> priceMap = new SparseArray<>();
    /**
     * Starts empty and takes the first plan's logId once data loads; the buy button sends it to
     * payment, so an empty value means nothing was loaded.
     */
    private String selectedLogId = "";

    private LottieAnimationView lottieView;
    private ImageView pictureView;
    private FrameLayout bgLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化沉浸式
        StatusBarUtil.setTranslucentStatus(this, true);
        setContentView(R.layout.activity_course_vip);
        // Must run before requestDetail, because the request sends courseId.
        readIntent();
        // The Handler must exist before requestDetail, since the HTTP call is given it to deliver
        // the reply.
        initMessageHandler();
        initViews();
        initListeners();
        requestDetail();
    }

    private void initViews() {
        backIcon = findViewById(R.id.iv_back);
        courseDescRecycler = findViewById(R.id.rcv);
        discount1Text = findViewById(R.id.tv_vip_discount_1);
        price1Text = findViewById(R.id.tv_vip_price_1);
        time1Text = findViewById(R.id.tv_vip_time_1);
        oldPrice1Text = findViewById(R.id.tv_vip_old_price_1);
        plan1Layout = findViewById(R.id.ll_ll_vip_1);
        discount2Text = findViewById(R.id.tv_vip_discount_2);
        price2Text = findViewById(R.id.tv_vip_price_2);
        time2Text = findViewById(R.id.tv_vip_time_2);
        oldPrice2Text = findViewById(R.id.tv_vip_old_price_2);
        plan2Layout = findViewById(R.id.ll_ll_vip_2);
        buyButton = findViewById(R.id.tv_to_buy);

        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("套餐详情");

        //设置每个规格的item的宽
        int screenWidth = ScreenUtils.getScreenWidth();
        // Two plan cards share the screen width minus 57dp of margins, for example (1080 - 171) /
        // 2 = 454 px when 57dp converts to 171 px.
        int itemWidth = (screenWidth - DensityUtil.dip2px(this, 57.0F)) / 2;
        LayoutUtils.setLayoutWidth(plan1Layout, itemWidth);
        LayoutUtils.setLayoutWidth(plan2Layout, itemWidth);

        //设置底部购买确认按钮的宽度
        LayoutUtils.setLayoutWidth(buyButton, screenWidth * 2 / 3);

        lottieView = findViewById(R.id.lottie_view);
        pictureView = findViewById(R.id.iv_picture);

        //设置顶部布局的高
        LayoutUtils.setLayoutHeight(pictureView, screenWidth / 2);
        bgLayout = findViewById(R.id.fl_bg);

        titleText = findViewById(R.id.tv_title);
        expireText = findViewById(R.id.tv_expire_time);
        dayText = findViewById(R.id.tv_day);
        hourText = findViewById(R.id.tv_hour);
        minuteText = findViewById(R.id.tv_minute);
        secondText = findViewById(R.id.tv_second);
        countdownLayout = findViewById(R.id.ll_time);

        //顶部标题栏的高度
        LayoutUtils.setLayoutHeight(findViewById(R.id.fl_top),screenWidth / 2 - DensityUtil.getStatusBarHeight(this) - DensityUtil.dip2px(this, 44));
    }

    private void initListeners() {
        backIcon.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        plan1Layout.setOnClickListener(this);
        plan2Layout.setOnClickListener(this);
    }

    /**
     * Shows the loading dialog and posts the detail request. The reply arrives on messageHandler
     * with what 1, and the token is sent only when the user is logged in.
     */
    private void requestDetail() {
        showLoading();
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("courseId", courseId);
            apiParams.put("channelNo", ChannelNo.getAndroid());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                apiParams.put("token", token);
            }
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.course-app.example/api/app/v1/pay/combinationOrderDetail", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    private void initMessageHandler() {
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Treated as a failed load: the screen closes, since it has nothing to show.
                    case 0://加载失败
                        hideLoading();
                        ToastUtil.showToast("内容加载失败，请稍后重试!");
                        finish();
                        break;
                    case 1:
                        //渲染数据
                        handleCourseDetail(msg.obj.toString());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Parses the detail reply and fills the screen. A failed status, a zero expiry time, an empty
     * expiry text or an empty price list each show an error toast and close the activity. Only the
     * first two price entries are used and extra entries are ignored.
     */
    @SuppressWarnings("unchecked")
    private void handleCourseDetail(String detailString) {
        hideLoading();
        ApiParams resultApiParams = new ApiParams(detailString);
        if (ApiParams.SUCCESS_STATUS.equals(resultApiParams.getStatus())) {
            vipExpireMillis = (long) resultApiParams.getOrDefault("vipExpireTimeMillionSeconds", (long) 0);
            String vipTitle = (String) resultApiParams.getOrDefault("title", "");
            String vipExpireTime = (String) resultApiParams.getOrDefault("vipExpireTime", "");
            Object courseDetail = resultApiParams.get("courseDetail");
            if (vipExpireMillis == 0 || "".equals(vipExpireTime)) {
                //服务器返回数据有问题
                ToastUtil.showToast(R.string.data_load_error);
                finish();
                return;
            }
            List<Map<String, Object>> rootLst = (List<Map<String, Object>>) resultApiParams.get("prices");
            if (rootLst == null || rootLst.isEmpty()) {
                //服务器返回数据价格有问题
                ToastUtil.showToast(R.string.data_load_error);
                finish();
                return;
            }

            logIdMap.clear();
            priceMap.clear();
            int ite = 0;
            //第一个计划方案
            Map<String, Object> oneMap = rootLst.get(0);
            String onePrice = oneMap.get("price") == null ? "" : String.valueOf(oneMap.get("price"));
            String oneOldPrice = oneMap.get("originalPrice") == null ? "" : oneMap.get("originalPrice").toString();
            String oneLogId = oneMap.get("logId") == null ? "" : oneMap.get("logId").toString();
            // A missing month count is treated as one month.
            int oneMonths = oneMap.get("months") == null ? 1 : ((Integer) oneMap.get("months"));
            // A discount shows only when an original price exists, differs from the price and is
            // not "0". For example, 68 / 98 = 0.6938, times 10 is 6.938, cut down to one decimal
            // gives "6.9折".
            if (!TextUtils.isEmpty(oneOldPrice) && !onePrice.equals(oneOldPrice) && !"0".equals(oneOldPrice)) {
                double i = (Double.parseDouble(onePrice) / Double.parseDouble(oneOldPrice));
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(1);
                numberFormat.setRoundingMode(RoundingMode.DOWN);
                discount1Text.setText(numberFormat.format(i * 10) + "折");
                discount1Text.setVisibility(View.VISIBLE);
            } else {
                discount1Text.setVisibility(View.GONE);
            }
            oldPrice1Text.setText(oneOldPrice);
            price1Text.setText(onePrice);
            buyButton.setText("确认支付：" + "¥" + onePrice + "元");
            time1Text.setText(formatPeriod(oneMonths));
            oldPrice1Text.getPaint().setAntiAlias(true);
            // Preselects the first plan so that buying works without a click on either card.
            selectedLogId = oneLogId;
            logIdMap.put(ite, oneLogId);
            priceMap.put(ite, onePrice);
            ite++;

            // The second card is filled and made visible only when the server sends at least two
            // prices.
            if (rootLst.size() > 1) {
                Map<String, Object> twoMap = rootLst.get(1);
                String twoPrice = twoMap.get("price") == null ? "" : String.valueOf(twoMap.get("price"));
                String twoOldPrice = twoMap.get("originalPrice") == null ? "" : twoMap.get("originalPrice").toString();
                String twoLogId = twoMap.get("logId") == null ? "" : twoMap.get("logId").toString();
                int twoMonths = twoMap.get("months") == null ? 1 : ((Integer) twoMap.get("months"));
                if (!TextUtils.isEmpty(twoOldPrice) && !twoPrice.equals(twoOldPrice) && !"0".equals(twoOldPrice)) {
                    // Same discount rule as the first plan, except the factor of 10 is applied
                    // before formatting.
                    double i = (Double.parseDouble(twoPrice) / Double.parseDouble(twoOldPrice)) * 10;
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    numberFormat.setMaximumFractionDigits(1);
                    numberFormat.setRoundingMode(RoundingMode.DOWN);
                    discount2Text.setText(numberFormat.format(i) + "折");
                    discount2Text.setVisibility(View.VISIBLE);
                } else {
                    discount2Text.setVisibility(View.GONE);
                }
                oldPrice2Text.setText(twoOldPrice);
                price2Text.setText(twoPrice);
                time2Text.setText(formatPeriod(twoMonths));
                oldPrice2Text.getPaint().setAntiAlias(true);
                logIdMap.put(ite, twoLogId);
                priceMap.put(ite, twoPrice);
                //设置为可见
                plan2Layout.setVisibility(View.VISIBLE);
            }
            //设置购买布局可见
            findViewById(R.id.ll_buy).setVisibility(View.VISIBLE);

            titleText.setText(vipTitle);
            expireText.setText("本次特惠活动截止：" + vipExpireTime);
            //计时器
            startCountdown();

            //描述区
            String[] ds = null;
            // The description may arrive as a JSON string array or as a ready String[]; any other
            // value leaves ds null and the description area unchanged.
            if (courseDetail instanceof String) {
                ds = new Gson().fromJson((String) courseDetail, String[].class);
            } else {
                if (courseDetail != null) {
                    ds = (String[]) courseDetail;
                }
            }
            if (ds != null) {
                // The adapter, footer, layout manager and decoration are set up only on the first
                // response; later responses only replace the adapter data, so decorations do not
                // pile up.
                if (descAdapter == null) {
                    //设置数据到界面
                    descAdapter = new CourseVipDescAdapter(this, ds);
                    View newFoot = LayoutInflater.from(this).inflate(R.layout.layout_vip_comparison_footer, null, false);
                    ((TextView) newFoot.findViewById(R.id.tv_text)).setText("学习趁现在，人总该做点有决心的事！");
                    newFoot.setBackgroundColor(GeneralUtils.getColors(R.color.white));
                    descAdapter.setFoot(newFoot);

                    //设置grid布局
                    courseDescRecycler.setHasFixedSize(true);//固定大小
                    GridLayoutManager layoutManager = new GridLayoutManager(this, 2) {
                        @Override
                        public boolean isAutoMeasureEnabled() {
                            return true;
                        }
                    };
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            int type = descAdapter.getItemViewType(position);
                            // Item types 111, 222 and 333 take both columns of the two-column
                            // grid, and all other items take one cell.
                            if (type == 111 || type == 222 || type == 333) {
                                //三种特殊item，独占一行
                                return 2;
                            } else {
                                return 1;
                            }
                        }
                    });
                    courseDescRecycler.setLayoutManager(layoutManager);
                    GridItemDecoration gridItemDecoration = new GridItemDecoration(DensityUtil.dip2px(this, 14));
                    gridItemDecoration.drawFirstColBefore(true);
                    gridItemDecoration.drawLastColAfter(true);
                    courseDescRecycler.addItemDecoration(gridItemDecoration);
                    //关联adapter
                    courseDescRecycler.setAdapter(descAdapter);
                } else {
                    //只刷新数据内容
                    descAdapter.setmData(ds);
                }
            }
        } else {
            ToastUtil.showToast(R.string.data_load_error);
            finish();
        }
    }

    /**
     * Shows whole years when the month count divides by 12, for example 24 gives "/2年套餐" and 6
     * gives "/6个月套餐"; 0 also divides by 12 and gives "/0年套餐".
     */
    private String formatPeriod(int oneMonths) {
        if (oneMonths % 12 == 0) {
            return "/" + oneMonths / 12 + "年套餐";
        } else {
            return "/" + oneMonths + "个月套餐";
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // messageHandler becomes null after onDestroy, so a late call does nothing.
        if (messageHandler == null) {
            return;
        }
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                String seconds = DateUtil.secondsformatDays(vipExpireMillis);
                String[] split = seconds.split(":");
                final String tvDay = split[0];
                String tvHour = split[1];
                String tvMinute = split[2];
                String tvSeconds = split[3];
                dayText.setText(tvDay);
                hourText.setText(tvHour);
                minuteText.setText(tvMinute);
                secondText.setText(tvSeconds);
                vipExpireMillis -= 1000;
                if (vipExpireMillis > 0) {
                    if (!destroyed && messageHandler != null) {
                        messageHandler.postDelayed(this, 1000);
                    }
                } else {
                    //倒计时结束，隐藏时间布局
                    countdownLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_ll_vip_1:
                //选中
                if (selectedLogId.equals(logIdMap.get(0))) {
                    return;
                }
                plan1Layout.setBackgroundResource(R.drawable.bg_course_vip_price_select);
                plan2Layout.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);
                plan1Layout.setSelected(true);
                plan2Layout.setSelected(false);
                // logIdMap and priceMap key 0 always refer to the first plan, filled in
                // handleCourseDetail.
                selectedLogId = logIdMap.get(0);
                buyButton.setText("确认支付：" + "¥" + priceMap.get(0) + "元");
                break;
            case R.id.ll_ll_vip_2:
                //选中
                if (selectedLogId.equals(logIdMap.get(1))) {
                    return;
                }
                plan2Layout.setBackgroundResource(R.drawable.bg_course_vip_price_select);
                plan1Layout.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);
                plan1Layout.setSelected(false);
                plan2Layout.setSelected(true);
                // Key 1 exists only when the response had a second price; that card stays hidden
                // otherwise, so it cannot be clicked.
                selectedLogId = logIdMap.get(1);
                buyButton.setText("确认支付：" + "¥" + priceMap.get(1) + "元");
                break;
            case R.id.tv_to_buy:
                // Payment needs a saved token; without one a login popup opens, anchored on the
                // buy button.
                if (!TextUtils.isEmpty(SettingUtil.getUserToken())) {
                    //购买，调起支付
                    WXPayEntryActivity.startCombinationCourse(this, courseId, selectedLogId, true);
                } else {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                    loginPopupWindow.show(v);
                    ToastUtil.showToast("请先登录!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the dialog once and reuses it; show is skipped while it is already visible, so
     * repeated calls do not stack dialogs.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载数据...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * A missing or empty courseId falls back to "1", so the request always carries an id.
     */
    private void readIntent() {
        if (getIntent() == null) return;
        String id = getIntent().getStringExtra("courseId");
        if (TextUtils.isEmpty(id)) {
            courseId = "1";
        } else {
            courseId = id;
        }
        courseTitle = getIntent().getStringExtra("title");
    }

    /**
     * Does nothing when context is null; otherwise opens this screen with the course id and title
     * as extras.
     */
    public static void start(Context context, String courseId, String title) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CourseVipDetailActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void startDefault(Context context) {
        start(context, "1", "英语组合课程");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the countdown needs all of these steps: the flag stops an already running tick
        // from reposting, removing callbacks drops any queued tick or reply, and the null makes
        // startCountdown return early.
        destroyed = true;
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
    }
}
