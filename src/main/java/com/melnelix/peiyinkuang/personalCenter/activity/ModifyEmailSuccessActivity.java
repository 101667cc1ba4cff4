/*
 * Shows a confirmation that the email was sent, with a back action that only closes the page;
 * ModifyEmailActivity opens it through createIntent after a successful save.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseActivity;

public class ModifyEmailSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_email_success);
        TextView tvTitle = (TextView)findViewById(R.id.titleTt);
        tvTitle.setText("邮件发送成功");

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The Intent has no extras, since the page displays only fixed text.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ModifyEmailSuccessActivity.class);
    }
}
