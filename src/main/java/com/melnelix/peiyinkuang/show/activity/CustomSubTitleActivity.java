/*
 * Lets the user retime and rewrite the subtitle lines of a local video and upload them as a named
 * custom subtitle set. The incoming DubEntity list is copied into editable DubEdtEntity rows shown
 * in a paged RecyclerView. Settling on a row sets the startTime/endTime window, and a 55 ms Timer
 * task keeps the looping player inside that window. Saving asks for a name and posts every row to
 * the server; the shared handler receives the reply on the main thread and dismisses the loading
 * dialog. onDestroy sets the destroyed flag and nulls the player and handler, and either makes the
 * timer task stop the Timer on its next tick.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.xiao.nicevideoplayer.DiySubTitle;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.event.NewDiySubTitleEvent;
import com.melnelix.peiyinkuang.show.adapter.CustomSubEdtRcvAdapter;
import com.melnelix.peiyinkuang.show.model.DubEdtEntity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class CustomSubTitleActivity extends BaseActivity implements View.OnClickListener{

    private NiceVideoPlayer videoPlayer;
    private ImageView backView;
    private TextView oldVideoView;
    private RecyclerView recyclerView;
    private TextView reviewView;
    private TextView saveView;
    private String videoUrl;
    /**
     * Editable copies of the intent's subtitles, in intent order; handed to the adapter and also
     * read by the preview, the upload and the snap handling, all by the same row index.
     */
    private List<DubEdtEntity> edtList;
    private CustomSubEdtRcvAdapter adapter;

    //表示一句字幕的开始和结束时间
    private int startTime;
    /**
     * Playback window in player milliseconds for the selected row; written on the main thread by
     * setRange and read by the timer task on the timer thread.
     */
    private int endTime;
    //计时定时器，用于达到最终时间自动返回第一个时间
    private Timer timer;
    /**
     * Kept so onDestroy can cancel it along with the Timer.
     */
    private TimerTask timerTask;
    private PagerSnapHelper snapHelper;
    private LinearLayoutManager layoutManager;
    private String videoId;
    /**
     * Name typed in the save dialog; sent as subTitleName with the upload.
     */
    private String subTitleName;
    /**
     * 正在上传loading
     */
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Receives HTTP results on the main thread: what 0 shows the network-error toast, what 1 is a
     * video-info reply, what 2 the subtitle upload reply. The loading dialog is dismissed first
     * for every message, whatever its outcome.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoading();
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:    //成功
                    onVideoInfoResult(msg.obj.toString());
                    break;
                case 2:
                    ApiParams params = new ApiParams(msg.obj.toString());
                    // The NewDiySubTitleEvent is posted before finish() so listeners learn of the
                    // new subtitle.
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        ToastUtil.showToast("恭喜您，自定义字幕上传成功!");
                        EventBus.getDefault().post(new NewDiySubTitleEvent());
                        finish();
                    } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())){
                        ToastUtil.showLongToast("登录已过期，请重新登录!");
                    } else {
                        ToastUtil.show(CustomSubTitleActivity.this, params.getMsg());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //已经播放的毫秒数
    private int playedMs = 0;
    /**
     * Set by onDestroy and read by the timer thread, hence volatile; once true, the next tick
     * cancels the Timer.
     */
    private volatile boolean destroyed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        StatusBarUtil.setTranslucentStatus(this, true);
        setContentView(R.layout.activity_custom_sub_title);
        // parseIntent must run before initRecycler and initPlayer, which read edtList and
        // videoUrl; initViews must run before setListeners and initRecycler, which use the found
        // views.
        parseIntent();
        initViews();
        setListeners();
        initRecycler();
        initPlayer();
        startPlayTimer();
        // One second after playback is started, the player's duration is passed to the adapter;
        // onDestroy's removeCallbacksAndMessages drops this runnable if the activity is destroyed
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adapter!=null){
                    adapter.setTotalDuration(videoPlayer.getDuration());
                }
            }
        }, 1000);
    }

    /**
     * Looks up the views and turns off RecyclerView's change animation, so a row rebound through a
     * change notification is redrawn in place rather than cross-faded.
     */
    private void initViews(){
        videoPlayer = findViewById(R.id.nice_video_player);
        backView = findViewById(R.id.iv_back);
        oldVideoView = findViewById(R.id.tv_old_video);
        recyclerView = findViewById(R.id.rcv);
        reviewView = findViewById(R.id.tv_sub_review);
        saveView = findViewById(R.id.tv_sub_save);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private void setListeners(){
        backView.setOnClickListener(this);
        oldVideoView.setOnClickListener(this);
        reviewView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back://返回
                confirmExit();
                break;
            case R.id.tv_old_video://预览原视频
                // Pauses the editing player before opening the overlay preview, so the two players
                // do not play sound at once.
                videoPlayer.pause();
                VideoPreviewView previewView = new VideoPreviewView(this, videoUrl, "");
                previewView.setBottomViewText("关闭预览");
                previewView.setTitle("原视频");
                previewView.setLocal(true);
                previewView.initPlayView();
                previewView.startPreview(recyclerView);
                break;
            case R.id.tv_sub_review://预览字幕效果
                videoPlayer.pause();
                // Builds the preview from the current edited times and text, so what the preview
                // shows is the unsaved edits.
                List<DiySubTitle> previewSubTitles = new ArrayList<>();
                for(DubEdtEntity dubEdtEntity:edtList){
                    previewSubTitles.add(new DiySubTitle(dubEdtEntity.getEdtTimeB(),dubEdtEntity.getEdtTimeE(),dubEdtEntity.getEdtSubTitleContent()));
                }
                VideoPreviewView videoPreviewView = new VideoPreviewView(this, videoUrl, "");
                videoPreviewView.setBottomViewText("关闭预览");
                videoPreviewView.setTitle("预览字幕效果");
                videoPreviewView.setLocal(true);
                videoPreviewView.initPlayView();
                videoPreviewView.startPreview(recyclerView,previewSubTitles);
                break;
            case R.id.tv_sub_save://保存字幕
                videoPlayer.pause();
                showSaveDialog("","保存字幕","保存","取消");
                break;
        }
    }

    /**
     * Sends every row as a map with keys b (edited begin), e (edited end), r (rule id) and c
     * (edited text), plus the user token, current time, videoId and the chosen name; the reply
     * arrives on the handler as what 2.
     */
    private void submitSubTitle(){
        showLoading("正在保存自定义字幕...", false);
        List<Map<String,Object>> subList = new ArrayList<>();
        for(DubEdtEntity dubEdtEntity:edtList){
            Map<String, Object> subMap = new HashMap<>();
            subMap.put("b", dubEdtEntity.getEdtTimeB());
            subMap.put("e", dubEdtEntity.getEdtTimeE());
            subMap.put("r", dubEdtEntity.getRuleId());
            subMap.put("c", dubEdtEntity.getEdtSubTitleContent());
            subList.add(subMap);
        }
        try {
            ApiParams params = new ApiParams();
            params.putList(subList);
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", videoId);
            params.put("subTitleName",subTitleName);
            HttpUtil.sendPostEncode(params.build(), "https://api.app.example/api/app/v1/vshowRim/subTitleSubmit", handler, 2, getRequestTag());
        } catch (Exception e) {
            // A failure while building or sending the request closes the loading dialog here
            // instead of through the handler.
            e.printStackTrace();
            dismissLoading();
        }
    }

    /**
     * Asks for a subtitle name in an EditText inside a non-cancelable two-button dialog; the title
     * is passed empty by the save button.
     */
    private void showSaveDialog(String title, String message, String positiveText, String negativeText){
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        View view = View.inflate(this, R.layout.layout_edt_view_dub, null);
        EditText editText = view.findViewById(R.id.edt_input);
        editText.setHint("请对自定义字幕进行命名");
        editText.setFocusableInTouchMode(true);

        builder.setExtendView(view);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subTitleName = editText.getText().toString();
                // An empty name only shows a toast and does not dismiss the dialog, so the user
                // can type again; a non-empty name closes it, hides the keyboard and starts the
                // upload.
                if(TextUtils.isEmpty(subTitleName)){
                    ToastUtil.showToastCenter("字幕名字不能为空!");
                } else{
                    dialog.dismiss();
                    hideKeyboard(editText);
                    submitSubTitle();
                }
            }
        });
        builder.setIsCancelable(false);
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when the input method is active; HIDE_NOT_ALWAYS leaves it
        // up if it was shown with SHOW_FORCED.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Sets up the adapter with a footer view, a vertical layout and a PagerSnapHelper, so
     * scrolling settles on one row at a time.
     */
    private void initRecycler(){
        adapter = new CustomSubEdtRcvAdapter(this, edtList);
        adapter.setFoot(View.inflate(this, R.layout.layout_custom_sub_bottom, null));
        adapter.setItemClickListener(new OnIntClickListener() {
            @Override
            public void onClick(int position) {
                // Clicking the row that is already selected resets the window to its possibly
                // edited times; clicks on other rows are ignored, since selection only changes by
                // snapping.
                if(position ==currentIndex){
                    setRange(edtList.get(position).getEdtTimeB(),edtList.get(position).getEdtTimeE());
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this,8),false,false));
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // Seeds the window from row 0, matching currentIndex's initial value; this reads
        // edtList.get(0), so the screen needs at least one subtitle.
        setRange(edtList.get(0).getEdtTimeB(),edtList.get(0).getEdtTimeE());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {//STATE_IDLE 停止滚动状态
                    // When scrolling stops, the snapped view's adapter position picks the row;
                    // position itemCount - 1 is reported as the last one, e.g. position 4 when
                    // there are 5 items.
                    View snapView = snapHelper.findSnapView(layoutManager);
                    int position =  layoutManager.getPosition(snapView);
                    onSnapChanged(position,position==layoutManager.getItemCount()-1);
                }
            }
        });
    }

    /**
     * Row whose times form the playback window; starts at 0 to match initRecycler.
     */
    private int currentIndex = 0;
    /**
     * Settling on the last adapter position pauses playback and leaves the window unchanged.
     * Settling on a new row moves the window, seeks to its start and resumes if paused; settling
     * back on the same row only resumes.
     */
    private void onSnapChanged(int position,boolean lastPosition){
        if(lastPosition){
            if(videoPlayer!=null){
                videoPlayer.pause();
            }
        } else{
            if(currentIndex!=position){
                currentIndex = position;
                setRange(edtList.get(position).getEdtTimeB(),edtList.get(currentIndex).getEdtTimeE());
                if(videoPlayer==null) return;
                videoPlayer.seekTo(startTime);
                if(videoPlayer.isPaused()){
                    videoPlayer.restart();
                }
            } else{
                if(videoPlayer!=null && videoPlayer.isPaused()){
                    videoPlayer.restart();
                }
            }
        }
    }

    /**
     * Finishes the activity when videoUrl is empty or names no existing file, so only local files
     * are played. Otherwise plays with the IJK engine in a loop under a pure-mode controller whose
     * back action goes through confirmExit; the other controller actions do nothing.
     */
    private void initPlayer(){
        if(TextUtils.isEmpty(videoUrl)){
            ToastUtil.showToast("原视频资源没找到，无法正常播放，操作终止!");
            finish();
        } else{
            File file = new File(videoUrl);
            if(!file.exists()){
                ToastUtil.showToast("原视频资源没找到，无法正常播放，操作终止!");
                finish();
            } else{
                videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
                videoPlayer.setUp(videoUrl, null);
                videoPlayer.setLoop(true);
                TxVideoPlayerController controller = new TxVideoPlayerController(this);
                controller.setPureMode(true);
                controller.setTitle("");
                controller.setClickListener(new TxVideoPlayerController.OnPlayerListener() {
                    @Override
                    public void backActivity() {
                        confirmExit();
                    }

                    @Override
                    public void downLoad() {

                    }

                    @Override
                    public void share() {

                    }

                    @Override
                    public void recommend() {

                    }
                });
                videoPlayer.setController(controller);
                videoPlayer.start();
            }
        }
    }

    private void setRange(int startTime,int endTime){
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Schedules a task every 55 ms, with no initial delay, that keeps playback inside [startTime,
     * endTime]; an existing Timer is reused.
     */
    private void startPlayTimer(){
        if(timer==null){
            timer = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Fields are copied to locals so that if onDestroy nulls videoPlayer or handler
                // during a tick, the rest of that tick still works on the same references.
                final NiceVideoPlayer player = videoPlayer;
                final Handler mainHandler = handler;
                if(!destroyed && player!=null && mainHandler!=null){
                    if(player.isPlay()){
                        if((player.getCurrentPosition()>endTime) || (player.getCurrentPosition()<startTime)){
                            // Past the end: pause and seek back to the start on the main thread
                            // through the handler, so the line stops at its start instead of
                            // playing on into the next line.
                            if(player.getCurrentPosition()>endTime){
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(videoPlayer!=null){
                                            videoPlayer.pause();
                                            videoPlayer.seekTo(startTime);
                                        }
                                    }
                                });
                                playedMs = 0;
                            } else if(playedMs>=1000){
                                player.seekTo(startTime);
                                playedMs = 0;
                            }
                        }
                        playedMs+=55;
                    }
                } else{
                    // Once the activity is destroyed or the player or handler is gone, the task
                    // stops the whole Timer from the timer thread.
                    timer.cancel();
                }
            }
        };
        timer.schedule(timerTask,0,55);
    }

    /**
     * Handles a what-1 reply: success leaves the screen as it is; an expired login or any other
     * status shows a toast and finishes.
     */
    private void onVideoInfoResult(String jsonResult){
        ApiParams params  = new ApiParams(jsonResult);
        if(ApiParams.SUCCESS_STATUS.equals(params.getStatus())){

        } else{
            if(ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())){
                ToastUtil.showLongToast("登录已过期，请重新登录!");
                finish();
            } else{
                ToastUtil.showToast("配音原视频信息没找到，请稍候重试~");
                finish();
            }
        }
    }
    /**
     * Reads the video path, video id and serialized subtitle list. Each DubEntity is copied into a
     * DubEdtEntity, and then its edit fields are seeded from the original begin time, end time and
     * text. A missing list leaves edtList empty; an exception stops the copy and keeps the rows
     * added so far.
     */
    private void parseIntent(){
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("videoUrl");
        videoId = intent.getStringExtra("videoId");
        List<DubEntity> subList = (List<DubEntity>) intent.getSerializableExtra("subList");
        edtList = new ArrayList<>();
        if(subList!=null){
            try{
                DubEdtEntity dubEdtEntity;
                for(DubEntity dubEntity :subList){
                    dubEdtEntity = GeneralUtils.copyByMethod(dubEntity, DubEntity.class, DubEdtEntity.class);
                    dubEdtEntity.setEdtTimeB(dubEntity.getBeginTime());
                    dubEdtEntity.setEdtTimeE(dubEntity.getEndTime());
                    dubEdtEntity.setEdtSubTitleContent(dubEntity.getSubTitleContent());
                    edtList.add(dubEdtEntity);
                }
            } catch(Exception e){
                LogUtil.e("copyByMethod:"+e.toString());
            }

        }
    }
    /**
     * The list is cast to Serializable for the intent extra, so callers must pass a Serializable
     * List such as ArrayList, or the cast throws.
     */
    public static void start(Context context, List<DubEntity> dubEntityList,String videoId,String videoUrl){
        Intent intent = new Intent(context,CustomSubTitleActivity.class);
        intent.putExtra("subList", (Serializable) dubEntityList);
        intent.putExtra("videoId", videoId);
        intent.putExtra("videoUrl", videoUrl);
        context.startActivity(intent);
    }


    /**
     * Reuses one non-cancelable dialog; the message is updated on every call, but the dark flag is
     * applied only when the dialog is not already showing.
     */
    private void showLoading(String message, boolean dark) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setTitle(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(dark);
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoPlayer != null){
            videoPlayer.release();
            videoPlayer = null;
        }
        destroyed = true;
        if(timer!=null){
            timer.cancel();
        }
        if(timerTask!=null){
            timerTask.cancel();
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Asks before leaving because the edits exist only in memory; the supplied listener dismisses
     * the dialog and finishes without saving.
     */
    private void confirmExit(){
        GeneralUtils.showToastDialog(this, "温馨提示", "修改尚未保存，确定放弃此次编辑？", "继续编辑", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
    }
}
