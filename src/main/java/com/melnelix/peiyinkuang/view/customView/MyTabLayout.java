/*
 * Shows a horizontally scrolling row of tabs in a RecyclerView inflated from layout_my_tablayout.
 * The first setData call builds the adapter and the list setup. Later calls only hand the new list
 * to that adapter. Selection events from the adapter are relayed to whichever OnItemSelectListener
 * is set when the event fires. setCurrTab selects and scrolls to a tab, but it does nothing until
 * setData has run.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.adapter.TabLayoutListAdapter;
import com.melnelix.peiyinkuang.base.model.TabLayoutItemInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;

import java.util.List;

/**
 * Description: 横向滚动的TabLayout
 */
public class MyTabLayout extends FrameLayout {
    /**
     * Kept so that setData, which runs after construction, can build the adapter, layout manager
     * and spacing.
     */
    private Context context;

    private RecyclerView rcv;
    private TabLayoutListAdapter adapter;

    /**
     * Read at event time by the forwarding listener in setData, so it may be set before or after
     * setData, and it may stay null.
     */
    private MyTabLayout.OnItemSelectListener selectListener;

    public void setSelectListener(MyTabLayout.OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnItemSelectListener {
        void onSelect(int position);

        void onReSelect(int position);
    }

    public MyTabLayout(Context context) {
        this(context, null);
    }

    public MyTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    public MyTabLayout(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init(attrs);
    }

    /**
     * Inflates the layout into this FrameLayout, so the RecyclerView with id rcv must exist in
     * layout_my_tablayout or rcv stays null and setData fails.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_my_tablayout, this);

        rcv = (RecyclerView) findViewById(R.id.rcv);
    }

    public void setData(List<TabLayoutItemInfo> mDataList) {
        // The adapter doubles as the "already set up" flag. The layout manager and item decoration
        // are added only once, so repeated setData calls do not stack spacing.
        if (adapter == null){
            adapter = new TabLayoutListAdapter(context, mDataList);
            // Relays the adapter's select and reselect callbacks, skipping them while no outside
            // listener is set.
            adapter.setItemSelectListener(new MyTabLayout.OnItemSelectListener() {
                @Override
                public void onSelect(int position) {
                    if (selectListener!=null){
                        selectListener.onSelect(position);
                    }
                }

                @Override
                public void onReSelect(int position) {
                    if (selectListener!=null){
                        selectListener.onReSelect(position);
                    }
                }
            });
            rcv.setHasFixedSize(true);
            rcv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // Adds 8dp between tabs, converted to pixels for the current screen density.
            rcv.addItemDecoration(new LinearItemDecoration(LinearLayoutManager.HORIZONTAL, DensityUtil.dip2px(context, 8)));
            rcv.setAdapter(adapter);
        }else {
            // Later calls reuse the existing adapter and only replace its data.
            adapter.setmData(mDataList);
        }

    }

    /**
     * Ignored before the first setData. A position that is not below the adapter's data count is
     * dropped, so on a list of 5 tabs, setCurrTab(5) does nothing.
     */
    public void setCurrTab(int currPosition){
        if (adapter==null) return;
        if (currPosition < adapter.getDataCount()){
            adapter.setSelectedPosition(currPosition);
            // Scrolls the chosen tab into view after marking it selected.
            rcv.smoothScrollToPosition(currPosition);
        }

    }

}
