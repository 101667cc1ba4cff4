/*
 * Shows an album's detail page: a wide cover image, a header with the album's text and owner, and
 * its items in a two-column grid. onCreate sizes the cover, lays a loading view over the page,
 * builds the grid, then posts message 2 so the handler starts the POST request. The response comes
 * back to the same handler as message 1 and is turned into the header and item list, after which
 * the loading view is removed. The hasIcon flag is shared by setup, cover loading and back
 * handling: it marks a launch with an "icon" extra, which uses a window content transition.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.SpecialGridViewAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.List;

/**
 * 专辑详情
 */
public class SpecialVideoActivity extends BaseWhiteStatusActivity {
    private String specialId;
    private RecyclerView albumRecyclerView;
    private PageLoadingView loadingView;
    private boolean hasIcon = false;
    private SpecialGridViewAdapter adapter;
    private SelectableRoundedImageView specialPhoto;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature is requested before super.onCreate and setContentView, because a
        // feature request has to come before any content is added to the window.
        if (getIntent().hasExtra("icon")) {
            hasIcon = true;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hasIcon = true;
                Window window = getWindow();
                window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            }
        }
        // specialId has to be read before the handler's first message, because
        // requestSpecialDetail sends it as setId.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_video);
        initViews();
        initRecyclerView();
        handler.sendEmptyMessage(2);
    }

    private void readIntentExtras() {
        specialId = getIntent().getStringExtra("SPECIAL_ID");
    }

    private void initViews() {
        ((TextView) findViewById(R.id.titleTt)).setText("专辑详情");
        albumRecyclerView = findViewById(R.id.rcv_album);
        specialPhoto = findViewById(R.id.iv_special_photo);
        int displayWidth = DensityUtil.getDisplayWidth(this);
        int padding = DensityUtil.dip2px(this, 28);
        ViewGroup.LayoutParams layoutParams = specialPhoto.getLayoutParams();
        // The cover keeps a 2:1 ratio across the screen width minus 28dp. For example, on a
        // 1080px-wide screen at density 3, the padding is 84px, so the width is 996px and the
        // height is 498px.
        layoutParams.height = (int) ((displayWidth-padding)/(double)2);
        layoutParams.width = displayWidth-padding;
        specialPhoto.setLayoutParams(layoutParams);
        // When the launch carries an icon path, the cover is filled at once from that path.
        // showSpecialDetail then skips loading coverPath from the response.
        if (hasIcon) {
            String icon = getIntent().getStringExtra("icon");
            GlobalUtil.imageLoadNoDefault(specialPhoto, "https://media.example" + icon);

        }
        // The loading view covers fl_parent until hideLoading removes it. Its reload click calls
        // requestSpecialDetail directly, without going through the handler.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        loadingView.setOnReLoadClickListener(() -> requestSpecialDetail());
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
    }

    private void initRecyclerView() {
        albumRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        albumRecyclerView.setLayoutManager(layoutManager);
        adapter = new SpecialGridViewAdapter(this);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Item view type 0 is treated as the header and spans all columns (2 here). Any
                // other type takes one column, so the items pair up two per row below the header.
                return adapter.getItemViewType(i) == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
        // The 14dp spacing is also drawn on the outer left, right and bottom edges, so the grid
        // gets a uniform margin.
        albumRecyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(this, 14))
                .drawLastRowAfter(true) // 将 RecyclerView 底部下面空出来的区域 也使用 dividerDecoration 来绘制
                .drawFirstColBefore(true)// 将 RecyclerView 左边空出来的区域 也使用 dividerDecoration 来绘制
                .drawLastColAfter(true)); // 将 RecyclerView 右边空出来的区域 也使用 dividerDecoration 来绘制
        albumRecyclerView.setAdapter(adapter);
    }

    /**
     * Builds the request from the album id and the current time. The token is added only when the
     * user has one, so a guest request leaves it out. The 1 passed to sendPostEncode matches the
     * handler case that calls showSpecialDetail. Any exception thrown while building or sending
     * the request is only printed.
     */
    private void requestSpecialDetail() {
        try {
            ApiParams param = new ApiParams();
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                param.put("token", token);
            }
            param.put("setId", specialId);
            param.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.example/api/app/v1/vshow/selectSetById", handler, 1, true, getRequestTag());
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * On a successful response with data, reads the album fields with empty-string defaults and
     * fills a freshly inflated header. It hands the header and the response list to the adapter,
     * and then takes down the loading view.
     */
    private void showSpecialDetail(String responseSt) {
        ApiParams params = new ApiParams(responseSt);
        // Only SUCCESS_STATUS counts as success. A success with no data shows the "album missing or
        // removed" view. Any other code shows the network error view.
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            if (params.getData() == null) {
                if (loadingView != null) loadingView.showNoContentView(true, -1, "该专辑不存在或已下架");
            } else {
                String setName = (String) params.get("setName", "");
                String setDesc = (String) params.get("setDesc", "");
                String coverPath = (String) params.get("coverPath", "");
                // The default "0" means the parseInt call below still gets a number when the field
                // is absent.
                String difficultyLevel = (String) params.get("difficultyLevel","0");
                String videoOwner = (String) params.get("videoOwner","");

                String userName = (String) params.get("userName", "");
                String headPicture = (String) params.get("headPicture", "");

                View headerView = View.inflate(this, R.layout.layout_specia_header, null);

                TextView tvVideoName = headerView.findViewById(R.id.tv_video_name);
                tvVideoName.setText(setName);
                TextView descText = headerView.findViewById(R.id.tv_desc);
                TextView ownerText = headerView.findViewById(R.id.tv_owner);
                ImageView detailIcon = headerView.findViewById(R.id.iv_show_detail);
                CircleImageView userHeadImage = headerView.findViewById(R.id.iv_user_head);
                TextView tvUserName = headerView.findViewById(R.id.tv_user_name);
                LinearLayout materialLayout = headerView.findViewById(R.id.ll_material);
                LinearLayout baseLayout = headerView.findViewById(R.id.ll_base);
                TextView tvLevel = headerView.findViewById(R.id.tv_level);
                // The cover comes from the response only when no icon extra already supplied it.
                if(!hasIcon) GlobalUtil.imageLoad(specialPhoto, "https://media.example" + coverPath);
                baseLayout.setOrientation(LinearLayout.VERTICAL);
                // The user row is shown only when both the name and the head picture are present.
                // In that case the material row is fixed at full width and 20dp tall with no
                // weight, and the level text is pushed down by 8dp.
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(headPicture)) {
                    tvUserName.setText(userName);
                    userHeadImage.setBorderWidth(0);
                    GlobalUtil.imageLoad(userHeadImage, "https://media.example" + headPicture);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) materialLayout.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = DensityUtil.dip2px(this, 20);
                    layoutParams.weight = 0;
                    materialLayout.setLayoutParams(layoutParams);
                    materialLayout.setVisibility(View.VISIBLE);
                    tvLevel.setPadding(0, DensityUtil.dip2px(this, 8), 0 , 0);
                }

                tvLevel.setText("难度：" + GeneralUtils.getDifficultyLevelStr(Integer.parseInt(difficultyLevel)));
                // Tapping the description area swaps which of the two text views is visible and
                // flips the arrow between its down and up icons. Both directions play the same
                // anim_down_btn animation. If ownerText is neither GONE nor VISIBLE, the tap does
                // nothing.
                headerView.findViewById(R.id.ll_desc_all).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ownerText.getVisibility() == View.GONE) {
                            ownerText.setVisibility(View.VISIBLE);
                            descText.setVisibility(View.GONE);
                            Animation animation = AnimationUtils.loadAnimation(SpecialVideoActivity.this, R.anim.anim_down_btn);
                            LinearInterpolator lin = new LinearInterpolator();
                            animation.setInterpolator(lin);
                            detailIcon.startAnimation(animation);
                            detailIcon.setImageResource(R.mipmap.icon_show_video_detail_down_gray);
                        } else if (ownerText.getVisibility() == View.VISIBLE) {
                            ownerText.setVisibility(View.GONE);
                            descText.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(SpecialVideoActivity.this, R.anim.anim_down_btn);
                            LinearInterpolator lin = new LinearInterpolator();
                            animation.setInterpolator(lin);
                            detailIcon.startAnimation(animation);
                            detailIcon.setImageResource(R.mipmap.icon_show_video_detail_up_gray);
                        }
                    }
                });
                // The header goes to the adapter before the items, so view type 0 is already
                // available when the grid lays out.
                if (adapter != null) adapter.setHeaderView(headerView);
                List items = params.getList();
                adapter.setItems(items);
                // The owner line comes first only when present. For example, owner "A" with
                // description "B" gives "A", a line break, then the intro label and "B". An empty
                // owner gives just the label and "B". Both views get the same text.
                descText.setText((TextUtils.isEmpty(videoOwner) ? "" : videoOwner + "\n") + "专辑简介：" + setDesc);
                ownerText.setText((TextUtils.isEmpty(videoOwner) ? "" : videoOwner + "\n") + "专辑简介：" + setDesc);
                hideLoading();
            }
        } else {
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Stops and detaches the overlay, then nulls the field. After that, the null checks in
     * showSpecialDetail skip it, and the handler's -1 case receives null.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }


    /**
     * Puts only SPECIAL_ID in the intent. An activity opened through this intent has hasIcon
     * false, so it takes the plain cover-loading and back paths.
     */
    public static Intent newIntent(Context context, String specialId) {
        Intent intent = new Intent(context, SpecialVideoActivity.class);
        intent.putExtra("SPECIAL_ID", specialId);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition runs only on API 21 and later, where the content transition was
        // enabled in onCreate. Older versions close normally.
        if (hasIcon) {
            // 设置反向共享元素转场动画
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the queued messages stops a late response or a pending request message from
        // reaching this activity after it is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Routes message codes on the thread that created the activity. 2 starts the request, and 1
     * carries the response text. -1 passes the failure code in arg1, along with the loading view,
     * to NetRequestFailManager. 0 shows the network-error toast.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

                case 0:
                    ToastUtil.show(SpecialVideoActivity.this, R.string.network_error);
                    break;

                case 1:
                    showSpecialDetail(msg.obj.toString());
                    break;

                case 2:
                    requestSpecialDetail();
                    break;
            }
        }
    };
}
