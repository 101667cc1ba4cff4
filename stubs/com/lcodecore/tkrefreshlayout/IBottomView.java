// Stand-in for TwinklingRefreshLayout's IBottomView: the footer a TwinklingRefreshLayout shows while pulled up and loading more.
package com.lcodecore.tkrefreshlayout;

import android.view.View;

public interface IBottomView {

    /** The view shown below the content. */
    View getView();

    /** The user pulls up; fraction is the pulled distance over bottomHeight. */
    void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight);

    /** Loading more has started. */
    void startAnim(float maxBottomHeight, float bottomHeight);

    /** The footer slides back after the user let go. */
    void onPullReleasing(float fraction, float maxBottomHeight, float bottomHeight);

    /** Loading more is over. */
    void onFinish();

    /** Back to the state before any pull. */
    void reset();
}
