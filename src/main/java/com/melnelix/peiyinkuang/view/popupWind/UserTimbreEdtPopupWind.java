/*
 * Lets the user edit a list of up to three voice entries, each a timberId paired with a bedeckId,
 * in a bottom popup. The constructor deep-copies the caller's list into dataList, which is edited,
 * and copyList, a baseline for change detection. It builds the views and posts a request for the
 * selectable timbres and decorations. Replies come back through the handler by message code. An
 * entry is built in two taps, first a timbre from the grid into mMap and then a decoration, which
 * passes a duplicate check and goes to the list adapter. OK compares dataList with the baseline,
 * asks for confirmation and posts the save. Success broadcasts a TimbreUpdateEvent and closes.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.event.TimbreUpdateEvent;
import com.melnelix.peiyinkuang.personalCenter.adapter.UserTimbreEdtRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerTimbreDecorateRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerTimbreRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 调整用户音色值
 */
public class UserTimbreEdtPopupWind extends PopupWindow implements View.OnClickListener {

    /**
     * Both codes are passed to HttpUtil as the message `what` and routed in the handler, 1 to the
     * option list and 2 to the save result.
     */
    private static final int SELECT_TIMBERS = 1;
    private static final int SAVE_USER_TIMBER = 2;
    private RecyclerView rcv_timbre;
    private RecyclerView rcv_sound_ray;
    private RecyclerView rcv_decorate;
    private UserTimbreEdtRcvAdapter adapter;
    private TextView tv_cancel;
    private TextView tv_ok;
    private TextView tv_no_timbre;
    private LinearLayout ll_timbre;
    private LinearLayout ll_decorate;
    private TextView tv_timbre_name;
    private ImageView iv_remove_timbre;
    private PageLoadingView loadingView;
    private View contentView;
    private Context context;
    /**
     * dataList holds the entries as edited and feeds the list adapter. copyList is the snapshot
     * taken when the popup opens and is only read by the no-change check in onClick.
     */
    private List<Map<String, Object>> dataList, copyList;
    /**
     * Pending entry: created when a timbre is tapped, completed with name and bedeckId when a
     * decoration is tapped, then handed to the adapter.
     */
    private Map<String, Object> mMap;
    private NestedScrollView scrollView;
    /**
     * Holds the anchor from the first show() call, so that a permission-error reply can anchor the
     * login popup without keeping the view alive.
     */
    private WeakReference<View> mAnchorRoot;

