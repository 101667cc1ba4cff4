/*
 * Shows one dub's comment: the video cover, the commenter, the score, and either a text comment or
 * a playable voice comment. It can also send a points reward. newInstance stores a log id and a
 * JSON response in the arguments, and onCreate reads them back. onCreateView builds the view once
 * and fills it from that JSON through loadCommentInfo. When the video's creator is the current
 * user and no reward has been made, a list of reward amounts appears. Confirming an amount posts a
 * request whose reply comes back through the handler to handleRewardResponse. The fragment
 * implements the player's start and finish callbacks to run or stop the voice icon animation.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.show.adapter.DubCommentRewardIntegralAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearHorizontalSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配音评论后展示页
 */
public class DubCommentAfterFragment extends BaseFragment implements View.OnClickListener, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {

    private static final String ARG_LOG_ID = "logId";
    private static final String ARG_DATA_JSON = "data";

    private String logId;
    private String dataJson;

    private View rootView;
    private RecyclerView rewardRecycler;
    private TextView commentDubButton;
    private SelectableRoundedImageView coverImage;
    private TextView videoNameText;
    private FrameLayout photoContainer;
    private CircleImageView userAvatar;
    private TextView titleText;
    private TextView scoreText;
    private ImageView voicePlayIcon;
    private TextView voiceTimeText;
    private FrameLayout voiceContainer;
    private TextView commentText;
    private LinearLayout rewardLayout;
    private TextView deignCountText;
    private String filePath;
    private String videoName;
    private MusicPlayerUtil musicPlayer;
    private String commentFilePath;
    private DubCommentRewardIntegralAdapter rewardAdapter;
    private String sentIntegral;
    /**
     * what 0 reports a network error. what 1 carries the reward reply body, which matches the
     * value 1 passed to sendPostEncode in sendReward.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleRewardResponse(msg.obj.toString());
                    break;
            }
        }
    };

    public DubCommentAfterFragment() {
    }

    /**
     * Both values go into the argument Bundle, so onCreate can read them back on a fresh instance.
     */
    public static DubCommentAfterFragment newInstance(String logId, String data) {
        DubCommentAfterFragment fragment = new DubCommentAfterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOG_ID, logId);
        args.putString(ARG_DATA_JSON, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            logId = getArguments().getString(ARG_LOG_ID);
            dataJson = getArguments().getString(ARG_DATA_JSON);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and its data are built only while rootView is null. A later onCreateView on the
        // same instance returns the cached view without reloading.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_dub_comment_after, container, false);
            initViews();
            setListeners();
            loadCommentInfo();
        }
        return rootView;
    }

    private void initViews() {
        coverImage = rootView.findViewById(R.id.iv_photo);
        videoNameText = rootView.findViewById(R.id.tv_video_name);
        photoContainer = rootView.findViewById(R.id.fl_photo);
        userAvatar = rootView.findViewById(R.id.iv_user_pic);
        titleText = rootView.findViewById(R.id.tv_title);
        scoreText = rootView.findViewById(R.id.tv_score);
        voicePlayIcon = rootView.findViewById(R.id.iv_voice_play);
        voiceTimeText = rootView.findViewById(R.id.tv_voice_time);
        voiceContainer = rootView.findViewById(R.id.fl_voice);
        commentText = rootView.findViewById(R.id.tv_comment_text);
        rewardRecycler = rootView.findViewById(R.id.rcv_integral);
        commentDubButton = rootView.findViewById(R.id.tv_comment_dub);
        rewardLayout = rootView.findViewById(R.id.ll_reward);
        deignCountText = rootView.findViewById(R.id.tv_deign_count);
        // The cover area is the screen width minus 38dp, divided by 1.8. For example, on a 1080 px
        // screen where 38dp is 114 px, (1080 - 114) / 1.8 = 536.67, which the int cast turns into
        // 536.
        double pictureHeight = 1d * (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(getContext(), 38)) / 1.8;
        LayoutUtils.setLayoutHeight(photoContainer, (int) pictureHeight);
    }

    private void setListeners() {
        photoContainer.setOnClickListener(this);
        commentDubButton.setOnClickListener(this);
    }

    private void loadCommentInfo() {
        // Nothing is filled in unless the passed JSON's status equals SUCCESS_STATUS.
        ApiParams params = new ApiParams(dataJson);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String coverPath = (String) params.getValue("coverPath", "");
            String commentUserHeadPicture = (String) params.getValue("commentUserHeadPicture", "");
            String commentUserName = (String) params.getValue("commentUserName", "");
            videoName = (String) params.getValue("videoName", "");
            filePath = (String) params.getValue("filePath", "");
            commentFilePath = (String) params.getValue("commentFilePath", "");
            String score = (String) params.getValue("score", "");
            String createId = (String) params.getValue("createId", "");
            // This reads the same "commentFilePath" key as commentFilePath above. The
            // text-or-voice choice below therefore depends on whether a comment file path is
            // present.
            String commentFileVideoPic = (String) params.getValue("commentFilePath", "");
            String deignCount = (String) params.getValue("deignCount", "");
            // The value must come back as a Long, or the cast fails. It defaults to 1000 when
            // absent.
            long commentFileLength = (Long) params.getValue("commentFileLength", 1000L);

            titleText.setText(commentUserName);
            videoNameText.setText(videoName);
            scoreText.setText(score);
            // The division is long division, so seconds are cut down before Math.round runs. For
            // example, 2500 becomes 2 and 999 becomes 0.
            int timeSecond = Math.round(commentFileLength / 1000L);
            voiceTimeText.setText(timeSecond + "″");
            voiceTimeText.setVisibility(View.VISIBLE);

            GlobalUtil.imageLoad(coverImage, "https://media.app.example" + coverPath);
            GlobalUtil.imageLoadRoundPic(userAvatar, "https://media.app.example" + commentUserHeadPicture);

            // With no comment file, the text comment is shown and the voice box is hidden.
            // Otherwise the voice box is shown and made clickable.
            if (TextUtils.isEmpty(commentFileVideoPic)) {
                String commentContent = (String) params.getValue("commentText", "");
                commentText.setVisibility(View.VISIBLE);
                commentText.setText(commentContent);
                voiceContainer.setVisibility(View.GONE);
            } else {
                commentText.setVisibility(View.GONE);
                voiceContainer.setVisibility(View.VISIBLE);
                voiceContainer.setOnClickListener(this);
            }

            boolean isCurrentUserVideo = createId.equals(SettingUtil.getUserId());
            // The reward picker appears only when the current user created the video and no reward
            // count has been recorded yet.
            if (isCurrentUserVideo && TextUtils.isEmpty(deignCount)) {
                setupRewardList();
                rewardLayout.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(deignCount)) {
                if (isCurrentUserVideo) {
                    // The creator sees how much they gave, and anyone else sees how much was
                    // received, from the same deignCount value.
                    deignCountText.setText(String.format("您已打赏%s积分", deignCount));
                } else {
                    deignCountText.setText(String.format("已获得%s积分打赏", deignCount));
                }
                deignCountText.setVisibility(View.VISIBLE);
            } else {
                deignCountText.setVisibility(View.GONE);
            }

        }
    }


    private void setupRewardList() {
        // Each string in the resource array becomes a map holding it under "count", one map per
        // amount.
        String[] rewardIntegrals = getResources().getStringArray(R.array.reward_integral_select);
        List<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> map;
        for (String rewardIntegral : rewardIntegrals) {
            map = new HashMap<>();
            map.put("count", rewardIntegral);
            dataList.add(map);
        }
        // The adapter and the RecyclerView setup are created only once. A later call only swaps
        // the data, which avoids stacking another spacing decoration.
        if (rewardAdapter == null) {
            rewardAdapter = new DubCommentRewardIntegralAdapter(getContext(), dataList);
            rewardRecycler.setHasFixedSize(true);
            rewardRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            rewardRecycler.addItemDecoration(new LinearHorizontalSpacingItemDecoration(DensityUtil.dip2px(getContext(), 14), true));
            rewardRecycler.setAdapter(rewardAdapter);
        } else {
            rewardAdapter.setmData(dataList);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_photo: {
                VideoPreviewView videoPreviewView = new VideoPreviewView(getContext(), filePath, videoName);
                videoPreviewView.setBtnViewVisibility(View.GONE);
                videoPreviewView.initPlayView();
                videoPreviewView.startPreview(view);
            }
            break;
            case R.id.fl_voice: {
                // With no comment file path, tapping the voice box does nothing.
                if (TextUtils.isEmpty(commentFilePath)) {
                    return;
                }
                // The player is fetched lazily on the first voice tap, and this fragment registers
                // for its start and finish callbacks.
                if (null == musicPlayer) {
                    musicPlayer = MusicPlayerUtil.getInstance();
                    musicPlayer.setOnPlayStartListener(this);
                    musicPlayer.setOnPlayFinishListener(this);
                }
                // A tap toggles playback. A playing clip is stopped and the icon reset here.
                // Otherwise the comment file is loaded, and the animation starts in playStart.
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                    ((AnimationDrawable) voicePlayIcon.getBackground()).stop();
                    voicePlayIcon.setImageResource(R.mipmap.icon_dynamic_voice);
                } else {
                    musicPlayer.initMediaPlayer("https://media.app.example" + commentFilePath, 0, false);
                }
            }
            break;
            case R.id.tv_comment_dub: {
                // rewardAdapter exists only after setupRewardList has run, so the button has no
                // effect when no reward list was shown.
                if (null == rewardAdapter) {
                    return;
                }
                // The amount is captured before the dialog opens, so the confirmed value is the
                // one shown in the prompt.
                final String integralStr = rewardAdapter.getSelectedCount();
                GeneralUtils.showToastDialog(getContext(), "", "确定打赏" + integralStr + "积分？", "取消", "确定", (dialogInterface, i) -> {
                    onRewardConfirmed(integralStr, dialogInterface, i);
                });
            }
            break;
        }
    }

    private void onRewardConfirmed(String integralStr, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        sendReward(integralStr);
    }

    private void sendReward(String integral) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("logId", logId);
            params.put("count", integral);
            // Stored before the request is sent, so handleRewardResponse can show the amount
            // without parsing it from the reply.
            sentIntegral = integral;
            ToastUtil.showToast("正在处理，请稍等...");
            // The reply is posted to handler with what 1 and tagged with this fragment's current
            // tag.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/vshowRim/dubIntiveCommentDeign", handler, 1, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRewardResponse(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("打赏成功");
            // On success the picker is hidden, and the same text the creator sees for an earlier
            // reward is shown.
            rewardLayout.setVisibility(View.GONE);
            // The confirmation text shows the count that was sent with the request.
            deignCountText.setText(String.format("您已打赏%s积分", sentIntegral));
            deignCountText.setVisibility(View.VISIBLE);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            //校验token失败
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getContext());
            // A token failure opens the login popup, anchored on the reward layout.
            loginPopupWindow.show(rewardLayout);
        } else if (ApiParams.INSUFFICIENT_INTEGRAL_STATUS.equals(params.getStatus())) {
            //积分不足
            GeneralUtils.showToastDialog(getContext(), "", params.getMessage(), "取消", "获取积分", (dialogInterface, i) -> {
                openIntegralPage(dialogInterface, i);
            });
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void openIntegralPage(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        MyIntegralActivity.start(getContext());
    }

    @Override
    public void playStart(int position) {
        // The foreground image is cleared so the animated background shows through. The background
        // must be an AnimationDrawable for the cast to work.
        voicePlayIcon.setImageDrawable(null);
        ((AnimationDrawable) voicePlayIcon.getBackground()).start();
    }

    @Override
    public void playFinish(int position) {
        ((AnimationDrawable) voicePlayIcon.getBackground()).stop();
        voicePlayIcon.setImageResource(R.mipmap.icon_dynamic_voice);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing on stop keeps the voice comment from playing while the fragment is not visible.
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping on destroy ends playback started from this page. It does not clear the
        // listeners registered with the player.
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }
}
