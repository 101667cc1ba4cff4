/*
 * Shows a horizontal, refreshable list of recommended users and lets the signed-in user follow or
 * unfollow them from a row. The first load is posted to the handler 600 ms after the view is
 * built, and the "more" text or a parent's call to reloadIfNotFirst requests the list again. Every
 * network reply comes back through the handler: what 1 carries the list, what 0 a network error
 * and what 7 a follow reply. A follow tap stores the tapped row's map in clickedData so that the
 * what 7 reply can flip that row's "follow" value between "0" and "1". isFirstLoad makes sure the
 * parent DubFragment is told about the first successful load.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.fragment.DubFragment;
import com.melnelix.peiyinkuang.show.adapter.DubMasterWorksRVAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页-牛人推荐
 */
public class DubIndexMasterListFragment extends BaseFragment {

    private View contentView;
    private RecyclerView worksRecyclerView;
    private DubMasterWorksRVAdapter worksAdapter;
    private TextView changeMoreText;

    private int clickedPosition;

    /**
     * The data of the row that was tapped last, so the follow reply can find it in the current list.
     */
    private Map<String, Object> clickedData;

    /**
     * The handler is bound to the thread that creates the fragment, so the replies and the delayed
     * load all run there, one at a time. The what codes it handles: 0 is a network error, 1 is the
     * list reply and 7 is the follow reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    // A network error still clears isFirstLoad. After that, reloadIfNotFirst may
                    // retry, and a later success no longer notifies the parent.
                    isFirstLoad = false;
                    break;
                case 1:
                    handleMastersResponse(msg.obj.toString());
                    break;
                case 7:
                    ApiParams params = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        List<Map<String, Object>> list = worksAdapter.getData();
                        // indexOf compares maps by content, so it finds the first row equal to the
                        // stored map. If a reload has swapped the list in the meantime, the result
                        // can be -1, and the view-holder lookup at the next step is skipped.
                        int position = list.indexOf(clickedData);
                        // A missing "follow" key becomes the text "null", which matches neither
                        // branch, so the map is left as it was.
                        String follow = String.valueOf(clickedData.get("follow"));
                        if ("0".equals(follow)) {
                            clickedData.put("follow", "1");
                        } else if ("1".equals(follow)) {
                            clickedData.put("follow", "0");
                        }

                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out right now, for example one scrolled off screen. In that case only
                        // the map is changed.
                        RecyclerView.ViewHolder holder = position < 0 ? null : worksRecyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null && holder instanceof DubMasterWorksRVAdapter.ViewHolder) {
                            DubMasterWorksRVAdapter.ViewHolder worksHolder = (DubMasterWorksRVAdapter.ViewHolder) holder;
                            if ("0".equals(follow)) {
                                worksHolder.followText.setText("+关注");
                                worksHolder.followText.setBackgroundResource(R.drawable.bg_radius50_blue_006fff);
                            } else if ("1".equals(follow)) {
                                worksHolder.followText.setText("已关注");
                                worksHolder.followText.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                            }
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                        ToastUtil.show(getActivity(), R.string.user_permission_error);
                    }
                    break;
            }
        }
    };
    private boolean isFirstLoad = true;

    public static DubIndexMasterListFragment newInstance() {
        Bundle args = new Bundle();
        DubIndexMasterListFragment fragment = new DubIndexMasterListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so when the view is built again it reuses the same tree and
        // does not set up listeners or post a second load.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_dub_index_master_list, container, false);
            initViews(contentView);
            setupListeners();

            // The load goes through the handler so that onDestroy can drop it if the fragment is
            // destroyed before the 600 ms have passed.
            handler.postDelayed(this::loadDataDelayed, 600);
        }
        return contentView;
    }

    /**
     * 延迟触发数据加载
     */
    private void loadDataDelayed() {
        requestMasters();
    }

    private void initViews(View view) {
        worksRecyclerView = view.findViewById(R.id.rv_master_works);

        changeMoreText = view.findViewById(R.id.tv_change_more);

        // The list is 42% of the screen width tall, but never shorter than 158 dp. Example: a
        // screen 1080 px wide gives 453 px; at density 3 the minimum is 474 px, so 474 px is used.
        int height = (int) (ScreenUtils.getScreenWidth() * 0.42f);
        int minHeight = DensityUtil.dip2px(getContext(), 124 + 34);
        LayoutUtils.setLayoutHeight(worksRecyclerView, Math.max(height, minHeight));
    }

