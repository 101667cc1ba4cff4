/*
 * Shows a bottom sheet with the result of one translation lookup read from an ApiParams map: the
 * queried text, the translation, explanations, and UK and US phonetics with play buttons. Empty
 * fields hide their views, and each voice row appears only when it has both phonetic text and a
 * speech path. Playback goes through the shared MusicPlayerUtil instance, fetched on the first
 * play tap; its start, finish and error listeners switch the play icons between a frame animation
 * and a still icon. Dismissing stops playback, drops the player, restores the window's alpha and
 * tells the OnCallBack.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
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

public class EnglishTranslateResultPopupWind extends PopupWindow {
    private View contentView;
    private ApiParams apiParams;
    private Context context;

    /**
     * Told when the sheet closes, and each time a play button is tapped, before playback changes.
     */
    private OnCallBack callBack;

    private ImageView iv_voice_play1, iv_voice_play2;
    /**
     * Null until the first play tap and again after dismiss; it is set together with its three
     * listeners, so they are registered once per fetch of the shared instance.
     */
    private MusicPlayerUtil musicPlayerUtil;

    /**
     * Hooks for the host: one for the sheet closing, one for each play tap.
     */
    public interface OnCallBack {
        void onDismiss();

        void onPlayStart();
    }

    public EnglishTranslateResultPopupWind(Context context, ApiParams apiParams, OnCallBack callBack) {
        super(context);
        this.context = context;
        this.apiParams = apiParams;
        this.callBack = callBack;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater, the popup is left without content or settings.
        if (inflater == null) {
            return;
        }
        contentView = inflater.inflate(R.layout.popupwind_translate_result, null);
        initView();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Playback is stopped here so a clip does not go on after the sheet showing its icons has
        // closed.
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

        View tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(view -> {
            dismiss();
        });
    }

    /**
     * Shows the sheet first and then dims the host window to 70%; the dismiss listener sets the
     * alpha back to full.
     */
    public void show(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    private void initView() {
        TextView tv_content = contentView.findViewById(R.id.tv_translate_content);
        TextView tv_result = contentView.findViewById(R.id.tv_translate_result);
        TextView tv_voice1 = contentView.findViewById(R.id.tv_voice_1);
        TextView tv_voice2 = contentView.findViewById(R.id.tv_voice_2);
        TextView tv_explains = contentView.findViewById(R.id.tv_explains);
        TextView tv_web_explains = contentView.findViewById(R.id.tv_web_explains);
        iv_voice_play1 = contentView.findViewById(R.id.iv_voice_play1);
        iv_voice_play2 = contentView.findViewById(R.id.iv_voice_play2);
        View ll_speak = contentView.findViewById(R.id.ll_speak);

        // Each key missing from the reply becomes an empty string, so the emptiness checks below
        // cover both missing and empty values.
        String query = apiParams.get("query") == null ? "" : apiParams.get("query").toString();
        String phonetic = apiParams.get("phonetic") == null ? "" : apiParams.get("phonetic").toString();
        String ukSpeech = apiParams.get("ukSpeech") == null ? "" : apiParams.get("ukSpeech").toString();
        String usSpeech = apiParams.get("usSpeech") == null ? "" : apiParams.get("usSpeech").toString();
        String usPhonetic = apiParams.get("usPhonetic") == null ? "" : apiParams.get("usPhonetic").toString();
        String translation = apiParams.get("translation") == null ? "" : apiParams.get("translation").toString();
        String explain = apiParams.get("explain") == null ? "" : apiParams.get("explain").toString();
        String web = apiParams.get("web") == null ? "" : apiParams.get("web").toString();
        tv_content.setText(query);
        tv_result.setText(translation);
        if (TextUtils.isEmpty(explain)) {
            tv_explains.setVisibility(View.GONE);
        } else {
            tv_explains.setText(explain);
        }
        if (TextUtils.isEmpty(web)) {
            tv_web_explains.setVisibility(View.GONE);
        } else {
            tv_web_explains.setText("网络释义：" + web);
        }

        // The whole speech row is hidden only when all four phonetic and speech values are empty.
        if (TextUtils.isEmpty(phonetic) &&
                TextUtils.isEmpty(ukSpeech) &&
                TextUtils.isEmpty(usPhonetic) &&
                TextUtils.isEmpty(usSpeech)) {
            ll_speak.setVisibility(View.GONE);
        } else {
            // A voice needs both its phonetic text and its speech path; if either is missing, its
            // label and play icon are hidden and no click listener is set.
            if (TextUtils.isEmpty(phonetic) || TextUtils.isEmpty(ukSpeech)) {
                tv_voice1.setVisibility(View.GONE);
                iv_voice_play1.setVisibility(View.GONE);
            } else {
                tv_voice1.setText("英" + phonetic);
                setPlayListener(ukSpeech, true);
            }

            if (TextUtils.isEmpty(usPhonetic) || TextUtils.isEmpty(usSpeech)) {
                tv_voice2.setVisibility(View.GONE);
                iv_voice_play2.setVisibility(View.GONE);
            } else {
                tv_voice2.setText("美" + usPhonetic);
                setPlayListener(usSpeech, false);
            }
        }
    }

    /**
     * Wires one play icon: isUk picks the UK icon, which plays as index 1; otherwise the US icon,
     * which plays as index 2.
     */
    private void setPlayListener(String path, boolean isUk) {
        ImageView imageView = isUk ? iv_voice_play1 : iv_voice_play2;
        imageView.setOnClickListener(v -> {
            if (callBack != null) {
                callBack.onPlayStart();
            }
            if (musicPlayerUtil == null) {
                musicPlayerUtil = MusicPlayerUtil.getInstance();
                // On playback start, the still image is cleared so the AnimationDrawable
                // background shows, and that animation is run on the icon of the index now
                // playing.
                musicPlayerUtil.setOnPlayStartListener(index -> {
                    if (musicPlayerUtil.getLastIndex() == 1) {
                        iv_voice_play1.setImageDrawable(null);//重置
                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play1.getBackground();
                        animationDrawable.start();
                    } else {
                        iv_voice_play2.setImageDrawable(null);//重置
                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play2.getBackground();
                        animationDrawable.start();
                    }
                });
                // On finish, and likewise on error below, the icon of the last index gets back its
                // still image, and its animation is stopped and rewound to frame 0.
                musicPlayerUtil.setOnPlayFinishListener(index -> {
                    if (musicPlayerUtil.getLastIndex() == 1) {
                        iv_voice_play1.clearAnimation();
                        iv_voice_play1.setImageResource(R.mipmap.icon_translate_play3);
                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play1.getBackground();
                        if (animationDrawable != null) {
                            if (animationDrawable.isRunning()) {
                                animationDrawable.stop();
                                animationDrawable.selectDrawable(0);
                            }
                        }
                    } else {
                        iv_voice_play2.clearAnimation();
                        iv_voice_play2.setImageResource(R.mipmap.icon_translate_play3);
                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play2.getBackground();
                        if (animationDrawable != null) {
                            if (animationDrawable.isRunning()) {
                                animationDrawable.stop();
                                animationDrawable.selectDrawable(0);
                            }
                        }
                    }
                });
                musicPlayerUtil.setOnPlayError(() -> {
                    if (musicPlayerUtil.getLastIndex() == 1) {
                        iv_voice_play1.clearAnimation();
                        iv_voice_play1.setImageResource(R.mipmap.icon_translate_play3);
                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play1.getBackground();
                        if (animationDrawable != null) {
                            if (animationDrawable.isRunning()) {
                                animationDrawable.stop();
                                animationDrawable.selectDrawable(0);
                            }
                        }
                    } else {
                        iv_voice_play2.clearAnimation();
                        iv_voice_play2.setImageResource(R.mipmap.icon_translate_play3);
                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play2.getBackground();
                        if (animationDrawable != null) {
                            if (animationDrawable.isRunning()) {
                                animationDrawable.stop();
                                animationDrawable.selectDrawable(0);
                            }
                        }
                    }
                });
            }
            // A tap while something plays first stops it and resets that icon. For example, with
            // UK playing as index 1, a tap on US resets the UK icon and then starts US as index 2,
            // while a tap on UK only stops playback.
            if (musicPlayerUtil.isPlaying()) {
                int index = musicPlayerUtil.getLastIndex();
                musicPlayerUtil.stop();
                if (index == 2) {
                    iv_voice_play2.clearAnimation();
                    iv_voice_play2.setImageResource(R.mipmap.icon_translate_play3);
                    AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play2.getBackground();
                    if (animationDrawable != null) {
                        if (animationDrawable.isRunning()) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(0);
                        }
                    }
                } else {
                    iv_voice_play1.clearAnimation();
                    iv_voice_play1.setImageResource(R.mipmap.icon_translate_play3);
                    AnimationDrawable animationDrawable = (AnimationDrawable) iv_voice_play1.getBackground();
                    if (animationDrawable != null) {
                        if (animationDrawable.isRunning()) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(0);
                        }
                    }
                }
                // A new clip starts only when the tapped button differs from the one that was
                // playing, so tapping the playing button acts as stop.
                if ((isUk && index == 2) || (!isUk && index == 1)) {
                    // Index 1 marks the UK button and 2 the US button. The listeners use
                    // getLastIndex to pick which icon to animate.
                    musicPlayerUtil.initMediaPlayer(path, isUk ? 1 : 2, false);
                }
            } else {
                // With nothing playing, the tapped clip starts at once under its button's index.
                musicPlayerUtil.initMediaPlayer(path, isUk ? 1 : 2, false);
            }
        });
    }
}
