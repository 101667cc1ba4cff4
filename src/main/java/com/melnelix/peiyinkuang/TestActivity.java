/*
 * Test screen whose buttons run single audio steps by hand on files in the 92waiyu/test folder of
 * external storage. onClick dispatches by view id. Three buttons convert between MP3, PCM and AAC
 * through native wrapper calls, two start and stop PCM playback through the shared AudioManager,
 * one sets its volume from the text field, and the others show a toast or log a text file. Each
 * conversion deletes its output file first and shows a toast only when the native call returns its
 * exact success string.
 */
package com.melnelix.peiyinkuang;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.sheng.jnitest.JNIMp3Encode;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SelectableTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity implements View.OnClickListener {
    /**
     * Every path is fixed once, when the class loads, from the external storage directory as it is
     * at that moment.
     */
    private static final String sourcePcmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/1.pcm";
    private static final String sourcePcmCopyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/1_copy.pcm";
    private static final String dubPcmCopyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/2_copy.pcm";
    private static final String sourceBgmMp3Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/bgm.mp3";
    private static final String bgmPcmCopyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/bgm_copy.pcm";
    private static final String bgmPcmCopy2Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/bgm_copy2.pcm";
    private static final String bgmPcmCopyAltPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/bgm.pcm_copy";
    private static final String subtitleTxtPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test/字冠号.txt";

    /**
     * Base for the public paths below; bgmPcmCopyOutPath and bgmPcmCopyAltPath resolve to the same
     * bgm.pcm_copy file.
     */
    private static final String testDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/92waiyu/test";
    public static final String bgmPcmCopyOutPath = testDirPath + "/bgm.pcm_copy";
    public static final String bgmAacPath = testDirPath + "/bgm.aac";
    public static final String dubMixPcmPath = testDirPath + "/dub.pcm_mix";
    public static final String bgmMutePcmPath = testDirPath + "/bgm_mute.pcm";
    public static final String bgmAacMp3Path = testDirPath + "/bgm_aac.mp3";
    public static final String bgmMp3Path = testDirPath + "/bgm.mp3";
    public static final String backgroundMp3Path = testDirPath + "/背景.mp3";
    public static final String altBgmMp3Path = testDirPath + "/为爱停留.mp3";
    public static final String decodedMp3Path = testDirPath + "/decode.mp3";
    public static final String resultMp3Path = testDirPath + "/result.mp3";
    public static final String changedBgmMp3Path = testDirPath + "/change_bgm.mp3";
    public static final String bgmPcmPath = testDirPath + "/bgm.pcm";

    private EditText volumeInput;
    /**
     * Shows an "error" toast for messages whose what is 0; any other what value gets only the base
     * handling, on the thread that built the activity.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                ToastUtil.show(TestActivity.this, "error");
            }
        }
    };

    /**
     * This is the app's own utils AudioManager, not android.media.AudioManager; its one shared
     * instance serves the volume and playback buttons.
     */
    private AudioManager audioManager = AudioManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        volumeInput = findViewById(R.id.edt_volume);
        bindSelectableText();

        ResultType.messageOf(0xff);
    }

    public enum ResultType {
        SUCCESS(0xff000000, "成功"),
        ERROR(0xff000000, "失败");

        private int color;
        private String message;

        ResultType(int color, String msg) {
            this.color = color;
            message = msg;
        }

        /**
         * Linear search that returns the message of the first constant whose color equals the
         * argument, or null if none matches; both constants use 0xff000000, so that value always
         * yields SUCCESS's message.
         */
        public static String messageOf(int color) {
            for (ResultType type : values()) {
                if (type.getColor() == color) {
                    return type.message;
                }
            }
            return null;
        }

        public int getColor() {
            return color;
        }
    }

    private void bindSelectableText(){
        SelectableTextView selectableTextView = (SelectableTextView) findViewById(R.id.stv);
        //设置自定义菜单item的点击回调
        selectableTextView.setCustomActionMenuCallBack(new SelectableTextView.CustomActionMenuCallBack() {
            @Override
            public boolean onCreateCustomActionMenu(SelectableTextView.ActionMenu dialog) {
                //修改自定义菜单的背景色
                dialog.setActionMenuBgColor(0xff666666);
                //修改所有菜单item的文字颜色
                dialog.setMenuItemTextColor(Color.WHITE);
                List<String> customItems = new ArrayList<>();
                customItems.add("翻译");
                customItems.add("分享");
                customItems.add("分享");
                dialog.addCustomMenuItem(customItems);
                return false;
            }

            @Override
            public void onCustomActionItemClicked(String copiedString, String selectedString) {
                ToastUtil.show("ActionMenu: " + copiedString);
            }
        });
    }

    private void showTestToast() {
        Toast.makeText(this, "问题修复啦!", Toast.LENGTH_SHORT).show();
        LogUtil.e("新增的log");
        LogUtil.e("新增的log2");
    }

    /**
     * Reads the whole file as UTF-8 into one char array and logs it; a missing file or read error
     * is caught and printed, and the stream is closed in finally in either case.
     */
    private void readSubtitleFile() {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(subtitleTxtPath);
            InputStreamReader reader = new InputStreamReader(fileInputStream, "utf-8");
            char[] charArr = new char[fileInputStream.available()];
            reader.read(charArr);
            LogUtil.i(new String(charArr));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vol:
                // Empty or non-numeric text makes parseFloat throw NumberFormatException, which
                // nothing in this method catches.
                float vol = Float.parseFloat(volumeInput.getText().toString());
                if (audioManager != null) {
                    audioManager.setVolume(vol);
                }
                break;

            case R.id.btn4:
                // Deleting first leaves no earlier bgm.pcm behind if the conversion fails; btn2
                // and btn3 read the file this step writes, and this step reads the MP3 that btn3
                // writes.
                deleteIfExists(bgmPcmPath);
                // Calling equals on the literal also handles a null return, and the match is exact
                // and case-sensitive.
                if ("Mp3toPcm Done".equals(FFmpegApiUtil.Mp3ToPcmFromJNI(bgmAacMp3Path, bgmPcmPath))) {
                    ToastUtil.show("mp3转pcm成功");
                }
                break;

            case R.id.btn5:
                showTestToast();
                break;

            case R.id.btn1:
                readSubtitleFile();
                break;

            case R.id.btn2:
                deleteIfExists(bgmAacPath);
                if ("PcmToAAC Done".equals(FFmpegApiUtil.PcmToAACFromJNI(bgmPcmPath, bgmAacPath))) {
                    ToastUtil.show("pcm转aac成功");
                }
                break;
            case R.id.btn3:
                deleteIfExists(bgmAacMp3Path);
                // The expected text here is "pcmToMp3 done", which is cased differently from the
                // success strings the other two converters are checked against.
                if ("pcmToMp3 done".equals(JNIMp3Encode.raw2mp3(bgmPcmPath, bgmAacMp3Path))) {
                    ToastUtil.show("pcmToMp3成功");
                }
                break;

            case R.id.new_pcm:
                audioManager.playPCM(sourcePcmCopyPath, 1);
                break;

            case R.id.new_pcm2:
                audioManager.stopPlay();
                break;
        }
    }

    /**
     * A path with no file is skipped without error.
     */
    private void deleteIfExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
