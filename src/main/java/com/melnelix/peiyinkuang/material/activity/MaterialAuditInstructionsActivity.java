/*
 * Shows audit rules fetched from the server, with a clickable keyword that opens a full-screen
 * popup holding a second text. onCreate posts the request, and its result reaches the handler as
 * message 1 to be parsed by handleRuleResponse. That method stores the popup text in illegalText,
 * which showRulePopup reads later. The popup is built on the first tap and reused, and the back
 * key closes it before leaving the screen.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NoRefCopySpan;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.Map;

public class MaterialAuditInstructionsActivity extends BaseWhiteStatusActivity {

    private TextView ruleTextView;
    private PopupWindow rulePopup;
    private String illegalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_audit_instructions);
        initViews();
        requestAuditRule();
    }

    private void initViews() {
        ruleTextView = findViewById(R.id.tv_desc);
    }

    private void requestAuditRule() {
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // Request code 1 matches the handler case that parses the body; if building or sending
            // fails, the error is only printed and the rule view stays empty.
            HttpUtil.sendPost(params.buildParams(), "https://api.app.example/api/app/v1/element/auditRule", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRuleResponse(String body) {
        //内容的详情
        Map map = JsonUtil.jsonToMap(body);

        // An unparsable or empty body ends here with a toast, so no link is built and illegalText
        // stays null.
        if (map == null || map.isEmpty()) {
            ToastUtil.showLongToast("加载失败，请稍后重试!");
            return;
        }

        // Missing keys become empty strings, and an empty illegal text makes a tap on the keyword
        // do nothing.
        this.illegalText = map.get("illegal") == null ? "" : map.get("illegal").toString();
        String illegalKey = map.get("illegalKey") == null ? "" : map.get("illegalKey").toString();
        String rule = map.get("rule") == null ? "" : map.get("rule").toString();

        // LinkMovementMethod is what lets the clickable span's onClick receive taps on this
        // TextView.
        ruleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = TextUtil.matcherSearchClickTitle(rule, illegalKey
                , new NoRefCopySpan() {
                    @Override
                    public void onClick(View widget) {
                        showRulePopup();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Draws the keyword in the paint's link color without an underline.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                });
        ruleTextView.setText(spannableString);
    }

    private void showRulePopup() {
        if (TextUtils.isEmpty(this.illegalText)) {
            return;
        }

        // Built only once: its text is taken from illegalText at creation, and clipping is
        // disabled so the full-screen window can reach under the status bar, where the spacer view
        // takes the bar's height.
        if (rulePopup == null) {
            View view = View.inflate(this, R.layout.popupwind_material_upload_rule, null);
            rulePopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT
                    , WindowManager.LayoutParams.MATCH_PARENT);
            rulePopup.setClippingEnabled(false);
            rulePopup.setAnimationStyle(R.style.popupstyle_bottom);
            View statusView = view.findViewById(R.id.v_state);
            // This local view is the popup's own description view, not the activity's ruleTextView
            // field.
            TextView ruleTextView = view.findViewById(R.id.tv_desc);
            ruleTextView.setText(this.illegalText);
            LayoutUtils.setLayoutHeight(statusView, DensityUtil.getStatusBarHeight(this));
            view.findViewById(R.id.iv_close).setOnClickListener(v -> dismissPopup(v));
        }

        // Prevents a second showAtLocation when the keyword is tapped while the popup is already
        // up.
        if (rulePopup.isShowing()) {
            return;
        }

        rulePopup.showAtLocation(ruleTextView, Gravity.CENTER, 0, 0);
    }

    private void dismissPopup(View v) {
        rulePopup.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open popup; only the next one leaves the activity.
        if (rulePopup != null && rulePopup.isShowing()) {
            rulePopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;

                case 1:
                    handleRuleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(new Intent(context, MaterialAuditInstructionsActivity.class));
    }

}
