/*
 * Builds the whole popup in code: a title bar with cancel and confirm buttons above three or five
 * PickerView wheels. The Calendar selected holds the moment being edited. show clamps the starting
 * time into range and rebuilds every wheel. A wheel selection writes one field into selected and
 * rebuilds only the wheels below it, and confirm reports selected's millis. Each list in values
 * matches its wheel's labels index for index, so a wheel index maps back to a field value. A
 * wheel's limits come from comparing selected's coarser fields with the two bounds.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.view.customView.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bottom popup for picking a date (and, unless switched off, the time) within [start, end]: one
 * wheel each for year, month, day, hour and minute, each wheel offering only the values that keep
 * the moment inside the range. "确定" passes the chosen moment to the callback.
 */
public class CustomDatePicker extends PopupWindow {

    /**
     * Indices into FIELDS, UNITS, pickers and values; refreshFrom and sameAbove rely on their
     * coarse-to-fine order.
     */
    private static final int YEAR = 0, MONTH = 1, DAY = 2, HOUR = 3, MINUTE = 4;
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE};
    private static final String[] UNITS = {"年", "月", "日", "时", "分"};
    private static final int TITLE_COLOR = 0xFF333333;
    private static final int CANCEL_COLOR = 0xFF999999;
    private static final int OK_COLOR = 0xFF3A8CFF;

    private final Context context;
    private final Callback callback;
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();
    private final boolean canShowPreciseTime;
    private final PickerView[] pickers;
    /**
     * Field values per wheel, in the same order as that wheel's labels; months are kept 0-based,
     * as Calendar stores them.
     */
    private final List<List<Integer>> values = new ArrayList<>();
    private boolean needCancelBg = true;

    public CustomDatePicker(Context context, Callback callback, long startTimestamp, long endTimestamp,
                            boolean canShowAnim) {
        this(context, callback, startTimestamp, endTimestamp, canShowAnim, true);
    }

    /**
     * @param canShowAnim        滚轮动画
     * @param canShowPreciseTime true：可选时、分；false：只选日期
     */
    public CustomDatePicker(Context context, Callback callback, long startTimestamp, long endTimestamp,
                            boolean canShowAnim, boolean canShowPreciseTime) {
        super(context);
        this.context = context;
        this.callback = callback;
        this.canShowPreciseTime = canShowPreciseTime;
        // min and max let the two timestamps arrive in either order.
        startCalendar.setTimeInMillis(Math.min(startTimestamp, endTimestamp));
        endCalendar.setTimeInMillis(Math.max(startTimestamp, endTimestamp));
        // In date-only mode both bounds drop to 00:00 so that they agree with show, which clears
        // selected's time after clamping; a start of 18:30 would otherwise be clamped to, then
        // cleared to a time before it.
        if (!canShowPreciseTime) {
            clearTime(startCalendar);
            clearTime(endCalendar);
        }
        // Seconds and milliseconds are zeroed on both bounds because no wheel sets them.
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);

        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = button("取消", CANCEL_COLOR, density);
        cancel.setOnClickListener(v -> dismiss());
        TextView title = new TextView(context);
        title.setText(canShowPreciseTime ? "选择时间" : "选择日期");
        title.setTextColor(TITLE_COLOR);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);
        TextView ok = button("确定", OK_COLOR, density);
        // dismiss runs first, so the wheels are destroyed before the callback gets the time;
        // selected is not touched by dismissing.
        ok.setOnClickListener(v -> {
            dismiss();
            if (this.callback != null) {
                this.callback.onTimeSelected(selected.getTimeInMillis());
            }
        });
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(ok);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        // Date-only mode has three wheels, so HOUR and MINUTE are never refreshed and keep the
        // 00:00 that show set.
        int count = canShowPreciseTime ? 5 : 3;
        pickers = new PickerView[count];
        for (int i = 0; i < count; i++) {
            values.add(new ArrayList<>());
            PickerView picker = new PickerView(context);
            picker.setCanShowAnim(canShowAnim);
            final int unit = i;
            // Each wheel reports its own unit, captured through the final local.
            picker.setOnSelectListener2((view, text, index) -> onUnitSelected(unit, index));
            pickers[i] = picker;
            // The year wheel gets 1.4 times the weight of the others, for its wider labels.
            wheels.addView(picker, new LinearLayout.LayoutParams(0, (int) (200 * density), i == YEAR ? 1.4f : 1));
        }
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Restores the dimming only when show applied it; both steps check needCancelBg.
        setOnDismissListener(() -> {
            for (PickerView picker : pickers) {
                picker.onDestroy();
            }
            if (needCancelBg) {
                PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            }
        });
    }

    private TextView button(String text, int color, float density) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padding = (int) (16 * density);
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
    }

    public void setScrollLoop(boolean canLoop) {
        for (PickerView picker : pickers) {
            picker.setCanScrollLoop(canLoop);
        }
    }

    /**
     * @param needCancelBg true：显示时调暗背景，关闭时恢复（在另一弹窗之上显示时传 false）
     */
    public void setNeedCancelBg(boolean needCancelBg) {
        this.needCancelBg = needCancelBg;
    }

    /**
     * @param timestamp 初始选中的时间，超出范围时取最近的边界
     * @param anchor    任一所在页面的 View
     */
    public void show(long timestamp, View anchor) {
        // Clamp into range: a timestamp before the start gives the start, one after the end gives
        // the end.
        long time = Math.max(startCalendar.getTimeInMillis(), Math.min(endCalendar.getTimeInMillis(), timestamp));
        selected.setTimeInMillis(time);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        if (!canShowPreciseTime) {
            clearTime(selected);
        }
        // Rebuilding from YEAR sets every wheel's list and position for the new selected time.
        refreshFrom(YEAR);
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        if (needCancelBg) {
            PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
        }
    }

    private void onUnitSelected(int unit, int index) {
        List<Integer> list = values.get(unit);
        // Indices outside the wheel's current list are ignored.
        if (index < 0 || index >= list.size()) return;
        setField(unit, list.get(index));
        // Only finer wheels are rebuilt, since their ranges depend on the units above; the wheel
        // just moved keeps its list.
        if (unit + 1 < pickers.length) {
            refreshFrom(unit + 1);
        }
    }

    private void setField(int unit, int value) {
        // Year changes go through the same path because 29 February moved to a non-leap year must
        // become 28 February rather than roll into March.
        if (unit == MONTH || unit == YEAR) {
            // keep the day inside the new month (31 March -> 30 April)
            int day = selected.get(Calendar.DAY_OF_MONTH);
            selected.set(Calendar.DAY_OF_MONTH, 1);
            selected.set(FIELDS[unit], value);
            selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            selected.set(FIELDS[unit], value);
        }
    }

    /**
     * Rebuilds the wheels from the given unit down, each limited so that the moment stays in range,
     * and moves the selection into range where it fell out.
     */
    private void refreshFrom(int fromUnit) {
        for (int unit = fromUnit; unit < pickers.length; unit++) {
            int min = minOf(unit);
            int max = maxOf(unit);
            // The current value is clamped into the new range; e.g. with minute 10 and a start
            // minute of 30 in the same hour, minute becomes 30.
            int current = selected.get(FIELDS[unit]);
            if (current < min) current = min;
            if (current > max) current = max;
            // Writing the clamped value back keeps the day valid and lets the finer units'
            // sameAbove checks, later in this loop, see it.
            setField(unit, current);
            List<Integer> list = values.get(unit);
            list.clear();
            List<String> labels = new ArrayList<>();
            for (int v = min; v <= max; v++) {
                list.add(v);
                // Months are shown 1-based: Calendar value 0 gets the label "01月".
                int shown = unit == MONTH ? v + 1 : v;
                // Years are unpadded; other units are padded to two digits, e.g. hour 9 becomes
                // "09时".
                labels.add(String.format(Locale.CHINA, unit == YEAR ? "%d%s" : "%02d%s", shown, UNITS[unit]));
            }
            pickers[unit].setDataList(labels);
            // The list starts at min, so the wheel position is the offset from min.
            pickers[unit].setSelected(current - min);
            // A wheel with a single value is locked.
            pickers[unit].setCanScroll(labels.size() > 1);
        }
    }

    /**
     * Whether all units above this one equal those of the given bound.
     */
    private boolean sameAbove(int unit, Calendar bound) {
        // Compares only coarser units; for YEAR the loop is empty and the result is true.
        for (int u = 0; u < unit; u++) {
            if (selected.get(FIELDS[u]) != bound.get(FIELDS[u])) return false;
        }
        return true;
    }

    private int minOf(int unit) {
        // When every coarser unit equals the start's, this unit cannot go below the start's value;
        // e.g. same year and month as a start on day 15 makes the day wheel begin at 15. Otherwise
        // day starts at 1 and the rest at 0.
        if (sameAbove(unit, startCalendar)) return startCalendar.get(FIELDS[unit]);
        return unit == DAY ? 1 : 0;
    }

    private int maxOf(int unit) {
        // The end bound caps a unit in the same way; otherwise DAY's cap is the length of
        // selected's month, which setField has already made valid.
        if (sameAbove(unit, endCalendar)) return endCalendar.get(FIELDS[unit]);
        switch (unit) {
            case MONTH:
                return 11;
            case DAY:
                return selected.getActualMaximum(Calendar.DAY_OF_MONTH);
            case HOUR:
                return 23;
            case MINUTE:
                return 59;
            default:
                return endCalendar.get(Calendar.YEAR);
        }
    }

    public interface Callback {
        void onTimeSelected(long timestamp);
    }
}
