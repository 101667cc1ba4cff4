// Stand-in for the Tencent chat kit (TUIChat): the chat's input bar: text box with send button, reply preview, @-mentions and draft.
package com.tencent.qcloud.tuikit.tuichat.ui.view.input;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.qcloud.tuicore.util.AvatarUtil;
import com.tencent.qcloud.tuikit.tuichat.bean.DraftInfo;
import com.tencent.qcloud.tuikit.tuichat.bean.ReplyPreviewBean;
import com.tencent.qcloud.tuikit.tuichat.presenter.ChatPresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InputView extends LinearLayout {
    /** Told when "@" is typed in a group chat, to pick the member to mention. */
    public interface OnStartActivityListener {
        void onStartGroupMemberSelectActivity();
    }

    private final LinearLayout replyBar;
    private final TextView replyText;
    private final EditText textInput;
    private final Button sendButton;
    private ChatPresenter presenter;
    private OnStartActivityListener startActivityListener;
    private ReplyPreviewBean replyPreview;
    /** Mentioned member ids by the name shown after "@". */
    private final Map<String, String> atUsers = new LinkedHashMap<>();
    private boolean appendingAt;
    private boolean captureDisabled;
    private boolean videoRecordDisabled;

    public InputView(Context context) {
        this(context, null);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(0xF6, 0xF6, 0xF8));
        int pad = AvatarUtil.dp(context, 8);

        replyBar = new LinearLayout(context);
        replyBar.setOrientation(HORIZONTAL);
        replyBar.setPadding(pad, pad / 2, pad, 0);
        replyBar.setVisibility(GONE);
        replyText = new TextView(context);
        replyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        replyText.setTextColor(Color.DKGRAY);
        replyText.setSingleLine(true);
        replyText.setEllipsize(TextUtils.TruncateAt.END);
        replyBar.addView(replyText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(context);
        close.setText("×");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        close.setPadding(pad, 0, pad, 0);
        close.setOnClickListener(v -> clearReplyPreview());
        replyBar.addView(close);
        addView(replyBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The input row in this stub has only a text box and a send button, while TUIChat's input
        // bar also offers voice, emoji and a more-actions panel (photo, camera, file).
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        textInput = new EditText(context);
        textInput.setMaxLines(4);
        textInput.setBackgroundColor(Color.WHITE);
        textInput.setPadding(pad, pad, pad, pad);
        row.addView(textInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sendButton = new Button(context);
        sendButton.setText("发送");
        row.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!appendingAt && count == 1 && s.charAt(start) == '@' && presenter != null
                        && presenter.isGroup() && startActivityListener != null) {
                    startActivityListener.onStartGroupMemberSelectActivity();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(v -> send());
    }

    public void setPresenter(ChatPresenter presenter) {
        this.presenter = presenter;
    }

    public EditText getInputText() {
        return textInput;
    }

    /** The stand-in input has no camera action; the flag is kept. */
    public void disableCaptureAction(boolean disable) {
        captureDisabled = disable;
    }

    /** The stand-in input has no video recording action; the flag is kept. */
    public void disableVideoRecordAction(boolean disable) {
        videoRecordDisabled = disable;
    }

    public void setStartActivityListener(OnStartActivityListener listener) {
        startActivityListener = listener;
    }

    public void setDraftInfo(DraftInfo draftInfo) {
        if (draftInfo == null || TextUtils.isEmpty(draftInfo.getDraftText())) {
            return;
        }
        textInput.setText(draftInfo.getDraftText());
        textInput.setSelection(textInput.getText().length());
    }

    /** Keeps what is typed as the conversation's draft (an empty box removes it). */
    public void setDraft() {
        if (presenter != null) {
            presenter.saveDraft(textInput.getText().toString());
        }
    }

    public void appendText(String text) {
        if (text == null) {
            return;
        }
        insert(text);
    }

    /** Adds "@" without asking for a member: the caller adds the name with updateInputText. */
    public void appendAtText() {
        appendingAt = true;
        insert("@");
        appendingAt = false;
    }

    /** Puts each name (after the "@" already typed) and remembers whom it mentions. */
    public void updateInputText(List<String> names, List<String> ids) {
        if (names == null || ids == null) {
            return;
        }
        for (int i = 0; i < names.size() && i < ids.size(); i++) {
            String name = names.get(i);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            insert(name + " ");
            atUsers.put(name, ids.get(i));
        }
    }

    public void showReplyPreview(ReplyPreviewBean previewBean) {
        replyPreview = previewBean;
        if (previewBean == null) {
            clearReplyPreview();
            return;
        }
        replyText.setText(previewBean.getMessageSender() + ": " + previewBean.getMessageAbstract());
        replyBar.setVisibility(VISIBLE);
        textInput.requestFocus();
    }

    private void clearReplyPreview() {
        replyPreview = null;
        replyBar.setVisibility(GONE);
    }

    private void insert(String text) {
        Editable editable = textInput.getText();
        int at = Math.max(textInput.getSelectionEnd(), 0);
        editable.insert(Math.min(at, editable.length()), text);
    }

    private void send() {
        String text = textInput.getText().toString();
        if (presenter == null || text.trim().isEmpty()) {
            return;
        }
        List<String> atIds = new ArrayList<>();
        for (Map.Entry<String, String> e : atUsers.entrySet()) {
            if (text.contains("@" + e.getKey()) && !atIds.contains(e.getValue())) {
                atIds.add(e.getValue());
            }
        }
        ReplyPreviewBean reply = replyPreview;
        presenter.sendTextMessage(text, atIds, reply, new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(V2TIMMessage message) {
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(getContext(), "发送失败: " + desc, Toast.LENGTH_SHORT).show();
            }
        });
        textInput.setText("");
        atUsers.clear();
        clearReplyPreview();
        presenter.saveDraft("");
    }
}
