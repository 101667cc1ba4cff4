package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;

import java.util.List;

/**
 * Rank of the best dubs on the video detail screen; a tap opens the dub's detail.
 */
public class VideoRankRcvAdapter extends DubVideoRankRcvAdapter {

    public VideoRankRcvAdapter(Context context, List list) {
        super(context, list);
    }
}
