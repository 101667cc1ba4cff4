/*
 * Shows one piece of music on a pager page, either the track the play service currently holds or a
 * server recommendation, with a rotating cover, listen count, description and a blurred
 * background. The first time the page becomes visible, loadPlayState picks a musicId and
 * loadMusicData sends a request; HttpUtil delivers the body to uiHandler, and parseMusicResponse
 * fills musicDetail before refreshDetailView draws it. The background comes from the image cache
 * or is downloaded on a pool thread and posted back to uiHandler. The play button sends intents to
 * MusicPlayService, and EventBus events from the service and the pager keep the button text and
 * rotation in step. musicId, musicDetail, isVisibleToUser, isAnimating and rotateAnimator are
 * shared by all of these paths.
 */
package com.melnelix.peiyinkuang.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.FragmentShowEvent;
import com.melnelix.peiyinkuang.base.event.MusicEvent;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.music.model.MusicDetail;
import com.melnelix.peiyinkuang.music.model.MusicInfo;
import com.melnelix.peiyinkuang.music.service.MusicPlayService;
import com.melnelix.peiyinkuang.utils.BitmapUtil;
import com.melnelix.peiyinkuang.utils.BlurImageUtil;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicFragment extends ViewPagerFragment implements View.OnClickListener {

    private SelectableRoundedImageView coverImage;
    private TextView listenCountView;
    private TextView instructView;
    private TextView playButton;
    private TextView moreButton;
    private AppCompatImageView bgImageView;
    private Animator rotateAnimator;
    /**
     * The last rotation state asked of controlRotation, set even when the page is hidden and
     * nothing actually spins; stopRotation clears it, and onPause and the pager callback read it
     * before pausing.
     */
    private boolean isAnimating;
    /**
     * Gates creating or resuming the animator: it is set by the pager callback and
     * FragmentShowEvent, and cleared in onPause.
     */
    private boolean isVisibleToUser;
    /**
     * Makes loadPlayState run only on the first visible callback, so data loads lazily once rather
     * than on every swipe back.
     */
    private boolean firstVisible = true;
    private MusicDetail musicDetail;
    /**
     * An empty id selects the recommendation request; it is filled from the service state, from a
     * response, or from an INIT_PLAY event.
     */
    private String musicId = "";

    /**
     * Requests pass what 1, so a message with what 1 carries the response body in obj, and 0
     * reports a network failure; the handler runs on the looper of the thread that creates the
     * fragment.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    parseMusicResponse(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime, even while its page is off screen, and
        // unregistered only in onDestroy; both subscribers run on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so the layout is inflated and the listeners bound only
        // once even when the pager asks for the view again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_music_layout, null, false);
            initViews(rootView);
            bindListeners();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        // The spacer's height is the status bar height plus 93dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusHeight = DensityUtil.getStatusBarHeight(getActivity());
            View stateView = rootView.findViewById(R.id.v_state);
            ViewGroup.LayoutParams layoutParams = stateView.getLayoutParams();
            layoutParams.height = statusHeight + DensityUtil.dip2px(getActivity(), 93);
            stateView.setLayoutParams(layoutParams);
        }

        coverImage = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_cover);
        FrameLayout coverContainer = (FrameLayout) rootView.findViewById(R.id.fl_cover);
        listenCountView = (TextView) rootView.findViewById(R.id.tv_listen_count);
        instructView = (TextView) rootView.findViewById(R.id.tv_music_instruct);
        playButton = (TextView) rootView.findViewById(R.id.tv_play);
        moreButton = (TextView) rootView.findViewById(R.id.tv_more);
        bgImageView = (AppCompatImageView) rootView.findViewById(R.id.iv_music_bg);

        //歌曲封面和文案设置长度
        int displayWidth = DensityUtil.getDisplayWidth(getContext());
        // Cover box and both buttons share half the screen width; on a 1080px-wide screen the
        // cover is 540x540px and each button is 540px wide.
        int rcWidth = displayWidth/2;
        LayoutUtils.setLayoutParams(coverContainer, rcWidth, rcWidth);
        LayoutUtils.setLayoutWidth(playButton, rcWidth);
        LayoutUtils.setLayoutWidth(moreButton, rcWidth);
    }

    private void bindListeners() {
        playButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    //加载上次播放音乐信息，或者推荐音乐信息
    private void loadPlayState() {
        // Only a playing or paused service lends its current id; in any other state musicId keeps
        // its value, which is empty on the first load and so leads to a recommendation.
        String playState = MusicPlayService.getPlayState();
        //正在播放，暂停中，初始化
        if ("states_play".equals(playState)) {
            musicId = MusicPlayService.getCurrentMusicId();
            loadMusicData();
            // Called before the data returns; this can already build the animator because the
            // first visible callback sets isVisibleToUser just before loadPlayState.
            setPlayingState(true);
        } else if ("states_pause".equals(playState)) {
            musicId = MusicPlayService.getCurrentMusicId();
            loadMusicData();
            setPlayingState(false);
        } else {
            loadMusicData();
        }
        //封面图片单独更新
        String coverUrl = MusicPlayService.getCurrentCoverPath();
        if (!TextUtils.isEmpty(coverUrl)) {
            GlobalUtil.imageLoad(coverImage, coverUrl);
        }
    }

    //设置当前音乐播放状态
    private void setPlayingState(boolean playing) {
        if (playing) {
            playButton.setText("暂停播放");
            controlRotation(rotateAnimator, true);
        } else {
            playButton.setText("播放该曲目");
            controlRotation(rotateAnimator, false);
        }
    }

    /**
     * With an animator, playing resumes it only when the page is visible, while stopping pauses it
     * only if running; before KitKat, start and cancel stand in for resume and pause. Without an
     * animator, one is built only for a visible play request, and a stop request does nothing.
     */
    private void controlRotation(Animator animator, boolean isPlaying) {
        if (null != animator) {
            if (isPlaying) {
                if (isVisibleToUser) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        animator.resume();
                    } else {
                        animator.start();
                    }
                }
            } else {
                if (animator.isRunning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        animator.pause();
                    } else {
                        animator.cancel();
                    }
                }
            }
            // Recorded even when a hidden page skipped the resume, so later pause calls still run
            // and pause only what is actually running.
            isAnimating = isPlaying;
        } else if (isPlaying) {
            // 首次播放且可见时才创建旋转动画
            if (isVisibleToUser) {
                rotateAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_fm_cd_rotate);
                rotateAnimator.setInterpolator(new LinearInterpolator());
                rotateAnimator.setTarget(coverImage);
                rotateAnimator.start();
                LogUtil.i("开始播放");
                isAnimating = true;
            }
        }
    }

    /**
     * Drops the animator entirely, so the next play request builds a fresh one instead of resuming
     * the old rotation.
     */
    private void stopRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.end();
            rotateAnimator.cancel();
            rotateAnimator = null;
            coverImage.clearAnimation();
        }
        isAnimating = false;
    }

    //请求音乐信息
    private void loadMusicData() {
        if (TextUtils.isEmpty(musicId)) {
            requestRecommendMusic();
        } else {
            requestMusicById();
        }
    }

    //请求服务器推荐音乐
    private void requestRecommendMusic() {
        try {
            ApiParams apiParams = new ApiParams();
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                apiParams.put("token", token);
            }
            apiParams.putInt("pageno", 1);
            apiParams.putInt("pagerows", 1);
            apiParams.put("sort", "1");
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.music-app.example/api/app/music/index",
                    uiHandler, 1, true, getCurrTag());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //请求历史播放音乐
    private void requestMusicById() {
        try {
            ApiParams apiParams = new ApiParams();
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                apiParams.put("token", token);
            }
            apiParams.putInt("pageno", 1);
            apiParams.putInt("pagerows", 1);
            apiParams.put("sort", "1");
            // Same request shape as the recommendation, plus the id being looked up.
            apiParams.put("musicId", musicId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.music-app.example/api/app/music/selectMusicById",
                    uiHandler, 1, true, getCurrTag());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //音乐信息解析
    private void parseMusicResponse(String response) {
        // On success, missing fields fall back to 0 or an empty string, and musicId keeps its
        // previous value when the response lacks one; any other status only shows a toast.
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            int listenCount = apiParams.get("readCount") == null ? 0 : (Integer) apiParams.get("readCount");
            String coverUrl = apiParams.get("coverPath") == null ? "" : apiParams.get("coverPath").toString();
            String musicPath = apiParams.get("musicPath") == null ? "" : apiParams.get("musicPath").toString();
            String desc = apiParams.get("musicDesc") == null ? "" : apiParams.get("musicDesc").toString();
            String title = apiParams.get("musicName") == null ? "" : apiParams.get("musicName").toString();
            musicId = apiParams.get("musicId") == null ? musicId : apiParams.get("musicId").toString();
            // Built once and then updated in place, so the same object backs every refresh and
            // playMusic.
            if (musicDetail == null) {
                musicDetail = new MusicDetail(listenCount, coverUrl, musicPath, desc, title, musicId);
            } else {
                musicDetail.update(listenCount, coverUrl, musicPath, desc, title, musicId);
            }
            refreshDetailView();
        } else {
            ToastUtil.showToast(R.string.data_load_error);
        }
    }

    //页面刷新
    private void refreshDetailView() {
        // Skipped when the fragment has no activity or no data has been parsed yet.
        if (null != getActivity() && null != musicDetail) {
            // Server paths are relative and get the media host prefixed; an empty path shows the
            // built-in rotary icon instead.
            if (!TextUtils.isEmpty(musicDetail.getCoverPath())) {
                String coverPath = musicDetail.getCoverPath();
                StringBuilder sb = new StringBuilder();
                sb.append("https://media.music-app.example").append(coverPath);
                GlobalUtil.imageLoad(coverImage, sb.toString());
            } else {
                coverImage.setImageResource(R.mipmap.icon_music_rotary);
            }
            instructView.setText(musicDetail.getMusicDesc());
            listenCountView.setText(TextUtil.intFormatFloat(musicDetail.getReadCount()));
            // The blurred background is cached under the detail's cache key, and a cached bitmap
            // goes through fastBlur with the same arguments as a downloaded one. On a miss the
            // download runs on downloadPool so the main thread is not blocked.
            Bitmap bitmap = CacheUtils.getInstance("image").getBitmap(musicDetail.getCacheKey());
            if (null != bitmap) {
                bitmap = BlurImageUtil.fastBlur(bitmap, 0.5f, 25, true);
                bgImageView.setImageBitmap(bitmap);
            } else {
                ThreadManager.downloadPool.execute(() -> loadBackgroundBitmap());
            }
        }
    }

    //背景图片加载
    private void loadBackgroundBitmap() {
        // Runs on a pool thread and only downloads; the result is posted back to uiHandler because
        // views may be touched only on that thread.
        String coverPath = musicDetail.getCoverPath();
        StringBuilder sb = new StringBuilder();
        sb.append("https://media.music-app.example").append(coverPath);
        Bitmap bgBitmap = BitmapUtil.getHttpBitmap(sb.toString());
        if (null != uiHandler) {
            uiHandler.post(() -> setBlurBackground(bgBitmap));
        }
    }

    //设置背景图片
    private void setBlurBackground(Bitmap bgBitmap) {
        // The download can end after the fragment has left its activity.
        if (null == getActivity()) return;
        // A failed download, which leaves the bitmap null, shows the default background.
        if (null == bgBitmap) {
            bgImageView.setImageResource(R.mipmap.bg_fm);
        } else {
            int samples = 25;
            bgBitmap = BlurImageUtil.fastBlur(bgBitmap, 0.5f, samples, true);
            if (null != bgBitmap) {
                // Stored so the next refresh for this music reads the cache instead of downloading
                // again.
                CacheUtils.getInstance("image").put(musicDetail.getCacheKey(), bgBitmap, 259200000);
            }
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bgBitmap);
            bgImageView.setImageDrawable(drawable);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Play toggles or starts playback through the service; More opens the music main screen.
        switch (view.getId()) {
            case R.id.tv_play:
                playMusic();
                break;
            case R.id.tv_more:
                startActivity(MusicMainActivity.createIntent(getActivity()));
                break;
        }
    }

    //音乐播放
    private void playMusic() {
        if (getContext() == null) {
            return;
        }
        //发送广播停止电台
        MyApplication.getInstance().sendFmStopBroadcast(getContext());
        if (null == musicDetail) {
            return;
        }
        Intent intent = new Intent(getActivity(), MusicPlayService.class);
        //播放音频与当前服务器获取的音频是否一致
        if (MusicPlayService.getCurrentMusicId().equals(musicId)) {
            //根据播放器状态切换播放或暂停
            String playState = MusicPlayService.getPlayState();
            if ("states_pause".equals(playState)) {
                intent.setAction("MusicPlayService.PLAY");
            } else if ("states_play".equals(playState)) {
                intent.setAction("MusicPlayService.PAUSE");
            } else {
                StringBuilder coverUrl = new StringBuilder();
                coverUrl.append("https://media.music-app.example").append(musicDetail.getCoverPath());
                StringBuilder musicUrl = new StringBuilder();
                musicUrl.append("https://media.music-app.example").append(musicDetail.getMusicPath());
                intent.putExtra("MusicInfo", new MusicInfo(musicId,
                        musicDetail.getMusicName(), coverUrl.toString(), musicUrl.toString(), -1));
                intent.setAction("MusicPlayService.INIT_PLAY");
            }
        } else {
            StringBuilder coverUrl = new StringBuilder();
            coverUrl.append("https://media.music-app.example").append(musicDetail.getCoverPath());
            StringBuilder musicUrl = new StringBuilder();
            musicUrl.append("https://media.music-app.example").append(musicDetail.getMusicPath());
            intent.putExtra("MusicInfo", new MusicInfo(musicId,
                    musicDetail.getMusicName(), coverUrl.toString(), musicUrl.toString(), -1));
            intent.setAction("MusicPlayService.INIT_PLAY");
        }
        //启动服务
        GeneralUtils.startService(getActivity(), intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicPlayEvent(MusicEvent event) {
        String action = event.getAction();
        LogUtil.i("action:" + action);
        // PLAY and PAUSE change this page only when the service's track is the one shown, so music
        // started elsewhere does not flip this button.
        if ("MusicPlayService.PLAY".equals(action)) {
            //区分正在播放音频是当前推荐还是个人选择
            if (MusicPlayService.getCurrentMusicId().equals(musicId)) {
                setPlayingState(true);
            }
        } else if ("MusicPlayService.INIT_PLAY".equals(action)) {
            // INIT_PLAY always shows the playing state; when another screen started a different
            // track, the page adopts that id and reloads its details.
            setPlayingState(true);
            if (!MusicPlayService.getCurrentMusicId().equals(musicId)) {
                musicId = MusicPlayService.getCurrentMusicId();
                requestMusicById();
            }
        } else if ("MusicPlayService.PAUSE".equals(action)) {
            if (MusicPlayService.getCurrentMusicId().equals(musicId)) {
                setPlayingState(false);
            }
        } else if ("MusicPlayService.STOP".equals(action)) {
            String playingId = MusicPlayService.getCurrentMusicId();
            // The animator is dropped first, so the setPlayingState(false) that follows has no
            // animator and only resets the button text.
            stopRotation();
            if (playingId.equals(musicId)) {
                setPlayingState(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentShowEvent(FragmentShowEvent event) {
        // Shows the playing state only when the service is playing and the page is visible; every
        // other case sets the play label and pauses any rotation.
        isVisibleToUser = event.isVisible();
        if ("states_play".equals(MusicPlayService.getPlayState()) && event.isVisible()) {
            setPlayingState(event.isVisible());
        } else {
            setPlayingState(false);
        }
    }

    // ViewPager + Fragment懒加载的方式
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // isVisibleToUser is set before loadPlayState because controlRotation checks it when it
        // builds the animator.
        if (firstVisible && isVisible) {
            isVisibleToUser = true;
            loadPlayState();
            firstVisible = false;
        } else {
            isVisibleToUser = isVisible;
            if (isVisible) {
                // Returning to the page resumes rotation only while the service is actually
                // playing.
                if ("states_play".equals(MusicPlayService.getPlayState())) {
                    controlRotation(rotateAnimator, true);
                }
            } else {
                //当前滑动的界面不允许有动画在旋转
                if (isAnimating) {
                    controlRotation(rotateAnimator, false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the rotation and clearing visibility keeps play events that arrive while paused
        // from starting a rotation.
        if (isAnimating) {
            controlRotation(rotateAnimator, false);
        }
        isVisibleToUser = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The rotation is stopped after unregistering, so no later event can rebuild the animator.
        EventBus.getDefault().unregister(this);
        stopRotation();
    }
}
