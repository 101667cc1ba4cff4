/*
 * Activity that only inflates the activity_conversation_sub_list layout when created, adding
 * nothing else beyond its base class.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.os.Bundle;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseActivity;

/**
 * 子会话列表页面
 */
public class SubConversationListActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires calling super.onCreate, or the activity fails with an exception at
        // runtime.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_sub_list);
    }

}
