package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;

import com.melnelix.peiyinkuang.show.model.DubRankEntry;

import java.util.List;

/**
 * The dub rank list of DubRankFragment: the rows of DubRankRcvAdapter over the given entries.
 */
public class DubRankRcvAdapter3 extends DubRankRcvAdapter {

    public DubRankRcvAdapter3(Context context, List<DubRankEntry> list) {
        super(context, list);
    }
}
