/*
 * Drop-down menu, half the screen wide, that lists MenuItemInfo rows and, after closing, reports
 * the tapped row's name and position to an optional listener. The context is held weakly, and
 * init, setAdapter and show each return early if it has been collected. init must inflate
 * contentView and call initView before setAdapter, because setAdapter uses the RecyclerView that
 * initView finds.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.MenuOperationSelectRcvAdapter;
import com.melnelix.peiyinkuang.base.model.MenuItemInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class MenuItemOperationPopup extends PopupWindow{

    private View contentView;
    /**
     * Weak hold on the caller's context; each use checks it for null first.
     */
    private WeakReference<Context> reference;
    private MenuOperationSelectRcvAdapter adapter;
    private RecyclerView rcv;
    private List<MenuItemInfo>dataList;
    private OnStringIntClickListener clickListener;

    public void setClickListener(OnStringIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public MenuItemOperationPopup(Context context, List<MenuItemInfo> dataList) {
        super(context);
        this.reference = new WeakReference<>(context);
        this.dataList = dataList;
        init();
    }

    private void init() {
        if (reference==null||reference.get()==null){
            return;
        }
        Context context = reference.get();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        contentView = inflater.inflate(R.layout.popupwind_menu_item_select, null);
        initView();
        setAdapter();
        setContentView(contentView);
        setWidth(ScreenUtils.getScreenWidth()/2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
    }

    private void setAdapter(){
        if (reference==null||reference.get()==null){
            return;
        }
        Context context = reference.get();

        adapter = new MenuOperationSelectRcvAdapter(context,dataList);
        // Dismisses before calling back. The listener is read at tap time, so setClickListener may
        // be called after construction.
        adapter.setOnItemClickListener((name, position) -> {
            dismiss();
            if (clickListener!=null){
                clickListener.onClick(name,position);
            }
        });
        rcv.setHasFixedSize(true);
        rcv.setLayoutManager(new LinearLayoutManager(context));
        rcv.setAdapter(adapter);
    }

    private void initView(){
        rcv=contentView.findViewById(R.id.rcv);
    }

    public void show(View anchorRoot) {
        if (reference==null||reference.get()==null||anchorRoot==null){
            return;
        }
        Context context = reference.get();
        // Dims the activity to 0.7; the dismiss listener restores 1.
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
        // Right-aligns the menu with the anchor, then shifts it 14dp further left. getWidth()
        // returns the half-screen width set in init, so on a 1080px screen with a 120px anchor and
        // 42px for 14dp the offset is -540 + 120 - 42 = -462.
        int xDis = -this.getWidth()+anchorRoot.getWidth()-DensityUtil.dip2px(context,14);
        showAsDropDown(anchorRoot, xDis, 0);
    }


}
