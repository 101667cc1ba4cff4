/*
 * Shows a full-screen popup that plays a preview video, with an optional user info panel and a
 * bottom action button. The setters save their values in fields and also apply them to the views
 * once those exist, so they can be called before or after initPlayView, which reads the same
 * fields when it inflates the layout. initPlayView must run before either startPreview, because
 * the player field stays null until then. startPreview shows the window, sets up and starts the
 * player, switches the status bar mode and keeps the screen on; the dismiss listener undoes each
 * of these and releases the player.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.xiao.nicevideoplayer.DiyVideoPlayerController;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.PreviewUserInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;

public class VideoPreviewView extends PopupWindow {

    private Context context;
    private int btnVisibility = View.VISIBLE;
    private String title;
    private boolean isBtnTextSelect = true;
    private String text;
    private NiceVideoPlayer niceVideoPlayer;
    private String mVideoUrl;
    private String mTitle;
    private TextView tv_dub_join;
    private TextView tv_title;
    private boolean isLocal;
    private OnBottomItemClickListener listener;
    private int displayHeight;
    /**
     * Current downward drag offset of the content in pixels; zero means at rest, and only positive
     * offsets are stored during a move.
     */
    private float pY = 0.0f;
    /**
     * Scale last applied during a drag, used as the start value of the spring-back animation.
     */
    private float scale = 0.0f;
    /**
     * Y of the previous touch event in content-view coordinates, so each event's delta is measured
     * against it.
     */
    private float currY;
    private TextView tv_close_preview;

    private PreviewUserInfo userInfo;

    public VideoPreviewView(Context context, String videoUrl, String titleName) {
        mVideoUrl = videoUrl;
        mTitle = titleName;
        this.context = context;
    }

    /**
     * The user info panel is filled only when info is non-null; otherwise the field stays null and
     * the panel is left as the layout defines it.
     */
    public VideoPreviewView(Context context, String videoUrl, String titleName, PreviewUserInfo info) {
        mVideoUrl = videoUrl;
        mTitle = titleName;
        this.context = context;
        if (info != null) {
            userInfo = info;
        }
    }

    public interface OnBottomItemClickListener {
        void onClick();
    }


    public void setListener(OnBottomItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 配音标签
     */
    public void setBottomViewText(String text) {
        this.text = text;
        if (tv_dub_join != null)
            tv_dub_join.setText(text);
    }

    /**
     * 标题
     */
    public void setTitle(String title) {
        this.title = title;
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    /**
     * 预览视频是否为本地视频
     */
    public void setLocal(boolean local) {
        isLocal = local;
    }

    /**
     * 下方底部按钮是否显示
     */
    public void setBtnViewVisibility(int visibility) {
        this.btnVisibility = visibility;
        if (tv_dub_join != null) {
            tv_dub_join.setVisibility(visibility);
        }
    }

    /**
     * 设置按钮选中状态，false 时按钮不可用
     */
    public void setBtnTextSelect(boolean selected) {
        // Only the false case changes the enabled state; passing true updates the selected state
        // alone.
        isBtnTextSelect = selected;
        if (tv_dub_join != null) {
            tv_dub_join.setSelected(selected);
            if (!isBtnTextSelect)
                tv_dub_join.setEnabled(false);
        }
    }

    /**
     * Builds the content view and window settings from the stored fields and wires the click and
     * drag handlers; call once before startPreview.
     */
    public void initPlayView() {
        displayHeight = DensityUtil.getDisplayHeight(context);
        View view = View.inflate(context, R.layout.popup_dubbing_preview, null);
        FrameLayout fl_child = (FrameLayout) view
                .findViewById(R.id.fl_child);
        niceVideoPlayer = (NiceVideoPlayer) view
                .findViewById(R.id.nice_video_player);
        tv_dub_join = view.findViewById(R.id.tv_dub_join);
        tv_close_preview = view.findViewById(R.id.tv_close_preview);
        tv_title = view.findViewById(R.id.tv_title);
        ImageView iv_close = view.findViewById(R.id.iv_close);
        int screenWidth = ScreenUtils.getScreenWidth();
        // The two bottom buttons each take half the screen width.
        LayoutUtils.setLayoutWidth(tv_dub_join, screenWidth / 2);
        LayoutUtils.setLayoutWidth(tv_close_preview, screenWidth / 2);
        // The height is 9/16 of the width, computed with integer division first: a width of 1080
        // gives 1080/16 = 67, then 67*9 = 603.
        LayoutUtils.setLayoutParams(niceVideoPlayer, ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 16 * 9);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The window is full screen with clipping off, so this padding keeps the content below
            // the status bar.
            fl_child.setPadding(0, DensityUtil.getStatusBarHeight(context), 0, 0);
        }
        if (!TextUtils.isEmpty(text)) {
            tv_dub_join.setText(text);
        }
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }

        // Applies state from setters that ran before inflation, when the button did not yet exist.
        tv_dub_join.setVisibility(btnVisibility);
        if (!isBtnTextSelect) {
            tv_dub_join.setEnabled(false);
        }
        tv_dub_join.setSelected(isBtnTextSelect);

        if (userInfo != null) {
            TextView tvUserName = view.findViewById(R.id.tv_user_name);
            CircleImageView ivHeadPic = view.findViewById(R.id.iv_head_pic);
            SelectableRoundedImageView ivLevel = view.findViewById(R.id.iv_level);
            TextView tvUserSign = view.findViewById(R.id.tv_user_sign);
            TextView tvDesc = view.findViewById(R.id.tv_desc);

            tvUserName.setText(userInfo.getUserName());
            // An empty signature hides its line instead of showing blank text.
            if (TextUtils.isEmpty(userInfo.getSignature())) {
                tvUserSign.setVisibility(View.GONE);
            } else {
                tvUserSign.setText(userInfo.getSignature());
            }

            if (!TextUtils.isEmpty(userInfo.getHeadPicture())) {
                // Picture paths are relative and get the fixed media host prefix; an empty path
                // loads nothing.
                GlobalUtil.imageLoad(ivHeadPic, "https://media.dubbing.example" + userInfo.getHeadPicture());
            }

            if (!TextUtils.isEmpty(userInfo.getLevelIcon())) {
                GlobalUtil.imageLoad(ivLevel, "https://media.dubbing.example" + userInfo.getLevelIcon());
            } else {
                ivLevel.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(userInfo.getDesc())) {
                tvDesc.setText(userInfo.getDesc());
                tvDesc.setVisibility(View.VISIBLE);
            } else {
                tvDesc.setVisibility(View.GONE);
            }

            // The panel is made visible only on this branch, when user info was supplied.
            view.findViewById(R.id.rl_user_info).setVisibility(View.VISIBLE);
        }

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupEnterAndExit);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Lets the window extend over the status bar area; the padding above compensates for this.
        setClippingEnabled(false);
        setFocusable(true);
        // A non-null background together with focusability lets back presses and outside touches
        // dismiss the window.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs on every dismiss path: close icon, either button, or a drag past the threshold.
        setOnDismissListener(() -> {
            if (getContentView() != null) {
                getContentView().setKeepScreenOn(false);
            }
            StatusBarUtil.setStatusMode(true, context instanceof Activity ? (Activity) context : null);
            niceVideoPlayer.release();
        });

        iv_close.setOnClickListener((v) -> dismiss());
        // The listener fires before dismissal, so it runs while the player is still alive.
        tv_dub_join.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onClick();
            }
            dismiss();
        });
        tv_close_preview.setOnClickListener(v -> {
            dismiss();
        });
        // 下拉时内容跟随下移并缩小，松手时超过屏幕高度 1/6 则关闭，否则回弹
        view.setOnTouchListener((v, event) -> {
            float y = event.getY();
            float dY = y - currY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // newPy is the offset this move would produce; dY is positive when the finger
                    // moves down.
                    float newPy = pY + dY;
                    // Moves that would push the content above its rest position are ignored, but
                    // currY is still updated below.
                    if (newPy > 0) {
                        fl_child.setTranslationY(newPy);
                        // Scale uses the offset from before this move, so it trails by one event:
                        // with a display height of 1920 and pY of 320 it is (1920 - 320) / 1920 ≈
                        // 0.83.
                        scale = (displayHeight - pY) / displayHeight;
                        fl_child.setScaleX(scale);
                        fl_child.setScaleY(scale);
                        pY = newPy;
                    }
                    currY = y;
                }
                return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The threshold uses integer division: 1920 / 6 = 320, so releasing at 300
                    // springs back over 100 ms while releasing at 400 dismisses.
                    if (pY < displayHeight / 6) {
                        // An offset of zero means no downward drag happened, as with a plain tap,
                        // so there is nothing to animate.
                        if (pY > 0) {
                            ObjectAnimator.ofFloat(fl_child, "translationY", pY, 0.0F).setDuration(100).start();
                            ObjectAnimator.ofFloat(fl_child, "scaleX", scale, 1.0F).setDuration(100).start();
                            ObjectAnimator.ofFloat(fl_child, "scaleY", scale, 1.0F).setDuration(100).start();
                            pY = 0.0f;
                        }
                    } else {
                        // The offset is reset before dismissing, but the content keeps its
                        // translation and scale, since no reset is applied to the view.
                        pY = 0.0f;
                        dismiss();
                    }
                    currY = y;
                    return true;
            }
            // ACTION_DOWN lands here; returning true consumes it so the later move and up events
            // reach this listener.
            currY = y;
            return true;
        });
    }

    /**
     * Shows the window at the bottom and plays the video with the standard controller; the fields
     * set by initPlayView must already exist.
     */
    public void startPreview(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        niceVideoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
        // Local videos use the path as given; remote ones get the media host prefixed.
        niceVideoPlayer.setUp(isLocal ? mVideoUrl : "https://media.dubbing.example" + mVideoUrl, null);
        TxVideoPlayerController controller = new TxVideoPlayerController(context);
        controller.setTitle(mTitle);
        controller.setDubbingPreView();
        niceVideoPlayer.setController(controller);
        niceVideoPlayer.start();
        // Switches the status bar mode while the preview is showing; the dismiss listener sets it
        // back with true.
        StatusBarUtil.setStatusMode(false, context instanceof Activity ? (Activity) context : null);
        if (getContentView() != null) {
            getContentView().setKeepScreenOn(true);
        }
    }

    /**
     * Same as the other startPreview, except that it uses a controller that also receives the
     * subtitle list through setDiyPlay.
     */
    public void startPreview(View parent, List<DiySubTitle> diySubTitles) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        niceVideoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
        niceVideoPlayer.setUp(isLocal ? mVideoUrl : "https://media.dubbing.example" + mVideoUrl, null);
        DiyVideoPlayerController controller = new DiyVideoPlayerController(context);
        controller.setTitle(mTitle);
        controller.setDubbingPreView();
        // The subtitle list is passed through unchanged, together with the flag that turns this
        // mode on.
        controller.setDiyPlay(true, diySubTitles);
        niceVideoPlayer.setController(controller);
        niceVideoPlayer.start();
        StatusBarUtil.setStatusMode(false, context instanceof Activity ? (Activity) context : null);
        if (getContentView() != null) {
            getContentView().setKeepScreenOn(true);
        }
    }
}
