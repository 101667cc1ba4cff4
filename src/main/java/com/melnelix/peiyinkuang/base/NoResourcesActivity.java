/*
 * Displays the no-resources layout; start launches it and does nothing when context is null.
 */
package com.melnelix.peiyinkuang.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnelix.peiyinkuang.R;

public class NoResourcesActivity extends BaseWhiteStatusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_resources);
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, NoResourcesActivity.class);
        context.startActivity(intent);
    }

}
