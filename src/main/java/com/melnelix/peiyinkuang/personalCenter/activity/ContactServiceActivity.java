/*
 * Customer-service contact screen with three text views that each copy their own text to the
 * clipboard when tapped. onClick passes the tapped view straight to copyTextToClipboard, which
 * casts it to TextView, so only TextViews can be given this listener.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.ToastUtil;

public class ContactServiceActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private TextView firstContactText, secondContactText, thirdContactText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_service);
        initViews();
        setListeners();
    }

    private void initViews() {
        firstContactText = findViewById(R.id.tv1);
        secondContactText = findViewById(R.id.tv2);
        thirdContactText = findViewById(R.id.tv4);
        ((TextView) findViewById(R.id.titleTt)).setText("联系客服");
    }

    private void setListeners() {
        firstContactText.setOnClickListener(this);
        secondContactText.setOnClickListener(this);
        thirdContactText.setOnClickListener(this);
    }

    /**
     * Static factory for the launch intent; it adds no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ContactServiceActivity.class);
    }

    private void copyTextToClipboard(View view) {
        TextView textView = (TextView) view;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText("Label", textView.getText().toString());
            clipboardManager.setPrimaryClip(clipData);
            ToastUtil.showToast("复制成功!");
        }
    }

    @Override
    public void onClick(View v) {
        copyTextToClipboard(v);
        // This second toast always appears, even when no clipboard service was available and
        // nothing was copied.
        ToastUtil.show(this, "内容已复制到剪贴板~");
    }
}
