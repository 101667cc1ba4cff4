/*
 * Inflates the translation-result layout and fills it from ApiParams values read by key. A missing
 * value becomes an empty string and hides its row. show dims the window behind the popup;
 * dismissing notifies the callback, stops any playback and undoes the dimming. Pronunciation goes
 * through the MusicPlayerUtil instance, fetched on the first play tap. Its listeners run the play
 * icon's background animation while audio plays and reset the icon on finish, error or stop.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;

/**
 * Bottom sheet showing the translation of a Japanese word: the word, its reading, the
 * translation and explanations, and one pronunciation to play (same sheet as
 * EnglishTranslateResultPopupWind, which has a UK and a US pronunciation instead).
 */
public class JapaneseTranslateResultPopupWind extends PopupWindow {
    /**
     * All lookups in initView go through this view, so init inflates before calling initView.
     */
    private View contentView;
    private final ApiParams apiParams;
    private final Context context;
    private final OnCallBack callBack;
    private ImageView playIcon;
    /**
     * Null until the first play tap, and set back to null on dismiss, so the next tap fetches the
     * instance and attaches the listeners again.
     */
    private MusicPlayerUtil musicPlayerUtil;

    public interface OnCallBack {
        void onDismiss();

        void onPlayStart();
    }

    public JapaneseTranslateResultPopupWind(Context context, ApiParams apiParams, OnCallBack callBack) {
        super(context);
        this.context = context;
        this.apiParams = apiParams;
        this.callBack = callBack;
        init();
    }

    private void init() {
        // Inflated without a parent, so the root's layout_ attributes from the XML are not
        // applied; the popup's width and height are set below in code.
        contentView = LayoutInflater.from(context).inflate(R.layout.popupwind_translate_result, null);
        initView();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On dismiss the caller is notified first, playback stops next, and the dimming from show
        // is undone last.
        setOnDismissListener(() -> {
            if (callBack != null) {
                callBack.onDismiss();
            }
            if (musicPlayerUtil != null) {
                musicPlayerUtil.stop();
                musicPlayerUtil = null;
            }
            PopUpWindowUtil.setBackgroundAlpha(context, 1.0f);
        });
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    private String value(String key) {
        // Read by key; a null value gives "", otherwise its toString.
        Object value = apiParams.get(key);
        return value == null ? "" : value.toString();
    }

    private void initView() {
        TextView contentText = contentView.findViewById(R.id.tv_translate_content);
        TextView resultText = contentView.findViewById(R.id.tv_translate_result);
        TextView voiceText = contentView.findViewById(R.id.tv_voice_1);
        TextView explainsText = contentView.findViewById(R.id.tv_explains);
        TextView webExplainsText = contentView.findViewById(R.id.tv_web_explains);
        playIcon = contentView.findViewById(R.id.iv_voice_play1);
        // a Japanese word has one pronunciation: the second (US) button is not used
        contentView.findViewById(R.id.tv_voice_2).setVisibility(View.GONE);
        contentView.findViewById(R.id.iv_voice_play2).setVisibility(View.GONE);
        View speakLayout = contentView.findViewById(R.id.ll_speak);

        // A missing key and an empty value are treated alike by the TextUtils.isEmpty checks
        // below.
        String phonetic = value("phonetic");
        String speech = value("speakUrl");
        String explain = value("explain");
        String web = value("web");
        contentText.setText(value("query"));
        resultText.setText(value("translation"));
        if (TextUtils.isEmpty(explain)) {
            explainsText.setVisibility(View.GONE);
        } else {
            explainsText.setText(explain);
        }
        if (TextUtils.isEmpty(web)) {
            webExplainsText.setVisibility(View.GONE);
        } else {
            webExplainsText.setText("网络释义：" + web);
        }
        // With neither a reading nor an audio URL, the whole speak row is hidden and the play
        // button gets no listener.
        if (TextUtils.isEmpty(phonetic) && TextUtils.isEmpty(speech)) {
            speakLayout.setVisibility(View.GONE);
            return;
        }
        // The label is "读音" alone, or "读音" followed by the reading.
        voiceText.setText(TextUtils.isEmpty(phonetic) ? "读音" : "读音 " + phonetic);
        // A reading without audio keeps its text but hides the play button.
        if (TextUtils.isEmpty(speech)) {
            playIcon.setVisibility(View.GONE);
        } else {
            playIcon.setOnClickListener(v -> togglePlay(speech));
        }
    }

    private void togglePlay(String path) {
        // The callback fires before each toggle, for stop taps as well as play taps.
        if (callBack != null) {
            callBack.onPlayStart();
        }
        // Listeners are attached only when the instance is first fetched, not on every tap.
        if (musicPlayerUtil == null) {
            musicPlayerUtil = MusicPlayerUtil.getInstance();
            musicPlayerUtil.setOnPlayStartListener(index -> {
                // Clearing the image lets the background AnimationDrawable show while audio plays.
                playIcon.setImageDrawable(null);
                Drawable background = playIcon.getBackground();
                if (background instanceof AnimationDrawable) {
                    ((AnimationDrawable) background).start();
                }
            });
            musicPlayerUtil.setOnPlayFinishListener(index -> resetPlayIcon());
            musicPlayerUtil.setOnPlayError(this::resetPlayIcon);
        }
        // A tap during playback stops it and resets the icon; otherwise playback starts from the
        // URL.
        if (musicPlayerUtil.isPlaying()) {
            musicPlayerUtil.stop();
            resetPlayIcon();
        } else {
            musicPlayerUtil.initMediaPlayer(path, 1, false);
        }
    }

    private void resetPlayIcon() {
        // Restores the static play image; the background animation is stopped and returned to its
        // first frame only if it is running.
        playIcon.clearAnimation();
        playIcon.setImageResource(R.mipmap.icon_translate_play3);
        Drawable background = playIcon.getBackground();
        if (background instanceof AnimationDrawable && ((AnimationDrawable) background).isRunning()) {
            ((AnimationDrawable) background).stop();
            ((AnimationDrawable) background).selectDrawable(0);
        }
    }
}
