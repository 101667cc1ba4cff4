package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The competitions the user joined; rows as in the hot list, each opening the detail.
 */
public class MyJoinCompetitionRcvAdapter extends HotCompetitionRcvAdapter {

    public MyJoinCompetitionRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }
}
