/*
 * Shows the share-to-earn landing page. A single request fetches a title, a header image and a
 * list of text lines, which are displayed as a header plus a vertical list. The loading dialog
 * opens with the request and closes on either the response or the error message. Taps lead to the
 * bounty detail, the praise amount screen, or a popup anchored on the tapped view.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.show.adapter.TextRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.DubShareSelectPopupWind;

import java.util.List;
import java.util.Map;

public class ShareToMakeMoneyDetailActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout praiseLayout;

    private ImageView backButton;
    private TextView myBountyText;
    private ImageView picImage;
    private LinearLayout toShareLayout;

    private RecyclerView recyclerView;
    private TextRcvAdapter adapter;
    private LoadingMoreDialog2 loadingDialog;
    private View headerView;
    private TextView titleText;

    /**
     * Code 1 carries the response text and code 0 a load failure; both close the loading dialog
     * first.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    hideLoading();
                    ToastUtil.showToast(R.string.data_load_error);
                    break;
                }
                case 1: {
                    hideLoading();
                    String json = msg.obj.toString();
                    handleResponse(json);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this,true);
        setContentView(R.layout.activity_share_to_make_money_detail);
        initViews();
        bindClicks();
        loadData();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        myBountyText = findViewById(R.id.tv_my_bounty);
        picImage = findViewById(R.id.iv_pic);
        praiseLayout = findViewById(R.id.ll_praise_amount);
        toShareLayout = findViewById(R.id.ll_to_share);
        recyclerView = findViewById(R.id.rcv);
        // Image height is two thirds of the screen width, for example 1080 / 1.5 = 720 px.
        LayoutUtils.setLayoutHeight(picImage,
                (int) (ScreenUtils.getScreenWidth() / 1.5));
        // The header is inflated without a parent and later handed to the adapter; its text view
        // holds the page title.
        headerView = getLayoutInflater().inflate(R.layout.layout_textview_item_list,
                null);
        titleText = headerView.findViewById(R.id.tv_item_name);
        titleText.setGravity(Gravity.CENTER);
        // Title width is the screen width minus four 19 dp margins; at density 3 that is 1080 - 4
        // * 57 = 852 px.
        LayoutUtils.setLayoutWidth(titleText, ScreenUtils.getScreenWidth() -
        DensityUtil.dip2px(this,19f)*4);
        titleText.setTextColor(GeneralUtils.getColors(R.color.black_000832));
        titleText.setTextSize(16f);
    }

    private void bindClicks() {
        backButton.setOnClickListener(this);
        myBountyText.setOnClickListener(this);
        praiseLayout.setOnClickListener(this);
        toShareLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:{
                finish();
                break;
            }
            case R.id.tv_my_bounty:{
                BountyDetailActivity.start(this);
                break;
            }
            case R.id.ll_praise_amount:{
                ShareDubPraiseAmountActivity.launch(this);
                break;
            }
            // The popup receives the tapped view both in its constructor and as the anchor for
            // show.
            case R.id.ll_to_share:{
                DubShareSelectPopupWind popupWind = new DubShareSelectPopupWind(this,
                        view);
                popupWind.show(view);
                break;
            }
        }
    }

    /**
     * Sends the index request, whose reply arrives as code 1. If building the parameters throws,
     * the dialog is closed here because no reply will come.
     */
    private void loadData() {
        showLoading();
        ApiParams params;
        try {
            params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/setting/dubShareTemplateIndex",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * On success the title and image are applied and the list is fed to the adapter, with a
     * missing title or image read as empty. Any failure status shows a toast and then finishes the
     * page.
     */
    private void handleResponse(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String title = (String) params.getOrDefault("title", "");
            String picPath = (String) params.getOrDefault("titleImagePath", "");
            GlobalUtil.imageLoadNoDefault(picImage, "https://media.site.example" + picPath);
            titleText.setText(title);
            List<String> dataList = params.getList();
            // Adapter, header and decoration are set up once. A repeat response only swaps the
            // data, which keeps the decoration from being added twice.
            if (adapter == null) {
                adapter = new TextRcvAdapter(this, dataList);
                adapter.setHeader(headerView);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.addItemDecoration(new LinearSpacingItemDecoration(
                        DensityUtil.dip2px(this, 20f), false, false, false,
                        true));
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setmData(dataList);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("登录已过期!");
            finish();
        } else {
            ToastUtil.showLongToast(params.getMessage());
            finish();
        }
    }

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

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity.
        super.onDestroy();
        hideLoading();
    }

    /**
     * A null context is ignored; the page needs no extras.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShareToMakeMoneyDetailActivity.class);
        context.startActivity(intent);
    }


}
