/*
 * Bottom sheet for editing one role's list of timbre entries. It shows the caller's current
 * entries, fetches the available timbres and decorations from the server, and builds a new entry
 * in two steps: the user picks a timbre in one grid, then a decoration in another. The half-built
 * entry lives in mMap between the two steps. The constructor inflates the view and starts the
 * request at once, and the reply reaches setData through the handler, which then builds both
 * grids. Confirming posts a TimbreUpdateEvent with the position and the list, and every dismissal,
 * confirmed or not, posts a TimbreSelectFinishEvent and restores the window alpha.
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
import com.melnelix.peiyinkuang.base.event.TimbreSelectFinishEvent;
import com.melnelix.peiyinkuang.base.event.TimbreUpdateEvent;
import com.melnelix.peiyinkuang.personalCenter.adapter.UserTimbreEdtRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerTimbreDecorateRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerTimbreRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.EventBusUtils;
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

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 标配角色音色编辑
 **/

public class MaterialRoleTimbreEdtPopupWind extends PopupWindow implements View.OnClickListener {

    /**
     * Entries being edited, as passed in by the caller. The list is handed to the list adapter,
     * checked against TIMBERS_COUNT and for duplicates, and sent out in TimbreUpdateEvent.
     */
    private List<Map<String, Object>> dataList;
    private View contentView;
    private TextView tv_ok, tv_cancel,tv_no_timbre;
    private RecyclerView rcv_sound_ray;
    private Context context;
    private UserTimbreEdtRcvAdapter adapter;
    private LinearLayout ll_timbre,ll_decorate;
    private PageLoadingView loadingView;
    private RecyclerView rcv_timbre,rcv_decorate;//音色列表,音色装饰列表
    private TextView tv_timbre_name;
    private ImageView iv_remove_timbre;
    /**
     * Entry under construction. A timbre click fills it with timberId, timberName and color, and a
     * decoration click completes it with name, a prefixed timberName and bedeckId. It stays null
     * until the first timbre click.
     */
    private Map<String, Object> mMap;
    /**
     * Message code under which the HTTP call delivers a successful response; the handler routes it
     * to setData.
     */
    private static final int SELECT_TIMBERS = 1;
    /**
     * Gender filter for the request. When it is -1, no sex parameter is added.
     */
    private int sex = -1;
    private NestedScrollView scrollView;
    /**
     * Upper bound on entries in dataList. A timbre click is refused once the list holds this many.
     */
    private static final int TIMBERS_COUNT = 2;//音色选择的数量
    /**
     * Anchor from the first show(), used to place a login popup on a permission error. It is held
     * weakly so the popup does not keep the view alive.
     */
    private WeakReference<View> mAnchorRoot;
    /**
     * Caller's index for the edited role, echoed back in TimbreUpdateEvent.
     */
    private int position;

    /**
     * init must run before sendRequest, because the reload listener and the error path use the
     * loading view that init creates.
     */
    public MaterialRoleTimbreEdtPopupWind(Context context,  List dataList, int position, int sex) {
        super(context);
        this.context = context;
        this.sex = sex;
        this.dataList = dataList;
        this.position = position;
        init();
        sendRequest();
    }


