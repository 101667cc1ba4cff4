/*
 * Full-screen popup for choosing up to six material labels. It shows a flow of already selected
 * labels at the top and a flow of hot labels loaded from the server below, plus a dialog for
 * typing a new label. Construction inflates the layout, binds the selected list, and posts a
 * request whose response arrives on the handler and fills the hot label list. Tapping a hot label
 * or confirming the dialog goes through addNewLabel, which enforces the limit and rejects
 * duplicate names. The confirm button dismisses the popup and passes dataList to the
 * OnSelectListener, if one is set.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.material.adapter.MaterialHotLabelListAdapter;
import com.melnelix.peiyinkuang.material.adapter.MaterialLabelListAdapter;
import com.melnelix.peiyinkuang.material.model.MaterialLabelInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FlowLayoutItemDecoration;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.FlowLayoutManager;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MaterialLabelSelectPopupWind extends PopupWindow implements View.OnClickListener {

    private Context context;

    private String title;

    private List<MaterialLabelInfo> dataList;
    private OnSelectListener listener;

    private TextView tv_title, tv_ok;
    private TextView tv_create;
    private TextView tv_select_count;

    private RecyclerView rcv_selected_ready;
    private RecyclerView rcv_hot_label;
    private FlowLayoutManager layoutManager;
    private NestedScrollView scroll;

    private View contentView;
    private MaterialHotLabelListAdapter adapter;
    private MaterialLabelListAdapter labelListAdapter;

    /**
     * Message code given to HttpUtil with the request, which handleMessage routes to
     * setHotLabelData; a message with code 0 is shown as a network error.
     */
    private static final int SEARCH_LABEL_BY_NAME = 1;
    /**
     * Handles request results and the delayed input method call; dismissing the popup clears all
     * of its pending messages and callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // request failed
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case SEARCH_LABEL_BY_NAME:
                    setHotLabelData(msg.obj.toString());
                    break;
            }
        }
    };

    public MaterialLabelSelectPopupWind(Context context) {
        super(context);
        this.context = context;
        this.dataList = new ArrayList<>();

        init();
    }

    public interface OnSelectListener {
        void onSelect(List<MaterialLabelInfo> dataList);
    }

    /**
     * A null list is replaced by an empty one, so the size checks and the adapter always get a
     * list. A non-null list is used as given, so the listener later receives the caller's own list
     * instance.
     */
    public MaterialLabelSelectPopupWind(Context context, String title, List<MaterialLabelInfo> dataList) {
        super(context);
        this.context = context;
        this.title = title;
        this.dataList = dataList;
        if (dataList == null) {
            this.dataList = new ArrayList<>();
        }

        init();
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the current time as the only parameter, and the response comes back to handler as
     * SEARCH_LABEL_BY_NAME. Exceptions thrown while building or sending the request are only
     * printed.
     */
    private void sendHotLabelRequest() {
        try {
            ApiParams param = new ApiParams();
            param.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.app.example/api/app/v1/vshow/searchLabelByName", handler,
                    SEARCH_LABEL_BY_NAME, GeneralUtils.getTagByContext(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initView must run first because it finds the views that setData and setListener use. The
     * request is sent last so the hot label list already exists when the response arrives. If
     * there is no inflater, the method returns before any of this.
     */
    private void init() {
        //获取LayoutInflater实例
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        contentView = inflater.inflate(R.layout.popupwind_material_label_selected, null);
        initView();
        setData();
        setListener();

        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // With clipping off and full-size height, the window can extend under the status bar;
        // initView sizes v_state to the status bar height to keep the content below it.
        setClippingEnabled(false);
        setAnimationStyle(R.style.popupstyle_bottom);

        setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            // Drops pending responses and the delayed input-method call so none runs after
            // dismiss.
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
            }
        });

        sendHotLabelRequest();
    }

    /**
     * On a success status, the first response creates the hot label adapter with a flow layout and
     * 14 dp spacing; later responses only replace its data. Any other status shows the server's
     * message as a long toast.
     */
    private void setHotLabelData(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS.equals(params.getStatus())) {
            List<Map<String, Object>> data = params.getList();
            if (adapter == null) {
                adapter = new MaterialHotLabelListAdapter(context, data);
                adapter.setItemClickListener(position -> {
                    Map<String, Object> map = adapter.getDataForPosition(position);
                    // Missing labelId or labelName values become empty strings, so addNewLabel
                    // never receives null from a hot label.
                    addNewLabel(map.get("labelId") == null? "" : map.get("labelId").toString()
                            , map.get("labelName") == null? "" : map.get("labelName").toString());
                });
                rcv_hot_label.setHasFixedSize(true);
                FlowLayoutManager manager = new FlowLayoutManager();
                rcv_hot_label.setLayoutManager(manager);
                rcv_hot_label.addItemDecoration(new FlowLayoutItemDecoration(DensityUtil.dip2px(context, 14)));
                rcv_hot_label.setAdapter(adapter);
            } else {
                adapter.setmData(data);
            }
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * Rejects the label when dataList already holds six entries: with five selected a sixth is
     * added, and the next attempt shows the limit toast. Duplicates are found by exact name match
     * against the adapter's data, whatever the id. labelId is null for labels typed into the
     * dialog.
     */
    private void addNewLabel(String labelId, String labelName) {
        if (dataList.size() >= 6) {
            ToastUtil.showToast("标签已达上限!");
            return;
        }
        for (MaterialLabelInfo info : labelListAdapter.getData()) {
            if (labelName.equals(info.getLabelName())) {
                ToastUtil.showToast("该标签已选择!");
                return;
            }
        }
        labelListAdapter.add(new MaterialLabelInfo(labelId, labelName));
        // The count is read from dataList after the add, and then the selected flow is laid out
        // again.
        tv_select_count.setText("已选择标签（" + dataList.size() + "）");
        relayoutSelected();
    }

    private void setData() {
        labelListAdapter = new MaterialLabelListAdapter(context, dataList);
        // After a delete in the selected list, the count text and the layout are refreshed the
        // same way as after an add.
        labelListAdapter.setDeleteClickListener(position -> {
            tv_select_count.setText("已选择标签（" + dataList.size() + "）");
            relayoutSelected();
        });
        rcv_selected_ready.setHasFixedSize(true);
        layoutManager = new FlowLayoutManager();
        rcv_selected_ready.setLayoutManager(layoutManager);
        rcv_selected_ready.addItemDecoration(new FlowLayoutItemDecoration(DensityUtil.dip2px(context, 14)));
        rcv_selected_ready.setAdapter(labelListAdapter);
        tv_select_count.setText("已选择标签（" + dataList.size() + "）");

        relayoutSelected();
    }

    /**
     * Requests a fresh layout of the selected labels and scrolls the outer NestedScrollView back
     * to the top. It does nothing before setData has created the layout manager.
     */
    private void relayoutSelected() {
        if (layoutManager != null) {
            layoutManager.requestLayout();
            scroll.scrollTo(0,0);
        }
    }

    private void initView() {
        View iv_return = contentView.findViewById(R.id.iv_return);
        View v_state = contentView.findViewById(R.id.v_state);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        tv_create = contentView.findViewById(R.id.tv_create);
        rcv_selected_ready = contentView.findViewById(R.id.rcv_selected_ready);
        rcv_hot_label = contentView.findViewById(R.id.rcv_hot_label);
        scroll = contentView.findViewById(R.id.scroll);
        tv_select_count = contentView.findViewById(R.id.tv_select_count);
        // The title is set only from a non-empty value. The three-argument constructor stores it
        // before init, so it is shown here; setTitle covers later changes.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        LayoutUtils.setLayoutHeight(v_state, DensityUtil.getStatusBarHeight(context));
        iv_return.setOnClickListener(v -> dismiss());
    }

    /**
     * Stores the title, and updates the view only if the view exists and title is non-null; a null
     * title keeps the current text.
     */
    public void setTitle(String title) {
        this.title = title;
        if (tv_title != null && title != null) {
            tv_title.setText(title);
        }
    }

    private void setListener() {
        tv_ok.setOnClickListener(this);
        tv_create.setOnClickListener(this);
    }

    /**
     * Shows the popup centred, then dims the window behind it to 0.7 alpha; the dismiss listener
     * restores it to 1.
     */
    public void show(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // Dismissing first runs the dismiss listener, which restores the alpha and clears
            // pending handler work before the selection is delivered.
            dismiss();
            if (listener != null) {
                listener.onSelect(dataList);
            }
        } else if (v.getId() == R.id.tv_create) {
            showElementNameEdtDialog(null);
        }
    }

    /**
     * Opens the text dialog for a new label. Confirming dismisses the dialog and adds the typed
     * content with a null id through addNewLabel. default_name is set as the initial text, and
     * tv_create passes null.
     */
    private void showElementNameEdtDialog(String default_name) {
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(context);
        builder.setCanEmpty(true);
        builder.setBtnText("确定");
        builder.setReplay("填写","素材标签");
        builder.setReplyHintText("请输入标签名");

        builder.setOnClickListener((dialog, content) -> {
            dialog.dismiss();
            addNewLabel(null, content);
        });
        CommentShowDialog dialog = builder.Create();
        builder.setFilters(8);
        builder.setText(default_name);

        // Without a window, the dialog is not shown and no input method call is scheduled.
        if (dialog.getWindow() == null) return;

        dialog.show();
        // The input method opens 200 ms after show through handler, so dismissing the popup within
        // that delay cancels the call.
        handler.postDelayed(builder::openInputMethod, 200);
    }
}
