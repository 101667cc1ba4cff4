/*
 * Shows a modal percentage-progress dialog built as a DialogFragment. Callers create it through
 * getInstance, which stores cancelability and title in the arguments bundle. onCreate reads them
 * back, onCreateView inflates the layout and binds the two text views, and setData applies
 * everything once the hosting activity exists. setTitle, setProgress and addProgress may be called
 * before or after the views exist: they always update the fields and touch the views only when
 * they are bound, so values set early are shown later by setData.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.Locale;

public class LoadProgressDialog extends DialogFragment {
    /**
     * Defaults used when no arguments were set; values passed through getInstance live in the
     * arguments bundle, so they are restored when the fragment is recreated.
     */
    private boolean cancelAble = true;
    private int progress = 0;
    private String title;
    private TextView tv_title, tv_progress;

    public LoadProgressDialog(){

    }

    /**
     * 创建实例
     * @param cancelAble 能否被返回键取消
     */
    public static LoadProgressDialog getInstance(boolean cancelAble) {
        return getInstance(cancelAble, null);
    }

    public static LoadProgressDialog getInstance(boolean cancelAble, String title) {
        LoadProgressDialog dialog = new LoadProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancelAble", cancelAble);
        bundle.putString("title", title);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cancelAble = bundle.getBoolean("cancelAble", true);
            // Bundle.getString returns the default for a null value, so getInstance(cancelAble)
            // ends up with "", which setData treats as no title and leaves the layout's text in
            // place.
            title = bundle.getString("title", "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            // Removes the dialog's own title bar so only the inflated layout shows.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.layout_load_progress_dialog, container);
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
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        // Formats e.g. 42 as "42%"; the doubled percent sign is a literal.
        tv_progress.setText(String.format(Locale.CHINESE, "%d%%", progress));
    }

    public void setTitle(String title) {
        this.title = title;
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    /**
     * 设置进度
     */
    public void setProgress(int mProgress) {
        // Values above 100 are ignored and the old value is kept; negative values are accepted.
        if (mProgress > 100) return;

        this.progress = mProgress;
        if (tv_progress != null) {
            tv_progress.setText(String.format(Locale.CHINESE, "%d%%", mProgress));
        }
    }

    /**
     * 累加进度
     */
    public void addProgress(int num) {
        // Only the current value is checked, not the sum: at 95, adding 3 gives 98, after which
        // further calls change nothing.
        if (progress > 96) return;

        this.progress += num;
        if (tv_progress != null) {
            tv_progress.setText(String.format(Locale.CHINESE, "%d%%", progress));
        }
    }

    @Override
    public void onStart() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_radius10_white);
            // Square window one third of the screen width, e.g. a 1080 px screen gives 360 by 360.
            int width = ScreenUtils.getScreenWidth() / 3;
            getDialog().getWindow().setLayout(width, width);
        }

        super.onStart();
    }

    private void initView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        tv_progress = view.findViewById(R.id.tv_progress);

    }
}