    private void setupListeners() {
        changeMoreText.setOnClickListener(this::onMoreClick);
    }

    private void onMoreClick(View view) {
        //更多
        requestMasters();
    }

    /**
     * 申请牛人推荐列表数据
     */
    private void requestMasters() {
        // The token is sent only when the user is signed in, while currentTime is always sent. The
        // reply is delivered to the handler as what 1.
        try {
            ApiParams params = new ApiParams();
            String userAccessToken = SettingUtil.getUserToken();
            if(!TextUtils.isEmpty(userAccessToken)){
                params.put("token", userAccessToken);
            }
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(params.toJsonString(),
                    "https://api.voiceapp.example/api/app/v1/vshow/superiors",
                    handler, 1,
                    getCurrTag());
        } catch (Exception e) {
            // A failure while building or sending the request is only logged. No message reaches
            // the handler, so isFirstLoad keeps its value.
            e.printStackTrace();
        }
    }

    /**
     * 牛人列表
     *
     * @param res json
     */
    private synchronized void handleMastersResponse(String res) {
        // A reply that arrives after the fragment is detached is dropped, and it also leaves
        // isFirstLoad unchanged.
        if (getContext() == null) {
            return;
        }

        ApiParams params = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A missing list is treated as empty, so the adapter and the layout are still set up.
            List<Map<String, Object>> list = params.getList() == null ? new ArrayList<>() : params.getList();
            // The adapter, layout manager and item decoration are created only on the first
            // success. Later replies only swap in the data, so the spacing decoration is never
            // added twice.
            if (worksAdapter == null) {
                worksAdapter = new DubMasterWorksRVAdapter(getContext(), list);
                worksAdapter.setClickListener(this::toggleFollow);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
                worksRecyclerView.setHasFixedSize(true);
                worksRecyclerView.setLayoutManager(layoutManager);
                worksRecyclerView.addItemDecoration(new LinearItemDecoration(0,
                        DensityUtil.dip2px(getContext(), 14))
                        .drawFirstColBefore(true)
                        .drawLastColAfter(true));
                worksRecyclerView.setAdapter(worksAdapter);
            } else {
                worksAdapter.setmData(list);
            }

            // 第一次数据成功加载时，通知父界面
            if (isFirstLoad) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof DubFragment) {
                    DubFragment dubFragment = (DubFragment) parentFragment;
                    dubFragment.notifyAdapterChanged();
                }
            }
        } else {
            ToastUtil.showToast("高手推荐数据加载失败，请稍后重试!");
        }
        // The flag is cleared after any reply that gets this far, success or failure, which lets
        // reloadIfNotFirst request again.
        isFirstLoad = false;
    }

    /**
     * 关注或取消关注
     */
    private void toggleFollow(int position) {
        // A user who is not signed in (empty id) gets the login popup, anchored on the list, and
        // no request is sent.
        String userId = SettingUtil.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            List<Map<String, Object>> list = worksAdapter.getData();
            Map<String, Object> data = list.get(position);
            String followedId;
            // A row without a userId gives an empty id. That can never equal a signed-in user's
            // non-empty id, so the request still goes out.
            if(data.get("userId")==null){
                followedId="";
            }else{
                followedId =data.get("userId").toString();
            }
            //不能关注自己
            if (userId.equals(followedId)) {
                return;
            }

            clickedPosition = position;
            // The row map is kept, rather than only its position, so that the what 7 reply can
            // find the row by content in whatever list is current.
            clickedData = data;
            ApiRequests.followUserDefault(handler, followedId, 7);
        } else {
            new LoginPopupWindow(getContext()).show(worksRecyclerView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing a null token removes every pending runnable and message, including the
            // delayed first load and any replies already queued.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 重新加载牛人列表
     * （首次不需要触发，因为初始化时已经有加载机制）
     */
    public void reloadIfNotFirst() {
        // Before the first reply, the delayed load is still pending or in flight, so skipping here
        // avoids sending a second, overlapping request.
        if (!isFirstLoad) {
            requestMasters();
        }
    }
}
