/*
 * Shows a competition jury invitation and lets the user accept it. onCreate reads the jury id from
 * the intent, binds the views, then posts a lookup whose reply comes back through messageHandler
 * under code 1 and fills in the avatar, message, remark and button. Tapping the button posts an
 * accept request under code 2, and a successful reply disables the button. Both requests send the
 * same token, time and jury id fields. Both replies open a login popup on a permission error and
 * toast the server message on any other failure.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

public class CompetitionJuryInviteNoticeActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private SelectableRoundedImageView avatarView;
    private TextView contentText, remarkText, okButton;

    /**
     * Read from the intent in onCreate and sent unchanged with both requests; it stays null if the
     * starter passed none.
     */
    private String juryId;

    /**
     * Routes request results by message code: 0 is treated as a network failure, 1 as the invite
     * lookup reply and 2 as the accept reply, and any other code is ignored. Created without a
     * looper argument, so it runs on the thread that constructs the activity.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    showInviteInfo(msg.obj.toString());
                    break;
                case 2:
                    handleConfirmResult(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_jury_invite_notice);
        readIntentExtras();
        initViews();
        setListeners();
        // Runs last because the request sends the jury id read first, and its reply writes into
        // the views bound above.
        requestJuryInvite();
    }

    private void initViews() {
        avatarView = findViewById(R.id.iv_from_user);
        contentText = findViewById(R.id.tv_content);
        remarkText = findViewById(R.id.tv_text);
        okButton = findViewById(R.id.tv_ok);
        ((TextView) findViewById(R.id.titleTt)).setText("大赛邀请通知");
    }

    private void setListeners() {
        okButton.setOnClickListener(this);
    }

    /**
     * Any exception while building or sending is only printed, so the screen keeps its empty
     * layout and shows no message.
     */
    private void requestJuryInvite() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("juryId", juryId);
            String param = params.buildParams();
            HttpUtil.sendPostEncode(param, "https://api.example/api/app/v1/dubCompetition/selectJuryInvite",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields as the lookup but a different endpoint, replying under code 2 so the handler
     * routes it to handleConfirmResult.
     */
    private void confirmJuryInvite() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("juryId", juryId);
            String param = params.buildParams();
            HttpUtil.sendPostEncode(param, "https://api.example/api/app/v1/dubCompetition/updateJuryStatus",
                    messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInviteInfo(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Each field falls back to an empty string when missing, so an absent picture path
            // leaves only the media base address as the image location.
            String remark = (String) params.getValue("remark", "");
            String status = (String) params.getValue("status", "");
            String userName = (String) params.getValue("userName", "");
            String headPicture = (String) params.getValue("headPicture", "");
            String competitionName = (String) params.getValue("competitionName", "");
            GlobalUtil.imageLoad(avatarView, "https://media.example" + headPicture);
            contentText.setText(userName + "邀请您成为“" + competitionName + "”的评委。");
            remarkText.setText("附加消息：" + remark);
            // Status "0" marks an invite already taken up: the button gets a joined label and is
            // disabled, so no second accept can be sent. Any other status, including a missing
            // one, offers the accept label.
            if ("0".equals(status)) {
                okButton.setText("已加入");
                okButton.setEnabled(false);
            } else {
                okButton.setText("同意");
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // A permission error opens a login popup anchored at the button; every other failure
            // toasts the server message.
            new LoginPopupWindow(CompetitionJuryInviteNoticeActivity.this).show(okButton);
        } else ToastUtil.showLongToast(params.getMessage());
    }

    private void handleConfirmResult(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("恭喜你成为大赛评委！");
            okButton.setText("已同意");
            // Disabling after success stops repeat accepts; before a successful reply the button
            // stays enabled.
            okButton.setEnabled(false);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(CompetitionJuryInviteNoticeActivity.this).show(okButton);
        } else ToastUtil.showLongToast(params.getMessage());
    }

    private void readIntentExtras() {
        juryId = getIntent().getStringExtra("juryId");
    }

    /**
     * A null context returns without starting anything; a null jury id is put into the intent as
     * is.
     */
    public static void start(Context ctx, String juryId) {
        if (ctx == null) {
            return;
        }
        Intent starter = new Intent(ctx, CompetitionJuryInviteNoticeActivity.class);
        starter.putExtra("juryId", juryId);
        ctx.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        // Only the accept button is registered with this listener, so this is the single case.
        switch (v.getId()) {
            case R.id.tv_ok:
                confirmJuryInvite();
                break;
        }
    }
}
