/*
 * Builds a bottom-anchored dialog that lists comments in a RecyclerView inside a pull-to-refresh
 * layout, with an input box and a send button. The Builder collects the list, click listener,
 * refresh listener and comment count, then Create inflates the layout, wires the views and returns
 * the dialog. The same Builder keeps those view references, so callers can later swap or append
 * data, update the count, read or clear the input and end refresh or load-more. An empty-state
 * image is shown when the data handed in is null or empty and hidden otherwise.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.elective.adapter.CommentAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论弹窗
 */
public class CommentDialog extends Dialog {

    public CommentDialog(Context context) {
        super(context);
    }

    public CommentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sizing is applied in onStart, so it runs each time the dialog starts. The window gets the
     * full screen width and the screen height minus 64dp in pixels: on a 1920px-tall screen at
     * density 3 the height is 1920 - 192 = 1728px. The transparent background lets the inflated
     * layout draw its own shape.
     */
    @Override
    protected void onStart() {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = ScreenUtils.getScreenWidth();
            getWindow().setLayout(screenWidth, ScreenUtils.getScreenHeight() - DensityUtil.dip2px(MyApplication.getAppContext(), 64.0F));
        }
        super.onStart();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * getText, clearText, showBackGround and hideBackGround use views found in Create, so Create
     * must have run first. The remaining setters store values for Create or check for null before
     * touching a view.
     */
    public static class Builder {

        private Context context;
        private View.OnClickListener onClickListener;

        private int layout = R.layout.dialog_comment;

        private RecyclerView rcv;
        private EditText et;
        private TextView tvSend;
        private CommentAdapter adapter;
        /**
         * Raw list given to the adapter in Create; setData turns null into an empty ArrayList.
         */
        private List list;
        private ImageView ivBackground;
        private TwinklingRefreshLayout refreshLayout;
        private RefreshListenerAdapter onRefreshListener;
        private TextView tv_comment_count;
        /**
         * Kept so a count set before Create appears when Create fills the label.
         */
        private int commentCount = 0;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setContentView(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        /**
         * Only affects the list Create passes to the adapter; after Create, changeData or
         * addAllData go through the adapter instead.
         */
        public void setData(List list) {
            if (list == null) {
                this.list = new ArrayList<>();
            } else {
                this.list = list;
            }
        }

        /**
         * Replaces the adapter's data and sets the empty-state image from the new list: null or
         * size 0 shows it, anything else hides it.
         */
        public void changeData(List list) {
            if (adapter != null) {
                adapter.setmData(list);
            }
            if (list != null && list.size() > 0) {
                hideBackGround();
            } else {
                showBackGround();
            }
        }

        /**
         * Appends to the adapter. The empty-state image follows the batch passed here, not the
         * adapter's total, so a null or empty batch shows it.
         */
        public void addAllData(List list) {
            if (adapter != null) {
                adapter.addAll(list);
            }
            if (list != null && list.size() > 0) {
                hideBackGround();
            } else {
                showBackGround();
            }
        }

        /**
         * Stores the count and, once Create has found the label, rewrites it at once: 12 gives
         * 评论（12）.
         */
        public void setCommentCount(int count) {
            commentCount = count;
            if (tv_comment_count != null) {
                tv_comment_count.setText("评论（" + count + "）");
            }
        }

        public String getText() {
            return et.getText().toString();
        }

        public void clearText() {
            et.setText("");
        }

        /**
         * After Create the listener goes straight onto the refresh layout; before it, the listener
         * is stored and Create applies it.
         */
        public void setPushListener(RefreshListenerAdapter onRefreshListener) {
            if (rcv != null) {
                refreshLayout.setOnRefreshListener(onRefreshListener);
            } else {
                this.onRefreshListener = onRefreshListener;
            }
        }

        /**
         * Views are looked up before the empty-state check and adapter setup use them, and
         * setListener runs only after et, tvSend and rcv are assigned. The stored list, count and
         * refresh listener are applied here, so setters called earlier take effect now. The dialog
         * sits at the bottom and closes on a touch outside it.
         */
        public CommentDialog Create() {

            final CommentDialog dialog = new CommentDialog(context, R.style.Comment_Dialog);
            dialog.setCanceledOnTouchOutside(true);

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.BOTTOM);
            }

            View view = View.inflate(context, layout, null);
            rcv = view.findViewById(R.id.rcv);
            refreshLayout = view.findViewById(R.id.refreshLayout);
            refreshLayout.setFloatRefresh(true);
            refreshLayout.setOnRefreshListener(onRefreshListener);
            et = view.findViewById(R.id.et);
            tvSend = view.findViewById(R.id.tv_send);
            tv_comment_count = view.findViewById(R.id.tv_comment_count);
            ivBackground = view.findViewById(R.id.iv_background);
            if (list != null && list.size() > 0) {
                hideBackGround();
            } else {
                showBackGround();
            }
            tv_comment_count.setText("评论（" + commentCount + "）");
            adapter = new CommentAdapter(context, list);
            rcv.setHasFixedSize(true);
            rcv.setLayoutManager(new LinearLayoutManager(context));
            rcv.setAdapter(adapter);
            setListener();
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return dialog;

        }

        public void showBackGround() {
            ivBackground.setVisibility(View.VISIBLE);
        }

        public void hideBackGround() {
            ivBackground.setVisibility(View.GONE);
        }

        /**
         * Ends both the pull-to-refresh and the load-more state, so it can follow any fetch
         * whichever one started it. Does nothing before Create.
         */
        public void refreshComplete() {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
        }

        /**
         * Switches load-more and its automatic trigger on or off together, for example false once
         * the last page has arrived.
         */
        public void autoLoadMore(boolean isLoad) {
            if (refreshLayout != null) {
                refreshLayout.setEnableLoadmore(isLoad);
                refreshLayout.setAutoLoadMore(isLoad);
            }
        }

        /**
         * The send button is enabled only while the input holds text. Any change in the list's
         * scroll state hides the keyboard and clears focus from the input.
         */
        private void setListener() {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        tvSend.setEnabled(true);
                    } else {
                        tvSend.setEnabled(false);
                        et.setHint("让臣妾来评论几句~");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            tvSend.setOnClickListener(onClickListener);
            rcv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    closeInputMethod();
                    et.clearFocus();
                }
            });
        }

        /**
         * Returns quietly when the input service is missing. HIDE_NOT_ALWAYS hides the keyboard
         * unless it was forced open.
         */
        private void closeInputMethod() {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null == imm) {
                return;
            }
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }

}
