/*
 * Shows a full-screen dialog with a title, a percentage and a close button. getInstance packs the
 * cancelable flag and title into the fragment arguments; onCreate unpacks them, onCreateView
 * inflates and binds the views, and onActivityCreated pushes the stored state into them. setTitle,
 * setProgress and addProgress may run before the views exist: they keep the value in a field and
 * touch the view only once it is bound, so setData shows it later.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.Locale;

public class BaseUpLoadProgressDialog extends DialogFragment {

    private boolean cancelAble = true;
    private int progress = 0;
    private String title;

    public static BaseUpLoadProgressDialog getInstance(boolean cancelable) {
        return getInstance(cancelable, null);
    }

    /**
     * 构建具体的Dialog
     *
     * @param cancelable 是否可取消
     * @param title      Dialog的标题
     * @return
     */
    public static BaseUpLoadProgressDialog getInstance(boolean cancelable, String title) {
        BaseUpLoadProgressDialog baseProgressDialog = new BaseUpLoadProgressDialog();
        Bundle bundle = new Bundle();
        // These keys must match the ones read back in onCreate.
        bundle.putBoolean("cancelAble", cancelable);
        bundle.putString("title", title);
        baseProgressDialog.setArguments(bundle);
        return baseProgressDialog;
    }

    private TextView tv_title, tv_progress;
    private ImageView iv_close;


    private OnIntClickListener closeListener;

    public void setCloseListener(OnIntClickListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A non-empty title already set through setTitle is kept; otherwise the argument is
            // used, and a missing or null one becomes an empty string.
            cancelAble = arguments.getBoolean("cancelAble",true);
            if (TextUtils.isEmpty(title)) {
                title = arguments.getString("title","");
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.layout_upload_progress_dialog, container);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setData();
    }

    private void setData() {
        setCancelable(cancelAble);
        // An empty title leaves whatever text the layout gives the title view.
        if (!TextUtils.isEmpty(title)){
            tv_title.setText(title);
        }
        // The format gives the number followed by a percent sign, such as 42%.
        tv_progress.setText(String.format(Locale.CHINESE,"%d%%",progress));
        // Dismisses first and then tells the listener, passing -1 as the value.
        iv_close.setOnClickListener(v -> {
            dismiss();
            if (closeListener!=null){
                closeListener.onClick(-1);
            }
        });
    }


    public void setTitle(String title) {
        this.title = title;
        if (tv_title!=null){
            tv_title.setText(title);
        }
    }

    public void setProgress(int progress) {
        // Values above 100 are ignored and leave the old value; zero and negative values are
        // accepted.
        if (progress > 100) {
            return;
        }
        this.progress = progress;
        if (tv_progress != null) {
            tv_progress.setText(String.format(Locale.CHINESE,"%d%%",progress));
        }
    }

    public void addProgress(int addProgress){
        // The check is on the value before adding, so the sum is not capped: 90 + 5 shows 95%, 95
        // + 5 shows 100%, and any later call is ignored.
        if (this.progress > 96) {
            return;
        }
        this.progress = this.progress + addProgress;
        if (tv_progress != null) {
            tv_progress.setText(String.format(Locale.CHINESE,"%d%%",this.progress));
        }
    }



    @Override
    public void onStart() {
        // 设置背景灰色
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Done before super.onStart, which shows the dialog, so the window already has its
            // background and size when it appears.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(GeneralUtils.getColors(R.color.dark)));
            // The dark background covers the whole screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        super.onStart();
    }


    private void initView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        tv_progress = view.findViewById(R.id.tv_progress);
        iv_close = view.findViewById(R.id.iv_close);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

    }

}
