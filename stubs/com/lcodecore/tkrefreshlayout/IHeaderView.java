// Stand-in for TwinklingRefreshLayout's IHeaderView: the header a TwinklingRefreshLayout shows while pulled down and refreshing.
package com.lcodecore.tkrefreshlayout;

import android.view.View;

public interface IHeaderView {

    /** The view shown above the content. */
    View getView();

    /** The user pulls down; fraction is the pulled distance over headHeight. */
    void onPullingDown(float fraction, float maxHeadHeight, float headHeight);

    /** The header slides back after the user let go. */
    void onPullReleasing(float fraction, float maxHeadHeight, float headHeight);

    /** Refreshing has started. */
    void startAnim(float maxHeadHeight, float headHeight);

    /** Refreshing is over; call animEndListener once the finishing animation is done. */
    void onFinish(OnAnimEndListener animEndListener);

    /** Back to the state before any pull. */
    void reset();
}