    /**
     * Variant without a gender filter, so the request carries no sex parameter.
     */
    public MaterialRoleTimbreEdtPopupWind(Context context, List dataList,int position) {
        this(context, dataList, position, -1);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        contentView = inflater.inflate(R.layout.popupwind_user_timber_edt, null);
        initView(contentView);
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is the screen height minus 44dp and the status bar. For example, a 2000px screen,
        // a dip2px result of 132px and a 72px status bar give 2000 - 132 - 72 = 1796px.
        setHeight(ScreenUtils.getScreenHeight() - DensityUtil.dip2px(context, 44) - DensityUtil.getStatusBarHeight(context));
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Runs on every dismissal, including after confirm. It restores the dimmed activity,
        // removes the loading view if it is still present, and posts the finish event with 0.
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            stopPageLoading();
            EventBusUtils.sendEvent(new TimbreSelectFinishEvent(0));

        });
    }

    private void initView(View view) {
        rcv_timbre = view.findViewById(R.id.rcv_timbre);
        rcv_sound_ray = view.findViewById(R.id.rcv_sound_ray);
        rcv_decorate=view.findViewById(R.id.rcv_decorate);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_ok = view.findViewById(R.id.tv_ok);
        tv_no_timbre = view.findViewById(R.id.tv_no_timbre);
        scrollView=view.findViewById(R.id.scroll);
        ll_timbre=view.findViewById(R.id.ll_timbre);
        ll_decorate=view.findViewById(R.id.ll_decorate);
        tv_timbre_name=view.findViewById(R.id.tv_timbre_name);
        iv_remove_timbre=view.findViewById(R.id.iv_remove_timbre);

        TextView tv_title=view.findViewById(R.id.tv_title);
        tv_title.setText("请选择您想添加的音色类型（最多添加2个）");

        // Loading overlay covering the content until stopPageLoading removes it. It also carries
        // the reload action wired in setListener.
        loadingView = new PageLoadingView(context);
        loadingView.startLoading();
        FrameLayout fl_parent = view.findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);
        setAdapter();
        // Called with true so the confirm button stays disabled; only the empty-list tip is
        // updated.
        showViewState(true);
    }

    private void setAdapter() {
        rcv_sound_ray.setHasFixedSize(true);
        rcv_sound_ray.setLayoutManager(new LinearLayoutManager(context));
        rcv_sound_ray.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(context, 29), true));
        adapter=new UserTimbreEdtRcvAdapter(context,dataList);
        // Any change the adapter reports enables confirm and refreshes the empty tip; the boolean
        // argument is ignored.
        adapter.setListener(b -> {
            showViewState(false);
        });
        rcv_sound_ray.setAdapter(adapter);
    }

    /**
     * 添加监听
     */
    private void setListener() {
        tv_cancel.setOnClickListener(this);
        iv_remove_timbre.setOnClickListener(this);
        tv_ok.setEnabled(true);
        tv_ok.setOnClickListener(this);
        // Confirm starts disabled. It is enabled by showViewState(false), a network error or
        // setEdtRuleData.
        tv_ok.setEnabled(false);
        // Reload reruns the same request.
        loadingView.setOnReLoadClickListener(this::sendRequest);
    }

    /**
     * Posts the token, the optional sex and the current time. The reply comes back to the handler
     * with what set to SELECT_TIMBERS or an error code. If building the parameters throws, the
     * exception is only printed and the loading view stays.
     */
    private void sendRequest() {
        try {
            String param;
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            if (sex != -1) {
                apiParams.put("sex", sex);
            }
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            param = apiParams.buildParams();
            HttpUtil.sendPostEncode(param, "https://api.app.example/api/app/v1/vshowRim/selectTimbers", handler, SELECT_TIMBERS,
                    true, GeneralUtils.getTagByContext(context));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Dispatches HTTP results: 0 is a network failure, REQUEST_CODE_ERROR passes the server error
     * code in arg1 to NetRequestFailManager with the loading view, and SELECT_TIMBERS passes the
     * response body to setData.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    tv_ok.setEnabled(true);
                    break;
                case GlobalUtil.REQUEST_CODE_ERROR:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case SELECT_TIMBERS:
                    String data = msg.obj.toString();
                    setData(data);
                    break;
            }
        }
    };


    /**
     * 修改音色
     */
    private void setEdtRuleData() {
        // Sends the whole list with the role position, then dismisses, which also fires the finish
        // event.
        tv_ok.setEnabled(true);
        EventBusUtils.sendEvent(new TimbreUpdateEvent(position,dataList));
        dismiss();
    }

    /**
     * 获取列表数据后处理
     */
    private void setData(String resStr) {
        // On success, both timbers and bedecks must be present; otherwise the sheet shows a toast
        // and closes.
        ApiParams data = new ApiParams(resStr);
        if (ApiParams.SUCCESS_STATUS.equals(data.getStatus())) {

            List<Map> timberList = (List<Map>) data.get("timbers");
            List<Map> bedecks = (List<Map>) data.get("bedecks");
            if(timberList==null||bedecks==null){
                ToastUtil.showToast("数据加载失败，请稍后重试！");
                dismiss();
                return;
            }

            VideoDetailRulerTimbreRcvAdapter videoDetailRulerTimbreRcvAdapter = new VideoDetailRulerTimbreRcvAdapter(context,timberList);
            videoDetailRulerTimbreRcvAdapter.setOnTimbreClickListener((id, name,colorType) -> {
                // With 2 entries already in the list, no new selection starts.
                if (dataList.size()>=TIMBERS_COUNT){
                    ToastUtil.showToast("只能选择2个音色");
                }else {
                    // A fresh map on each timbre click, so an entry already added to the list is
                    // not changed by the next selection.
                    mMap=new HashMap<>();
                    mMap.put("timberId", id);
                    mMap.put("timberName", name);
                    mMap.put("color", colorType);
                    tv_timbre_name.setText(String.format("[？？] %s",name));
                    // colorType must be a string that Color.parseColor accepts, such as #RRGGBB,
                    // or parsing throws IllegalArgumentException.
                    tv_timbre_name.setBackgroundColor(Color.parseColor(colorType));
                    // Hides the timbre grid and shows the decoration grid for the second step.
                    showSelectViewState(false);
                    scrollView.scrollTo(0,0);
                }

            });
            rcv_timbre.setHasFixedSize(true);
            // Four-column grid with auto measure, so it takes its full height inside the
            // NestedScrollView.
            rcv_timbre.setLayoutManager(new GridLayoutManager(context,4) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            rcv_timbre.addItemDecoration(new GridSpacingItemDecoration(4, DensityUtil.dip2px(context, 14),false,true));
            rcv_timbre.setAdapter(videoDetailRulerTimbreRcvAdapter);


            VideoDetailRulerTimbreDecorateRcvAdapter decorateAdapter = new VideoDetailRulerTimbreDecorateRcvAdapter(context,bedecks);
            decorateAdapter.setOnDecorateClickListener((id, name,position) -> {
                // Missing ids become empty strings here but -1 for list entries, so the comparison
                // is always on string forms.
                String timberId=mMap.get("timberId")==null?"":mMap.get("timberId").toString();
                String timberName=mMap.get("timberName")==null?"":mMap.get("timberName").toString();
                // An entry is a duplicate only when both timberId and bedeckId match. For example,
                // timber 7 with decoration 3 is rejected if the list has 7/3, while timber 7 with
                // decoration 4 is accepted.
                for (Map<String,Object> map:dataList){
                    String entryTimberId=map.get("timberId")==null?"-1":map.get("timberId").toString();
                    String bedeckId=map.get("bedeckId")==null?"-1":map.get("bedeckId").toString();
                    if (entryTimberId.equals(timberId)&&bedeckId.equals(id)){
                        ToastUtil.showToast("已存在同样的音色!");
                        return;
                    }
                }

                // For decoration "Echo" on timbre "Warm", name becomes "[Echo] Warm" and
                // timberName becomes "EchoWarm".
                mMap.put("name", "["+name+"] "+timberName);
                mMap.put("timberName", String.format("%s%s",name, timberName));
                mMap.put("bedeckId", id);

                // Adds the finished map to the list adapter, enables confirm and returns to the
                // timbre grid for another pick.
                adapter.add(mMap);
                showViewState(false);
                showSelectViewState(true);
                scrollView.scrollTo(0,0);
            });
            rcv_decorate.setHasFixedSize(true);
            // Five-column decoration grid, measured the same way as the timbre grid.
            rcv_decorate.setLayoutManager(new GridLayoutManager(context,5) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            rcv_decorate.addItemDecoration(new GridSpacingItemDecoration(5, DensityUtil.dip2px(context, 14),false,true));
            rcv_decorate.setAdapter(decorateAdapter);

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(data.getStatus())) {
            // Opens a login popup at the anchor stored by show(). If show() has not run or the
            // view has been collected, nothing is shown.
            if (mAnchorRoot != null && mAnchorRoot.get() != null) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(context);
                loginPopupWindow.show(mAnchorRoot.get());
            }
        } else {
            // Any other status shows the server's message.
            ToastUtil.showLongToast(data.getMessage());
        }
        // Each path that reaches here removes the loading overlay. The early return for missing
        // lists relies on the dismiss listener to do this instead.
        stopPageLoading();
    }

    /**
     * 显示列表是否为空的tip
     */
    private void showViewState(boolean b){
        // false also enables confirm, while true leaves the button as it is. The empty tip and the
        // list then swap visibility depending on whether dataList is empty.
        if (!b){
            tv_ok.setEnabled(true);
        }
        if (dataList.isEmpty()) {
            tv_no_timbre.setVisibility(View.VISIBLE);
            rcv_sound_ray.setVisibility(View.GONE);
        } else {
            tv_no_timbre.setVisibility(View.GONE);
            rcv_sound_ray.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示是否再选择音色
     */
    private void showSelectViewState(boolean showTimbreGrid){
        // Shows exactly one grid: true for the timbre grid, false for the decoration grid.
        if (showTimbreGrid){
            ll_timbre.setVisibility(View.VISIBLE);
            ll_decorate.setVisibility(View.GONE);
        }else {
            ll_timbre.setVisibility(View.GONE);
            ll_decorate.setVisibility(View.VISIBLE);
        }
    }


    public void show(View anchorRoot) {
        // Only the first anchor is remembered. Later calls still show at their own anchor, but the
        // login popup uses the first.
        if (mAnchorRoot == null) {
            mAnchorRoot = new WeakReference<>(anchorRoot);
        }
        showAtLocation(anchorRoot, Gravity.BOTTOM, 0, 0);
        // Dims the activity to 0.7; the dismiss listener restores it to 1.
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }
    /**
     * 页面加载提示框消失
     */
    private void stopPageLoading() {
        // loadingView is nulled below, so every call after the first returns here.
        if (loadingView==null||contentView==null){
            return;
        }
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
        FrameLayout fl_parent = contentView.findViewById(R.id.fl_parent);
        fl_parent.removeView(loadingView);
        loadingView=null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                setEdtRuleData();
                break;
            case R.id.iv_remove_timbre:
                // Clears the half-built entry in place and goes back to the timbre grid; the map
                // object is replaced only on the next timbre click.
                mMap.clear();
                showSelectViewState(true);
                break;
        }
    }

}
