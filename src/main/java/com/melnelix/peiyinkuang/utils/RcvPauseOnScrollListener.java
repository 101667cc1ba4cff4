/*
 * Pauses the given ImageLoader while a RecyclerView moves and resumes it when the list stops. The
 * two flags are fixed at construction and decide whether a finger drag, a fling, both or neither
 * cause a pause.
 */
package com.melnelix.peiyinkuang.utils;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView counterpart of Universal-Image-Loader's PauseOnScrollListener: pauses image
 * loading while the list is dragged and/or flung, resumes it when the list comes to rest.
 */
public class RcvPauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public RcvPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Idle resumes the loader whether or not either flag paused it, so a loader paused
                // by something else also restarts here.
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
            default:
                break;
        }
    }
}
