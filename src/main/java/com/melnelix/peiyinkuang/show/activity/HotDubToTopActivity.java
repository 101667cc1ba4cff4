/*
 * Builds the page for pinning a hot work to the top. It reads the dub id and list position from
 * the intent, binds the video, author and action views, and sizes the video container from the
 * screen width. The pin and play buttons are routed to onClick. A Handler turns message 0 into a
 * network-error toast.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.rc_relativeLayout.RCRelativeLayout;

/**
 * 热门作品置顶页面.
 */
public class HotDubToTopActivity extends BaseWhiteStatusActivity implements View.OnClickListener{

    /**
     * From the "dubId" extra; null when the extra is absent.
     */
    private String dubId;
    /**
     * From the "position" extra; -1 when the extra is absent.
     */
    private int position;

    private NiceVideoPlayer videoPlayer;
    private TextView videoName;
    private ImageView videoCover;
    private ImageView playButton;
    private FrameLayout coverContainer;

    private CircleImageView headPic;
    private ImageView levelIcon;
    private FrameLayout headContainer;
    private TextView userName;
    private TextView userSign;
    private RCRelativeLayout videoContainer;

    private TextView topButton;
    private TextView tipsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_dub_to_top);

        readIntent();

        initViews();
        bindListeners();
    }

    private void initViews() {
        videoPlayer = findViewById(R.id.nice_video_player);
        videoName = findViewById(R.id.tv_video_name);
        videoCover = findViewById(R.id.iv_video_cover);
        playButton = findViewById(R.id.iv_play_video);
        coverContainer = findViewById(R.id.fl_video_cover);
        videoContainer = findViewById(R.id.rl_video_p);

        headPic = findViewById(R.id.iv_head_pic);
        levelIcon = findViewById(R.id.iv_level);
        headContainer = findViewById(R.id.fl_head);
        userName = findViewById(R.id.tv_user_name);
        userSign = findViewById(R.id.tv_user_sign);

        topButton = findViewById(R.id.tv_top);
        tipsText = findViewById(R.id.tv_tips);

        TextView title = findViewById(R.id.titleTt);
        title.setText("置顶热门作品");

        //重置视频的大小.
        double screenWidth = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 38.0F);
        // A 1.8:1 box; the cast truncates, so 966 / 1.8 = 536.67 becomes a height of 536.
        int realHeight = (int) (screenWidth / 1.8);
        LayoutUtils.setLayoutHeight(videoContainer, realHeight);
    }

    private void bindListeners() {
        topButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_top:
                //点击置顶按钮.

                break;
            case R.id.iv_play_video:
                break;

        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        dubId = intent.getStringExtra("dubId");
        position = intent.getIntExtra("position", -1);
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it uses the
     * main thread's looper.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Only what == 0 is handled; any other message value is ignored.
                case 0://网络出错.
                    ToastUtil.showToast(R.string.network_error);
                    break;
            }
        }
    };

}
