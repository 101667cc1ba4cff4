/*
 * Shows one user's dub works as a paged list, eight rows per request, and fetches the next page
 * when the list is scrolled to its last item. Each HttpUtil request posts its reply to one
 * Handler, and the message code routes it to its result method: 1 list, 2 more, 3 represent, 4
 * delete, 5 comment visibility, 9 cover, and 0 or -1 for failures. A long press works only when
 * the listed user is the signed-in user. It opens a popup whose actions store the target in
 * selectedPosition, selectedDubId and actionType before a confirm dialog sends the request, so
 * result handlers read those fields rather than the response. Cover changes take two setDubCover
 * calls: action 1 fetches a cost prompt, then a cropped image is picked, uploaded and sent with
 * action 0.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.DubSelectEvent;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.listener.OnViewClickListener;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.adapter.OtherUserDubRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUploadManager;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人主页作品列表
 */
public class UserDubListFragment extends BaseFragment {

    /**
     * Cached inflated view; onCreateView reuses it, so views are built and the first page is
     * loaded once per fragment instance.
     */
    private View rootView;
    /**
     * Full-page loader placed in fl_parent; it is set to null once removed, so a null value here
     * means the first load has succeeded.
     */
    private PageLoadingView loadingView;
    private LinearLayout emptyLayout;

    /**
     * Read from the arguments; compared with the signed-in user's id to allow owner actions, and
     * with each DubSelectEvent's user id.
     */
    private String userId;
    /**
     * Rows from the server as maps; the keys read here are dubId, representIden, exhibition, score
     * and coverPath.
     */
    private List<Map<String, Object>> dubList;
    private OtherUserDubRcvAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Last requested page: loadDubList sets it to 1, loadMore increments it before sending, and
     * failure code 0 steps it back when a load-more was in flight.
     */
    private int pageNo;
    /**
     * Keeps the scroll listener from sending a second page request until the current one returns
     * or fails.
     */
    private boolean loadingMore;

    /**
     * True when the last page came back full (8 rows or more), meaning another page may exist.
     */
    private boolean hasMore;

    /**
     * Sent as the type, order and typeId fields in both list requests and changed only by
     * onDubSelectEvent.
     */
    private int typeFilter = 0;
    private int orderFilter = 0;
    private String typeId = "";
    //作品总数
    private int totalCount = 0;

