/*
 * Builds a bottom share and operation sheet with two horizontal lists, filled according to
 * operateType. The constructor inflates the layout, binds the views and sets up the window, then
 * picks one of four fill routines unless the type is -1. Each fill routine builds a fixed list of
 * OperateItem entries and sizes the row to a quarter of the display width. Its adapter's clicks
 * dismiss the window before passing the item to operateListener. show dims the host background to
 * 0.7, and the dismiss listener restores it to 1, so each dismissal undoes the dimming.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.adapter.OperateRcvAdapter;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表中的转发弹窗
 */
public class OperatePopupWindow extends PopupWindow {
    private TextView tv_cancel;
    private TextView tv_title;
    private RecyclerView rcv_share;
    private RecyclerView rcv_operate;
    private View contentView;
    private Context mContext;
    /**
     * Selects which fill routine init runs, and -1 means none. It is read in init and again only
     * by the check for 0 in showForDynamicListData.
     */
    private int operateType = -1;//转发样式类型 0动态列表转发 1动态详情(含举报、删除) 2推荐列表转发 3仅微信、朋友圈和我的动态
    private OperateRcvAdapter.OnOperateListener operateListener;

    public OperatePopupWindow(Context context) {
        // Passing -1 leaves both lists empty. showForDynamicDetailData is then the only public
        // method here that fills them.
        this(context, -1);
    }

    public void setOperateListener(OperateRcvAdapter.OnOperateListener onOperateListener) {
        operateListener = onOperateListener;
    }

    /**
     * Only stores the value and does not rebuild the lists. It matters afterwards only if
     * showForDynamicListData runs again through showForDynamicDetailData.
     */
    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setTitle(String title) {
        // Requires init to have bound tv_title, which does not happen when no LayoutInflater was
        // available.
        tv_title.setText(title);
    }

