// Stand-in for TwinklingRefreshLayout's OnAnimEndListener: an IHeaderView calls it when its finishing animation is done.
package com.lcodecore.tkrefreshlayout;

public interface OnAnimEndListener {
    void onAnimEnd();
}
