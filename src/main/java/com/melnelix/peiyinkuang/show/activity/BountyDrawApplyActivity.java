/*
 * Lets the user withdraw reward balance to a bound payout account. On creation it requests the
 * bound account and the balance. Every reply arrives on messageHandler, which hides the loading
 * dialog and routes the reply by message code to the account, save or withdraw handler. The
 * account handler swaps the container between an input form and an info row, and the info row's
 * modify link swaps it back. Submitting checks the amount, asks for confirmation and then sends
 * the withdrawal. On success it broadcasts a refresh event and closes the screen once the user
 * dismisses the result dialog.
 */
package com.melnelix.peiyinkuang.show.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.RefreshRewardEvent;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import org.greenrobot.eventbus.EventBus;

public class BountyDrawApplyActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private EditText moneyEdit;
    private TextView drawAllView, balanceText, submitButton;
    private LinearLayout containerLayout;
    private LoadingMoreDialog2 loadingDialog;

    // 接口返回数据
    private double rewardBalance = 0;
    /**
     * Both stay empty until a successful account reply or save. confirmDraw refuses to go on while
     * either one is empty, and updateSubmitState keeps submit disabled while cashAccount is empty.
     */
    private String cashAccount, accountName;
    /**
     * Hold the values sent by the latest save, so handleSaveResponse can adopt them only when the
     * save succeeds. A failed save leaves cashAccount and accountName as they were.
     */
    private String tempAccount, tempAccountName; // 临时赋值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bounty_draw_apply);
        initViews();
        setListeners();

        // 加载已绑定支付宝账号信息
        loadCashAccount();
    }

    private void initViews() {
        containerLayout = findViewById(R.id.ll_parent);
        moneyEdit = findViewById(R.id.edt_draw_money);
        drawAllView = findViewById(R.id.tv_draw);
        balanceText = findViewById(R.id.tv_money);
        submitButton = findViewById(R.id.tv_submit);
        TextView title = findViewById(R.id.titleTt);
        title.setText("我要提现");
    }

    private void setListeners() {
        submitButton.setOnClickListener(this);
        drawAllView.setOnClickListener(this);
        // Submit starts disabled and only becomes enabled through updateSubmitState after text is
        // entered.
        submitButton.setEnabled(false);
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the edits this class makes itself through setText.
                updateSubmitState(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Enables submit only when an account is bound and the amount parses, is at least 10 and is
     * not above rewardBalance. An amount above the balance is replaced by the balance. That
     * setText fires onTextChanged again, and the second pass sees an amount equal to the balance,
     * so the replacement stops there. Example: with balance 25.5, typing 30 rewrites the field to
     * "25.5" and enables submit, and typing 8 disables it. With balance 6, typing 7 rewrites the
     * field to "6.0" and submit stays disabled.
     */
    private void updateSubmitState(String amountString) {
        if (amountString.length() == 0 || TextUtils.isEmpty(cashAccount)) {
            submitButton.setEnabled(false);
        } else {
            double amount;
            try {
                // Text such as "." or "1.2.3" throws here, and the catch only disables submit.
                amount = Double.parseDouble(amountString);
            } catch (NumberFormatException e) {
                submitButton.setEnabled(false);
                return;
            }
            if (amount > rewardBalance) {
                moneyEdit.setText(String.valueOf(rewardBalance));
                GeneralUtils.setSelectionToEnd(moneyEdit);
                submitButton.setEnabled(rewardBalance >= 10);
            } else if (amount < 10) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        }
    }

    /**
     * Message code 1 routes the reply to handleAccountResponse. messageHandler hides the loading
     * dialog on any reply, and the catch hides it at once if building or sending throws.
     */
    private void loadCashAccount() {
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("rewardBalance", 0);
            HttpUtil.sendPostEncode(params.build(), "https://api.service.example/api/app/account/selectCashAccount", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    /**
     * Message code 2. The caller has already stored name and account in the temp fields, so the
     * success branch can adopt them.
     */
    private void saveCashAccount(final String name, final String account) {
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("name", name);
            params.put("account", account);
            HttpUtil.sendPostEncode(params.build(), "https://api.service.example/api/app/account/saveCashAccountInfo", messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    /**
     * Message code 3. The amount is read from the field when the confirmation is accepted, so a
     * value clamped in confirmDraw is the one sent.
     */
    private void requestDraw() {
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("amount", moneyEdit.getText().toString().trim());
            HttpUtil.sendPostEncode(params.build(), "https://api.service.example/api/app/account/rewardToCash", messageHandler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    /**
     * On success, stores the account name, the account and the balance. The balance is read as a
     * Number, so both integer and decimal values convert. A complete account shows the info row,
     * otherwise the input form is shown. A permission error opens the login popup, and any other
     * status toasts the server message.
     */
    private void handleAccountResponse(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            accountName = (String) params.getValue("accountName", "");
            cashAccount = (String) params.getValue("cashAccount", "");
            rewardBalance = ((Number) params.getValue("rewardBalance", 0f)).doubleValue();
            if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(cashAccount)) {
                showAccountInfoView();
            } else {
                showAccountInputView();
            }
            balanceText.setText("可提现金额：¥" + rewardBalance);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(drawAllView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void handleSaveResponse(String data) {
        ApiParams params = new ApiParams(data);
        // Only on success are the temp values promoted to the live account fields, and the view
        // switches to the info row.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            accountName = tempAccountName;
            cashAccount = tempAccount;
            showAccountInfoView();
            ToastUtil.showToast("保存成功!");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(drawAllView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void handleDrawResponse(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Posted before the dialog appears, so subscribers refresh their reward figures even
            // if the user never taps the dialog button.
            EventBus.getDefault().post(new RefreshRewardEvent());

            GeneralUtils.showSingleDialog(this, params.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    BountyDrawApplyActivity.this.finish();
                }
            });

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(drawAllView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * Codes 1 to 3 match the request codes passed to HttpUtil, and code 0 is a network error.
     * Loading is dismissed first for every message, unknown codes included.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoading();
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleAccountResponse(msg.obj.toString());
                    break;
                case 2:
                    handleSaveResponse(msg.obj.toString());
                    break;
                case 3:
                    handleDrawResponse(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_draw:
                // Fills in the full balance as String.valueOf formats it, so 100 becomes "100.0".
                // This setText also triggers updateSubmitState.
                moneyEdit.setText(String.valueOf(rewardBalance));
                GeneralUtils.setSelectionToEnd(moneyEdit);
                break;
            case R.id.tv_submit:
                confirmDraw();
                break;
        }
    }

    /**
     * Checks run in order: account bound, amount entered, amount at least 10. An amount above the
     * balance is rewritten to the balance, but the confirmation still opens, so the clamped value
     * is the one sent. Nothing is sent until the user confirms.
     */
    private void confirmDraw() {
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(cashAccount)) {
            ToastUtil.showToastCenter("提现支付宝信息没有填写!");
            return;
        }
        final String amountString = moneyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amountString)) {
            ToastUtil.showToastCenter("提现金额没有填写!");
            return;
        }
        float amount = Float.parseFloat(amountString);
        if (amount < 10) {
            ToastUtil.showToastCenter("提现金额不能小于10元!");
            return;
        }
        if (amount > rewardBalance) {
            moneyEdit.setText(String.valueOf(rewardBalance));
            GeneralUtils.setSelectionToEnd(moneyEdit);
        }
        GeneralUtils.showToastDialog(this, "操作提示", "确认提交提现申请？", "取消", "确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                requestDraw();
            }
        });
    }

    /**------------------动态视图布局切换相关------------------**/
    private void showAccountInputView() {
        // Builds the edit form and prefills it with any current account values, so "modify" starts
        // from them. Clearing the container first leaves it with exactly one child, whichever view
        // was shown before.
        containerLayout.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.layout_ali_info_show, null);
        final EditText numberEdit = view.findViewById(R.id.edt_ali_number);
        final EditText nameEdit = view.findViewById(R.id.edt_number_name);
        TextView okButton = view.findViewById(R.id.tv_ok);
        if (!TextUtils.isEmpty(accountName)) {
            nameEdit.setText(accountName);
            GeneralUtils.setSelectionToEnd(nameEdit);
        }
        if (!TextUtils.isEmpty(cashAccount)) {
            numberEdit.setText(cashAccount);
            GeneralUtils.setSelectionToEnd(numberEdit);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account is checked before the name, so an empty form focuses the account
                // field first. The values become temps and are committed only by
                // handleSaveResponse.
                String number = numberEdit.getText().toString();
                if (TextUtils.isEmpty(number)) {
                    ToastUtil.showToast("请填入支付宝账号!");
                    numberEdit.requestFocus();
                    return;
                }
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToast("请填入真实姓名!");
                    nameEdit.requestFocus();
                    return;
                }
                tempAccount = number;
                tempAccountName = name;
                saveCashAccount(name, number);
            }
        });
        containerLayout.addView(view);
    }

    private void showAccountInfoView() {
        // Shows "account（name）" with a modify link that returns to the prefilled form. Clearing
        // first again leaves a single child.
        containerLayout.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.layout_ali_info_input, null);
        final TextView infoText = view.findViewById(R.id.tv_info);
        TextView modifyView = view.findViewById(R.id.tv_modify);
        infoText.setText(cashAccount + "（" + accountName + "）");
        modifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountInputView();
            }
        });
        containerLayout.addView(view);
    }

    private void showLoading() {
        // Created once on first use and then reused. The isShowing check keeps overlapping
        // requests from calling show repeatedly.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载数据...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }


    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still showing, so it does not stay attached to the window of the
        // finishing activity.
        dismissLoading();
    }

    /**------------------- static启动Activity的方法------------------**/
    public static void start(Context context) {
        // A null context is ignored silently.
        if (context == null) { return; }
        Intent intent = new Intent(context, BountyDrawApplyActivity.class);
        context.startActivity(intent);
    }
}
