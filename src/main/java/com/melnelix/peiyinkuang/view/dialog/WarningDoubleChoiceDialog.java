/*
 * Shows a confirmation dialog with an optional title, a message, an optional extra view and two
 * buttons, whose positive button stays disabled during a five-second countdown each time the
 * dialog is shown. The setters only store values. init() reads them to fill the inflated layout
 * and wire the listeners, so they must be set before init() runs. The one-argument constructor
 * calls init() at once. show() starts the countdown on positiveButton. onStop() cancels it, and so
 * does the dismiss listener when one is set.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

public class WarningDoubleChoiceDialog extends Dialog {
    private Context context;
    private String message;
    private String title;
    private String positiveButtonText;
    private String negativeButtonText;
    private View extendView;
    private OnClickListener positiveButtonClickListener;
    private OnClickListener negativeButtonClickListener;
    /**
     * Called on dismiss with which = 0, which is not one of the DialogInterface button constants.
     * It is installed only if it was set before init() ran.
     */
    private OnClickListener onDismissListener;
    /**
     * Defaults to true. When true, init() makes taps on the background dismiss the dialog and
     * setCancelable lets back cancel it; when false, neither happens.
     */
    private boolean isCancel = true;
    private Button positiveButton;
    /**
     * Null until the first show(), and each show() replaces it with a new countdown.
     */
    private ValueAnimator animator;

    /**
     * Builds the view straight away, so setters called after this constructor take effect only if
     * init() is called again.
     */
    public WarningDoubleChoiceDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }


    /**
     * This constructor does not build the view. init() must run before show(), because startCountdown()
     * uses positiveButton, which init() assigns.
     */
    public WarningDoubleChoiceDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    public void setExtendView(View view){this.extendView = view;}

    public void setMessage(int message) {
        this.message = (String) context.getText(message);
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setPositiveButton(int positiveButtonText, OnClickListener listener) {
        this.positiveButtonText = (String) context.getText(positiveButtonText);
        this.positiveButtonClickListener = listener;
    }

    public void setPositiveButton(String positiveButtonText, OnClickListener listener) {
        this.positiveButtonText = positiveButtonText;
        this.positiveButtonClickListener = listener;
    }

    public void setNegativeButton(int negativeButtonText, OnClickListener listener) {
        this.negativeButtonText = (String) context.getText(negativeButtonText);
        this.negativeButtonClickListener = listener;
    }

    public void setNegativeButton(String negativeButtonText, OnClickListener listener) {
        this.negativeButtonText = negativeButtonText;
        this.negativeButtonClickListener = listener;
    }

    public void setDismissListener(OnClickListener listener){
        this.onDismissListener = listener;
    }

    public void setIsCancelable(boolean isCancel){
        this.isCancel = isCancel;
    }

    /**
     * Applies whatever fields are set at this moment. A null text or listener leaves the layout's
     * default in place, and an empty title leaves tv_title untouched.
     */
    public void init() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no view is built and positiveButton stays null.
        if (layoutInflater == null){
            return;
        }
        View view = layoutInflater.inflate(R.layout.dialog_warn_double_choice_layout, null);
        // ll_bg fills the window, so it can catch taps outside the content.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        positiveButton = view.findViewById(R.id.positiveButton);
        if (positiveButtonText != null)
            positiveButton.setText(positiveButtonText);
        // The listener receives this dialog and BUTTON_POSITIVE; nothing here dismisses the
        // dialog, so the listener must do it if needed.
        if (positiveButtonClickListener != null)
            positiveButton.setOnClickListener(v -> positiveButtonClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE));
        if (negativeButtonText != null)
            ((Button) view.findViewById(R.id.negativeButton)).setText(negativeButtonText);
        if (negativeButtonClickListener != null)
            view.findViewById(R.id.negativeButton).setOnClickListener(v -> negativeButtonClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE));
        if (message != null)
            ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        if (!TextUtils.isEmpty(title)){
            TextView tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
        if (isCancel){
            view.findViewById(R.id.ll_bg).setOnClickListener(v -> dismiss());
            // The empty click listener makes rl_content consume taps on the content itself, so
            // they are not handled by ll_bg's dismiss listener.
            view.findViewById(R.id.rl_content).setOnClickListener(v -> {

            });
        }
        if (onDismissListener != null)
            setOnDismissListener(dialog -> {
                onDismissListener.onClick(dialog, 0);
                // ValueAnimator.cancel() also calls onAnimationEnd, which re-enables the button
                // and drops the number from its label.
                if (animator!=null) {
                    animator.cancel();
                }
            });
        if (extendView != null){
            FrameLayout fl_extend = view.findViewById(R.id.fl_extend);
            // extendView must not already have a parent, or addView throws IllegalStateException.
            fl_extend.addView(extendView);
            fl_extend.setVisibility(View.VISIBLE);
        }
        // Covers the back key and touches outside the window; taps on ll_bg are handled by the
        // listener above.
        setCancelable(isCancel);
    }


    /**
     * Animates an int from 5 down to 1 over 5000 ms while the button is disabled. The button reads
     * label+5 at the start, then each new value after the label, and finally the plain label once
     * it is enabled. Steps follow the animator's default interpolator, so they are not evenly
     * spaced in time.
     */
    private void startCountdown(){
        animator = ValueAnimator.ofInt(5, 1);
        animator.setDuration(5000);
        // Disabled before start so the positive action cannot fire until onAnimationEnd.
        positiveButton.setEnabled(false);
        //增加监听器，
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                positiveButton.setText("确定删除"+5);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Also reached after cancel(), so dismissing mid-count leaves the button enabled
                // with the plain label.
                positiveButton.setText("确定删除");
                positiveButton.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // ofInt delivers Integer values, so the cast unboxes them. The value moves from 5 to 1 and
        // is appended after the label.
        animator.addUpdateListener(animation -> {
            // 拿到当前值
            int secondsLeft = (int) animation.getAnimatedValue();
            positiveButton.setText("确定删除"+secondsLeft);
        });
        animator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Keeps the keyboard hidden when the dialog opens, and resizes the window when the
            // keyboard does appear.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() so the window exists. Every show starts a fresh countdown,
        // including a repeat show of the same dialog.
        startCountdown();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown on every stop, whether or not a dismiss listener was set.
        if (animator!=null) {
            animator.cancel();
        }
    }
}
