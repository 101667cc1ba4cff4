/*
 * A full-screen bottom popup lets the user edit a rule name and pick up to two voice timbres, each
 * paired with a decoration, then submit them. Construction inflates the layout, wires the
 * listeners and at once requests the timbre and decoration lists. The reply reaches setData
 * through the handler, which fills two grids and resets the flow to state 0. Grid picks and the
 * two remove icons move viewState between states 0 and 6, filling or clearing leftSlot and
 * rightSlot, and every state change rechecks whether OK may be enabled. OK asks for confirmation
 * and sends the name with the filled slots, and the reply is routed to setEdtRuleData.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerTimbreDecorateRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerTimbreRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoRuleTimbreEdtPopupWind extends PopupWindow implements View.OnClickListener {


    private Context context;
    private View contentView;
    private PageLoadingView loadingView;//页面加载
    private TextView tv_timbre_decorate_1;
    private LinearLayout ll_timbre_decorate_1;
    private TextView tv_timbre_name_1;
    private ImageView iv_remove_timbre_1;
    private LinearLayout ll_timbre_1;

    private TextView tv_timbre_decorate_2;
    private LinearLayout ll_timbre_decorate_2;
    private TextView tv_timbre_name_2;
    private ImageView iv_remove_timbre_2;
    private LinearLayout ll_timbre_2;

    private TextView tv_timbre_select;
    private LinearLayout ll_timbre_select;
    private RecyclerView rcv_timbre;
    private RecyclerView rcv_decorate;

    private TextView tv_cancel;
    private TextView tv_ok;

    private EditText edt_rule_name;

    /**
     * Set only by showViewState. The path traced through the listeners is: 0 pick a timbre, 1 pick
     * its decoration, 2 pick a second timbre, 3 pick its decoration, 4 both slots complete.
     * Removing the left slot from 4 gives 5, a timbre pick then gives 6, and a decoration pick
     * returns to 4.
     */
    private int viewState; // 0->初始状态 1->音色选择成功  2->装饰选择成功  3->音色选择成功 左+音色选择 4->扮演调用完成 00 5->音色选择成功 右+音色选择 6->音色选择成功 01 左+装饰选择
    private String videoId; //作品ID
    private String ruleId; //角色ID
    private String ruleSex;//角色性别
    /**
     * Keys used are timberId, timberName, color, bedeckId and bedeck; an empty map means the slot
     * is unused.
     */
    private Map<String,String> leftSlot;
    /**
     * Uses the same keys as leftSlot. It is filled in states 2 and 3 and is read by both duplicate
     * checks and by the submit request.
     */
    private Map<String,String> rightSlot;

    /**
     * When true, setSubmitBtnState enables OK even with both slots empty, so only a non-blank rule
     * name is needed.
     */
    private boolean isCanNotTimbre;

    private static final int SELECT_TIMBERS = 0x001;
    /**
     * Equals 2 while SELECT_TIMBERS is 1, so the two request codes differ from each other and from
     * the 0 case in the handler.
     */
    private static final int RULE_NAME_MODIFY = SELECT_TIMBERS << 1;

    private WeakReference<View> mAnchorRoot;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the popup. HttpUtil is
     * handed this handler together with a request code, and the matching case turns msg.obj into a
     * string for ApiParams to parse.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RULE_NAME_MODIFY:
                    setEdtRuleData(msg.obj.toString());
                    break;
                case SELECT_TIMBERS:
                    setData(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    tv_ok.setEnabled(true);
                    break;
                case GlobalUtil.REQUEST_CODE_ERROR:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The anchor is held weakly, and the touch forwarder in initView dismisses the popup once the
     * anchor is gone. The list request goes out before show is called.
     */
    public VideoRuleTimbreEdtPopupWind(Context mContext, String videoId, String ruleId, String ruleSex, boolean isCanNotTimbre, View anchorRoot) {
        super(mContext);
        this.context = mContext;
        this.videoId = videoId;
        this.ruleId = ruleId;
        this.ruleSex = ruleSex;
        this.isCanNotTimbre = isCanNotTimbre;
        this.mAnchorRoot = new WeakReference<>(anchorRoot);
        init();
        sendRequest();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        // The view is inflated without a parent, so the popup's own size is set to MATCH_PARENT
        // below.
        contentView = inflater.inflate(R.layout.popupwind_video_timbre_edt, null);
        initView(contentView);
        setListener();

        setContentView(contentView);
        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Every dismissal removes the loading view, including the one setData makes when a list is
        // missing.
        setOnDismissListener(this::stopPageLoading);
        // The text watcher reads these maps through setSubmitBtnState, and it can only fire on an
        // edit after construction has finished.
        leftSlot = new HashMap<>();
        rightSlot = new HashMap<>();
    }



    private void initView(View root) {
        //规则名称
        edt_rule_name = (EditText) root.findViewById(R.id.edt_rule_name);

        //左 音色扮演
        tv_timbre_decorate_1 = (TextView) root.findViewById(R.id.tv_timbre_decorate_1);
        ll_timbre_decorate_1 = (LinearLayout) root.findViewById(R.id.ll_timbre_decorate_1);
        tv_timbre_name_1 = (TextView) root.findViewById(R.id.tv_timbre_name_1);
        iv_remove_timbre_1 = (ImageView) root.findViewById(R.id.iv_remove_timbre_1);
        ll_timbre_1 = (LinearLayout) root.findViewById(R.id.ll_timbre_1);

        //右 音色扮演
        tv_timbre_decorate_2 = (TextView) root.findViewById(R.id.tv_timbre_decorate_2);
        ll_timbre_decorate_2 = (LinearLayout) root.findViewById(R.id.ll_timbre_decorate_2);
        tv_timbre_name_2 = (TextView) root.findViewById(R.id.tv_timbre_name_2);
        iv_remove_timbre_2 = (ImageView) root.findViewById(R.id.iv_remove_timbre_2);
        ll_timbre_2 = (LinearLayout) root.findViewById(R.id.ll_timbre_2);

        //新音色
        tv_timbre_select = (TextView) root.findViewById(R.id.tv_timbre_select);
        ll_timbre_select = (LinearLayout) root.findViewById(R.id.ll_timbre_select);
        rcv_timbre = (RecyclerView) root.findViewById(R.id.rcv_timbre);
        rcv_decorate = (RecyclerView) root.findViewById(R.id.rcv_decorate);

        //全局
        tv_cancel = (TextView) root.findViewById(R.id.tv_cancel);
        tv_ok = (TextView) root.findViewById(R.id.tv_ok);
        tv_ok.setEnabled(true);

        View v_top = root.findViewById(R.id.v_top);
        // Integer arithmetic gives a strip nine sixteenths of the screen width, less the status
        // bar. For example, with a width of 1080 and a status bar of 63, 1080 / 16 = 67, then 67 *
        // 9 = 603, and 603 - 63 = 540.
        int height = ScreenUtils.getScreenWidth() / 16 * 9  - DensityUtil.getStatusBarHeight(context);
        LayoutUtils.setLayoutHeight(v_top, height);
        // Touches on the top strip go to the anchor view, so the content behind the popup still
        // reacts. If the anchor has been collected, the popup closes and consumes the touch.
        v_top.setOnTouchListener((v, event) -> {
            View anchor = mAnchorRoot.get();
            if (anchor == null) {
                VideoRuleTimbreEdtPopupWind.this.dismiss();
                return true;
            }
            return anchor.dispatchTouchEvent(event);
        });

        // The loader covers fl_parent from the start. stopPageLoading removes it after the list
        // reply or on dismiss.
        loadingView = new PageLoadingView(context);
        loadingView.startLoading();
        FrameLayout fl_parent = (FrameLayout) root.findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);

        // Touching the scroll area hides the keyboard. Returning false lets the scroll view still
        // handle the touch.
        root.findViewById(R.id.scroll).setOnTouchListener((v, event) -> {
            GeneralUtils.hideSoftInputWindow(context, edt_rule_name);
            return false;
        });
    }

    private void setListener() {
        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        // initView enabled OK, so disabling it here means the button starts disabled until
        // setSubmitBtnState allows it.
        tv_ok.setEnabled(false);
        iv_remove_timbre_1.setOnClickListener(this);
        iv_remove_timbre_2.setOnClickListener(this);
        // The reload click repeats the list request. It is only reachable while loadingView still
        // exists.
        loadingView.setOnReLoadClickListener(VideoRuleTimbreEdtPopupWind.this::sendRequest);
        edt_rule_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The rule name is one of the submit conditions, so every edit rechecks OK.
                setSubmitBtnState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     *
     * @param viewState 0->初始状态 1->音色选择成功  2->装饰选择成功  3->音色选择成功 左+音色选择 4->扮演调用完成 00 5->音色选择成功 右+音色选择 6->音色选择成功 01 左+装饰选择
     */
    private void showViewState(int viewState) {
        // States 0, 2 and 5 show the timbre grid with a heading, states 1, 3 and 6 show the
        // decoration grid, and state 4 shows both slots with no grid. A value outside 0 to 6
        // changes no view but is still stored below.
        switch (viewState){
            case 0:
                ll_timbre_decorate_1.setVisibility(View.GONE);
                ll_timbre_1.setVisibility(View.GONE);
                ll_timbre_decorate_2.setVisibility(View.GONE);
                ll_timbre_2.setVisibility(View.GONE);
                rcv_decorate.setVisibility(View.GONE);
                ll_timbre_select.setVisibility(View.VISIBLE);
                rcv_timbre.setVisibility(View.VISIBLE);
                tv_timbre_select.setText("该角色音色1（最多选择两个音色）");
                break;
            case 1:
                ll_timbre_decorate_1.setVisibility(View.VISIBLE);
                ll_timbre_1.setVisibility(View.VISIBLE);
                ll_timbre_decorate_2.setVisibility(View.GONE);
                ll_timbre_2.setVisibility(View.GONE);
                rcv_decorate.setVisibility(View.VISIBLE);
                ll_timbre_select.setVisibility(View.GONE);
                rcv_timbre.setVisibility(View.GONE);
                break;
            case 2:
                ll_timbre_decorate_1.setVisibility(View.GONE);
                ll_timbre_1.setVisibility(View.VISIBLE);
                ll_timbre_decorate_2.setVisibility(View.GONE);
                ll_timbre_2.setVisibility(View.GONE);
                rcv_decorate.setVisibility(View.GONE);
                ll_timbre_select.setVisibility(View.VISIBLE);
                rcv_timbre.setVisibility(View.VISIBLE);
                tv_timbre_select.setText("该角色音色2（最多选择两个音色）");
                break;
            case 3:
                ll_timbre_decorate_1.setVisibility(View.GONE);
                ll_timbre_1.setVisibility(View.VISIBLE);
                ll_timbre_decorate_2.setVisibility(View.VISIBLE);
                ll_timbre_2.setVisibility(View.VISIBLE);
                rcv_decorate.setVisibility(View.VISIBLE);
                ll_timbre_select.setVisibility(View.GONE);
                rcv_timbre.setVisibility(View.GONE);
                break;
            case 4:
                ll_timbre_decorate_1.setVisibility(View.GONE);
                ll_timbre_1.setVisibility(View.VISIBLE);
                ll_timbre_decorate_2.setVisibility(View.GONE);
                ll_timbre_2.setVisibility(View.VISIBLE);
                rcv_decorate.setVisibility(View.GONE);
                ll_timbre_select.setVisibility(View.GONE);
                rcv_timbre.setVisibility(View.GONE);
                break;
            case 5:
                ll_timbre_decorate_1.setVisibility(View.GONE);
                ll_timbre_1.setVisibility(View.GONE);
                ll_timbre_decorate_2.setVisibility(View.GONE);
                ll_timbre_2.setVisibility(View.VISIBLE);
                rcv_decorate.setVisibility(View.GONE);
                ll_timbre_select.setVisibility(View.VISIBLE);
                rcv_timbre.setVisibility(View.VISIBLE);
                tv_timbre_select.setText("该角色音色1（最多选择两个音色）");
                break;
            case 6:
                ll_timbre_decorate_1.setVisibility(View.VISIBLE);
                ll_timbre_1.setVisibility(View.VISIBLE);
                ll_timbre_decorate_2.setVisibility(View.GONE);
                ll_timbre_2.setVisibility(View.VISIBLE);
                rcv_decorate.setVisibility(View.VISIBLE);
                ll_timbre_select.setVisibility(View.GONE);
                rcv_timbre.setVisibility(View.GONE);
                break;
        }
        // The new state is stored after the views change. Both grid listeners branch on it, so the
        // next pick is handled by the new state. OK is rechecked because the slots may just have
        // changed.
        this.viewState = viewState;
        setSubmitBtnState();
    }

    /**
     * OK is disabled if the name is blank or if either slot has a timbre but no decoration.
     * Otherwise it is enabled when isCanNotTimbre is set, or when at least one slot is non-empty.
     * Example: name "A", left {timberId 7, bedeckId 3}, right empty gives enabled. In state 1, the
     * left slot has timberId 7 but no bedeckId, which gives disabled.
     */
    private void setSubmitBtnState() {

        if (TextUtils.isEmpty(edt_rule_name.getText().toString().trim())){
            tv_ok.setEnabled(false);
            return;
        }

        // This is the case in states 1 and 6, where the left timbre still waits for its
        // decoration.
        if(!TextUtils.isEmpty(leftSlot.get("timberId")) && TextUtils.isEmpty(leftSlot.get("bedeckId"))){
            tv_ok.setEnabled(false);
            return;
        }

        // This is the case in state 3, where the right timbre still waits for its decoration.
        if(!TextUtils.isEmpty(rightSlot.get("timberId")) && TextUtils.isEmpty(rightSlot.get("bedeckId"))){
            tv_ok.setEnabled(false);
            return;
        }


        if (isCanNotTimbre){
            //不能选择音色
            tv_ok.setEnabled(true);
        } else {
            // A slot that passed the checks above is either empty or complete, so any non-empty
            // slot is enough here.
            tv_ok.setEnabled(!leftSlot.isEmpty() || !rightSlot.isEmpty());
        }

    }


    /**
     * Requests the timbre and decoration lists for the rule's sex. The reply arrives as
     * SELECT_TIMBERS and goes to setData. It runs from the constructor and from the loader's
     * reload click. Exceptions are printed and swallowed.
     */
    private void sendRequest() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("sex",ruleSex);
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.example/api/app/v1/vshowRim/selectTimbers", handler, SELECT_TIMBERS, true , GeneralUtils.getTagByContext(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the trimmed name, rule and video ids, and one map per non-empty slot. The reply
     * arrives as RULE_NAME_MODIFY and goes to setEdtRuleData.
     */
    private void sendEdtRuleRequest() {
        try {
            String rule_name = edt_rule_name.getText().toString().trim();
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("ruleId", ruleId);
            apiParams.put("ruleName", rule_name);
            apiParams.put("videoId", videoId);
            // The left slot comes first. A null value becomes "". For example, a left slot
            // {timberId 7, bedeckId 3} with an empty right slot yields a single entry.
            List<Map<String,String>> maps = new ArrayList<>();
            if (leftSlot!=null && !leftSlot.isEmpty() ) {
                Map<String, String> querymap = new HashMap<>();
                querymap.put("timberId", leftSlot.get("timberId") == null ? "" : leftSlot.get("timberId"));
                querymap.put("bedeckId", leftSlot.get("bedeckId") == null ? "" : leftSlot.get("bedeckId"));
                maps.add(querymap);
            }
            if (rightSlot!=null && !rightSlot.isEmpty()){
                Map<String, String> querymap = new HashMap<>();
                querymap.put("timberId", rightSlot.get("timberId") == null ? "" : rightSlot.get("timberId"));
                querymap.put("bedeckId", rightSlot.get("bedeckId") == null ? "" : rightSlot.get("bedeckId"));
                maps.add(querymap);
            }
            apiParams.putList(maps);
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.example/api/app/v1/vshowRim/ruleNameModify", handler, RULE_NAME_MODIFY, GeneralUtils.getTagByContext(context));
            ToastUtil.showLongToast("正在后台请求修改角色名称...");
            // OK stays off while the request is pending. setEdtRuleData or the handler's case 0
            // turns it back on.
            tv_ok.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK is re-enabled first, so a failed or rejected submit can be retried. Only success
     * dismisses the popup. A permission error opens the login popup anchored on the timbre grid,
     * and any other status shows the reply's message.
     */
    private void setEdtRuleData(String data) {
        tv_ok.setEnabled(true);
        ApiParams apiParams = new ApiParams(data);
        if ((ApiParams.SUCCESS_STATUS.equals( apiParams.getStatus()))) {
             ToastUtil.showLongToast("角色修改请求成功!");
             dismiss();
        } else if( ApiParams.PERMISSION_ERROR_STATUS.equals( apiParams.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(context);
            loginPopupWindow.show(rcv_timbre);
        }else{
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * On success, both lists must be present. The method builds the two grids and their pick
     * listeners, then starts at state 0. A permission error opens the login popup, and any other
     * status shows the message.
     */
    private void setData(final String data) {
        ApiParams apiParams = new ApiParams(data);
        if ((ApiParams.SUCCESS_STATUS.equals( apiParams.getStatus()))) {
            List<Map<String,String>> timbers = (List<Map<String, String>>) apiParams.get("timbers");//可替换音色列表
            List<Map<String,String>> bedecks = (List<Map<String, String>>) apiParams.get("bedecks");//可替换扮演列表
            // With a missing list neither grid can be built, so the popup closes. The dismiss
            // listener then removes the loader, which the early return skips.
            if (timbers == null || bedecks == null){
                ToastUtil.showToast("数据加载失败，请稍后重试！");
                dismiss();
                return;
            }
            //音色适配器
            VideoDetailRulerTimbreRcvAdapter timbreRcvAdapter = new VideoDetailRulerTimbreRcvAdapter(context, timbers);
            timbreRcvAdapter.setOnTimbreSelectListener((timberId, timberName, color) -> {
                // Timbre picks depend on viewState. In state 0 or 5 the left slot is filled, in
                // state 2 the right slot is filled, and in any other state the
                // pick is ignored. Color.parseColor throws IllegalArgumentException if the color
                // string cannot be parsed.
                if (viewState == 0 ){
                    leftSlot.put("timberId",timberId);
                    leftSlot.put("timberName",timberName);
                    leftSlot.put("color",color);
                    // The bracket holds a placeholder until a decoration is picked, after which
                    // the decoration name replaces it.
                    tv_timbre_name_1.setText(String.format("[？？] %s",timberName));
                    tv_timbre_name_1.setBackgroundColor(Color.parseColor(color));
                    showViewState(1);
                }else if (viewState == 2){
                    rightSlot.put("timberId",timberId);
                    rightSlot.put("timberName",timberName);
                    rightSlot.put("color",color);
                    tv_timbre_name_2.setText(String.format("[？？] %s",timberName));
                    tv_timbre_name_2.setBackgroundColor(Color.parseColor(color));
                    showViewState(3);
                }else if (viewState == 5){
                    leftSlot.put("timberId",timberId);
                    leftSlot.put("timberName",timberName);
                    leftSlot.put("color",color);
                    tv_timbre_name_1.setText(String.format("[？？] %s",timberName));
                    tv_timbre_name_1.setBackgroundColor(Color.parseColor(color));
                    showViewState(6);
                }
            });
            rcv_timbre.setHasFixedSize(true);
            // There are four timbre columns. Auto-measure lets the grid size itself to its rows
            // inside the scroll view.
            rcv_timbre.setLayoutManager(new GridLayoutManager(context, 4) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            // The 14 dp spacing is converted to pixels for this screen's density.
            rcv_timbre.addItemDecoration(new GridSpacingItemDecoration(4, DensityUtil.dip2px(context, 14f), false, true));
            rcv_timbre.setAdapter(timbreRcvAdapter);

            //扮演适配器
            VideoDetailRulerTimbreDecorateRcvAdapter decorateRcvAdapter = new VideoDetailRulerTimbreDecorateRcvAdapter(context, bedecks);
            // Decoration picks are taken only in states 1, 3 and 6. State 1 completes the left
            // slot and moves to 2. States 3 and 6 complete the last open slot and move to 4. Other
            // states ignore the pick.
            decorateRcvAdapter.setOnDecorateSelectListener((bedeckId, bedeckName, position) -> {
                if (viewState == 1){
                    leftSlot.put("bedeckId",bedeckId);
                    leftSlot.put("bedeck",bedeckName);
                    tv_timbre_name_1.setText(String.format("[%s] %s", bedeckName, leftSlot.get("timberName")));
                    showViewState(2);
                }else if (viewState == 3){
                    // A pair is rejected only when both the timbre and the decoration match.
                    // Example: left {timber 7, bedeck 3} and right timber 7. Picking bedeck 3
                    // shows the toast and stays in state 3, while picking bedeck 4 is accepted.
                    if (leftSlot.get("timberId").equals(rightSlot.get("timberId"))
                            && bedeckId.equals(leftSlot.get("bedeckId"))){
                        ToastUtil.showToast("不能选择两个一样的音色!");
                        return;
                    }
                    rightSlot.put("bedeckId",bedeckId);
                    rightSlot.put("bedeck",bedeckName);
                    tv_timbre_name_2.setText(String.format("[%s] %s", bedeckName, rightSlot.get("timberName")));
                    showViewState(4);
                }else if (viewState == 6){
                    // This mirrors the check above, but for the left slot, compared against the
                    // right slot's decoration. A missing right bedeckId is compared as "".
                    if (leftSlot.get("timberId").equals(rightSlot.get("timberId"))
                            && bedeckId.equals(rightSlot.get("bedeckId") == null ? "":rightSlot.get("bedeckId"))){
                        ToastUtil.showToast("不能选择两个一样的音色!");
                        return;
                    }
                    leftSlot.put("bedeckId",bedeckId);
                    leftSlot.put("bedeck",bedeckName);
                    tv_timbre_name_1.setText(String.format("[%s] %s", bedeckName, leftSlot.get("timberName")));
                    showViewState(4);
                }
            });
            rcv_decorate.setHasFixedSize(true);
            // There are five decoration columns, with the same auto-measure and spacing as the
            // timbre grid.
            rcv_decorate.setLayoutManager(new GridLayoutManager(context, 5) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            rcv_decorate.addItemDecoration(new GridSpacingItemDecoration(5, DensityUtil.dip2px(context, 14f), false, true));
            rcv_decorate.setAdapter(decorateRcvAdapter);

            // The grids are ready at this point, so the flow starts with the left timbre pick.
            showViewState(0);
        } else if( ApiParams.PERMISSION_ERROR_STATUS.equals( apiParams.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(context);
            loginPopupWindow.show(rcv_timbre);
        }  else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
        // This runs on the success, permission and message branches. Because stopPageLoading nulls
        // loadingView, the reload option is gone afterwards.
        stopPageLoading();
    }

    /**
     * The keyboard request for the name field runs 300 ms later on the handler's thread, after
     * showAtLocation has returned.
     */
    public void show(View parent) {
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        handler.postDelayed(() -> GeneralUtils.showSoftInputFromWindow(context,edt_rule_name),300);
    }

    /**
     * loadingView is set to null at the end, so any later call does nothing. It is called from
     * setData and from every dismissal.
     */
    private void stopPageLoading() {
        if (loadingView != null && contentView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = contentView.findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                // Only the dialog's submit choice sends the request. Cancelling leaves the popup
                // and its selections as they are.
                GeneralUtils.showToastDialog(context, "", "确定提交当前修改？", "取消", "提交", (dialog, which) -> {
                    dialog.dismiss();
                    sendEdtRuleRequest(); //提交修改
                });
                break;
            case R.id.iv_remove_timbre_1:
                // State 3 still awaits the right slot's decoration, and the duplicate check there
                // reads leftSlot, so the left slot is kept unchanged until that step is done.
                if (viewState == 3){
                    return;
                }
                leftSlot.clear();
                // Without a right slot the flow restarts at 0. Otherwise it goes to 5 to pick a
                // new left timbre. Example: removing left in state 4 gives 5.
                showViewState(rightSlot.isEmpty() ? 0 : 5);
                break;
            case R.id.iv_remove_timbre_2:
                // State 6 still awaits the left slot's decoration, and its duplicate check reads
                // rightSlot, so the right slot is kept unchanged until that step is done.
                if(viewState == 6){
                    return;
                }
                rightSlot.clear();
                // Without a left slot the flow restarts at 0. Otherwise it goes to 2 to pick a new
                // right timbre. Example: removing right in state 4 gives 2.
                showViewState(leftSlot.isEmpty() ? 0 : 2);
                break;
        }
    }
}
