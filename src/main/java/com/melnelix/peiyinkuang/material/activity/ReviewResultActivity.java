/*
 * Plays one element's video and lets the reviewer mark that element passed or rejected, recording
 * the verdict only in local storage. onCreate reads the extras that createIntent builds, sizes the
 * player and starts looping playback. A pass writes "2" under state_<elementId> and strips this
 * element's entries from the JSON list kept under reject_<setId>. A reject opens a popup of four
 * reason toggles; on confirm it replaces this element's entries with one per chosen reason and
 * writes "1". Both paths then call finishElementReviewActivities on the application and finish
 * this screen.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.material.model.RejectEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 审校通过/驳回
 */
public class ReviewResultActivity extends BaseActivity implements View.OnClickListener{

    private NiceVideoPlayer videoPlayer;
    private TextView rejectButton;
    private TextView passButton;
    private String elementName;
    private String setId;
    private String elementId;
    private String videoUrl;
    /**
     * Holds the reason ids 1 to 4 ticked in the reject popup. It is created on the first popup and
     * cleared whenever the popup is dismissed.
     */
    private Set<Integer> selectedRejectReasons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this,true);
        setContentView(R.layout.activity_review_result);

        // Extras must be read before initVideoPlayer, which passes videoUrl to setUp and
        // elementName to the controller title.
        readIntentExtras();
        initViews();
        setClickListeners();
        initVideoPlayer();
    }

    private void initViews(){
        videoPlayer = (NiceVideoPlayer) findViewById(R.id.nice_video_player);
        rejectButton = (TextView) findViewById(R.id.tv_reject);
        passButton = (TextView) findViewById(R.id.tv_pass);

        /*为状态栏留出高度*/
        int statusBarHeight = 0;
        // Below KitKat the extra height stays 0. For example, if dip2px(180) gives 540 px and the
        // status bar is 72 px, the player is 612 px tall and full width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = DensityUtil.getStatusBarHeight(this);
        }

        ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
        layoutParams.height = DensityUtil.dip2px(this,180) + statusBarHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoPlayer.setLayoutParams(layoutParams);
    }

    private void setClickListeners(){
        rejectButton.setOnClickListener(this);
        passButton.setOnClickListener(this);
    }

    private void initVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            videoPlayer.setUp(videoUrl, null);
            videoPlayer.setLoop(true);
            TxVideoPlayerController controller;
            // On KitKat and later the controller is given the status bar height; otherwise the
            // plain constructor is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                controller = new TxVideoPlayerController(this, DensityUtil.getStatusBarHeight(this));

            } else {
                controller = new TxVideoPlayerController(this);
            }
            // The stored flag defaults to false, so the recommend view is shown only when
            // canDubRecommend was saved as true.
            boolean canDubRecommend= (boolean) SPUtils.getParam(this,"canDubRecommend",false);
            if(canDubRecommend){//有权限，则展示推荐入口
                controller.showRecommendView(true);
            }

            controller.setTitle(elementName);
            controller.setNormalVideoPreView();
            // Only backActivity acts, by closing this screen; the recommend, download and share
            // callbacks do nothing here.
            controller.setClickListener(new TxVideoPlayerController.OnPlayerListener() {
                @Override
                public void backActivity() {
                    finish();
                }

                @Override
                public void recommend() {

                }

                @Override
                public void downLoad() {

                }

                @Override
                public void share() {

                }
            });

            videoPlayer.setController(controller);

            videoPlayer.start();
        }
    }

    /**
     * Pairs with readIntentExtras, so the four extra keys must match exactly. setId selects the
     * reject_<setId> list, and elementId selects the state_<elementId> key and the download
     * folder.
     */
    public static Intent createIntent(Context context,String elementName,String elementId,String videoUrl,String setId){
        Intent intent = new Intent(context,ReviewResultActivity.class);
        intent.putExtra("elementName", elementName);
        intent.putExtra("elementId", elementId);
        intent.putExtra("setId",setId);
        intent.putExtra("videoUrl",videoUrl);
        return intent;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        elementName = intent.getStringExtra("elementName");
        elementId = intent.getStringExtra("elementId");
        setId=intent.getStringExtra("setId");
        videoUrl=intent.getStringExtra("videoUrl");
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        if(id==R.id.tv_pass){//----通过
            // "2" marks the element passed. TaskAlbumDetailActivity reads state_ keys with a
            // default of "0" and treats "0" as pending; this screen writes "1" on reject.
            SPUtils.setParam(this,"state_"+elementId,"2");

            //判断缓存中有没有被驳回的元素，有就移除
            String rejectJson = SPUtils.getParam(this, "reject_" + setId, "").toString();
            // When nothing is stored, the JSON is an empty string and Gson returns null. No entry
            // left is stored as the empty string, which the album submits as a pass.
            List<RejectEntity> rejectEntities = new Gson().fromJson(rejectJson, new TypeToken<List<RejectEntity>>() {}.getType());
            // Drops any reasons recorded earlier for this element, so a pass after a reject undoes
            // that reject. For example, [A:1, B:3, A:2] with elementName A becomes [B:3].
            removeExistingRejects(rejectEntities);
            SPUtils.setParam(this,"reject_" + setId,rejectEntities == null || rejectEntities.isEmpty() ? "" : new Gson().toJson(rejectEntities));

            ToastUtil.show("已记录");
            // Called before finish in both the pass and reject paths, so both verdicts leave the
            // screen the same way.
            MyApplication.getInstance().finishElementReviewActivities();
            finish();
        }else if(id==R.id.tv_reject){//----驳回
            //点击弹出驳回弹框前，停止视频播放
            if (videoPlayer != null) {
                // The player is only paused here; it is released in onDestroy.
                videoPlayer.pause();
            }
            showRejectPopup();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen or tiny-window mode. The activity closes only when the
        // player is in neither mode, or when exiting that mode returns false.
        if (videoPlayer != null) {
            if (videoPlayer.isFullScreen()) {
                if (videoPlayer.exitFullScreen()) {
                    return;
                }
            }
            if (videoPlayer.isTinyWindow()) {
                if (videoPlayer.exitTinyWindow()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        deleteDownloadedFiles();
    }

    /** 删除可能已下载的配音素材 */
    private void deleteDownloadedFiles(){
        // Runs on every destroy, whatever the verdict, so any dub material under DUB_FILE_PATH
        // followed directly by elementId is removed.
        FileUtil.deleteDir(new File(GlobalUtil.DUB_FILE_PATH + elementId));
    }

    /* -------------------------驳回原因弹框相关-------------------------*/
    private void showRejectPopup() {
        // The set is created on first use and then reused. Each call inflates a fresh view, so
        // every icon starts unselected, which matches the set cleared on the last dismiss.
        if(selectedRejectReasons==null){
            selectedRejectReasons=new HashSet<>();
        }
        View rejectPopView = this.getLayoutInflater().inflate(R.layout.popuwind_element_reject, null);
        ImageView icon1 = (ImageView) rejectPopView.findViewById(R.id.iv_report1);
        LinearLayout layoutOption1 = (LinearLayout) rejectPopView.findViewById(R.id.ll_report1);
        ImageView icon2 = (ImageView) rejectPopView.findViewById(R.id.iv_report2);
        LinearLayout layoutOption2 = (LinearLayout) rejectPopView.findViewById(R.id.ll_report2);
        ImageView icon3 = (ImageView) rejectPopView.findViewById(R.id.iv_report3);
        LinearLayout layoutOption3 = (LinearLayout) rejectPopView.findViewById(R.id.ll_report3);
        ImageView icon4 = (ImageView) rejectPopView.findViewById(R.id.iv_report4);
        LinearLayout layoutOption4 = (LinearLayout) rejectPopView.findViewById(R.id.ll_report4);
        TextView cancelBtn = (TextView) rejectPopView.findViewById(R.id.tv_cancel);
        TextView confirmBtn = (TextView) rejectPopView.findViewById(R.id.tv_submit);

        // The last argument makes the window focusable. Together with the background drawable set
        // below, this lets a tap outside close it, and that close also runs the dismiss listener.
        PopupWindow window = new PopupWindow(rejectPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setAnimationStyle(R.style.popupstyle_bottom);
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing on every dismiss (cancel, confirm or outside tap) keeps one popup's
                // choices out of the next. The background alpha lowered to 0.7 on show is restored
                // to 1 here.
                selectedRejectReasons.clear();
                PopUpWindowUtil.setBackgroundAlpha(ReviewResultActivity.this, 1);
            }
        });

        layoutOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row maps to a fixed reason id from 1 to 4, and that number is what gets
                // saved in RejectEntity.
                toggleRejectReason(icon1, 1);
            }
        });
        layoutOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRejectReason(icon2, 2);
            }
        });
        layoutOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRejectReason(icon3, 3);
            }
        });
        layoutOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRejectReason(icon4, 4);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection keeps the popup open with a toast, so a reject is never
                // recorded without at least one reason.
                if(selectedRejectReasons.isEmpty()){
                    ToastUtil.show("请选择驳回原因~");
                }else{
                    // submitReject must run before dismiss. Dismissing first would fire the
                    // listener, clear selectedRejectReasons and save no reasons.
                    submitReject();
                    window.dismiss();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        // Gravity.BOTTOM with zero offsets places the popup at the bottom of the screen; the
        // reject button only supplies the window to attach to.
        window.showAtLocation(rejectButton, Gravity.BOTTOM,0,0);
        PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);//设置遮罩透明度
    }


    //选择更改驳回原因
    private void toggleRejectReason(ImageView icon, int rejectReason) {
        // The icon's selected flag decides everything: it is flipped first, then the image and the
        // set follow it. Tapping row 3 twice adds 3 and then removes it.
        icon.setSelected(!icon.isSelected());
        if (icon.isSelected()) {
            icon.setImageResource(R.mipmap.icon_challenge_select_primary_blue);
            selectedRejectReasons.add(rejectReason);
        } else {
            icon.setImageResource(R.mipmap.icon_challenge_no_select_primary_blue);
            selectedRejectReasons.remove(rejectReason);
        }
    }

    //提交驳回
    private void submitReject(){
        String rejectJson = SPUtils.getParam(this, "reject_" + setId, "").toString();

        // An empty value means nothing is stored for this set yet, so a new list of this element's
        // reasons is written. For example, reasons {2,4} for element A give [A:2, A:4].
        if(TextUtils.isEmpty(rejectJson)){//----- 首次驳回
            List<RejectEntity>rejectEntities=new ArrayList<>();
            for (int rejectReasonId : selectedRejectReasons) {
                rejectEntities.add(new RejectEntity(rejectReasonId,elementName));
            }
            SPUtils.setParam(this,"reject_" + setId,new Gson().toJson(rejectEntities));
        }else{//---非首次驳回
            List<RejectEntity> rejectEntities = new Gson().fromJson(rejectJson, new TypeToken<List<RejectEntity>>() {}.getType());
            // 缓存中可能存有 "null"
            if (rejectEntities == null) {
                rejectEntities = new ArrayList<>();
            }

            // This element's earlier entries are removed before the new ones are added, so a
            // second reject replaces the first instead of adding to it. For example, stored [A:1,
            // B:3] with reasons {2} for A becomes [B:3, A:2].
            removeExistingRejects(rejectEntities);

            for (int rejectReasonId : selectedRejectReasons) {
                rejectEntities.add(new RejectEntity(rejectReasonId,elementName));
            }
            SPUtils.setParam(this,"reject_" + setId,new Gson().toJson(rejectEntities));

        }
        // "1" marks the element rejected. TaskAlbumDetailActivity counts any state other than "0"
        // as reviewed, so rejected elements do not block submitting the album.
        SPUtils.setParam(this,"state_"+elementId,"1");

        ToastUtil.show("已记录");
        MyApplication.getInstance().finishElementReviewActivities();
        finish();
    }

    private void removeExistingRejects(List<RejectEntity> rejectEntities){
        // Null or empty input is left as it is. Otherwise every entry whose name equals this
        // screen's elementName is removed through the iterator, since removing from the list
        // inside a for-each loop would throw ConcurrentModificationException.
        if(rejectEntities!=null&&!rejectEntities.isEmpty()){
            Iterator<RejectEntity> iterator = rejectEntities.iterator();
            while (iterator.hasNext()) {
                RejectEntity rejectEntity = iterator.next();
                if (rejectEntity.getElementName().equals(elementName)) {
                    iterator.remove();
                }
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://失败
                    if (msg.obj != null) {
                        String failure = msg.obj.toString();
                        LogUtil.i("failure=" + failure);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
