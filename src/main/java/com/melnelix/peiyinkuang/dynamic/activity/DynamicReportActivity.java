/*
 * Lets the user report a post, a comment or a user by ticking any of five preset reasons,
 * optionally adding a description, and posting the result to an endpoint chosen by the launch
 * type. The start helpers put reportId, type and optionally content into the Intent, and initData
 * reads them before the views are built. Ticking a row adds or removes its label in the shared
 * selectedReasons string and restyles the submit button. Submitting asks for confirmation, then
 * submitReport sends the request with handler as the callback. The handler closes the loading
 * dialog and then shows either the server result or a network error toast.
 */
package com.melnelix.peiyinkuang.dynamic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;

public class DynamicReportActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private Context context;

    private TextView tvReport1;
    private ImageView ivReport1;
    private LinearLayout llReport1;

    private TextView tvReport2;
    private ImageView ivReport2;
    private LinearLayout llReport2;

    private TextView tvReport3;
    private ImageView ivReport3;
    private LinearLayout llReport3;

    private TextView tvReport4;
    private ImageView ivReport4;
    private LinearLayout llReport4;

    private TextView tvReport5;
    private ImageView ivReport5;
    private LinearLayout llReport5;
    private TextView tvSubmit;

    private EditText edtInput;
    private TextView tvTextLength;

    private String reportId;
    private String content;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity. Every
     * message dismisses the loading dialog first. Code 1 is the code submitReport passes to
     * HttpUtil, and its obj is handed to showReportResult as response text. Code 0 shows the
     * network error toast, and any other code only closes the dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            switch (msg.what) {
                case 1:
                    String result = msg.obj.toString();
                    showReportResult(result);
                    break;
                case 0:
                    ToastUtil.show(context, R.string.network_error);
                    break;
            }
        }
    };
    /**
     * Chooses the endpoint and field names in submitReport. 0 sends dynamicId, 1 and 2 send
     * commentId to two different paths, and 3 sends reportUserId plus content. Any other value
     * sends nothing, and the value defaults to 0 when the Intent has no type.
     */
    private int reportType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_report);
        context = this;

        // initData runs first so the extras are in place. initListeners must follow initViews
        // because it attaches listeners to the fields initViews fills, and those would still be
        // null otherwise.
        initData();
        initViews();
        initListeners();
    }

    private void initViews() {
        tvReport1 = findViewById(R.id.tv_report1);
        ivReport1 = findViewById(R.id.iv_report1);
        llReport1 = findViewById(R.id.ll_report1);

        tvReport2 = findViewById(R.id.tv_report2);
        ivReport2 = findViewById(R.id.iv_report2);
        llReport2 = findViewById(R.id.ll_report2);

        tvReport3 = findViewById(R.id.tv_report3);
        ivReport3 = findViewById(R.id.iv_report3);
        llReport3 = findViewById(R.id.ll_report3);

        tvReport4 = findViewById(R.id.tv_report4);
        ivReport4 = findViewById(R.id.iv_report4);
        llReport4 = findViewById(R.id.ll_report4);

        tvReport5 = findViewById(R.id.tv_report5);
        ivReport5 = findViewById(R.id.iv_report5);
        llReport5 = findViewById(R.id.ll_report5);

        tvSubmit = findViewById(R.id.tv_submit);

        edtInput = findViewById(R.id.edt_input);
        tvTextLength = findViewById(R.id.tv_text_length);

        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("举报");
    }

    private void initListeners() {
        llReport1.setOnClickListener(this);
        llReport2.setOnClickListener(this);
        llReport3.setOnClickListener(this);
        llReport4.setOnClickListener(this);
        llReport5.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);

        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the live character count against a limit of 1000, e.g. 12 characters gives
                // 12/1000. The count includes surrounding whitespace, although submitReport trims
                // the text before sending.
                tvTextLength.setText(s.length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initData() {
        reportId = getIntent().getStringExtra("reportId");
        // content is used only for type 3, and it stays null when the start overload without
        // content was used.
        content = getIntent().getStringExtra("content");
        reportType = getIntent().getIntExtra("type", 0);
    }

    /**
     * Builds the final reason text from the selected labels, followed by " 内容描述:" and the trimmed
     * input when the box is not blank. The loading dialog is shown before an endpoint is picked,
     * and the response comes back on handler with code 1. For an unknown type, or an exception
     * while building the request, the dialog is closed here because no request was sent.
     */
    private void submitReport(String selectedReasons) {
        String input = edtInput.getText().toString().trim();
        if (!TextUtils.isEmpty(input)) {
            selectedReasons += " 内容描述:" + input;
        }
        try {
            showLoadingDialog();
            ApiParams p = new ApiParams();
            p.put("token", SettingUtil.getUserToken());
            p.put("currentTime", GlobalUtil.getCurrentTime());
            if (reportType == 0) {
                p.put("dynamicId", reportId);
                p.put("informDesc", selectedReasons);
                HttpUtil.sendPostEncode(p.buildParams(), "https://api.app.example/api/app/v1/dynamic/addDynamicInform", handler, 1, getRequestTag());
            } else if (reportType == 1) {
                p.put("commentId", reportId);
                p.put("reportCause", selectedReasons);
                HttpUtil.sendPostEncode(p.buildParams(), "https://api.app.example/api/app/v1/vshow/dubCommentReport", handler, 1, getRequestTag());
            } else if (reportType == 2) {
                p.put("commentId", reportId);
                p.put("reportCause", selectedReasons);
                HttpUtil.sendPostEncode(p.buildParams(), "https://api.app.example/api/app/v1/dynamic/commentReport", handler, 1, getRequestTag());
            } else if (reportType == 3) {
                p.put("reportUserId", reportId);
                p.put("content", content);
                p.put("reportCause", selectedReasons);
                HttpUtil.sendPostEncode(p.buildParams(), "https://api.app.example/api/app/v1/group/contentReport", handler, 1, getRequestTag());
            } else {
                dismissLoadingDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Parses the response with ApiParams and compares its status with SUCCESS_STATUS. On success
     * it shows a one-button dialog whose button closes the screen. Any other status shows a retry
     * toast and keeps the screen and the selection as they are, so the user can submit again.
     */
    private void showReportResult(String result) {
        LogUtil.e("setReportResult", result);
        ApiParams ap = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(ap.getStatus())) {
            MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(this);
            builder.setMessage("您举报的内容已提交审核，处理结果将通过系统消息的形式通知您，历时请留意，感谢您的贡献。");
            builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setColorId(R.color.mainPink);
            builder.create().show();
        } else {
            ToastUtil.show(context, "举报内容提交失败，请稍候重试~");
        }
    }

    @Override
    public void onClick(View v) {
        // Rows 1 to 5 only toggle their reason. Submit checks selectedReasons itself, because
        // updateSubmitButton first runs only after a row has been toggled.
        switch (v.getId()) {
            case R.id.ll_report1:
                toggleReason(ivReport1, tvReport1);
                break;
            case R.id.ll_report2:
                toggleReason(ivReport2, tvReport2);
                break;
            case R.id.ll_report3:
                toggleReason(ivReport3, tvReport3);
                break;
            case R.id.ll_report4:
                toggleReason(ivReport4, tvReport4);
                break;
            case R.id.ll_report5:
                toggleReason(ivReport5, tvReport5);
                break;
            case R.id.tv_submit:
                if (TextUtils.isEmpty(selectedReasons)) {
                    ToastUtil.show(context, "请先选择举报内容，可多选~");
                } else {
                    showConfirmDialog("", "确定提交举报内容？", "确定", "取消");
                }
                break;
        }
    }

    /**
     * Keeps the button disabled with the lighter background while no reason is selected, and
     * enabled with the main colour otherwise.
     */
    private void updateSubmitButton() {
        if (TextUtils.isEmpty(selectedReasons)) {
            tvSubmit.setBackgroundResource(R.drawable.bg_radius50_middlepink);
            tvSubmit.setEnabled(false);
        } else {
            tvSubmit.setBackgroundResource(R.drawable.bg_radius50_mainpink);
            tvSubmit.setEnabled(true);
        }
    }

    /**
     * Holds the selected labels joined in tap order with no separator, e.g. ticking rows labelled
     * A then B gives AB. It is shared by toggleReason, updateSubmitButton, onClick and the confirm
     * dialog.
     */
    private String selectedReasons = "";

    /**
     * The ImageView's selected flag is the row's tick state. The method flips that flag, then
     * either appends the row label to selectedReasons or removes it with String.replace. Note that
     * replace drops every occurrence of that text, e.g. AB minus A gives B.
     */
    private void toggleReason(ImageView imageView, TextView textView) {
        imageView.setSelected(!imageView.isSelected());
        String reason = textView.getText().toString();
        if (imageView.isSelected()) {
            selectedReasons += reason;  //添加选中的举报原因
            imageView.setImageResource(R.mipmap.icon_pay_select);
        } else {
            selectedReasons = selectedReasons.replace(reason, "");  //取消选中，移除对应的举报原因
            imageView.setImageResource(R.mipmap.icon_select_false);
        }
        LogUtil.e("setSelected", imageView.isSelected() + "");
        updateSubmitButton();
    }

    /**
     * The positive button reads selectedReasons at click time, so the latest selection is what
     * gets sent.
     */
    private void showConfirmDialog(String title, String message, String positiveText, String negativeText) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 提交
                submitReport(selectedReasons);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Creates the non-cancelable loading dialog once and reuses it afterwards. The isShowing check
     * avoids calling show on a dialog that is already visible.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("举报内容提交中...");
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Launches the screen without content, which suits types that never send it.
     */
    public static void start(Context context, String commentId, int type) {
        Intent intent = new Intent(context, DynamicReportActivity.class);
        intent.putExtra("reportId", commentId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Also passes content, which type 3 sends along with the reported user id.
     */
    public static void start(Context context, String commentId, String content, int type) {
        Intent intent = new Intent(context, DynamicReportActivity.class);
        intent.putExtra("content", content);
        intent.putExtra("reportId", commentId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