    public OperatePopupWindow(Context context, int operateType) {
        super(context);
        mContext = context;
        this.operateType = operateType;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the window gets no content view and none of the view fields are set.
        if (inflater == null) return;
        contentView = inflater.inflate(R.layout.popwind_dynamic_operate, null);
        initView(contentView);
        tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Pairs with show, which lowers the host alpha to 0.7. Dismissal from cancel or from an
        // item click brings it back to 1.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(mContext, 1f);
            }
        });
        // Type -1 skips filling so the caller can build the lists later.
        if (operateType != -1)
            setData();
    }

    private void setData() {
        // A value matched by no case leaves rcv_share empty.
        switch (operateType) {
            case OperateItem.TYPE_DYNAMIC_LIST://动态列表的转发
                showForDynamicListData();
                break;
            case OperateItem.TYPE_DYNAMIC_DETAIL://有删除或者举报的转发
                // Both flags are false, so rcv_operate gets only the report entry.
                showForDynamicDetailData(false,false);
                break;
            case OperateItem.TYPE_SHARE_RECOMMEND://推荐列表的转发
                showForRecommendListData();
                break;
            case OperateItem.TYPE_SHARE_TIMBRE://仅微信、微信朋友圈和我的动态
                showForTimbre();
                break;
        }
    }

    private void showForRecommendListData() {
        ViewGroup.LayoutParams lp = rcv_operate.getLayoutParams();
        // A quarter of the display width, so a 1080 px wide display gives a 270 px row height.
        lp.height = DensityUtil.getDisplayWidth(mContext) / 4;
        rcv_share.setLayoutParams(lp);
        List<OperateItem> data = new ArrayList<>();
        data.add(new OperateItem("微信好友", R.drawable.ssdk_oks_classic_wechat, OperateItem.SHARE_WECHAT));
        data.add(new OperateItem("朋友圈", R.drawable.ssdk_oks_classic_wechatmoments, OperateItem.SHARE_WECHAT_MOMENT));
        data.add(new OperateItem("QQ好友", R.drawable.ssdk_oks_classic_qq, OperateItem.SHARE_QQ));
        data.add(new OperateItem("复制链接", R.mipmap.icon_copy_url, OperateItem.SHARE_COPY_URL));

        rcv_share.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        OperateRcvAdapter adapter = new OperateRcvAdapter(mContext, data);
        // Dismisses first, then forwards. With a null operateListener a click only closes the
        // window.
        adapter.setOnOperateListener((item) -> {
            dismiss();
            if (operateListener != null)
                operateListener.onOperate(item);
        });
        rcv_share.setAdapter(adapter);
        // This type uses only rcv_share, so the operation row is hidden.
        rcv_operate.setVisibility(View.GONE);
    }

    private void showForTimbre() {
        ViewGroup.LayoutParams lp = rcv_operate.getLayoutParams();
        lp.height = DensityUtil.getDisplayWidth(mContext) / 4;
        rcv_share.setLayoutParams(lp);
        List<OperateItem> data = new ArrayList<>();
        data.add(new OperateItem("微信好友", R.drawable.ssdk_oks_classic_wechat, OperateItem.SHARE_WECHAT));
        data.add(new OperateItem("朋友圈", R.drawable.ssdk_oks_classic_wechatmoments, OperateItem.SHARE_WECHAT_MOMENT));
        data.add(new OperateItem("我的动态", R.mipmap.icon_share_to_dynamic, OperateItem.SHARE_DYNAMIC));

        rcv_share.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        OperateRcvAdapter adapter = new OperateRcvAdapter(mContext, data);
        adapter.setOnOperateListener((item) -> {
            dismiss();
            if (operateListener != null)
                operateListener.onOperate(item);
        });
        rcv_share.setAdapter(adapter);
        rcv_operate.setVisibility(View.GONE);
    }

    /**
     * 如果是动态列表中的动态转发 ,则显示 1，私信 2，群组
     */
    private void showForDynamicListData() {
        ViewGroup.LayoutParams lp = rcv_operate.getLayoutParams();
        lp.height = DensityUtil.getDisplayWidth(mContext) / 4;
        rcv_share.setLayoutParams(lp);
        List<OperateItem> data = new ArrayList<>();
        data.add(new OperateItem("私信", R.drawable.icon_share_private, OperateItem.SHARE_PRIVATE));
        data.add(new OperateItem("群组", R.drawable.icon_share_group, OperateItem.SHARE_GROUP));

        rcv_share.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        OperateRcvAdapter adapter = new OperateRcvAdapter(mContext, data);
        adapter.setOnOperateListener(new OperateRcvAdapter.OnOperateListener() {
            @Override
            public void onOperate(OperateItem item) {
                dismiss();
                if (operateListener != null)
                    operateListener.onOperate(item);
            }
        });
        rcv_share.setAdapter(adapter);
        // For any value other than 0, rcv_operate keeps its visibility, which lets
        // showForDynamicDetailData show its second row.
        if (operateType == 0)
            rcv_operate.setVisibility(View.GONE);
    }

    public void showForDynamicDetailData(boolean isShowReport, boolean isShowDelete) {
        // Fills rcv_share with the private-message and group entries first, then builds the second
        // row in rcv_operate.
        showForDynamicListData();
        ViewGroup.LayoutParams lp = rcv_operate.getLayoutParams();
        lp.height = DensityUtil.getDisplayWidth(mContext) / 4;
        rcv_operate.setLayoutParams(lp);
        List<OperateItem> data = new ArrayList<>();
        data.add(new OperateItem("举报", R.mipmap.icon_report, OperateItem.DYNAMIC_REPORT));
        // The report entry is always added, and delete is added only when isShowDelete is true.
        if (isShowDelete)
        data.add(new OperateItem("删除", R.mipmap.icon_dynamic_delete, OperateItem.DYNAMIC_DEL));
        OperateRcvAdapter adapter = new OperateRcvAdapter(mContext, data);
        adapter.setOnOperateListener(new OperateRcvAdapter.OnOperateListener() {
            @Override
            public void onOperate(OperateItem item) {
                dismiss();
                if (operateListener != null)
                    operateListener.onOperate(item);
            }
        });
        rcv_operate.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        rcv_operate.setAdapter(adapter);
    }

    private void initView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        rcv_share = view.findViewById(R.id.rcv_share);
        rcv_operate = view.findViewById(R.id.rcv_operate);
    }

    public void show(View parent) {
        // Dims the host before showing. The dismiss listener set in init undoes it.
        PopUpWindowUtil.setBackgroundAlpha(mContext, 0.7f);
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
