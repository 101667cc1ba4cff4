/*
 * Shows a scrolling list of subtitle lines and highlights the one that matches a playback time.
 * setDataList (maps) and setDataList2 (dub entities) both refill the shared subtitleList and then
 * call updateDataList. updateDataList builds the RecyclerView adapter on first use and replaces
 * its text on later calls. updateTime maps a time to a line index, scrolls there and marks that
 * line selected after a short delay, while reset clears the selection and jumps back to the top.
 * mCurrentLine holds the highlighted index, with -1 meaning none.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.model.SubtitleInfo;
import com.melnelix.peiyinkuang.show.adapter.SubtitleViewListAdapter;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.view.CenterLayoutManager;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubtitleCustomView2 extends FrameLayout {

    /**
     * 当前停留在第N行
     */
    private int mCurrentLine = -1;


    private RecyclerView rcv_subtitle;
    private SubtitleViewListAdapter adapter;
    private final List<SubtitleInfo> subtitleList = new ArrayList<>();


    public SubtitleCustomView2(Context context) {
        this(context, null);
    }

    public SubtitleCustomView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitleCustomView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SubtitleCustomView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.layout_subtitle_custom_view2, this);
        rcv_subtitle = findViewById(R.id.rcv_subtitle);
        // The padding needs the view's measured height, which is still 0 in the constructor, so it
        // is set after the first layout pass. The list gets a third of the height as top and
        // bottom padding, less 18dp: if 18dp is 54px, a 900px-tall view gets 300 − 54 = 246px.
        this.post(() ->{
            int verticalPadding = getHeight() / 3 - DensityUtil.dip2px(18);
            int sidePadding = DensityUtil.dip2px(19);
            rcv_subtitle.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
        });
    }

    /**
     * Null or empty input returns early and keeps the lines already shown. Each map supplies
     * subTitleContent, beginTime and endTime, and a missing or null key falls back to an empty
     * string or 0.
     */
    public void setDataList(List<Map> subTitleList) {
        if (subTitleList == null || subTitleList.isEmpty()) {
            return;
        }
        subtitleList.clear();
        for (Map map : subTitleList) {
            subtitleList.add(new SubtitleInfo(
                    getValue(map, "subTitleContent", ""),
                    getValue(map, "beginTime", 0L),
                    getValue(map, "endTime", 0L)
            ));
        }
        updateDataList();
    }

    /**
     * Works like setDataList but reads the three values straight from each DubEntity; null or
     * empty input keeps the current lines.
     */
    public void setDataList2(List<DubEntity> listDub) {
        if (listDub == null || listDub.isEmpty()) {
            return;
        }
        subtitleList.clear();
        for (DubEntity bean : listDub) {
            subtitleList.add(new SubtitleInfo(
                    bean.getSubTitleContent(),
                    bean.getBeginTime(),
                    bean.getEndTime()
            ));
        }
        updateDataList();
    }

    public void updateTime(long currentTime) {
        if (subtitleList.isEmpty()) {
            return;
        }
        int newLine = getUpdateTimeLinePosition(currentTime);
        // An equal index means the highlighted line hasn't changed, so repeated time ticks within
        // one line issue no scroll or selection.
        if (mCurrentLine == newLine) {
            return;
        }
        mCurrentLine = newLine;
        rcv_subtitle.smoothScrollToPosition(mCurrentLine);
        // The delayed task reads mCurrentLine when it runs, not when it is posted, so if another
        // line change lands within the 50ms, both tasks select the newer line.
        if (adapter != null) {
            //延迟50ms再更新选中行
            rcv_subtitle.postDelayed(() -> adapter.setSelectedPosition(mCurrentLine), 50);
        }
    }

    /**
     * Clears the highlight and jumps to the first line without animation; the data and the adapter
     * stay in place.
     */
    public void reset(){
        mCurrentLine = -1;
        if (rcv_subtitle != null){
            rcv_subtitle.scrollToPosition(0);
            if (adapter != null) {
                rcv_subtitle.postDelayed(() -> adapter.setSelectedPosition(-1), 50);
            }
        }
    }

    /**
     * The adapter only receives each line's text; the timing stays in subtitleList for
     * getUpdateTimeLinePosition.
     */
    private void updateDataList() {
        if (subtitleList.isEmpty()) {
            return;
        }
        List<String> subtitleStrList = new ArrayList<>();
        for (int i = 0, size = subtitleList.size(); i < size; i++) {
            subtitleStrList.add(subtitleList.get(i).getSubTitleContent());
        }
        // The layout manager, item decoration and adapter are attached once. Later data sets only
        // swap the adapter's text, so the 18dp decoration is not added a second time.
        if (adapter == null) {
            adapter = new SubtitleViewListAdapter(subtitleStrList, rcv_subtitle);
            rcv_subtitle.setLayoutManager(new CenterLayoutManager(getContext()));
            rcv_subtitle.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(18)).drawFirstRowBefore(true).drawLastRowAfter(true));
            rcv_subtitle.setAdapter(adapter);
        } else {
            adapter.replaceData(subtitleStrList);
        }

        // Starting again from -1 makes the next updateTime count as a change, even if it lands on
        // the same index that was highlighted before the new data.
        mCurrentLine = -1;
        rcv_subtitle.smoothScrollToPosition(0);

    }


    /**
     * Returns the map's value for key, or defaultValue if it is absent or null. The cast is
     * unchecked, so a value of another type (an Integer under beginTime, say) fails with
     * ClassCastException only where the caller uses it as the default's type.
     */
    private <T>T getValue(Map map, final String key, T defaultValue) {
        return map.get(key) != null ? (T) map.get(key) : defaultValue;
    }

    /**
     * 获取当前时间轴需要更新到第几行
     */
    private int getUpdateTimeLinePosition(long time) {
        // Scans forward from the first line. Line i wins when begin(i) <= time < begin(i+1), and
        // a time past the last begin picks the last line. With begins 0, 2000 and 5000, a time of
        // 3000 gives 1 and 6000 gives 2. A time before the first line's begin matches nothing
        // and yields 0.
        int lineCount = subtitleList.size();
        int newLine = 0;
        int startIndex = 0;
        for (int i = startIndex; i < lineCount; i++) {
            SubtitleInfo info = subtitleList.get(i);
            if (time >= info.getBeginTime()) {
                if (i == lineCount - 1) {
                    newLine = lineCount - 1;
                } else {
                    int nextIndex = i + 1;
                    if (time < subtitleList.get(nextIndex).getBeginTime()) {
                        newLine = i;
                        break;
                    }
                }
            }
        }
        return newLine;
    }
}
