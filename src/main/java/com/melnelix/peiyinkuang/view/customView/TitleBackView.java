/*
 * Title bar with a back button. It inflates sub_page_title, shows the tbv_title attribute as its
 * title when one is given, and calls onBackPressed on its context when backRl is tapped.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

/**
 * 用于返回上页的标题栏控件
 */
public class TitleBackView extends FrameLayout {


    public TitleBackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.sub_page_title, this);

        // When the view is built in code with null attrs, or when the attribute is empty, the
        // layout's own title text stays.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBackView);
            // The string is copied out before recycle() frees the array.
            String titleText = typedArray.getString(R.styleable.TitleBackView_tbv_title);

            typedArray.recycle();

            if (!TextUtils.isEmpty(titleText)){
                TextView title = findViewById(R.id.titleTt);
                if (title != null) {
                    title.setText(titleText);
                }
            }
        }

        RelativeLayout backRl = findViewById(R.id.backRl);
        // The tap casts the context to Activity, so the view must be created with an Activity
        // context; any other context type throws ClassCastException on click.
        backRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).onBackPressed();
            }
        });

    }
}
