package com.melnelix.peiyinkuang.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnelix.peiyinkuang.elective.db.DownloadDbHelper;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

import java.io.File;

/**
 * Full-screen player for one video. NETWORK_VIDEO addresses that are only a path are taken from
 * the video host (GlobalUtil.VIDEO_TITLE); LOCAL_VIDEO is a file. A key frame above 0 (seconds)
 * ends the playable part there (preview); -1 plays all.
 */
public class MediaPlayerActivity extends BaseBlackStatusActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_KEY_FRAME = "keyFrame";

    private VideoView videoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int keyFrameMs = -1;
    private int resumePosition;
    private boolean completed;

    public static Intent createIntent(Context context, String url, String type, int keyFrame) {
        return createIntentWithName(context, url, type, null, keyFrame);
    }

    public static Intent createIntentWithName(Context context, String url, String type, String name, int keyFrame) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_KEY_FRAME, keyFrame);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private final Runnable keyFrameCheck = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && keyFrameMs > 0) {
                if (videoView.getCurrentPosition() >= keyFrameMs) {
                    videoView.pause();
                    videoView.seekTo(keyFrameMs);
                }
                handler.postDelayed(this, 300);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (!TextUtils.isEmpty(name)) {
            TextView title = new TextView(this);
            title.setText(name);
            title.setTextColor(Color.WHITE);
            title.setTextSize(16);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad);
            root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        setContentView(root);

        int keyFrame = getIntent().getIntExtra(EXTRA_KEY_FRAME, -1);
        keyFrameMs = keyFrame > 0 ? keyFrame * 1000 : -1;
        String url = getIntent().getStringExtra(EXTRA_URL);
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(mp -> videoView.start());
        videoView.setOnCompletionListener(mp -> {
            completed = true;
            finish();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            finish();
            return true;
        });
        if (GlobalUtil.LOCAL_VIDEO.equals(type) || new File(url).isFile()) {
            videoView.setVideoURI(Uri.fromFile(new File(url)));
        } else {
            String address = url.startsWith("http") ? url : GlobalUtil.VIDEO_TITLE + url;
            videoView.setVideoURI(Uri.parse(OkHttpUtils.resolveUrl(address)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication application = MyApplication.getInstance();
        if (application != null) {
            application.sendStopPlayBroadcasts(this);
        }
        if (videoView != null && resumePosition > 0) {
            videoView.seekTo(resumePosition);
            videoView.start();
        }
        handler.post(keyFrameCheck);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(keyFrameCheck);
        if (videoView != null) {
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            // a downloaded (local) video keeps how far it was watched: FinishDownloadActivity lists it
            int duration = videoView.getDuration();
            if (GlobalUtil.LOCAL_VIDEO.equals(getIntent().getStringExtra(EXTRA_TYPE)) && duration > 0) {
                DownloadDbHelper.getInstance(this).save(getIntent().getStringExtra(EXTRA_URL),
                        getIntent().getStringExtra(EXTRA_NAME), completed ? duration : resumePosition, duration);
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
