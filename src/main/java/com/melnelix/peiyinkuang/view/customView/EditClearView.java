/*
 * Wraps an EditText with a clear button that empties the field and is shown only while the field
 * holds text. setUp inflates the layout, applies the custom text color, hint color, size and hint
 * attributes, and wires both the button and a TextWatcher that toggles it. The public methods
 * forward to the inner EditText.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnelix.peiyinkuang.R;

public class EditClearView extends FrameLayout {
    private EditText edt_input;
    private ImageView iv_clear;

    /**
     * Only the attribute constructor exists, so the view is created from XML layouts.
     */
    public EditClearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs);
    }

    // 初始化
    private void setUp(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_clear_edit, this);
        //获取自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditClearView);
        int textColor = typedArray.getColor(R.styleable.EditClearView_ecv_textColor, context.getResources().getColor(R.color.white));
        int hintTextColor = typedArray.getColor(R.styleable.EditClearView_ecv_hintColor, context.getResources().getColor(R.color.gray_686868));
        // The default is 11sp converted to pixels; setting it back with COMPLEX_UNIT_PX below
        // keeps it from being scaled a second time.
        float textSize = typedArray.getDimension(R.styleable.EditClearView_ecv_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics()));
        String hint = typedArray.getString(R.styleable.EditClearView_ecv_hint);
        edt_input = findViewById(R.id.edt_input);
        iv_clear = findViewById(R.id.iv_clear);

        edt_input.setTextColor(textColor);
        edt_input.setHintTextColor(hintTextColor);
        edt_input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        edt_input.setHint(hint);

        iv_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also triggers the watcher, which hides the button as well.
                edt_input.setText("");
                v.setVisibility(GONE);
            }
        });
        edt_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the button follows the content, including text set
                // through setText.
                if (TextUtils.isEmpty(s)) {
                    iv_clear.setVisibility(GONE);
                } else {
                    iv_clear.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Recycled only after all attributes have been read.
        typedArray.recycle();//回收内存
    }

    public void setText(String content) {
        edt_input.setText(content);
    }

    public void setTextColor(int color) {
        edt_input.setTextColor(color);
    }

    public String getText() {
        return edt_input.getText().toString();
    }

    public void setHint(String hint) {
        edt_input.setHint(hint);
    }

    public void setHintTextColor(int color) {
        edt_input.setHintTextColor(color);
    }

    /**
     * Adds a watcher alongside the internal one rather than replacing it, so the clear button
     * keeps working.
     */
    public void addInputListener(TextWatcher watcher) {
        edt_input.addTextChangedListener(watcher);
    }

}
