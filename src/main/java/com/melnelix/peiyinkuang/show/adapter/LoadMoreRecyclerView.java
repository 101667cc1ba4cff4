/*
 * Watches scrolls and fires the load-more callback when the last item becomes visible. Three flags
 * gate it: the host sets autoLoadMoreEnable and isNoData, and loadingMore is set here before the
 * callback and cleared by finishLoadMore or setLoadingMore. So each page is requested once, and
 * the next request can only start after the host reports the load finished. All flags start false,
 * so nothing loads until auto load-more is enabled.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that asks for the next page when it is scrolled to its last item: with auto
 * load-more on, while not already loading and while the list still has more data, it calls
 * LoadMoreListener.onLoadMore once until finishLoadMore.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    private boolean autoLoadMoreEnable;
    private boolean loadingMore;
    private boolean isNoData;
    private LoadMoreListener loadMoreListener;

    public LoadMoreRecyclerView(Context context) {
        super(context);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Every constructor calls init, so the listener is attached once per instance.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy <= 0 skips upward and zero scroll events, so only scrolling down toward the
                // end can trigger a load.
                if (!autoLoadMoreEnable || loadingMore || isNoData || loadMoreListener == null || dy <= 0) {
                    return;
                }
                // Only LinearLayoutManager and its subclasses, such as GridLayoutManager, are
                // handled; other layout managers never trigger a load.
                if (getLayoutManager() instanceof LinearLayoutManager && getAdapter() != null) {
                    int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
                    // With 20 items the threshold is 19, so the load starts when item 19 comes
                    // into view.
                    if (last >= getAdapter().getItemCount() - 1) {
                        // Set before the callback so further scroll events during the request
                        // return early.
                        loadingMore = true;
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        });
    }

    public void setAutoLoadMoreEnable(boolean autoLoadMoreEnable) {
        this.autoLoadMoreEnable = autoLoadMoreEnable;
    }

    /**
     * @param isNoData true：没有更多数据，不再加载下一页
     */
    public void setIsNoData(boolean isNoData) {
        this.isNoData = isNoData;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 加载结束
     *
     * @param dataChanged true：列表数据已变化，刷新列表
     */
    public void finishLoadMore(boolean dataChanged) {
        // Clears the gate whatever the outcome; dataChanged only decides whether to redraw the
        // whole list.
        loadingMore = false;
        if (dataChanged && getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
