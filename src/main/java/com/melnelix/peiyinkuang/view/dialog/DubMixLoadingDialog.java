/*
 * Shows a full-screen dialog while a dub is being mixed, with a message, optional progress text
 * and bar, and a list of lines from a string array. That list rotates by one entry each second.
 * The builder's handler drives the rotation: startScroll schedules message 1 after 1000 ms, and
 * each handled message calls scrollItem, which rotates the list and schedules the next one.
 * cancelScroll stops the loop through the isCancel flag. TextRcvAdapter sizes each row's text by
 * its distance from row 4, so the lines appear to pass through an emphasized slot.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 配音合成中弹窗
 */
public class DubMixLoadingDialog extends Dialog {

    public DubMixLoadingDialog(Context context) {
        super(context);
    }

    public DubMixLoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on API 23 and above, and only when the dialog has a window, the navigation bar is
        // set to white and StatusBarUtil is applied to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getWindow() != null) {
            getWindow().setNavigationBarColor(Color.WHITE);
            StatusBarUtil.setAndroidMStatusDarkMode(false, getWindow());
        }
    }

    /**
     * No effect when the dialog has no window.
     */
    public void setWindowAnimations(int res) {
        if (getWindow() != null) {
            getWindow().setWindowAnimations(res);
        }
    }

    public static class Builder {
        private Context context;
        private String content;
        private String progress;
        private TextView tv;
        private TextView tvProgress;
        private RecyclerView rcv;
        private ProgressBar pb;
        private TextRcvAdapter adapter;
        private String[] arr;
        /**
         * True stops the rotation loop; handleMessage checks it before each step.
         */
        private boolean isCancel;

        private int current = 0;

        /**
         * The no-argument Handler binds to the creating thread's looper, so scrollItem runs there
         * and edits the adapter on that thread.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A message that arrives after cancelScroll is dropped without rescheduling, which
                // ends the one-second chain.
                if (msg.what == 1 && !isCancel) {
                    scrollItem();
                }
            }
        };

        public Builder(Context context) {
            this.context = context;
            // The lines are loaded once per builder; the adapter starts with all of them, and
            // scrollItem cycles through the same array.
            arr = context.getResources().getStringArray(R.array.dub_mix_loading_desc);
        }

        /**
         * 设置文字
         */
        public Builder setText(String content) {
            // Null is ignored and keeps the previous text. After create, the text view updates at
            // once.
            if (content != null) {
                this.content = content;
                if (tv != null) {
                    tv.setText(content);
                }
            }
            return this;
        }

        /**
         * 设置进度
         */
        public Builder setProgress(String progress) {
            // After create, this changes the progress text. The text and bar are made visible only
            // in create, when progress was non-null, so the first progress value must be set
            // before create.
            if (progress != null) {
                this.progress = progress;
                if (tvProgress != null) {
                    tvProgress.setText(progress);
                }
            }
            return this;
        }

        public DubMixLoadingDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final DubMixLoadingDialog dialog = new DubMixLoadingDialog(context, R.style.Dialog_Fullscreen);
            View layout = inflater.inflate(R.layout.dialog_dub_mix_loading, null);
            // set the message
            tv = layout.findViewById(R.id.tv);
            tvProgress = layout.findViewById(R.id.tv_progress);
            rcv = layout.findViewById(R.id.rcv);
            pb = layout.findViewById(R.id.pb);
            if (content != null) {
                tv.setText(content);
            }
            if (progress != null) {
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(progress);
                pb.setVisibility(View.VISIBLE);
            }
            setAdapter();
            dialog.addContentView(layout, new ViewGroup.LayoutParams(DensityUtil.getDisplayWidth(context), DensityUtil.getDisplayHeight(context)));
            dialog.setContentView(layout);
            // isCancel is set to true first because startScroll acts only when the flag is set;
            // startScroll then clears it and schedules the first step.
            isCancel = true;
            startScroll();
            return dialog;
        }

        @SuppressWarnings("unchecked")
        private void setAdapter() {
            // The adapter is built once per builder, so a second create reuses the old adapter
            // with the new list view left without one.
            if (adapter == null) {
                List<String> list = Arrays.asList(arr);
                adapter = new TextRcvAdapter(context, new ArrayList<>(list));
                rcv.setHasFixedSize(true);
                // User scrolling is turned off; the list moves only through the adapter edits in
                // scrollItem.
                rcv.setLayoutManager(new LinearLayoutManager(context) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                rcv.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(context, 8), false, false, true));
                rcv.setAdapter(adapter);
            }
        }

        /**
         * Rotates the list by one entry: it removes the first row and appends arr[current], then
         * advances current with wrap-around. Example with lines a, b, c: the list goes from a, b,
         * c to b, c, a, then to c, a, b. Each step schedules the next one after 1000 ms.
         */
        private void scrollItem() {
            if (adapter != null) {
                adapter.remove(0);
                adapter.add(arr[current]);
                current++;
                if (current > arr.length - 1) {
                    current = 0;
                }
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }

        /**
         * 开始滚动
         */
        public void startScroll() {
            // Does nothing while a loop is running. Any queued step is removed before scheduling,
            // so only one chain runs after a restart.
            if (isCancel) {
                isCancel = false;
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }

        /**
         * 取消滚动
         */
        public void cancelScroll() {
            // Leaves the queued message in place; handleMessage then ignores it and does not
            // reschedule.
            isCancel = true;
        }
    }

    static class TextRcvAdapter extends RcvBaseAdapter<String> {

        /**
         * Index of the row drawn largest; other rows shrink with their distance from it.
         */
        private int currItem = 4;

        public TextRcvAdapter(Context context, List<String> list) {
            super(context, list);
        }

        @Override
        public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent, R.layout.item_loading_text);
        }

        @Override
        public void onBindBaseViewHolder(BaseViewHolder p, int pos) {
            ViewHolder holder = (ViewHolder) p;
            holder.tv_text.setText(mData.get(pos));
            if (currItem == pos) {
                holder.tv_text.setTextSize(25);
            } else {
                if (pos < currItem) {
                    float shrink = (currItem - pos) * 5;
                    if (shrink <= 25) {
                        holder.tv_text.setTextSize(25 - shrink);
                    } else {
                        holder.tv_text.setTextSize(5);
                    }
                } else {
                    float shrink = (pos - currItem) * 5;
                    if (shrink <= 25) {
                        holder.tv_text.setTextSize(25 - shrink);
                    } else {
                        holder.tv_text.setTextSize(5);
                    }
                }
            }
        }

        private static class ViewHolder extends BaseViewHolder {

            public View rootView;
            public TextView tv_text;

            public ViewHolder(ViewGroup parent, @LayoutRes int res) {
                super(parent, res);
            }

            @Override
            public void onInitializeView(View rootView) {
                this.rootView = rootView;
                tv_text = rootView.findViewById(R.id.tv_text);
            }
        }
    }
}