    public UserTimbreEdtPopupWind(Context context, List list) {
        super(context);
        this.context = context;
        try {
            if (list == null) {
                dataList = new ArrayList<>();
            } else {
                // The deep copy keeps edits made in the popup from reaching the list the caller
                // passed in.
                dataList = GeneralUtils.deepCopy(list);
            }
            // The baseline is copied from dataList rather than from the argument, so a null
            // argument gives an empty baseline.
            copyList = GeneralUtils.deepCopy(dataList);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Views must exist before the request goes out, because both the reply and the error path
        // touch tv_ok and loadingView.
        init();
        //查询用户可选择的音色库
        sendRequest();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        contentView = inflater.inflate(R.layout.popupwind_user_timber_edt, null);
        initView(contentView);
        setListener();
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Full height minus 44 dp and the status bar. For example, a 1920 px screen where 44 dp
        // converts to 132 px and the status bar is 72 px gives 1716 px.
        setHeight(ScreenUtils.getScreenHeight() - DensityUtil.dip2px(context, 44) - DensityUtil.getStatusBarHeight(context));

        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        //恢复背景色
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            // Removes the loading overlay if the popup closes before the option list arrives.
            stopPageLoading();
        });
    }

    private void initView(View contentView) {
        rcv_timbre = contentView.findViewById(R.id.rcv_timbre);
        rcv_sound_ray = contentView.findViewById(R.id.rcv_sound_ray);
        rcv_decorate = contentView.findViewById(R.id.rcv_decorate);
        tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        tv_no_timbre = contentView.findViewById(R.id.tv_no_timbre);
        scrollView = contentView.findViewById(R.id.scroll);
        ll_timbre = contentView.findViewById(R.id.ll_timbre);
        ll_decorate = contentView.findViewById(R.id.ll_decorate);
        tv_timbre_name = contentView.findViewById(R.id.tv_timbre_name);
        iv_remove_timbre = contentView.findViewById(R.id.iv_remove_timbre);
        // The loading overlay covers fl_parent while the option request is in flight, and
        // stopPageLoading removes it.
        loadingView = new PageLoadingView(context);
        loadingView.startLoading();
        FrameLayout fl_parent = contentView.findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);
        setAdapter();
        // Passing true only sets the empty-text versus list visibility from dataList and leaves OK
        // in its current enabled state.
        showViewState(true);
    }


    private void setAdapter() {
        //用户选择的音色
        rcv_sound_ray.setHasFixedSize(true);
        rcv_sound_ray.setLayoutManager(new LinearLayoutManager(context));
        rcv_sound_ray.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(context, 29), true));
        adapter = new UserTimbreEdtRcvAdapter(context, dataList);
        // Any change reported by the list adapter refreshes the empty state and enables OK through
        // showViewState(false).
        adapter.setListener(s -> showViewState(false));
        rcv_sound_ray.setAdapter(adapter);
    }

    private void setListener() {
        tv_cancel.setOnClickListener(this);
        iv_remove_timbre.setOnClickListener(this);
        tv_ok.setEnabled(true);
        tv_ok.setOnClickListener(this);
        // OK ends up disabled and is only enabled by an edit or by a finished or failed save.
        tv_ok.setEnabled(false);
        // The reload button on the loading overlay repeats the option request.
        loadingView.setOnReLoadClickListener(this::sendRequest);
    }

    private void sendRequest() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The reply arrives on the handler as SELECT_TIMBERS with the response text in
            // msg.obj. The tag is taken from the context.
            HttpUtil.sendPostEncode(params.build(), "https://api.voiceapp.example/api/app/v1/vshowRim/selectTimbers", handler, SELECT_TIMBERS, true, GeneralUtils.getTagByContext(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户编辑音色调节
     */
    private void sendEdtTimbreRequest() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            List<Map<String, String>> list = new ArrayList<>();
            Map<String, String> timbreMap;
            // Each entry becomes a pair of strings, and a missing timberId or bedeckId is sent as
            // "".
            for (Map<String, Object> map : dataList) {
                timbreMap = new HashMap<>();
                timbreMap.put("timberId", map.get("timberId") == null ? "" : map.get("timberId").toString());
                timbreMap.put("bedeckId", map.get("bedeckId") == null ? "" : map.get("bedeckId").toString());
                list.add(timbreMap);
            }
            // With an empty dataList no list is attached, so the request carries only token and
            // time. setEdtRuleData reports that case as a reset.
            if (!list.isEmpty()) params.putList(list);
            HttpUtil.sendPostEncode(params.build(), "https://api.voiceapp.example/api/app/v1/user/saveUserTimber", handler, SAVE_USER_TIMBER, GeneralUtils.getTagByContext(context));
            ToastUtil.showLongToast("正在后台请求...");
            // OK stays off until setEdtRuleData or the network-error branch turns it back on,
            // which blocks repeated saves.
            tv_ok.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置编辑后的音色数据返回
     */
    private void setEdtRuleData(String data) {
        // Re-enabled first, so any failure below leaves OK usable for a retry.
        tv_ok.setEnabled(true);
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showLongToast(dataList.isEmpty() ? "重置成功!" : "设置成功!");
            // Subscribers receive dataList as edited, and the popup closes straight after.
            EventBus.getDefault().post(new TimbreUpdateEvent(dataList));
            dismiss();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // The login popup is shown only if the anchor passed to show() is still reachable.
            if (mAnchorRoot != null && mAnchorRoot.get() != null) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(context, true);
                loginPopupWindow.show(mAnchorRoot.get());
            }
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 设置可选择的音色
     */
    @SuppressWarnings("unchecked")
    private void setData(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> timbersList = (List<Map<String, Object>>) params.get("timbers");
            List<Map<String, Object>> bedecksList = (List<Map<String, Object>>) params.get("bedecks");
            // If either list is missing from a successful reply, the popup shows a toast and
            // closes, because neither grid can be built.
            if (timbersList == null || bedecksList == null) {
                ToastUtil.showToast("数据加载失败，请稍后重试！");
                dismiss();
                return;
            }
            //配音秀音色选择Adapter
            VideoDetailRulerTimbreRcvAdapter adapter = new VideoDetailRulerTimbreRcvAdapter(context, timbersList);
            adapter.setOnItemClickListener((timberId, timberName, color) -> {
                // The three-entry cap is checked before a new pending entry is started, so a
                // fourth timbre never reaches the decoration step.
                if (dataList.size() >= 3) {
                    ToastUtil.showToast("已达到上限三个!");
                    return;
                }

                mMap = new HashMap<>();
                mMap.put("timberId", timberId);
                mMap.put("timberName", timberName);
                mMap.put("color", color);

                // Shows the chosen timbre in its own colour, swaps the timbre grid for the
                // decoration grid and scrolls the form to the top.
                tv_timbre_name.setText(String.format("[？？] %s", timberName));
                tv_timbre_name.setBackgroundColor(Color.parseColor(color));
                showSelectViewState(false);
                scrollView.scrollTo(0, 0);
            });
            rcv_timbre.setHasFixedSize(true);
            // Four columns, with auto-measure on so the grid sizes itself to its content inside
            // the NestedScrollView.
            rcv_timbre.setLayoutManager(new GridLayoutManager(context, 4) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            rcv_timbre.addItemDecoration(new GridSpacingItemDecoration(4, DensityUtil.dip2px(context, 14f),
                    false, true));
            rcv_timbre.setAdapter(adapter);

            //配音秀音色配饰选择Adapter
            VideoDetailRulerTimbreDecorateRcvAdapter decorateAdapter = new VideoDetailRulerTimbreDecorateRcvAdapter(context, bedecksList);
            decorateAdapter.setOnItemClickListener((bedeckId, name, category) -> {
                // Missing pending values become "", while missing values on existing entries
                // become "-1", so the two fall-backs never match each other.
                String pendingTimberId = mMap.get("timberId") == null ? "" : mMap.get("timberId").toString();
                String pendingTimberName = mMap.get("timberName") == null ? "" : mMap.get("timberName").toString();
                for (Map<String, Object> map : dataList) {
                    String entryTimberId = map.get("timberId") == null ? "-1" : map.get("timberId").toString();
                    String entryBedeckId = map.get("bedeckId") == null ? "-1" : map.get("bedeckId").toString();
                    // An exact timberId and bedeckId pair already in dataList is rejected. For
                    // example, with (5, 2) present, picking timbre 5 with decoration 2 is refused,
                    // while 5 with 3 is accepted.
                    if (entryTimberId.equals(pendingTimberId) && entryBedeckId.equals(bedeckId)) {
                        ToastUtil.showToast("已存在同样的音色!");
                        return;
                    }
                }
                // With decoration name "A" and timbre name "B", name becomes "[A] B" and
                // timberName becomes "AB".
                mMap.put("name", "[" + name + "] " + pendingTimberName);
                mMap.put("timberName", String.format("%s%s", name, pendingTimberName));
                mMap.put("bedeckId", bedeckId);
                this.adapter.add(mMap);
                // Passing false enables OK, and the view then returns to the timbre grid for the
                // next entry.
                showViewState(false);
                showSelectViewState(true);
                scrollView.scrollTo(0, 0);
            });
            rcv_decorate.setHasFixedSize(true);
            // Five columns for decorations, measured the same way as the timbre grid.
            rcv_decorate.setLayoutManager(new GridLayoutManager(context, 5) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            rcv_decorate.addItemDecoration(new GridSpacingItemDecoration(5, DensityUtil.dip2px(context, 14f),
                    false, true));
            rcv_decorate.setAdapter(decorateAdapter);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            if (mAnchorRoot != null && mAnchorRoot.get() != null) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(context);
                loginPopupWindow.show(mAnchorRoot.get());
            }
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
        // Runs after every reply branch. On the early return above, the dismiss listener performs
        // the same cleanup.
        stopPageLoading();
    }

    private void showViewState(boolean isRemove) {
        // A false argument means an edit happened and enables OK. true leaves OK as it is.
        if (!isRemove) tv_ok.setEnabled(true);
        if (dataList.isEmpty()) {
            tv_no_timbre.setVisibility(View.VISIBLE);
            rcv_sound_ray.setVisibility(View.GONE);
        } else {
            tv_no_timbre.setVisibility(View.GONE);
            rcv_sound_ray.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows the timbre grid and hides the decoration grid, and false does the reverse.
     */
    private void showSelectViewState(boolean showTimbreGrid) {
        if (showTimbreGrid) {
            ll_timbre.setVisibility(View.VISIBLE);
            ll_decorate.setVisibility(View.GONE);
        } else {
            ll_timbre.setVisibility(View.GONE);
            ll_decorate.setVisibility(View.VISIBLE);
        }
    }

    public void show(View anchor) {
        // Only the first anchor is kept, and later calls reuse it for login popups.
        if (mAnchorRoot == null) {
            mAnchorRoot = new WeakReference<>(anchor);
        }
        this.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // The host dims after the popup is shown, and the dismiss listener restores alpha 1.
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    /**
     * Runs on the looper of the thread that built the popup and turns request results into UI
     * updates by message code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SELECT_TIMBERS:
                    setData(msg.obj.toString());
                    break;
                case SAVE_USER_TIMBER:
                    setEdtRuleData(msg.obj.toString());
                    break;
                // Code 0 means a network failure. OK is re-enabled so a pending save can be
                // retried.
                case 0:
                    //网络异常
                    ToastUtil.showToast(R.string.network_error);
                    tv_ok.setEnabled(true);
                    break;
                case GlobalUtil.REQUEST_CODE_ERROR:
                    // Request-code errors hand arg1 to NetRequestFailManager together with the
                    // loading overlay.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

            }
        }
    };

    /**
     * After the first call loadingView is null, so later calls from a reply or from dismiss do
     * nothing.
     */
    private void stopPageLoading() {
        if (loadingView != null) {
            if (contentView == null) return;
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = contentView.findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:

                // The no-change check applies only when the baseline is non-empty and the sizes
                // match. It counts every pair of entries with equal ids, regardless of order. For
                // example, baseline [(1,2),(3,4)] against current [(3,4),(1,2)] gives 2 matches,
                // which equals the size, so nothing is sent.
                if (copyList != null && !copyList.isEmpty() && dataList.size() == copyList.size()) {
                    int matchCount = 0;
                    for (Map<String, Object> map : dataList) {
                        String timberId = map.get("timberId") == null ? "-1" : map.get("timberId").toString();
                        String bedeckId = map.get("bedeckId") == null ? "-1" : map.get("bedeckId").toString();
                        for (Map<String,Object> copyMap : copyList){
                            String copyTimberId = copyMap.get("timberId") == null ? "-1" : copyMap.get("timberId").toString();
                            String copyBedeckId = copyMap.get("bedeckId") == null ? "-1" : copyMap.get("bedeckId").toString();
                            if (timberId.equals(copyTimberId) && bedeckId.equals(copyBedeckId)){
                                matchCount++;
                            }
                        }
                    }

                    if (matchCount==copyList.size()){
                        ToastUtil.showToast("选择并没有变化!");
                        return;
                    }
                }

                // With nothing before and nothing now, there is nothing to save, and the user is
                // asked to choose first.
                if (dataList.isEmpty() && copyList != null && copyList.isEmpty()) {
                    ToastUtil.showToast("请先选择音色!");
                    return;
                }

                // A confirmation dialog is shown, with different wording when the list is empty.
                // Only the confirm button sends the save.
                GeneralUtils.showToastDialog(context, "", dataList.isEmpty() ? "当前未选择有音色，确定提交？" : "确定提交当前修改？",
                        "取消", "提交", (dialog, which) -> {
                            dialog.dismiss();
                            sendEdtTimbreRequest();
                        });

                break;

            case R.id.iv_remove_timbre:
                // Drops the pending timbre and returns to the timbre grid without touching
                // dataList.
                mMap.clear();
                showSelectViewState(true);
                break;
        }
    }
}
