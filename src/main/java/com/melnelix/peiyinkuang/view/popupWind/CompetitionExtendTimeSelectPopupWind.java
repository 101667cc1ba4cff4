/*
 * Offers the whole numbers from starIndex up to allCount - 1 in a non-looping PickerView in a
 * bottom popup, and reports the chosen one as a string when OK is tapped. The constructors store
 * the range and the preset before init(), which builds the view, fills the list through setData()
 * and wires the buttons. selectTime follows the picker's select callback. show() dims the
 * background to 0.7 alpha, and dismiss restores it and releases the picker.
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
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.PickerView;

import java.util.ArrayList;
import java.util.List;

public class CompetitionExtendTimeSelectPopupWind extends PopupWindow implements View.OnClickListener {
    private Context context;
    private View contentView;
    /**
     * Starts at "1", matching the default starIndex; setData() overwrites it during init().
     */
    private String title,selectTime = "1";
    private TextView tv_title, tv_ok;
    private PickerView pv_count_time;
    private OnStringClickListener clickListener;
    /**
     * starIndex is the first value and allCount the exclusive end, so the defaults give 1 to 15.
     * startSelect is the value to preselect; the default 0 lies below the default start.
     */
    private int starIndex = 1,allCount = 16,startSelect = 0;
    public CompetitionExtendTimeSelectPopupWind(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CompetitionExtendTimeSelectPopupWind(Context context, String title) {
        super(context);
        this.context = context;
        this.title = title;
        init();
    }

    public CompetitionExtendTimeSelectPopupWind(Context context, String title,int starIndex,int startSelect,int allCount) {
        super(context);
        this.context = context;
        this.title = title;
        this.starIndex = starIndex;
        this.startSelect = startSelect;
        this.allCount = allCount;
        init();
    }

    public void setClickListener(OnStringClickListener clickListener){
        this.clickListener = clickListener;
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }
        contentView = layoutInflater.inflate(R.layout.popupwind_extend_competition_time, null);
        initView();
        setData();
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is two thirds of the screen width; for example, 1080 px wide gives 720 px.
        setHeight((ScreenUtils.getScreenWidth() * 2 / 3));
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context,1f);
            if (pv_count_time != null) pv_count_time.onDestroy();
        });
    }

    private void initView() {
        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        pv_count_time = contentView.findViewById(R.id.pv_count_time);
        pv_count_time.setCanScroll(true);
        pv_count_time.setCanScrollLoop(false);
        pv_count_time.setCanShowAnim(true);
        if (!TextUtils.isEmpty(title))
            tv_title.setText(title);
        tv_cancel.setOnClickListener(view -> dismiss());
    }

    /**
     * Builds the list as strings; for example, starIndex 3 and allCount 8 give 3, 4, 5, 6, 7. If
     * allCount is not above starIndex, the list is empty.
     */
    private void setData(){
        List<String> list = new ArrayList<>();
        for (int i = starIndex; i < allCount; i++) {
            list.add(String.valueOf(i));
        }
        pv_count_time.setDataList(list);
        pv_count_time.setOnSelectListener((view, text) -> {
            if (view != null){
                selectTime = text;
            }
        });
        // Maps the preset value to its list position: starIndex 1 and startSelect 5 select index
        // 4, which holds "5".
        if (startSelect >= starIndex){
            pv_count_time.setSelected(startSelect - starIndex);
        }else {
            pv_count_time.setSelected(0);
            selectTime = String.valueOf(starIndex);
        }
        // A value below starIndex (including 0, no preset) reports the first list item.
        if (startSelect >= starIndex){
            // Makes OK without any scrolling report the preset value, for example "5".
            selectTime = String.valueOf(startSelect);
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
            // Dismisses, then passes the listener selectTime, the chosen number as a string.
            dismiss();
            if (clickListener != null){
                clickListener.onClick(selectTime);
            }
        }
    }
}
