/*
 * Lets the user pick one string from a PickerView in a bottom-anchored popup, then reports it with
 * its index when OK is tapped. The constructors store the title and the loop flag before init(),
 * which builds the view, wires cancel and OK, and sizes the window. The picker's select callback
 * and setData() keep selectStr current. show() dims the activity to 0.7 alpha, and the dismiss
 * listener restores it to 1 and releases the picker.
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

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.PickerView;

import java.util.List;

public class BaseItemSelectPopupWind extends PopupWindow implements View.OnClickListener {
    private Context context;
    private View contentView;
    /**
     * selectStr starts empty, so tapping OK before any data or selection reports an empty string.
     */
    private String title,selectStr = "";
    private TextView tv_title, tv_ok;
    private PickerView pv_count_time;
    private OnStringIntClickListener clickListener;
    /**
     * Read only in initView(), so it can be set only through the constructor.
     */
    private boolean canScrollLoop;
    public BaseItemSelectPopupWind(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public BaseItemSelectPopupWind(Context context,String title) {
        super(context);
        this.context = context;
        this.title = title;
        init();
    }

    public BaseItemSelectPopupWind(Context context,String title,boolean canScrollLoop) {
        super(context);
        this.context = context;
        this.title = title;
        this.canScrollLoop = canScrollLoop;
        init();
    }

    public void setClickListener(OnStringIntClickListener clickListener){
        this.clickListener = clickListener;
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }
        contentView = layoutInflater.inflate(R.layout.popupwind_item_selected, null);
        initView();
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is two thirds of the screen width; for example, a 1080 px wide screen gives 720
        // px.
        setHeight((ScreenUtils.getScreenWidth() * 2 / 3));
        // Being focusable with a background drawable lets back and outside taps dismiss the popup.
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context,1f);
            // Runs on every dismiss, including the one from OK, so the dimmed background is
            // restored each time.
            if (pv_count_time != null) pv_count_time.onDestroy();
        });
    }

    private void initView() {
        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        pv_count_time = contentView.findViewById(R.id.pv_count_time);
        pv_count_time.setCanScroll(true);
        pv_count_time.setCanScrollLoop(canScrollLoop);
        pv_count_time.setCanShowAnim(true);
        pv_count_time.setOnSelectListener2((view, text, index) -> {
            // Only callbacks that carry a view update the reported string.
            if (view != null){
                selectStr = text;
            }
        });
        if (!TextUtils.isEmpty(title))
            tv_title.setText(title);
        tv_cancel.setOnClickListener(view -> dismiss());
    }

    /**
     * When index is below the list size, that item becomes selectStr and is selected; for example,
     * a list of 3 with index 1 selects the second item. Otherwise selectStr keeps its previous
     * value.
     */
    public void setData(List<String> list,int index){
        pv_count_time.setDataList(list);
        if (list!= null && index < list.size()){
            selectStr = list.get(index);
            pv_count_time.setSelected(index);
        }
    }

    public void setTitle(String title){
        this.title = title;
        // Before initView() has run, tv_title is null and only the field is stored.
        if (tv_title != null && title != null){
            tv_title.setText(title);
        }
    }

    private void setListener() {
        tv_ok.setOnClickListener(this);
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context,0.7f);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // Dismisses first, then passes selectStr and the picker's current index to the
            // listener.
            dismiss();
            if (clickListener != null){
                clickListener.onClick(selectStr,pv_count_time.getSelectedIndex());
            }
        }
    }
}
