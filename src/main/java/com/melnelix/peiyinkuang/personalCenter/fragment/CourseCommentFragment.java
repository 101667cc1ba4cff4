/*
 * Shows a paged list of comments for one course and lets a user with a token post a comment on a
 * video. Loads go out through HttpUtil with the shared handler and reply code 1, sends with code
 * 2, and the handler parses each reply on the thread it was created on, updating page,
 * loadingMore, the adapter and the refresh layout. page is the page last requested:
 * pull-to-refresh resets it to 1, load-more raises it by one, and failures step it back so the
 * same page is asked for again. courseId and videoId come from the arguments set by newInstance.
 */
package com.melnelix.peiyinkuang.personalCenter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.elective.adapter.CommentAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

public class CourseCommentFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Set in onAttach and used for the adapter, layout manager, dialog and login popups, so those
     * calls need the fragment attached.
     */
    private Context context;

    /**
     * Reply codes are 0 for a network error, 1 for a comment page and 2 for a send result.
     * finishRefreshing() and finishLoadmore() on the refresh layout run on every reply, before
     * dispatch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    // Only a failed load-more steps back: if page 3 fails, page returns to 2 and
                    // the next load-more asks for 3 again; a failed refresh keeps page 1.
                    if (loadingMore && page > 1) page--;
                    loadingMore = false;
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    // A page reply ends any load-more, so the flag is cleared before parsing.
                    loadingMore = false;
                    handleCommentList(msg.obj.toString());
                    break;
                case 2:
                    handleSendResult(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Both ids go into the argument bundle so onCreate can read them back.
     */
    public static CourseCommentFragment newInstance(String courseId, String videoId) {
        CourseCommentFragment fragment = new CourseCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("courseId", courseId);
        bundle.putString("videoId", videoId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private ImageView backgroundImage;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private FrameLayout contentLayout;
    private TextView commentButton;

    private int page = 1;
    private boolean loadingMore;

    private CommentAdapter commentAdapter;

    private String courseId;
    private String videoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null.
        if (getArguments() != null) {
            courseId = getArguments().getString("courseId");
            videoId = getArguments().getString("videoId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_course_comment, container, false);
        initViews(root);

        initListeners();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested once the hosting activity exists, using page's starting
        // value of 1.
        loadComments();
    }

    private void initViews(View root) {
        backgroundImage = root.findViewById(R.id.iv_background);
        recyclerView = root.findViewById(R.id.rcv);
        refreshLayout = root.findViewById(R.id.refreshLayout);
        contentLayout = root.findViewById(R.id.fl_content);
        commentButton = root.findViewById(R.id.tv_to_comment);

        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollRefreshShow(false);
    }

    private void initListeners() {
        commentButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refresh always restarts from the first page, which handleCommentList then
                // replaces instead of appending.
                page = 1;
                loadComments();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                page = page + 1;
                // loadingMore marks this request so a network failure can undo the page increment.
                loadingMore = true;
                loadComments();
            }
        });
    }

    private void loadComments() {
        try {
            ApiParams params = new ApiParams();
            params.putPageParam("pageno", page);
            // 15 rows per page; handleCommentList compares the reply size with this same 15 to
            // decide whether more pages may follow.
            params.putPageParam("pagerows", 15);
            params.put("courseId", courseId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String url = "https://api.service.example/api/app/v1/course/selectCourseComments";
            HttpUtil.sendPostEncode(params.encode(), url, handler, 1, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendComment(String content) {
        try {
            ApiParams params = new ApiParams();
            // Sending needs the user's token; the reply arrives as code 2 and goes to
            // handleSendResult.
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", videoId);
            params.put("content", content);
            String url = "https://api.service.example/api/app/v1/course/addCourseComment";
            HttpUtil.sendPostEncode(params.encode(), url, handler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleCommentList(String resp) {
        ApiParams params = new ApiParams(resp);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map> items = params.getList();
            // The adapter and RecyclerView setup happen only on the first page-1 reply; later
            // page-1 replies swap the data in.
            if (page == 1) {
                if (commentAdapter == null) {
                    commentAdapter = new CommentAdapter(context, items);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(commentAdapter);
                } else {
                    commentAdapter.setmData(items);
                }
                // A null or empty first page shows the background image instead of the list.
                if (items != null && items.size() > 0) {
                    showEmptyView(false);
                } else {
                    showEmptyView(true);
                }
            } else {
                if (commentAdapter != null) {
                    commentAdapter.addAll(items);
                }
            }
            if (refreshLayout != null) {
                // Load-more stays on only after a full page: 15 items enable it, 7 items turn it
                // off as the last page.
                refreshLayout.setEnableLoadmore(items != null && items.size() >= 15);
                refreshLayout.setAutoLoadMore(items != null && items.size() >= 15);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // On a login error the page increment is undone and the login popup is anchored to the
            // list.
            if (page > 1) page--;
            LoginPopupWindow loginPopup = new LoginPopupWindow(context);
            loginPopup.show(recyclerView);
        } else {
            if (page > 1) page--;
            ToastUtil.showLongToast(params.getMessage());
        }
    }


    private void handleSendResult(String resp) {
        ApiParams params = new ApiParams(resp);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("评论发送成功");
            // page is reset before the refresh starts so any reload that follows begins from the
            // first page.
            page = 1;
            if (refreshLayout != null) {
                refreshLayout.startRefresh();
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            LoginPopupWindow loginPopup = new LoginPopupWindow(context);
            loginPopup.show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void showEmptyView(boolean show) {
        // The image and the refresh layout are swapped, so only one of them is visible at a time.
        if (show) {
            backgroundImage.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            backgroundImage.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }


    //评论编辑窗口
    private CommentShowDialog.Builder commentDialogBuilder;

    /**
     * Builds a fresh dialog on each call and keeps its builder in commentDialogBuilder, because
     * onCommentConfirmed reads the typed text and showInputMethod opens the keyboard through that
     * same builder.
     */
    public void showCommentDialog() {
        commentDialogBuilder = new CommentShowDialog.Builder(context);
        commentDialogBuilder.setReplay(false, "课程");
        commentDialogBuilder.setOnClickListener((dialog, which) -> {
            onCommentConfirmed(dialog, which);
        });
        CommentShowDialog commentDialog = commentDialogBuilder.Create();
        // With no dialog or no window nothing is shown and no keyboard is requested.
        if (commentDialog == null) return;
        if (commentDialog.getWindow() == null) return;
        commentDialog.show();
        // The keyboard request is posted on the handler and runs 200 ms after show() returns.
        handler.postDelayed(() -> {
            showInputMethod();
        }, 200);
    }

    private void onCommentConfirmed(CommentShowDialog dialog, String msg) {
        // Text made only of spaces is rejected with a toast and the dialog stays open; otherwise
        // the untrimmed text is sent, so " hi " goes out with its spaces.
        if (TextUtils.isEmpty(commentDialogBuilder.getText().trim())) {
            ToastUtil.showToast("请输入评论内容");
            return;
        }
        dialog.dismiss();
        sendComment(commentDialogBuilder.getText());
    }

    private void showInputMethod() {
        commentDialogBuilder.openInputMethod();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_to_comment:
                // With no stored token the login popup is shown at the tapped button instead of
                // the comment editor.
                if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
                    LoginPopupWindow loginPopup = new LoginPopupWindow(context);
                    loginPopup.show(view);
                } else {
                    showCommentDialog();
                }
                break;
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running refresh or load-more indicator as the fragment is destroyed.
        if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
        }
    }
}
