/*
 * Collects a song's cover image, MP3 file, singer, nationality, title, description and optional
 * lyrics, then uploads them through a chain of network calls. Picking works through activity
 * results: request 7 picks an image and starts a crop that returns as request 6, and request 8
 * picks audio. An upload sends the cover, then the audio, then the form, and each step starts only
 * when the previous response reaches uploadHandler, which also stores the returned server paths.
 * Typing a singer runs a search that fills a drop-down, and refreshUploadButton re-checks the
 * inputs after each change.
 */
package com.melnelix.peiyinkuang.music.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.music.adapter.SingerSearchAdapter;
import com.melnelix.peiyinkuang.utils.ChoocePhoto;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TakePhoto;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.StringCallback;
import com.melnelix.peiyinkuang.view.customView.EditClearView;
import com.melnelix.peiyinkuang.view.dialog.UploadProgressDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Registers itself as the click listener for its views and as the player's start and finish
 * listener, so the play/pause icon follows real playback.
 */
public class MusicUploadActivity extends BaseBlackStatusActivity implements View.OnClickListener, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    private ImageView returnButton;
    private TextView todoText;
    private SelectableRoundedImageView coverImage;
    private LinearLayout addPhotoLayout;
    private FrameLayout selectPicLayout;
    private TextView addMusicText;
    private RelativeLayout addMusicLayout;
    private RelativeLayout musicInfoLayout;
    private TextView musicNameText;
    private ImageView removeMusicButton;
    private ImageView musicPlayButton;
    private TextView addLrcText;
    private EditText lrcInput;
    private EditText descInput;
    private TextView uploadButton;
    private EditClearView singerInput, countryInput, musicNameInput;

    /**
     * Server-side cover path returned by the cover upload (message 3) and sent on submit. It is
     * separate from localCoverPath, which is the cropped file on the device.
     */
    private String coverPath;
    /**
     * Server-side audio path returned by message 4. While it is non-empty, onUploadClick skips
     * both file uploads and resends only the form, and removing the music clears it.
     */
    private String musicPath;

    /**
     * Id of a singer picked from the search drop-down. It is cleared when the singer text changes
     * by hand and is sent only when non-empty.
     */
    private String singerId;

    /**
     * Milliseconds spent polling for the cropped image file when the crop returns no URI. It is
     * reset to 0 before each polling run.
     */
    private int waitedMillis;
    /**
     * Network callbacks post their results here as messages, so the follow-up work runs on the
     * handler's thread. The codes are 1 for the final submit, 2 for the singer search, 3 for the
     * cover upload, 4 for the audio upload and 5 to leave after success. The crop polling task
     * also runs on this handler.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://总的数据结果
                    if (null == msg.obj) {
                        break;
                    }
                    String submitResponse = msg.obj.toString();
                    LogUtil.e("上传总数据结果" + submitResponse);
                    ApiParams submitParams = new ApiParams(submitResponse);
                    // On success only the flag and the dialog text change, and the activity stays
                    // open until the dialog's OK button posts message 5.
                    if (ApiParams.SUCCESS_STATUS.equals(submitParams.getStatus())) {
                        ToastUtil.show(MusicUploadActivity.this, "音乐上传成功~");
                        uploadSucceeded = true;
                        progressBuilder.setResult("上传成功", true);
                    } else {
                        ToastUtil.show(MusicUploadActivity.this, "音乐上传失败，请稍候重试~");
                        progressBuilder.setResult("上传失败", true);

                    }
                    break;
                case 2://搜索数据结果
                    if (null == msg.obj) {
                        return;
                    }
                    String result = msg.obj.toString();
                    handleSearchResult(result);
                    break;
                case 3://封面上传结果
                    if (null == msg.obj) {
                        break;
                    }
                    String coverResponse = msg.obj.toString();
                    LogUtil.e("上传结果" + coverResponse);
                    ApiParams coverParams = new ApiParams(coverResponse);
                    if (ApiParams.SUCCESS_STATUS.equals(coverParams.getStatus())) {
                        // Reset first, so a response without filePath leaves an empty value that
                        // submitMusic then omits, not a value left from an earlier attempt.
                        coverPath = "";
                        if (coverParams.get("filePath") != null) {
                            coverPath = coverParams.get("filePath").toString();
                        }
                        // The audio upload starts only after the cover succeeded; on failure the
                        // chain stops here and the dialog shows the failure.
                        uploadAudio();
                    } else {
                        ToastUtil.show(MusicUploadActivity.this, "图片上传失败，请稍候重试~");
                        progressBuilder.setResult("上传失败", true);

                    }
                    break;
                case 4://音乐上传结果
                    if (null == msg.obj) {
                        break;
                    }
                    String audioResponse = msg.obj.toString();
                    LogUtil.e("上传结果" + audioResponse);
                    ApiParams audioParams = new ApiParams(audioResponse);
                    if (ApiParams.SUCCESS_STATUS.equals(audioParams.getStatus())) {
                        // Same pattern as the cover: the value is empty when filePath is missing,
                        // but submitMusic still sends musicPath in that case.
                        musicPath = "";
                        if (audioParams.get("filePath") != null) {
                            musicPath = audioParams.get("filePath").toString();
                        }
                        // musicPath is kept after this point, so if the submit fails, the next
                        // click on the upload button goes straight to submitMusic.
                        submitMusic();
                    } else {
                        ToastUtil.show(MusicUploadActivity.this, "音乐上传失败，请稍候重试~");
                        progressBuilder.setResult("上传失败", true);

                    }
                    break;
                case 5:
                    // Result code 100 tells the caller that the upload finished. This case is
                    // reached only from the dialog's OK button, and only after uploadSucceeded was
                    // set.
                    setResult(100);
                    finish();
                    break;
            }
        }
    };

    /**
     * Obtained on the first play click and null until then, which is why onPause and onDestroy
     * check it before use.
     */
    private MusicPlayerUtil player;

    /**
     * Holds fileName and audUrl, the absolute local path of the chosen MP3. An empty map means no
     * audio is chosen and keeps the upload button disabled.
     */
    private Map<String, Object> audioInfo = new HashMap<>();//音乐信息

    private PopupWindow searchPopup;
    private SingerSearchAdapter singerAdapter;
    /**
     * Last text sent to the singer search. Text equal to it starts no new search, which is how
     * choosing a drop-down item avoids a second search.
     */
    private String lastSearchKeyword = "";

    /**
     * Dialog and builder are created together on the first updateProgress call and reused for
     * every later step and attempt. The network callbacks write failure results through the
     * builder.
     */
    private UploadProgressDialog progressDialog;
    private UploadProgressDialog.Builder progressBuilder;
    /**
     * Path of the cropped cover file on the device. It is set before cropping starts, and an empty
     * value keeps the upload button disabled.
     */
    private String localCoverPath;
    /**
     * Set once a cover is shown. It selects three-step progress labels (cover, audio, submit) over
     * two-step ones (audio, submit).
     */
    private boolean hasCover;
    /**
     * Set only when the final submit reports success. It lets the dialog's OK button close the
     * activity with a result.
     */
    private boolean uploadSucceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_upload);
        // initViews must run first, because setListeners attaches to the views it looks up.
        initViews();
        setListeners();
    }

    private void setListeners() {
        returnButton.setOnClickListener(this);
        addPhotoLayout.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        selectPicLayout.setOnClickListener(this);
        addMusicText.setOnClickListener(this);
        musicPlayButton.setOnClickListener(this);
        removeMusicButton.setOnClickListener(this);
        addLrcText.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        // Each change to the singer text that differs from lastSearchKeyword sends a search, and
        // the result comes back to uploadHandler as message 2.
        singerInput.addInputListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString();
                // An empty field or a typed name clears singerId, so an id picked earlier is not
                // submitted with a hand-typed name.
                if (s.length() != 0) {
                    // Equal text occurs after an item is picked: the click handler sets
                    // lastSearchKeyword before setText, so the resulting change only closes the
                    // popup and keeps the picked singerId.
                    if (lastSearchKeyword.equals(keyword)) {
                        if (null != searchPopup && searchPopup.isShowing()) {
                            searchPopup.dismiss();
                        }
                    } else {
                        lastSearchKeyword = keyword;
                        singerId = "";

                        searchSingers(keyword);
                    }
                } else {
                    singerId = "";
                }
                // Every field watcher recomputes the button state, so the upload button follows
                // the fields as they are edited.
                refreshUploadButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        countryInput.addInputListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshUploadButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        musicNameInput.addInputListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshUploadButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshUploadButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Touching the scroll area hides the keyboard. Returning false leaves the touch
        // unconsumed, so scrolling still works.
        findViewById(R.id.scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_music_play://播放音乐
                // The player and both listeners are wired on the first play click only.
                if (null == player) {
                    player = MusicPlayerUtil.getInstance();
                    player.setOnPlayFinishListener(MusicUploadActivity.this);
                    player.setOnPlayStartListener(MusicUploadActivity.this);
                }
                if (player.isPlaying()) {
                    player.pause();
                    musicPlayButton.setImageResource(R.mipmap.icon_music_play_upload);
                } else {  //暂停
                    // If the player is not ready, the chosen file is first prepared from the local
                    // audUrl. The icon then changes in playStart, not here.
                    if (player.isOk()) {
                        player.start();
                        musicPlayButton.setImageResource(R.mipmap.icon_music_pause_upload);
                    } else {
                        LogUtil.e("准备播放");
                        if (null == audioInfo) {
                            return;
                        }
                        player.initMediaPlayer(audioInfo.get("audUrl") != null ? audioInfo.get("audUrl").toString() : "", -1, false);
                    }
                }
                break;
            // Removal clears both the local choice and the server path, so the next upload sends
            // the newly chosen file.
            case R.id.iv_remove_music:
                if (player != null) {
                    player.stop();
                }
                musicPlayButton.setImageResource(R.mipmap.icon_music_play_upload);
                addMusicLayout.setVisibility(View.VISIBLE);
                musicInfoLayout.setVisibility(View.GONE);
                audioInfo.clear();
                musicPath = "";
                break;

            case R.id.ll_add_photo:
            case R.id.iv_select_pic:
            case R.id.fl_select_pic:
                // The request codes link to onActivityResult: 7 is an image to crop and 8 is an
                // audio file.
                ChoocePhoto.choocePhotoFromImages(MusicUploadActivity.this, 7);
                break;
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_add_music:
                ChoocePhoto.chooceAudio(MusicUploadActivity.this, 8);
                break;
            case R.id.tv_add_lrc:
                // The lyrics box stays hidden until requested. The link hides itself with
                // INVISIBLE, so its layout space is kept.
                lrcInput.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                break;
            case R.id.tv_music_upload:
                onUploadClick();
                break;
            default:
                break;
        }
    }

    //上传进度
    private void updateProgress(int type) {
        // type is 1 for the cover, 2 for the audio and 3 for the final submit. The first call
        // builds the dialog and labels step 1 as the cover or the audio, depending on hasCover.
        // For example, with no cover, uploadAudio's call shows step 1 of 2 for the audio, and
        // submitMusic's call with 3 shows step 2 of 2.
        if (progressDialog == null) {
            progressBuilder = new UploadProgressDialog.Builder(this);
            // The dialog cannot be cancelled, so the user leaves through OK, which closes the
            // activity only after success.
            progressBuilder.setCancelable(false);
            progressBuilder.setMission("总进度（1" + "/" + (hasCover ? "3" : "2") + "）", (hasCover ? "正在上传歌曲封面 " : "正在上传音频文件 "));
            progressBuilder.setOnClickOk(new UploadProgressDialog.Builder.OnClickOk() {
                @Override
                public void click() {
                    if (uploadSucceeded) {
                        // Finishing goes through the handler as message 5, so setResult and finish
                        // run on the handler's thread.
                        Message message = Message.obtain(uploadHandler, 5, "");
                        if (null != message) {
                            message.sendToTarget();
                        }
                    }
                }
            });
            progressDialog = progressBuilder.create();
            progressDialog.show();
        } else {
            // On later steps the previous result text is reset before the new step label is set.
            progressBuilder.setResult("上传结果", false);

            // A step's number depends on hasCover: the submit is step 3 of 3 with a cover and step
            // 2 of 2 without one.
            if (hasCover && type == 1) {
                progressBuilder.setMission("总进度（1" + "/" + (hasCover ? "3" : "2") + "）", "正在上传歌曲封面 ");
            } else if (hasCover && type == 2) {
                progressBuilder.setMission("总进度（2" + "/" + (hasCover ? "3" : "2") + "）", "正在上传音频文件 ");
            } else if (hasCover && type == 3) {
                progressBuilder.setMission("总进度（3" + "/" + (hasCover ? "3" : "2") + "）", "正在提交所有数据 ");
            } else if (!hasCover && type == 3) {
                progressBuilder.setMission("总进度（2" + "/" + (hasCover ? "3" : "2") + "）", "正在提交所有数据 ");
            }
            // A failed or aborted earlier attempt may have left the dialog dismissed, so it is
            // shown again for the new step.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }
    }

    /**
     * 上传封面
     */
    private void uploadCover() {
        // Called only from onUploadClick when localCoverPath is non-empty. Any exception while
        // building or sending the request is logged and stops the chain.
        File file = new File(localCoverPath);
        try {
            //封面上传
            ApiParams params = new ApiParams();
            // Each upload carries the user token and the current time. The fileUrl value is the
            // only parameter that differs between the cover upload and the audio upload.
            params.put("token", SettingUtil.getUserInfo(MusicUploadActivity.this).getUserToken());
            params.put("currentTime", System.currentTimeMillis());
            params.put("fileUrl", "image.url.music.cover");
            //传递文件Api参数
            HttpUtil.sendFileEncode(params.buildParams(), "https://api.app.example/api/app/apiFileUpload/signUploadResultPath", file, getRequestTag(), new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.e("exceptionCode=" + e.getMessage());
                    progressBuilder.setResult("上传失败", true);

                }

                @Override
                public void onResponse(String response, int id) {
                    // The response is handed to uploadHandler as message 3, which starts the audio
                    // upload on success.
                    Message message = Message.obtain(uploadHandler, 3, response);
                    if (null != message) {
                        message.sendToTarget();
                    }
                }

                @Override
                public void onBefore(Request request, int id) {
                    // onBefore opens or relabels the progress dialog before any bytes go out, and
                    // inProgress then feeds it the byte counts.
                    updateProgress(1);
                }

                @Override
                public void inProgress(float progress, long current, long total, int id) {
                    if (progressBuilder != null) {
                        // The builder is checked for null here because progress can be reported
                        // independently of onBefore.
                        progressBuilder.setProgress(total, current);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("Exception", e.getMessage());
        }
    }

    /**
     * 上传音频
     */
    private void uploadAudio() {
        //音乐上传
        if (null == audioInfo || null == audioInfo.get("audUrl")) {
            // With no chosen file nothing is sent, no dialog appears and the chain ends silently.
            return;
        }
        // audUrl holds the local absolute path stored when the file was picked, not the server
        // path.
        File file = new File(audioInfo.get("audUrl").toString());
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(MusicUploadActivity.this).getUserToken());
            params.put("currentTime", System.currentTimeMillis());
            params.put("fileUrl", "video.url.music.voice");
            HttpUtil.sendFileEncode(params.buildParams(), "https://api.app.example/api/app/apiFileUpload/signUploadResultPath", file, getRequestTag(), new StringCallback() {

                @Override
                public void onError(Call call, Exception e, int id) {

                    LogUtil.e("exceptionCode=" + e.getMessage());
                    progressBuilder.setResult("上传失败", true);

                }

                @Override

                public void onResponse(String response, int id) {
                    Message message = Message.obtain(uploadHandler, 4, response);
                    if (null != message) {
                        message.sendToTarget();
                    }
                }

                @Override
                public void onBefore(Request request, int id) {
                    updateProgress(2);
                }

                @Override
                public void inProgress(float progress, long current, long total, int id) {
                    if (progressBuilder != null) {
                        progressBuilder.setProgress(total, current);
                    }

                }
            });
        } catch (Exception e) {
            LogUtil.e("Exception" + e.getMessage());
            progressBuilder.setResult("上传失败", true);

        }
    }

    /**
     * 提交所有数据
     */
    private void submitMusic() {
        try {
            ApiParams params = new ApiParams();
            // Text fields are trimmed. musicPath and musicDesc are always sent; coverPath, lyric
            // and singerId are added only when non-empty.
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("musicName", musicNameInput.getText().trim());
            params.put("singerName", singerInput.getText().trim());
            params.put("nationality", countryInput.getText().trim());
            // An empty coverPath covers both a run without a cover and a cover response that had
            // no filePath.
            if (!TextUtils.isEmpty(coverPath)) {
                params.put("coverPath", coverPath);
            }
            params.put("musicPath", musicPath);
            params.put("musicDesc", descInput.getText().toString().trim());
            String lrc = lrcInput.getText().toString().trim();
            if (!TextUtils.isEmpty(lrc)) {
                params.put("lyric", lrc);
            }
            if (!TextUtils.isEmpty(singerId)) {
                params.put("singerId", singerId);
            }
            // The server's reply comes back to uploadHandler as message 1, which decides between
            // success and failure.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/music/addMusic", getRequestTag(), new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.e("exceptionCode=" + e.getMessage());
                    progressBuilder.setResult("上传失败", true);

                }

                @Override
                public void onResponse(String response, int id) {
                    // The response is posted as message 1; success handling there sets
                    // uploadSucceeded.
                    if (uploadHandler != null) {
                        Message message = Message.obtain(uploadHandler, 1, response);
                        if (null != message) {
                            message.sendToTarget();
                        }
                    }
                }

                @Override
                public void onBefore(Request request, int id) {
                    updateProgress(3);
                }

                @Override
                public void inProgress(float progress, long current, long total, int id) {
                    if (progressBuilder != null) {
                        progressBuilder.setProgress(total, current);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building the request closes the dialog, leaving no failure text;
            // musicPath stays set, so the next click retries only the submit.
            progressDialog.dismiss();

        }

    }

    /**
     * 搜索歌手
     *
     * @param s 歌手名
     */
    private void searchSingers(String s) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("singerName", s);
            // This overload delivers the response to uploadHandler as message 2 rather than
            // through a callback.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/music/selectSingerByName", uploadHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理搜索结果
     *
     * @param result 搜索接口返回的数据
     */
    private void handleSearchResult(String result) {
        LogUtil.e("搜索数据:" + result);
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Only a success status with a non-null list opens the drop-down. An error or a
            // missing list leaves any open popup as it is.
            List resultList = params.getDataList();
            if (null != resultList) {
                // The width is the singer field's measured width at the first search, because the
                // popup is created only once and then reused.
                showSearchPopup(singerInput.getMeasuredWidth());
                // The keyword that produced the results is passed with them.
                singerAdapter.setData(resultList, lastSearchKeyword);
                searchPopup.showAsDropDown(singerInput);
            }
        }
    }

    private void showSearchPopup(int width) {
        if (null == searchPopup) {
            createSearchPopup(width);
        }
    }

    private void createSearchPopup(int width) {
        View popupView = View.inflate(this, R.layout.layout_music_fuzzy_search, null);
        ListView popList = popupView.findViewById(R.id.lv_fuzzy_search);
        singerAdapter = new SingerSearchAdapter(this);
        popList.setAdapter(singerAdapter);
        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // lastSearchKeyword must be set before setText, so the watcher treats the new text
                // as unchanged and neither searches nor clears singerId.
                String singerName = singerAdapter.getSingerName(position);
                lastSearchKeyword = singerName;
                singerId = singerAdapter.getSingerId(position);
                singerInput.setText(singerName);

                // Filling nationality from the same row also fires that field's watcher, which
                // re-checks the upload button.
                countryInput.setText(singerAdapter.getNationality(position));
                if (searchPopup != null) {
                    searchPopup.dismiss();
                }
            }
        });
        searchPopup = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchPopup.setTouchable(true);
        // decodeFile(null) returns null, so this is a BitmapDrawable with no bitmap: a non-null,
        // blank background, which the platform pairs with setOutsideTouchable to let a tap outside
        // dismiss the popup.
        searchPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(null)));
        searchPopup.setOutsideTouchable(true);
    }

    private void initViews() {
        returnButton = findViewById(R.id.iv_return);
        TextView titleText = findViewById(R.id.tv_title);
        todoText = findViewById(R.id.tv_todo);
        coverImage = findViewById(R.id.iv_select_pic);
        addPhotoLayout = findViewById(R.id.ll_add_photo);
        selectPicLayout = findViewById(R.id.fl_select_pic);
        addMusicText = findViewById(R.id.tv_add_music);
        addMusicLayout = findViewById(R.id.rl_add_music);
        musicNameText = findViewById(R.id.tv_music_name);
        removeMusicButton = findViewById(R.id.iv_remove_music);
        musicPlayButton = findViewById(R.id.iv_music_play);
        musicInfoLayout = findViewById(R.id.rl_show_music);
        addLrcText = findViewById(R.id.tv_add_lrc);
        lrcInput = findViewById(R.id.edt_input_lrc);
        uploadButton = findViewById(R.id.tv_music_upload);
        singerInput = findViewById(R.id.edtcv_music_singer);
        countryInput = findViewById(R.id.edtcv_music_country);
        musicNameInput = findViewById(R.id.edtcv_music_name);
        descInput = findViewById(R.id.edt_command_dec);
        titleText.setText("上传歌曲");
        todoText.setText("审核需知");
        todoText.setTextColor(getResources().getColor(R.color.white));
        todoText.setTypeface(Typeface.DEFAULT_BOLD);

        // For example, a screen 1080 px wide at density 3 gives dip2px(16) as 48, so the picture
        // area is 1032 px tall.
        int screenWidth = DensityUtil.getDisplayWidth(this);
        ViewGroup.LayoutParams layoutParams = selectPicLayout.getLayoutParams();
        layoutParams.height = screenWidth - DensityUtil.dip2px(this, 16);
        selectPicLayout.setLayoutParams(layoutParams);

    }

    private void refreshUploadButton() {
        // The button is enabled only when singer, nationality, title and description have
        // non-blank text, audio is chosen and a local cover path exists. If any one is missing,
        // the button is greyed out and ignores clicks.
        if (("").equals(singerInput.getText().trim()) || ("").equals(countryInput.getText().trim()) || ("").equals(musicNameInput.getText().trim())
                || (null == audioInfo || audioInfo.size() == 0) || TextUtils.isEmpty(localCoverPath) || ("").equals(descInput.getText().toString().trim())) {
            uploadButton.setBackgroundResource(R.drawable.bg_radius50_gray_68);
            uploadButton.setTextColor(getResources().getColor(R.color.gray_9a));
            uploadButton.setEnabled(false);
        } else {
            uploadButton.setBackgroundResource(R.drawable.bg_radius50_mainblue);
            uploadButton.setTextColor(getResources().getColor(R.color.white));
            uploadButton.setEnabled(true);
        }
    }

    private void onUploadClick() {
        // A non-empty musicPath means the audio reached the server on an earlier attempt, so only
        // the form is sent again.
        if (!TextUtils.isEmpty(musicPath)) {  //音频已上传，直接提交
            submitMusic();
        } else {
            // Without a local cover the chain starts at the audio upload; otherwise the cover
            // upload runs first and leads into the audio upload.
            if (TextUtils.isEmpty(localCoverPath)) {//没有封面时直接上传音频
                uploadAudio();
            } else {
                uploadCover();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is checked only for the crop. A cancelled picker is otherwise handled only
        // through a null data Intent.
        switch (requestCode) {
            case 8://音频路径
                // A null Intent, as when the picker returns nothing, leaves the current choice
                // unchanged.
                if (null == data) {
                    return;
                }
                Uri uri = data.getData();
                if (null != uri) {
                    if (null == audioInfo) {
                        audioInfo = new HashMap<>();
                    }

                    // An empty resolved path ends here with a toast, and the previous choice is
                    // kept.
                    String path = ChoocePhoto.getAudioRealFilePath(this, uri);
                    LogUtil.e("音频路径:" + path);
                    if (TextUtils.isEmpty(path)) {
                        ToastUtil.show("音频获取失败~");
                        return;
                    }
                    File file = new File(path);
                    String fileName = file.getName();
                    // "song.mp3" passes and "song.wav" is refused. "song.MP3" is refused too,
                    // because the comparison is case-sensitive. A name with no dot, or one ending
                    // in a dot, skips this check.
                    if (fileName.length() > 0) {
                        int dot = fileName.lastIndexOf('.');
                        if ((dot > -1) && (dot < (fileName.length() - 1))) {
                            if (!"mp3".equals(fileName.substring(dot + 1))) {
                                ToastUtil.show(MusicUploadActivity.this, "抱歉，目前仅支持MP3格式的音频文件！");
                                return;
                            }
                        }
                    }
                    long size = file.length();
                    LogUtil.e("音频文件:"+size);
                    // 15 * 1024 * 1024 is 15,728,640 bytes, and any larger file is refused. A
                    // missing file has length 0 and passes this check, so the exists test below
                    // decides.
                    if (size > 15 * 1024 * 1024) {
                        ToastUtil.showCenter(MusicUploadActivity.this, "请选择小于15M的音频文件");
                        return;
                    }
                    // Only an existing file is recorded; otherwise nothing changes and no message
                    // is shown.
                    if (file.exists()) {
                        audioInfo.put("fileName", file.getName());
                        audioInfo.put("audUrl", file.getAbsolutePath());
                        LogUtil.e("audioMap:" + audioInfo.toString());
                        musicNameText.setText(file.getName());
                        addMusicLayout.setVisibility(View.GONE);
                        musicInfoLayout.setVisibility(View.VISIBLE);
                        refreshUploadButton();
                    }
                }
                break;
            case 6: //截图出来
                // A cancelled or failed crop clears localCoverPath and disables the upload button.
                if (resultCode != RESULT_OK) {
                    localCoverPath = "";
                    refreshUploadButton();
                    return;
                }
                Uri croppedUri = null == data ? null : data.getData();
                // A non-null URI means the crop finished, so the image can be shown straight away.
                if (null != croppedUri) {
                    // When the crop returns a file URI, its path becomes the cover path; otherwise
                    // the output file path set in case 7 is kept.
                    if (ContentResolver.SCHEME_FILE.equals(croppedUri.getScheme())) {
                        localCoverPath = croppedUri.getPath();
                    }
                    showCoverImage();
                    refreshUploadButton();
                } else {
                    //从新开启延时任务，防止图片为获取成功
                    waitedMillis = 0;
                    // Without a URI, the code polls the output file until it has content. The
                    // first check runs at once and each empty check adds 500 ms. Waits of 500
                    // through 5000 ms schedule another check, so the eleventh empty check, at
                    // 5500, gives up after about 5 seconds.
                    uploadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(localCoverPath);
                            if (file.length() == 0) {
                                LogUtil.e("还没完毕");
                                waitedMillis += 500;
                                // While the wait stays at or under 5000 ms, another check is
                                // scheduled 500 ms later on the same handler.
                                if (waitedMillis <= 5 * 1000) {
                                    uploadHandler.postDelayed(this, 500);
                                } else {//超时
                                    // On timeout the path is cleared and the toast below always
                                    // shows, so the button is disabled again.
                                    localCoverPath = "";
                                    if (TextUtils.isEmpty(localCoverPath)) {
                                        ToastUtil.show("图片获取失败~");
                                    }
                                    refreshUploadButton();
                                }
                            } else {
                                showCoverImage();
                                refreshUploadButton();
                            }
                        }
                    }, 0);
                }
                LogUtil.e("路径:" + localCoverPath);
                break;
            case 7: //封面路径

                if (null == data) {
                    return;
                }
                // The output file path is stored before cropping starts; the crop writes into that
                // file, and request 6 later reads it or polls it.
                Uri pickedUri = data.getData();
                if (null != pickedUri) {
                    // TakePhoto.getPath supplies the file the cropped image is written to.
                    File outputImage = TakePhoto.getPath();
                    localCoverPath = outputImage.getAbsolutePath();
                    ChoocePhoto.cropMusicImg(MusicUploadActivity.this, 6, pickedUri, Uri.fromFile(outputImage));
                }
                break;
        }
    }

    private void showCoverImage() {
        // An empty path only shows a toast and leaves the picture area and hasCover unchanged.
        if (TextUtils.isEmpty(localCoverPath)) {
            ToastUtil.show("图片获取失败~");
        } else {
            GlobalUtil.displayFromSDCard(coverImage, localCoverPath);
            addPhotoLayout.setVisibility(View.GONE);
            // hasCover is set only here, and switches the progress labels to three steps.
            hasCover = true;
        }
    }

    @Override
    public void playFinish(int position) {
        musicPlayButton.setImageResource(R.mipmap.icon_music_play_upload);
    }

    @Override
    public void playStart(int position) {
        musicPlayButton.setImageResource(R.mipmap.icon_music_pause_upload);
    }

    /**
     * 点击空白位置 隐藏软键盘
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when something has focus, since the window token comes from
        // the focused view.
        if (inputMethodManager != null && inputMethodManager.isActive() && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and resets the icon, so the icon matches the player
        // on return.
        if (player != null) {
            player.pause();
            musicPlayButton.setImageResource(R.mipmap.icon_music_play_upload);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
        // The picture directory at TakePhoto.picPhotoPathDir is deleted when the activity is
        // destroyed, removing the files stored there.
        FileUtil.deleteDir(new File(TakePhoto.picPhotoPathDir));
    }

}
