/*
 * Shows a bottom sheet that lists plain strings, with an optional title and a cancel button. The
 * constructor stores the title and the list, then init inflates the layout, binds the views,
 * attaches the adapter and sets up the window. Tapping an entry closes the sheet and reports the
 * text and its position to clickListener. show dims the host to 0.7, and dismissal restores 1.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.OperationSelectRcvAdapter;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 选择操作列表的弹窗
 */
public class OperationSelectPopup extends PopupWindow {
    private RecyclerView rcv;
    private TextView tv_cancel;
    private TextView tv_title;
    private View contentView;
    //点击事件
    private OnStringIntClickListener clickListener;
    /**
     * For the array constructors this is the fixed-size list view returned by Arrays.asList,
     * handed to the adapter as is.
     */
    private List<String> dataList;
    private String title;//标题
    private OperationSelectRcvAdapter adapter;
    private Context context;

    public void setClickListener(OnStringIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public OperationSelectPopup(Context context, String[] data) {
        // An empty title leaves the title view in its layout-defined visibility, since initView
        // only changes it for a non-empty title.
        this(context, "", Arrays.asList(data));
    }

    public OperationSelectPopup(Context context, String title, String[] data) {
        this(context, title, Arrays.asList(data));
    }

    public OperationSelectPopup(Context context, String title, List<String> data) {
        super(context);
        this.context = context;
        dataList = data;
        this.title = title;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        contentView = inflater.inflate(R.layout.popupwind_item_select, null);
        // initView must run before setAdapter, which uses rcv.
        initView();
        setAdapter();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
    }

    private void setAdapter() {
        adapter = new OperationSelectRcvAdapter(context, dataList);
        // Closes the sheet before forwarding. Without a clickListener a tap only closes it.
        adapter.setListener((text, position) -> {
            dismiss();
            if (clickListener != null)
                clickListener.onClick(text, position);
        });
        rcv.setHasFixedSize(true);
        // Auto-measure lets the list size itself to its rows inside the WRAP_CONTENT window
        // height.
        rcv.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        });
        rcv.setAdapter(adapter);
    }

    private void initView() {
        rcv = contentView.findViewById(R.id.rcv);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_cancel = contentView.findViewById(R.id.tv_cancel);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
        // Only a non-empty title changes the view. An empty one is stored but leaves the shown
        // text and visibility as they were.
        if (tv_title != null && !TextUtils.isEmpty(title)) {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
    }

    public void show(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // The alpha set here is reset to 1 by the dismiss listener from init.
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }
}
