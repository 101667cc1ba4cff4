/*
 * Plays one video from a path passed in the launching intent, in one of two modes picked by
 * whether the intent carries a "setName" extra. start opens plain mode, where the player goes
 * straight to full screen. startWithSet opens set mode, which adds explode window transitions,
 * shows a panel with the set name and description, uses the normal preview controller and lets
 * Back leave full screen or the tiny window first. The player is released in onStop and again,
 * with no effect, in onDestroy.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;

public class VideoPreviewActivity extends AppCompatActivity implements View.OnClickListener{
    private NiceVideoPlayer player;
    private String videoUrl;
    private String videoName;
    /**
     * True when the launch intent has a "setName" key, even if its value is null; every mode
     * choice in this class reads it.
     */
    private boolean hasSetName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because the transition check below and initView both read hasSetName.
        initData();
        if (hasSetName && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        hideSystemUi();
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_video_preview);
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("videoUrl");
        videoName = intent.getStringExtra("videoName");
        // Only the presence of the key is checked here; the set name and description are read
        // later in initView.
        hasSetName = intent.hasExtra("setName");
    }

    /**
     * 跳转
     */
    public static void start(Context context, String videoUrl,String videoName){
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videoUrl",videoUrl);
        intent.putExtra("videoName",videoName);
        context.startActivity(intent);
    }

    /**
     * Having the setName extra switches on set mode, and desc is shown under the set name.
     */
    public static void startWithSet(Context context, String videoUrl,String videoName, String setName, String desc){
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videoUrl",videoUrl);
        intent.putExtra("videoName",videoName);
        intent.putExtra("setName",setName);
        intent.putExtra("desc",desc);
        context.startActivity(intent);
    }

    private void initView() {
        player = (NiceVideoPlayer) findViewById(R.id.nice_video_player);
        TextView tvVideoName = findViewById(R.id.tv_video_name);
        TextView tvDec =  findViewById(R.id.tv_dec);
        ImageView closeButton = findViewById(R.id.iv_close);
        // In set mode the panel with the set name and description becomes visible; in plain mode
        // these text views stay as the layout defines them.
        if (hasSetName){
            findViewById(R.id.ll_parent).setVisibility(View.VISIBLE);
            String setName = getIntent().getStringExtra("setName");
            String desc = getIntent().getStringExtra("desc");
            tvVideoName.setText(setName);
            tvDec.setText(desc);
        }
        //播放类型
        player.setPlayerType(NiceVideoPlayer.TYPE_IJK);


        // The intent's videoUrl is a path appended to a fixed base address, so a null path would
        // be appended as the text "null".
        player.setUp("https://media.example"+videoUrl, null);
        TxVideoPlayerController controller = new TxVideoPlayerController(this);
        //标题
        controller.setTitle(videoName);

        // Set mode uses the controller's normal preview layout, and plain mode its video preview
        // layout.
        if (hasSetName){
            controller.setNormalVideoPreView();
        }else {
            controller.setVideoPreView();
        }
        controller.setClickListener(new TxVideoPlayerController.OnPlayerListener() {
            @Override
            public void downLoad() {

            }

            @Override
            public void share() {

            }

            @Override
            public void recommend() {

            }

            @Override
            public void backActivity() {
                // Only set mode sets explode transitions, so only set mode finishes after the
                // transition here.
                if (hasSetName && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    finishAfterTransition();
                }else {
                    finish();
                }
            }
        });
        player.setController(controller);
        //自动播放
        player.start();
        // Playback starts at once; plain mode also switches to full screen, while set mode stays
        // inline.
        if (!hasSetName){
            player.enterFullScreen();
        }
        closeButton.setOnClickListener(this);
    }


    /**
     * Nulling the field after release makes the second call, from onDestroy after onStop, do
     * nothing, and makes onBackPressed skip its player checks.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * API 17 and 18 hide both bars without immersive mode. API 19 and later get immersive sticky so the
     * bars stay hidden after a swipe. API 16 and below are left unchanged.
     */
    protected void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Hide both the navigation bar and the status bar
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            // Unlike the controller's back callback, the close button uses the transition finish
            // on Lollipop and later in both modes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only set mode consumes Back: if the player leaves full screen or the tiny window, the
        // activity stays open. Otherwise, and always in plain mode, Back finishes as usual.
        if (hasSetName) {
            if (player != null) {
                if (player.isFullScreen()) {
                    if (player.exitFullScreen()) {
                        return;
                    }
                }
                if (player.isTinyWindow()) {
                    if (player.exitTinyWindow()) {
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }
}
