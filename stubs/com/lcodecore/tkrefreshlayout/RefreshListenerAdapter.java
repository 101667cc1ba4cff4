// Stand-in for TwinklingRefreshLayout's RefreshListenerAdapter: the refresh and load-more callbacks of a TwinklingRefreshLayout.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    /** The user pulled down far enough, or startRefresh() was called. End it with finishRefreshing(). */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** The user pulled up far enough, the list reached its end with auto load-more on, or startLoadMore() was called. End it with finishLoadmore(). */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
