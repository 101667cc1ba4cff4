/*
 * Shows a bottom sheet with two looping pickers for choosing a dubbing comment score, a whole part
 * from 5 to 10 and a decimal digit from 0 to 9. The two picker listeners keep the latest choices
 * in count and decimal. When the whole part is 10, the decimal picker is cut down to the single
 * value "0", so the highest score is 10.0. Pressing OK dismisses the window and hands the score to
 * the listener as "whole.decimal". Dismissing also restores the screen alpha that show lowered and
 * frees both pickers.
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

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.PickerView;

import java.util.ArrayList;
import java.util.List;

public class DubCommentScoreSelectPopupWind extends PopupWindow implements View.OnClickListener{

    private View contentView;
    private Context context;
    private PickerView pv_count;
    private PickerView pv_decimal;
    private TextView tv_ok;

    /**
     * The current picker values, used to build the result. They start as "5" and "0" because both
     * pickers begin at index 0 of their lists.
     */
    private String count="5";
    private String decimal="0";

    private OnStringClickListener clickListener;

    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public DubCommentScoreSelectPopupWind(Context mContext) {
        super(mContext);
        this.context= mContext;
        init();
    }
    /**
     * If no inflater is available, init returns before any view is found or any window setting is
     * applied, so the picker fields stay null.
     */
    private void init(){
        LayoutInflater layoutInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater==null)   return;
        contentView = layoutInflater.inflate(R.layout.popupwind_dub_comment_score, null);
        initView();
        setData();
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The sheet takes a third of the screen height; for example, a 1920 px screen gives 640
        // px.
        setHeight(ScreenUtils.getScreenHeight() / 3);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(()->{
            PopUpWindowUtil.setBackgroundAlpha(context, 1.0f);
            // The null check covers the case where init returned early, so the pickers were never
            // bound and there is nothing to destroy.
            if (pv_count!=null){

                pv_count.onDestroy();
                pv_decimal.onDestroy();
            }
        });
    }

    private void  initView(){

        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        pv_count = contentView.findViewById(R.id.pv_count);
        pv_decimal = contentView.findViewById(R.id.pv_decimal);

        pv_count.setCanScroll(true);
        pv_count.setCanScrollLoop(true);
        pv_count.setCanShowAnim(true);
        pv_count.setSelected(0);

        pv_decimal.setCanScroll(true);
        pv_decimal.setCanScrollLoop(true);
        pv_decimal.setCanShowAnim(true);
        pv_decimal.setSelected(0);

        tv_cancel.setOnClickListener(view -> dismiss());

    }
    /**
     * The loop bounds give whole values "5" through "10" and decimal digits "0" through "9".
     */
    private void setData(){
        List<String> wholeParts = new ArrayList<>();
        for (int i = 5; i < 11; i++) {
            wholeParts.add(String.valueOf(i));
        }
        pv_count.setDataList(wholeParts);

        List<String> decimalParts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            decimalParts.add(String.valueOf(i));
        }
        pv_decimal.setDataList(decimalParts);
    }

    private void setListener(){
        tv_ok.setOnClickListener(this);
        // A reselection of the same whole value is ignored. When the value moves away from "10",
        // the full 0–9 decimal list is restored. When it moves to "10", decimal is forced to "0"
        // and the list holds only that digit.
        pv_count.setOnSelectListener((view, text) -> {
            if (view == null) return;
            if (count.equals(text)) return;
            // This reads count before it is overwritten, so it tests the old value; that is why
            // the list is rebuilt only when leaving "10".
            if ("10".equals(count)){
                List<String> decimalParts = new ArrayList<>();
                for (int i = 0; i < 10; i++) {
                    decimalParts.add(String.valueOf(i));
                }
                pv_decimal.setDataList(decimalParts);

            }
            count =text;
            if ("10".equals(text)){
                decimal="0";
                List<String> decimalParts = new ArrayList<>();
                decimalParts.add("0");
                pv_decimal.setDataList(decimalParts);
            }
        });

        pv_decimal.setOnSelectListener((view, text) -> {
            if (view == null) return;
            decimal=text;
        });

    }

    public void show(View parent){
        this.showAtLocation(parent, Gravity.BOTTOM,0,0);
        PopUpWindowUtil.setBackgroundAlpha(context,0.7f);

    }

    @Override
    public void onClick(View v) {
       if (v.getId()==R.id.tv_ok){
          dismiss();
          // For example, count "7" and decimal "3" produce "7.3", and choosing 10 always produces
          // "10.0".
          if (clickListener!=null) clickListener.onClick(String.format("%s.%s",count,decimal));
       }
    }

}
