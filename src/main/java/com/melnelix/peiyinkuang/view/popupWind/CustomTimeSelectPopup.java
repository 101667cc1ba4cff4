/*
 * Shows a bottom popup where the user picks a begin date and then an end date, each through a
 * CustomDatePicker, and hands both timestamps to an OnTimeSelectListener on OK. show() stores the
 * anchor view that onClick later passes to each picker, and it dims the background, which the
 * dismiss listener restores. The begin and end values live in the two timestamp fields, where 0
 * means "not chosen yet". The end date can only be picked after a begin date, and picking a new
 * begin date clears an end date that no longer fits. OK only completes when both are set.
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
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CustomTimeSelectPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Both values are epoch milliseconds; 0 is the "not chosen" marker that every branch of
     * onClick tests.
     */
    private long beginTimestamp = 0, endTimestamp = 0;//开始-结束日期时间戳
    private TextView tv_time_begin, tv_time_end;
    private OnTimeSelectListener clickListener;
    private View contentView;
    private Context context;
    private TextView tv_ok;

    /**
     * Held weakly so the popup does not keep the anchor view alive; each date picker is shown
     * against this view.
     */
    private WeakReference<View> targetView;

    public CustomTimeSelectPopup(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public void setClickListener(OnTimeSelectListener listener) {
        clickListener = listener;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no content view is built, and the rest of the window setup is
        // skipped too.
        if (inflater == null) return;
        contentView = inflater.inflate(R.layout.popupwind_custom_time_selection, null);
        initView();
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Undoes the 0.7 dimming applied in show(), however the popup is closed.
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
    }

    private void initView() {
        tv_time_begin = contentView.findViewById(R.id.tv_time_begin);
        tv_time_end = contentView.findViewById(R.id.tv_time_end);
        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    private void setListener() {
        contentView.findViewById(R.id.ll_time_begin).setOnClickListener(this);
        contentView.findViewById(R.id.ll_time_end).setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    public void show(View targetView) {
        // Only the first anchor is remembered; later calls still show at the view given, but the
        // pickers keep using the first one.
        if (this.targetView == null) {
            this.targetView = new WeakReference<>(targetView);
        }
        showAtLocation(targetView, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    @Override
    public void onClick(View v) {
        //开始时间暂时定死
        //起始是服务端天数上限为一个月
        View target;
        // If the anchor view has been collected, every click in the popup is ignored.
        if ((target = targetView.get()) == null) return;
        switch (v.getId()) {
            case R.id.ll_time_begin:
                long defBeginTime = GlobalUtil.getCurrentTime();
                DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    // Formatting to "yyyy-MM-dd" and parsing back drops the time of day, leaving
                    // today's midnight; if parsing fails the current time is kept.
                    defBeginTime = simpleDateFormat.parse(simpleDateFormat.format(defBeginTime)).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The latest begin date allowed is two days before today's midnight. The product is
                // 172,800,000, which still fits in an int.
                long latestBeginTime = defBeginTime - 2 * 24 * 60 * 60 * 1000;
                // On a new begin date, an existing end date is cleared if it is now before the
                // begin or more than 30 days after it. For example, begin 1 March with end 5 April
                // is 35 days apart, so the end is reset.
                CustomDatePicker picker = new CustomDatePicker(context, beginTime -> {
                    beginTimestamp = beginTime;
                    tv_time_begin.setText(DateUtil.long2Str(beginTimestamp, "yyyy年MM月dd日"));
                    if (endTimestamp != 0 && (beginTimestamp > endTimestamp || endTimestamp > beginTimestamp + (30L * 24 * 60 * 60 * 1000))) {
                        tv_time_end.setText("----年--月--日");
                        endTimestamp = 0;//时间不合适，重置结束时间
                    }
                }, DateUtil.str2Long("2016-07-01", false), latestBeginTime, false, false);
                picker.setScrollLoop(true);
                picker.setNeedCancelBg(false);
                // Opens on the earlier chosen begin date, or on today's midnight the first time.
                picker.show(beginTimestamp != 0 ? beginTimestamp : defBeginTime, target);
                break;
            case R.id.ll_time_end:
                // The end picker's limits are computed from the begin date, so a begin date is
                // required first.
                if (beginTimestamp == 0) {
                    ToastUtil.showToast("请先选择开始时间!");
                    return;
                }

                long dayAfterBegin = beginTimestamp + 24 * 60 * 60 * 1000;
                // Starting point for the end range: one day after begin, or the chosen end if it
                // is earlier than that.
                long defEndTime = endTimestamp == 0 ? dayAfterBegin : Math.min(endTimestamp, dayAfterBegin);
                // The end range reaches past the begin date by the number of days from begin to
                // now, capped at 30. For example, a begin 10 days ago allows up to begin plus 10
                // days, and a begin 45 days ago allows begin plus 30 days.
                int beforeHaveDays = DateUtil.howDay(GlobalUtil.getCurrentTime() - beginTimestamp);
                CustomDatePicker pickerEnd = new CustomDatePicker(context, endTime -> {
                    endTimestamp = endTime;
                    tv_time_end.setText(DateUtil.long2Str(endTimestamp, "yyyy年MM月dd日"));
                }, defEndTime, beginTimestamp + 24L * 60 * 60 * 1000 * (beforeHaveDays > 30 ? 30 : beforeHaveDays), false, false);
                pickerEnd.setNeedCancelBg(false);
                pickerEnd.setScrollLoop(true);
                pickerEnd.show(endTimestamp != 0 ? endTimestamp : dayAfterBegin, target);
                break;
            // Both dates must be set before the listener is called; the popup closes only after a
            // successful selection.
            case R.id.tv_ok:
                if (beginTimestamp == 0) {
                    ToastUtil.show("请选择时间跨度的开始时间!");
                    return;
                }
                if (endTimestamp == 0) {
                    ToastUtil.show("请选择时间跨度的结束时间!");
                    return;
                }

                if (clickListener != null) {
                    clickListener.select(beginTimestamp, endTimestamp);
                }
                dismiss();
                break;
        }
    }

    public interface OnTimeSelectListener {
        void select(long beginTimestamp, long endTimestamp);
    }

}