    /**
     * Adapter position of the row an action targets; set before a dialog opens and read when the
     * reply arrives.
     */
    private int selectedPosition;
    private String selectedDubId;
    /**
     * onChoiceConfirm reads this to choose which request to send.
     */
    private int actionType; //0.设置代表作 1.删除 2.点评可见性
    /**
     * Action value of the last setCover call; onCoverResult uses it to tell an applied cover (0)
     * from a cost prompt (1).
     */
    private int coverAction;
    /**
     * Created lazily by toggleLoading and reused for later shows.
     */
    private LoadingMoreDialog2 loadingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so filter events reach this fragment for its
        // whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are required: a null bundle would throw on the next line.
        if (rootView == null) {
            Bundle bundle = getArguments();
            userId = bundle.getString("userId", "");
            rootView = View.inflate(getActivity(), R.layout.fragment_user_dub_video_list, null);
            // initViews must run first, because initListeners attaches to loadingView and
            // recyclerView.
            initViews();
            initListeners();
            loadDubList();
        }
        return rootView;
    }

    private void initViews() {
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();
        emptyLayout = rootView.findViewById(R.id.ll_do_data);
        FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
        frameLayout.addView(loadingView);
        recyclerView = rootView.findViewById(R.id.rcv);
    }

    private void initListeners() {
        // Retry from the loader's error state repeats the first-page load with the current
        // filters.
        loadingView.setOnReLoadClickListener(() -> loadDubList());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires only when another page is expected and none is in flight. The flag is set
                // before loadMore, so further state changes in the same scroll send no duplicate
                // request.
                if (hasMore && !loadingMore) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int adapterItemCount = recyclerView.getAdapter().getItemCount();
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    int childViewCount = recyclerView.getChildCount();
                    // Example: with 8 items, a last visible position of 7 equals 8 - 1, so the
                    // next page is requested; a child count above zero rules out an unlaid list.
                    if (lastVisiblePosition == (adapterItemCount - 1)
                            && childViewCount > 0) {
                        loadingMore = true;
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * 请求后台接口加载作品数据
     */
    private void loadDubList() {
        // Always asks for page 1 with 8 rows and the current filters. The token is added only when
        // the user is signed in, and the reply comes back as message 1.
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("userId", userId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("type", typeFilter);
            apiParams.put("typeId", typeId);
            apiParams.put("order", orderFilter);
            if (!TextUtils.isEmpty(SettingUtil.getUserToken())) {
                apiParams.put("token", SettingUtil.getUserToken());
            }
            // Reset before sending, so the next loadMore asks for page 2.
            pageNo = 1;
            apiParams.putPageParam("pageno", 1);
            apiParams.putPageParam("pagerows", 8);
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.encode(), "https://api.service.example/api/app/v1/vshow/userDubList", handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除我的作品
     */
    private void deleteDub(String dubId) {
        // The reply comes back as message 4; onDeleteResult then removes the row at
        // selectedPosition, which onItemLongClick set.
        try {
            ApiParams apiParams = new ApiParams();
            if (!TextUtils.isEmpty(SettingUtil.getUserToken())) {
                apiParams.put("token", SettingUtil.getUserToken());
            }
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("dubId", dubId);
            ToastUtil.show(getContext(), "正在请求删除操作...");
            HttpUtil.sendPostEncode(apiParams.encode(), "https://api.service.example/api/app/v1/vshow/delUserDub", handler, 4, getCurrTag());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The msg.what values match the codes passed to HttpUtil: 1 first page, 2 next page, 3
     * represent toggle, 4 delete, 5 comment visibility, 9 cover; 0 and -1 are failures.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    onLoadListResult(msg.obj.toString());
                    break;
                case 2:
                    onLoadMoreResult(msg.obj.toString());
                    break;
                case 3:
                    // Flips representIden on the selected row: "1" becomes 0 and "0" becomes 1.
                    // Any other value is left as is, but the row is still redrawn.
                    ApiParams params = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatusCode())) {
                        String oriIden;
                        Map<String, Object> currData = dubList.get(selectedPosition);
                        if (currData.get("representIden") == null) {
                            oriIden = "";
                        } else {
                            oriIden = currData.get("representIden").toString();
                        }

                        if ("1".equals(oriIden)) {
                            dubList.get(selectedPosition).put("representIden", 0);
                        } else if ("0".equals(oriIden)) {
                            dubList.get(selectedPosition).put("representIden", 1);
                        }
                        adapter.notifyItemChanged(selectedPosition);
                        ToastUtil.show(getActivity(), "设置成功~");
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatusCode())) {
                        // A permission status means the session is not valid, so a login popup is
                        // anchored to the list.
                        new LoginPopupWindow(getActivity(), true).show(recyclerView);
                    } else {
                        ToastUtil.show(getActivity(), params.getMessage());
                    }
                    break;
                // Failure: the toast shows only when obj is set. Paging is re-enabled, and a
                // failed load-more rolls pageNo back, for example from 3 to 2, so the next scroll
                // asks for page 3 again. Any progress dialog is closed.
                case 0:
                    if (msg.obj != null) {
                        ToastUtil.show(getActivity(), R.string.network_error);
                    }
                    hasMore = true;
                    if (loadingMore) {
                        pageNo--;
                    }
                    loadingMore = false;
                    toggleLoading(false, null);
                    break;
                case -1:
                    // Hands the loader and the arg1 code to NetRequestFailManager.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 4:
                    onDeleteResult(msg.obj.toString());
                    break;
                case 5:
                    onExhibitionResult(msg.obj.toString());
                    break;
                case 9:
                    onCoverResult(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Handles a first-page reply from the initial load, a retry or a filter change. An empty page
     * swaps in the empty list and, on page 1, shows the empty layout. A non-empty page builds the
     * adapter the first time, or later replaces the rows and notifies. The host home page gets
     * rowsall on every success, while a failure turns the loader, if still present, into its error
     * state.
     */
    private void onLoadListResult(String response) {
        loadingMore = false;
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatusCode())) {
            List<Map<String, Object>> newDubList = apiParams.getList();
            removeLoadingView();
            if (newDubList == null || newDubList.size() == 0) {
                // dubList may become null here; the non-empty branch below rebuilds it before
                // reuse.
                dubList = newDubList;
                if (adapter != null) {
                    adapter.setmData(newDubList);
                } else {
                    setupAdapter();
                }
                if (pageNo == 1) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (adapter == null) {
                    // totalCount and the My-dub tab count are set only when the adapter is first
                    // built; later reloads leave them unchanged.
                    totalCount = apiParams.get("rowsall") != null ? ((int) apiParams.get("rowsall")) : 0;
                    updateMyDubCount();
                    dubList = newDubList;
                    setupAdapter();
                } else {
                    // Rebuilds the list after an empty page has left it null, and gives the new
                    // list to the adapter before filling it.
                    if (dubList == null) {
                        dubList = new ArrayList<>();
                        adapter.setmData(dubList);
                    }
                    dubList.clear();
                    dubList.addAll(newDubList);
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }

                // 8 is the pagerows size. A full page leaves paging on and hides the footer, while
                // a short one, say 5 rows, ends paging and shows the bottom view.
                if (newDubList.size() >= 8) {
                    hasMore = true;
                    if (adapter != null) {
                        adapter.showBottomView(false);
                    }
                } else {
                    hasMore = false;
                    if (adapter != null) {
                        adapter.showBottomView(true);
                    }
                }
                emptyLayout.setVisibility(View.GONE);
            }
            // rowsall defaults to 0 when the reply lacks it.
            updateHomePageCount(apiParams.get("rowsall") != null ? ((int) apiParams.get("rowsall")) : 0);
        } else {
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Only an OtherPeopleHomePageActivity host gets the count; any other host, or a detached
     * fragment, is skipped.
     */
    private void updateHomePageCount(int count) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof OtherPeopleHomePageActivity) {
            ((OtherPeopleHomePageActivity) getActivity()).updateWorksCount(count);
        }
    }

    /**
     * Safe to call more than once: after the first call loadingView is null, so later calls,
     * including the one in onDestroy, do nothing.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            frameLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Appends the next page through adapter.addAll. The second check decides the final hasMore: a
     * 3-row page is appended, then paging stops and the footer shows. A failed status shows a
     * toast and stops paging.
     */
    private void onLoadMoreResult(String response) {
        loadingMore = false;
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatusCode())) {
            List<Map<String, Object>> newList = apiParams.getList();
            if (newList == null || newList.size() == 0) {
                hasMore = false;
            } else {
                hasMore = true;
                adapter.addAll(newList);
            }
            if (newList != null && newList.size() >= 8) {
                hasMore = true;
                if (adapter != null) {
                    adapter.showBottomView(false);
                }
            } else {
                hasMore = false;
                if (adapter != null) {
                    adapter.showBottomView(true);
                }
            }
        } else {
            ToastUtil.show(getActivity(), R.string.data_load_error);
            hasMore = false;
        }
    }

    /**
     * Returns when the fragment has no context. Change animations are turned off so
     * notifyItemChanged after a cover or represent update redraws the row in place.
     */
    private void setupAdapter() {
        if (getContext() == null) {
            return;
        }
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        simpleItemAnimator.setSupportsChangeAnimations(false);
        // Paging restarts at 1 whenever a new adapter is built.
        pageNo = 1;
        adapter = new OtherUserDubRcvAdapter(getActivity(), dubList);
        // Tapping a row's tag starts a cover change with action 1, which asks the server for the
        // cost prompt.
        adapter.setTagClickListener((OnStringIntClickListener) (result, position) -> onChangeCoverClick(result, position));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        int spacing = DensityUtil.dip2px(getContext(), 8);

        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(spacing, true));
        recyclerView.setAdapter(adapter);
        // The adapter's view-click callback leads to the owner-only popup in onItemLongClick.
        adapter.setViewClickListener((OnViewClickListener) (view, position) -> onItemLongClick(view, position));
    }

    /**
     * Stores the row before the request, because onCoverResult and the later upload both read
     * selectedPosition and selectedDubId.
     */
    private void onChangeCoverClick(String dubId, int position) {
        selectedPosition = position;
        selectedDubId = dubId;
        setCover((String)null, 1);
    }

    /**
     * Owner check: others' works get no popup. Missing keys default to an empty dubId and
     * representIden, exhibition "0", and an empty score, which hides the visibility option.
     */
    private void onItemLongClick(View view, int position) {
        if (userId.equals(SettingUtil.getUserInfo(getActivity()).getUserId())) {
            Map<String, Object> dubInfo = adapter.getItemData(position);
            if (dubInfo != null) {
                selectedPosition = position;
                String dubId = dubInfo.get("dubId") == null ? "" : dubInfo.get("dubId").toString();
                String representIden = dubInfo.get("representIden") == null ? "" : dubInfo.get("representIden").toString();
                String exhibition = dubInfo.get("exhibition") == null ? "0" : dubInfo.get("exhibition").toString();
                String score = dubInfo.get("score") != null? dubInfo.get("score").toString() : "";
                showMorePopup(view, dubId, representIden, exhibition, score);
            }
        }
    }

    /**
     * Uses the same filters as loadDubList but sends the token without a sign-in check and has no
     * currentTime; the reply comes back as message 2.
     */
    private void loadMore() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("userId", userId);
            apiParams.put("type", typeFilter);
            apiParams.put("order", orderFilter);
            apiParams.put("typeId", typeId);
            apiParams.put("token", SettingUtil.getUserToken());
            pageNo++;
            apiParams.putPageParam("pageno", pageNo);
            apiParams.putPageParam("pagerows", 8);
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.encode(), "https://api.service.example/api/app/v1/vshow/userDubList", handler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传封面图片
     */
    private void uploadCover(final String filePath) {
        // The dialog stays up until onFail, or until onCoverResult handles the setDubCover reply.
        toggleLoading(true, "正在上传封面...");
        FileUploadManager fileUploadManager = new FileUploadManager(new File(filePath), new UploadCallback() {
            @Override
            public void onProgress(int index, long progress, long max) {

            }

            @Override
            public void onSuccess(String localPath, String cosIndexPath) {
                // The uploaded file's storage path goes to setCover with action 0, which applies
                // it to selectedDubId.
                setCover(cosIndexPath, 0);
            }

            @Override
            public void onSuccess(List<UploadFileInfo> list) {
                //nothing to do
            }

            @Override
            public void onFail() {
                toggleLoading(false, null);
            }
        });
        fileUploadManager.upload();
    }

    /**
     * 设置作品封面
     */
    private void setCover(String cosIndexPath, int action) {
        // Action 1 sends no path and asks for confirmation text. Action 0 with a path sets that
        // cover, and action 0 without one, from the reset option, sends no cosPath. The reply
        // comes back as message 9.
        this.coverAction = action;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            if (action == 0 && !TextUtils.isEmpty(cosIndexPath)) {
                apiParams.put("cosPath", cosIndexPath);
            }
            apiParams.put("dubId", selectedDubId);
            apiParams.put("action", action);
            HttpUtil.sendPostEncode(apiParams.encode(), "https://api.service.example/api/app/v1/dub/setDubCover", handler, 9, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tab 0 of a MyDubListActivity host shows totalCount; other hosts are ignored.
     */
    private void updateMyDubCount() {
        if (getActivity() instanceof MyDubListActivity) {
            ((MyDubListActivity) getActivity()).setTabCount(0, totalCount);
        }
    }

    /**
     * On success the row at selectedPosition is removed, the count drops by one and the server
     * message is shown in a dialog. A permission status shows a toast plus a login popup.
     */
    private void onDeleteResult(String response) {
        ApiParams apiParams = new ApiParams(response);
        LogUtil.e(apiParams.getMessage());
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatusCode())) {
            if (adapter != null) {
                adapter.removeData(selectedPosition);
            }
            totalCount--;
            updateMyDubCount();
            showErrorDialog(apiParams.getMessage());
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatusCode())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(recyclerView);
        } else {
            showErrorDialog(apiParams.getMessage());
        }
    }

    /**
     * Sends only the dubId, not a target state; on success onExhibitionResult flips the local
     * exhibition value.
     */
    private void requestExhibitionComment(String dubId) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("dubId", dubId);
            HttpUtil.sendPostEncode(apiParams.encode(), "https://api.service.example/api/app/v1/vshowRim/exhibitionDubComment", handler, 5, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips "0" to "1" and anything else to "0" on the selected row, so the popup built on the
     * next long press shows the new state.
     */
    private void onExhibitionResult(String response) {
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatusCode())) {
            ToastUtil.showToast("设置成功");

            Map<String, Object> dubInfo = adapter.getItemData(selectedPosition);
            if (dubInfo != null) {
                String exhibition = dubInfo.get("exhibition") == null ? "0" : dubInfo.get("exhibition").toString();

                if ("0".equals(exhibition)) {
                    dubInfo.put("exhibition", "1");
                } else {
                    dubInfo.put("exhibition", "0");
                }
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatusCode())) {
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Closes the progress dialog first, for both cover steps.
     */
    private void onCoverResult(String result) {
        toggleLoading(false, null);
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatusCode())) {
            // For action 0, a non-empty coverPath from the reply replaces the row's cover and
            // redraws it; an empty one leaves the row as is.
            if (coverAction == 0) {
                ToastUtil.showToast("操作成功!");
                String coverUrl = apiParams.get("coverPath", "");
                if (!TextUtils.isEmpty(coverUrl)) {
                    Map<String, Object> itemData = adapter.getItemData(selectedPosition);
                    itemData.put("coverPath", coverUrl);
                    adapter.notifyItemChanged(selectedPosition);
                }
            } else {
                // For action 1, the server's content text, or the default cost warning, is shown.
                // Confirming opens the crop picker.
                String content = apiParams.get("content", "更换封面需要消耗一定的积分，是否继续？");
                GeneralUtils.showToastDialog(getContext(), "温馨提示", content, "取消", "确定更换", (dialog, which) -> onCoverConfirm(dialog, which));
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatusCode())) {
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void onCoverConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Request code 200 is the value onActivityResult checks before uploading.
        ApiRequests.openCropPickerFromFragment(this, 200);
    }

    /**
     * The positive button hands dubId to onChoiceConfirm, and the request it sends depends on the
     * actionType the popup click set just before.
     */
    private void showChoiceDialog(String title, String message, String positive, String negative, String dubId) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, (dialog, which) -> onChoiceConfirm(dubId, dialog, which));
        builder.setNegativeButton(negative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * actionType 0 sends the represent toggle as message 3, 1 deletes and 2 changes comment
     * visibility; any other value sends nothing.
     */
    private void onChoiceConfirm(String dubId, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (actionType == 0) {
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("token", SettingUtil.getUserToken());
                apiParams.put("currentTime", System.currentTimeMillis());
                apiParams.put("dubId", dubId);
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.encode(), "https://api.service.example/api/app/v1/vshow/userDubRepresent", handler, 3, getCurrTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (actionType == 1) {
            deleteDub(dubId);
        } else if (actionType == 2) {
            requestExhibitionComment(dubId);
        }
    }

    /**
     * The popup is two thirds of the screen width, for example 720 px on a 1080 px screen. The
     * comment-visibility row appears only when score is non-empty. ll4 starts a paid cover change
     * and ll5 resets the default cover. The window dims the background to 0.7 and restores it on
     * dismiss.
     */
    private void showMorePopup(View view, final String dubId, final String representIden, final String exhibition, String score) {
        View layout = View.inflate(getContext(), R.layout.popupwindow_dub_more_item, null);
        int windowWidth = ScreenUtils.getScreenWidth() * 2 / 3;
        final PopupWindow popupWindow = new PopupWindow(layout, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        LinearLayout ll1 = layout.findViewById(R.id.ll1);
        LinearLayout ll2 = layout.findViewById(R.id.ll2);
        LinearLayout ll4 = layout.findViewById(R.id.ll4);
        LinearLayout ll5 = layout.findViewById(R.id.ll5);

        TextView tv1 = layout.findViewById(R.id.tv1);
        // A representIden other than "1", including an empty one, shows the set-as-representative
        // label.
        if ("0".equals(representIden)) {
            tv1.setText("设为代表作");
        } else if ("1".equals(representIden)) {
            tv1.setText("取消代表作");
        } else {
            tv1.setText("设为代表作");
        }

        // Cover actions from this popup read selectedDubId, while selectedPosition was already set
        // by onItemLongClick.
        selectedDubId = dubId;
        if (!TextUtils.isEmpty(score)) {
            LinearLayout ll3 = layout.findViewById(R.id.ll3);
            ImageView iv3 = layout.findViewById(R.id.iv3);
            TextView tv3 = layout.findViewById(R.id.tv3);
            // The icon is selected whenever exhibition is not "0".
            iv3.setSelected(!"0".equals(exhibition));
            if ("0".equals(exhibition)) {
                tv3.setText("设置点评仅自己可见");
            } else {
                tv3.setText("设置点评所有人可见");
            }

            ll3.setOnClickListener(tmp -> onExhibitionClick(popupWindow, exhibition, dubId, tmp));
            ll3.setVisibility(View.VISIBLE);
        }

        ll4.setOnClickListener(view2 -> onResetCoverClick(popupWindow, view2));
        ll5.setOnClickListener(view2 -> confirmResetCover(popupWindow, view2));


        ll1.setOnClickListener(view2 -> onSetRepresentClick(popupWindow, representIden, dubId, view2));
        ll2.setOnClickListener(view2 -> onDeleteClick(popupWindow, dubId, view2));

        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor((v, event) -> false);

        // 设置背景变暗
        PopUpWindowUtil.setBackgroundAlpha(getContext(), 0.7f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 当退出popwindow时把背景恢复为1
                PopUpWindowUtil.setBackgroundAlpha(getContext(), 1.0f);
            }
        });
        // 设置好参数之后再show
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // If less than 110dp of screen lies below the anchor's top, the popup is pinned to the
        // bottom. Otherwise it drops down: a TextView anchor shifts it left by a quarter width
        // plus 20dp and up by 22dp, and other anchors shift it left by the width minus 20dp and
        // down 10px.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int remainHeight = ScreenUtils.getScreenHeight() - location[1];
        if (remainHeight < DensityUtil.dip2px(getContext(), 110)) {
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        } else {
            if (view instanceof TextView) {
                popupWindow.showAsDropDown(view, -windowWidth / 4 - DensityUtil.dip2px(getContext(), 20), -DensityUtil.dip2px(getContext(), 22));
            } else {
                popupWindow.showAsDropDown(view, (-windowWidth + DensityUtil.dip2px(getContext(), 20)), 10);
            }
        }
    }

    /**
     * actionType is set before the dialog so the confirm sends the visibility request; values
     * other than "0" and "1" open no dialog.
     */
    private void onExhibitionClick(PopupWindow popupWindow, String exhibition, String dubId, View view2) {
        actionType = 2;
        popupWindow.dismiss();

        if ("0".equals(exhibition)) {
            showChoiceDialog("提示", "是否设置点评仅自己可见？", "确认", "取消", dubId);
        } else if ("1".equals(exhibition)) {
            showChoiceDialog("提示", "是否设置点评所有人可见？", "确认", "取消", dubId);
        }
    }

    /**
     * Sends action 1 for the row picked in the popup, so the cost prompt and crop flow follow as
     * for a tag click.
     */
    private void onResetCoverClick(PopupWindow popupWindow, View view2) {
        popupWindow.dismiss();
        setCover((String) null, 1);
    }

    /**
     * The popup is dismissed only in onResetCoverConfirm, after the user confirms.
     */
    private void confirmResetCover(PopupWindow popupWindow, View view2) {
        GeneralUtils.showToastDialog(getContext(), "温馨提示", "即将恢复当前作品的默认封面，请确认是否继续操作?", "取消", "恢复", (dialog, which) -> onResetCoverConfirm(popupWindow, dialog, which));
    }

    private void onResetCoverConfirm(PopupWindow popupWindow, DialogInterface dialog, int which) {
        dialog.dismiss();
        popupWindow.dismiss();
        // Action 0 with no path sends no cosPath.
        setCover((String) null, 0);
    }

    /**
     * An empty or unknown representIden opens no dialog, even though the label offers to set it.
     */
    private void onSetRepresentClick(PopupWindow popupWindow, String representIden, String dubId, View view2) {
        popupWindow.dismiss();

        actionType = 0;
        if ("0".equals(representIden)) {
            showChoiceDialog("提示", "是否将该视频设为代表作？", "确认", "取消", dubId);
        } else if ("1".equals(representIden)) {
            showChoiceDialog("提示", "是否取消该代表作？", "确认", "取消", dubId);
        }
    }

    /**
     * The dialog's positive button says delete, and with actionType 1 it calls deleteDub.
     */
    private void onDeleteClick(PopupWindow popupWindow, String dubId, View view2) {
        popupWindow.dismiss();

        actionType = 1;
        showChoiceDialog("提示", "删除作品会影响晋级，确认删除吗？", "删除", "取消", dubId);
    }

    /**
     * Falls back to a toast when the activity is gone or destroyed. Success messages from delete
     * also come through here.
     */
    private void showErrorDialog(String message) {
        if (getActivity() == null || getActivity().isDestroyed()) {
            ToastUtil.show(message);
            return;
        }
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNegativeButton("知道了", (dialog, which) -> dismissDialog(dialog, which));
        builder.setColorId(R.color.mainPink);
        builder.create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Ignores events for other users. Type 0 sets typeFilter, 1 sets typeId and 2 sets
     * orderFilter, each followed by a page-1 reload. The scroll to top runs for any matching
     * event, including types that load nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubSelectEvent(DubSelectEvent dubSelectEvent) {
        if (userId.equals(dubSelectEvent.getUserId())) {
            if (dubSelectEvent.getEventType() == 0) {
                //EventType为0时按类型筛选
                typeFilter = dubSelectEvent.getPosition();
                pageNo = 1;
                loadDubList();
            } else if (dubSelectEvent.getEventType() == 1) {
                typeId = dubSelectEvent.getTypeId();
                pageNo = 1;
                loadDubList();
            } else if (dubSelectEvent.getEventType() == 2) {
                //EventType为2时切换排序
                orderFilter = dubSelectEvent.getPosition();
                pageNo = 1;
                loadDubList();
            }
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Hiding before any dialog exists does nothing. A non-empty tip replaces the title and stays
     * for later shows: after "正在上传封面..." a later show with null tips keeps that text, since the
     * default title is set only at creation.
     */
    private void toggleLoading(boolean loading, String tips) {
        if (!loading && loadingDialog == null) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (loading) {
            if (!TextUtils.isEmpty(tips)) {
                loadingDialog.setTitle(tips);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_ITEMS together with request code 200 marks a result from the crop picker. Only the first
        // picked image is uploaded.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 200) {
            ArrayList<ImageItem> result = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            if (result != null && !result.isEmpty()) {
                ImageItem item = result.get(0);
                uploadCover(item.path);
            }
        }
    }

    /**
     * Removes the loader if still present and ends the EventBus registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeLoadingView();
        EventBus.getDefault().unregister(this);
    }
}
