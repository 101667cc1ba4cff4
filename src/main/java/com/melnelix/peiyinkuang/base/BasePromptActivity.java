package com.melnelix.peiyinkuang.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Rule/statement page: the given layout under a title bar. The optional text goes into the
 * layout's first empty TextView, or below the layout when it has none.
 */
public class BasePromptActivity extends BaseWhiteStatusActivity {

    private static final String EXTRA_LAYOUT = "layoutId";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    public static void start(Context context, int layoutId, String title) {
        start(context, layoutId, title, null);
    }

    public static void start(Context context, int layoutId, String title, String text) {
        Intent intent = new Intent(context, BasePromptActivity.class);
        intent.putExtra(EXTRA_LAYOUT, layoutId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = titledColumn(getIntent().getStringExtra(EXTRA_TITLE), v -> finish());

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        int layoutId = getIntent().getIntExtra(EXTRA_LAYOUT, 0);
        View prompt = layoutId == 0 ? null : LayoutInflater.from(this).inflate(layoutId, content, false);
        if (prompt != null) {
            content.addView(prompt);
        }
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            TextView target = findEmptyTextView(prompt);
            if (target == null) {
                target = new TextView(this);
                int pad = (int) (16 * density);
                target.setPadding(pad, pad, pad, pad);
                target.setTextColor(Color.DKGRAY);
                content.addView(target);
            }
            target.setText(text);
        }
        setContentView(root);
    }

    private static TextView findEmptyTextView(View view) {
        if (view instanceof TextView) {
            return TextUtils.isEmpty(((TextView) view).getText()) ? (TextView) view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findEmptyTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
