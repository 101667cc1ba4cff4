/*
 * Searches group-square groups by name and shows the results in a paged list that can be pulled to
 * refresh and pushed up to load more. A search starts when the user presses Enter, or when a
 * refresh or load-more gesture runs again on the current text. loadData posts page-numbered
 * requests of 14 rows and tags each one with a message code. The handler routes code 1 to replace
 * the list and code 2 to append to it, through groupListDataLoad. pageNo is shared by the gesture
 * listeners, the handler and the loader, and it decides which replies are kept.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupDiscoverAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;

/**
 * 加入群聊模块--群组广场发现更多模块--群模糊名称搜索
 */
public class GroupSearchActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private EditText edtSearchInput;
    private ImageView ivClearText;
    private TextView tvCannel;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView mRecyclerView;
    private GroupDiscoverAdapter adapter;

    /**
     * Dispatches request results by code: 1 is a first-page result and replaces the list, 2 is a
     * later page and is appended, and 0 is a failed request. On 0 both finishRefreshing() and
     * finishLoadmore() are called because either kind of request may have been running.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    //搜索群
                    LogUtil.i("SQUARE_GROUP_LIST=" + msg.obj.toString());
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    groupListDataLoad(msg.obj.toString(), false);
                    break;
                case 2:
                    //上拉加载
                    LogUtil.i("NEXT_PAGE=" + msg.obj.toString());
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    // A page that arrives after a new search has reset the page number belongs to the old query.
                    if (pageNo > 1) {
                        groupListDataLoad(msg.obj.toString(), true);
                    }
                    break;
                case 0: //加载出错
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    ToastUtil.show(GroupSearchActivity.this, R.string.network_error);
                    break;
            }
        }
    };

    /**
     * The last page requested. Load-more raises it before sending its request. A new search or a
     * pull refresh resets it to 1. A failed load-more lowers it again, so the next load-more asks
     * for the same page.
     */
    private int pageNo = 1;//分页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);

        initViews();

        initListeners();
    }

    private void initViews() {
        edtSearchInput = (EditText) this.findViewById(R.id.et_search);
        ivClearText = (ImageView) this.findViewById(R.id.iv_clear_text);
        tvCannel = (TextView) this.findViewById(R.id.tv_cannel);

        refreshLayout = (TwinklingRefreshLayout) this.findViewById(R.id.refreshLayout);
        // Pull refresh stays off until the first search, because there is no query to refresh yet;
        // loadData turns it on.
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setEnableRefresh(false);//启用下拉刷新,False为禁用

        mRecyclerView = (RecyclerView) this.findViewById(R.id.swipe_target);
    }

    private void initListeners() {
        ivClearText.setOnClickListener(this);
        tvCannel.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A refresh reruns whatever text is in the box now, starting again from page 1, so
                // the reply replaces the list.
                pageNo = 1;
                loadData(pageNo, edtSearchInput.getText().toString().trim());
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page number goes up before the request is sent. The handler's code 0 branch,
                // or a null list in groupListDataLoad, takes it back down.
                pageNo++;
                loadData(pageNo, edtSearchInput.getText().toString().trim());
            }
        });

        // Only the Enter key-down is consumed. Every other key event returns false so the EditText
        // handles it as usual.
        edtSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edtSearchInput.setOnKeyListener(new View.OnKeyListener() {//输入完后按键盘上的搜索键
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //修改回车键功能
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 先隐藏键盘
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager.isActive()) {
                        inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    // The page number is reset before the empty-text check. After that, any later
                    // page still in flight fails the pageNo > 1 test in the handler and is
                    // dropped.
                    pageNo = 1;
                    String etKey = edtSearchInput.getText().toString().trim();
                    if (etKey.length() == 0) {
                        ToastUtil.show(GroupSearchActivity.this, "请输入群名");
                        return true;
                    }

                    //进行搜索
                    loadData(pageNo, etKey);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clear_text:
                edtSearchInput.setText("");
                break;
            case R.id.tv_cannel:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Each call turns on both gestures, so once any search has been sent the user can refresh and
     * load more. Page 1 is sent with code 1 (replace the list) and any other page with code 2
     * (append to it).
     */
    private void loadData(int pageno, String groupName) {
        refreshLayout.setEnableRefresh(true);//启用下拉刷新,False为禁用
        refreshLayout.setEnableLoadmore(true);

        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("groupName", groupName);
            params.putPaging("pageno", pageno);
            // The page size of 14 must match the arr.size() < 14 test in groupListDataLoad, which
            // uses a short page to detect the end of the results.
            params.putPaging("pagerows", 14);
            if (pageno == 1) {
                HttpUtil.sendPostEncodeAndResultDecode(params.build(),
                        "https://api.app.example/api/app/v1/group/squareGroupList", handler, 1, getRequestTag());
            } else {
                HttpUtil.sendPostEncodeAndResultDecode(params.build(),
                        "https://api.app.example/api/app/v1/group/squareGroupList", handler, 2, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses a reply. On a first page, an empty or null list shows the not-found toast and turns
     * pull refresh off. The adapter is created on the first reply and refilled after that. On a
     * later page, rows are appended. A null list takes pageNo back, but an empty list leaves it as
     * it is.
     */
    private void groupListDataLoad(String res, boolean isMore) {
        ApiParams apiParams = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List arr = apiParams.getList();
            if (!isMore) {
                if (arr == null || arr.size() == 0) {
                    ToastUtil.show(this, "没搜索到有相应群组~");
                    refreshLayout.setEnableRefresh(false);
                }

                if (adapter == null) {
                    adapter = new GroupDiscoverAdapter(this, arr);
                    mRecyclerView.setHasFixedSize(true);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                    mRecyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(arr);
                }
            } else {
                if (arr != null && arr.size() != 0) {
                    if (adapter != null)
                        adapter.addAll(arr);
                } else {
                    ToastUtil.show(this, R.string.no_data);
                    if (arr == null) {
                        pageNo--;
                    }
                    refreshLayout.setEnableRefresh(true);
                }

            }

            // With a null list the load-more state is left as it was before this reply.
            if (arr == null) {
                return;
            }
            // A full page turns on load-more and auto-load. A short page turns them off. For
            // example, 14 rows keep loading, while 9 rows mean the results have ended.
            if (arr.size() < 14) {
                refreshLayout.setEnableLoadmore(false);
                refreshLayout.setAutoLoadMore(false);
            } else {
                refreshLayout.setEnableLoadmore(true);
                refreshLayout.setAutoLoadMore(true);
            }
        } else
            ToastUtil.show(this, R.string.data_load_error);
    }

    /**
     * Adds no extras; the screen starts with an empty list and waits for a search.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, GroupSearchActivity.class);
        return intent;
    }
}
