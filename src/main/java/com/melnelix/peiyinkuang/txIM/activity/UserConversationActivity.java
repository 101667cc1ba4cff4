/*
 * Shows a one-to-one chat with the user whose id arrives in the "targetUserId" extra, built on the
 * chat kit's ChatView and C2CChatPresenter. onCreate calls initData, which reads the extras and
 * sets the layout, then runs initViews, initChat and loadNotifyState in that order; onNewIntent
 * repeats the same sequence when a different peer arrives. Long presses on messages and
 * MessageItem events open a menu, and handleMenuAction dispatches the chosen id to copy, delete,
 * report, revoke, save, quote or reply. The doNotDisturb flag is read by the operation popup and
 * flipped by toggleDoNotDisturb. GlobalName.chatId holds the peer id only while the screen is
 * resumed.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.MapUtils;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMReceiveMessageOptInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.TUIChatService;
import com.tencent.qcloud.tuikit.tuichat.bean.ChatInfo;
import com.tencent.qcloud.tuikit.tuichat.bean.DraftInfo;
import com.tencent.qcloud.tuikit.tuichat.bean.ReplyPreviewBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.FileMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.ImageMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.VideoMessageBean;
import com.tencent.qcloud.tuikit.tuichat.presenter.C2CChatPresenter;
import com.tencent.qcloud.tuikit.tuichat.ui.interfaces.OnItemClickListener;
import com.tencent.qcloud.tuikit.tuichat.ui.view.ChatView;
import com.tencent.qcloud.tuikit.tuichat.ui.view.input.InputView;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageAdapter;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageRecyclerView;
import com.tencent.qcloud.tuikit.tuichat.util.ChatMessageBuilder;
import com.tencent.qcloud.tuikit.tuichat.util.TUIChatUtils;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.listener.MessageItem;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubJoinMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubVideoMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDynamicMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareGroupMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareMusicMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareUserMessageBean;
import com.melnelix.peiyinkuang.txIM.utils.MessageNotification;
import com.melnelix.peiyinkuang.txIM.utils.TIMUserHelpers;
import com.melnelix.peiyinkuang.txIM.viewHolder.TIMShareDubJoinMessageHolder;
import com.melnelix.peiyinkuang.txIM.viewHolder.TIMShareDubVideoMessageHolder;
import com.melnelix.peiyinkuang.txIM.viewHolder.TIMShareDubViewHolder;
import com.melnelix.peiyinkuang.txIM.viewHolder.TIMShareDynamicMessageHolder;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.dialog.GroupMessageDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperationSelectPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity for a single peer chat. chatView is null until initViews runs; targetUserId, title,
 * fromNotification and systemUser are copied from the launching intent in initData; doNotDisturb
 * mirrors the peer's receive option and stays false until loadNotifyState's callback arrives.
 * handler receives the blacklist request result on message code 3, the code addToBlacklist passes,
 * and shows a network error toast on code 0.
 */
@TypeMarker
public class UserConversationActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ChatView chatView;
    private String title;
    private String targetUserId;
    private boolean fromNotification;
    private boolean systemUser;
    private boolean doNotDisturb;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 3:
                    // The message object is the raw response text, which handleBlacklistResult
                    // parses into ApiParams.
                    handleBlacklistResult(msg.obj.toString());
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup lives in initData so that onNewIntent can run it again for a new peer.
        initData();
    }

    private void initData() {
        // The extras must be read before setContentView and initViews, because initViews uses
        // title and systemUser and initChat uses targetUserId.
        targetUserId = getIntent().getStringExtra("targetUserId");
        systemUser = TIMUserHelpers.isSystemUser(targetUserId);
        title = getIntent().getStringExtra("title");
        // start never sets this extra, so it is true only when some other launcher passes it; the
        // default is false.
        fromNotification = getIntent().getBooleanExtra("isFromNotification", false);
        setContentView(R.layout.activity_user_conversition);

        // initViews must run before initChat, because it is where chatView is looked up.
        initViews();
        initChat();
        loadNotifyState();
    }

    private void initViews() {
        chatView = findViewById(R.id.chat_layout);

        // With an empty title the title view gets no text and no click listener, so tapping the
        // title cannot open the peer's home page.
        if (!TextUtils.isEmpty(title)) {
            TextView titleTv = findViewById(R.id.titleTt);
            if (null != titleTv) {
                titleTv.setText(title);
                titleTv.setOnClickListener(this);
            }
        }

        if (fromNotification) {
            // Clears every notification shown through MessageNotification, not only the ones for
            // this peer.
            MessageNotification.getInstance().cancelAllNotify();
        }

        // System users get no more button. For other users an icon is added into rl_btn at
        // runtime, and the container itself becomes the click target that onClick handles as
        // R.id.rl_btn.
        if (!systemUser) {
            RelativeLayout rl_btn = findViewById(R.id.rl_btn);
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.mipmap.icon_more_black);
            rl_btn.addView(iv);
            rl_btn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleTt:
                // Even with a title, tapping it does nothing for a system user. Otherwise it opens
                // the peer's page and passes the signed-in user's id along.
                if (!systemUser) {
                    OtherPeopleHomePageActivity.start(this, targetUserId, SettingUtil.getUserId());
                }
                break;
            case R.id.rl_btn:
                // The soft keyboard is hidden first so it does not cover the popup.
                KeyboardUtils.hideSoftInput(this);
                showOperationPopup();
                break;
        }
    }

    /**
     * Tells the chat kit which bean and row show each share card (by the businessID that
     * TIMSendMessageUtils writes); cards without a row of their own show their display text.
     */
    public static void registerMessageTypes() {
        TUIChatService.addCustomMessageType("app:ImShareDubMessage", TIMShareDubMessageBean.class, TIMShareDubViewHolder.class);
        TUIChatService.addCustomMessageType("app:ImShareDubJoin", TIMShareDubJoinMessageBean.class, TIMShareDubJoinMessageHolder.class);
        TUIChatService.addCustomMessageType("app:ImShareDubVideoMessage", TIMShareDubVideoMessageBean.class, TIMShareDubVideoMessageHolder.class);
        TUIChatService.addCustomMessageType("app:ImShareDynamic", TIMShareDynamicMessageBean.class, TIMShareDynamicMessageHolder.class);
        TUIChatService.addCustomMessageType("app:ImShareGroupMessage", TIMShareGroupMessageBean.class, null);
        TUIChatService.addCustomMessageType("app:ImShareMusic", TIMShareMusicMessageBean.class, null);
        TUIChatService.addCustomMessageType("app:ImShareUserInfo", TIMShareUserMessageBean.class, null);
    }

    private void initChat() {
        registerMessageTypes();
        chatView.initDefault();

        // The chat is keyed by the peer's user id and marked as a C2C conversation. Both the
        // presenter and the view get the same ChatInfo, after the presenter's listeners are set up
        // and it is attached to the view.
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setChatName("私聊");
        chatInfo.setType(V2TIMConversation.V2TIM_C2C);
        chatInfo.setTopChat(true);
        chatInfo.setId(targetUserId);

        C2CChatPresenter presenter = new C2CChatPresenter();
        presenter.initListener();
        chatView.setPresenter(presenter);
        presenter.setChatInfo(chatInfo);
        chatView.setChatInfo(chatInfo);

        // The kit's own title bar is hidden because the activity layout provides its title and
        // more button.
        chatView.getTitleBar().setVisibility(View.GONE);
        MessageRecyclerView messageLayout = chatView.getMessageLayout();
        messageLayout.setAvatarRadius(50);
        messageLayout.setAvatarSize(new int[]{44, 44});

        InputView inputLayout = chatView.getInputLayout();
        // A system user gets a read-only chat: no input box, no left avatar, names removed with
        // GONE, and a left bubble with all corners rounded. Ordinary chats show the left avatar
        // and use INVISIBLE names, which keep their layout space while hidden. They use a left
        // bubble with no top-left corner, and the input bar's capture and video-record actions are
        // turned off.
        if (systemUser) {
            inputLayout.setVisibility(View.GONE);
            messageLayout.setLeftIconVisibility(View.GONE);
            messageLayout.setLeftNameVisibility(View.GONE);
            messageLayout.setRightNameVisibility(View.GONE);
            messageLayout.setLeftBubble(GeneralUtils.getDrawables(R.drawable.bg_radius10_white));
            messageLayout.setRightBubble(GeneralUtils.getDrawables(R.drawable.bg_radius10_mainblue_no_top_right));
        } else {
            messageLayout.setLeftIconVisibility(View.VISIBLE);
            messageLayout.setLeftNameVisibility(View.INVISIBLE);
            messageLayout.setRightNameVisibility(View.INVISIBLE);
            messageLayout.setLeftBubble(GeneralUtils.getDrawables(R.drawable.bg_radius10_white_no_top_left));
            messageLayout.setRightBubble(GeneralUtils.getDrawables(R.drawable.bg_radius10_mainblue_no_top_right));
            inputLayout.disableCaptureAction(true);
            inputLayout.disableVideoRecordAction(true);
        }

        // Colors and the time-label style apply to both branches: white text in the right bubbles,
        // dark text in the left ones, and white 12-size text on a gray time bubble.
        messageLayout.setRightChatContentFontColor(GeneralUtils.getColors(R.color.white));
        messageLayout.setLeftChatContentFontColor(GeneralUtils.getColors(R.color.black_000832));

        messageLayout.setChatTimeBubble(GeneralUtils.getDrawables(R.drawable.bg_radius5_gray_d1d2d8));
        messageLayout.setChatTimeFontColor(GeneralUtils.getColors(R.color.white));
        messageLayout.setChatTimeFontSize(12);
        messageLayout.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onMessageLongClick(View view, int position, TUIMessageBean messageBean) {
                // Custom messages get no long-press menu.
                if (messageBean.getMsgType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) return;
                // Passing false builds the full message menu rather than the short notice menu.
                showMessageMenu(messageBean, false);
            }

            @Override
            public void onUserIconClick(View view, int position, TUIMessageBean messageBean) {
                LogUtil.i("onUserIconClick：" + messageBean.getSender());
                // The id comes from the message's sender, so tapping your own avatar opens your
                // own page.
                OtherPeopleHomePageActivity.start(UserConversationActivity.this, messageBean.getSender(),
                        SettingUtil.getUserId());
            }

            @Override
            public void onUserIconLongClick(View view, int position, TUIMessageBean messageBean) {

            }

            @Override
            public void onReEditRevokeMessage(View view, int position, TUIMessageBean messageBean) {
                // Only text messages feed the input box. The text is appended after whatever is
                // already typed, not swapped in for it.
                if (messageBean == null) return;
                // Only text messages put their text back into the input box.
                if (messageBean.getMsgType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) {
                    chatView.getInputLayout().appendText(messageBean.getV2TIMMessage().getTextElem().getText());
                }
            }
        });

        // The draft lookup is skipped when no conversation id can be derived. A failed lookup is
        // ignored, leaving the input box empty.
        String conversationId = TUIChatUtils.getConversationIdByUserId(targetUserId, false);
        if (!TextUtils.isEmpty(conversationId)) {
            V2TIMManager.getConversationManager().getConversation(conversationId, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation timConversation) {
                    loadDraft(timConversation);
                }

                @Override
                public void onError(int i, String s) {

                }

                public void loadDraft(V2TIMConversation conversation) {
                    // A stored draft with empty text is not restored. Otherwise its text and
                    // timestamp are handed to the input layout, which also writes drafts back in
                    // onPause.
                    if (!StringUtils.isEmpty(conversation.getDraftText())) {
                        DraftInfo draftInfo = new DraftInfo();
                        draftInfo.setDraftText(conversation.getDraftText());
                        draftInfo.setDraftTime(conversation.getDraftTimestamp());
                        chatView.getInputLayout().setDraftInfo(draftInfo);
                    }
                }
            });
        }
    }

    /**
     * Asks the SDK for the receive option of the one peer. The answer comes back asynchronously,
     * so the popup shows the normal label until it arrives.
     */
    private void loadNotifyState() {
        List<String> userIds = CollectionUtils.newArrayList(targetUserId);
        V2TIMManager.getMessageManager().getC2CReceiveMessageOpt(userIds, new V2TIMValueCallback<List<V2TIMReceiveMessageOptInfo>>() {
            @Override
            public void onSuccess(List<V2TIMReceiveMessageOptInfo> infos) {
                applyNotifyOpt(infos);
            }

            @Override
            public void onError(int i, String s) {

            }

            public void applyNotifyOpt(List<V2TIMReceiveMessageOptInfo> infoList) {
                for (V2TIMReceiveMessageOptInfo info : infoList) {
                    // Only the entry for this peer counts. Option values 1 and 2 both mean muted
                    // here and any other value means not muted. The result is also saved through
                    // MessageNotification so notification code can check it per user.
                    if (info.getUserID().equals(targetUserId)) {
                        doNotDisturb = info.getC2CReceiveMessageOpt() == 1
                                || info.getC2CReceiveMessageOpt() == 2;
                        MessageNotification.saveNotifyState(targetUserId, doNotDisturb);
                    }
                }
            }
        });
    }

    /**
     * Builds the menu as maps with a display "content" and an "id" that handleMenuAction switches
     * on. A notice menu (isNotice true, from handleEvent) offers only ids 1 and 2. A regular menu
     * lists id 0 (copy) for types other than file, image and video, then 1, then 5 (save) for
     * exactly those three types, then 6, 7 and 2. For example, an image message gets 1, 5, 6, 7,
     * 2.
     */
    private void showMessageMenu(TUIMessageBean messageBean, boolean isNotice) {

        int messageType = messageBean.getMsgType();
        ArrayList<Map<String, Object>> menuList = new ArrayList<>();

        if (isNotice) {
            menuList.add(MapUtils.newHashMap(new Pair<>("content", "删除消息"), new Pair<>("id", "1")));
            menuList.add(MapUtils.newHashMap(new Pair<>("content", "举报"), new Pair<>("id", "2")));
        } else {
            // video, image and file messages can be saved instead of copied
            if (messageType != V2TIMMessage.V2TIM_ELEM_TYPE_FILE
                    && messageType != V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                    && messageType != V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO) {
                menuList.add(MapUtils.newHashMap(new Pair<>("content", "复制消息"), new Pair<>("id", "0")));
            }
            menuList.add(MapUtils.newHashMap(new Pair<>("content", "删除消息"), new Pair<>("id", "1")));

            if (messageType == V2TIMMessage.V2TIM_ELEM_TYPE_FILE
                    || messageType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                    || messageType == V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO) {
                menuList.add(MapUtils.newHashMap(new Pair<>("content", "保存文件"), new Pair<>("id", "5")));
            }

            menuList.add(MapUtils.newHashMap(new Pair<>("content", "引用消息"), new Pair<>("id", "6")));
            menuList.add(MapUtils.newHashMap(new Pair<>("content", "回复消息"), new Pair<>("id", "7")));
            menuList.add(MapUtils.newHashMap(new Pair<>("content", "举报"), new Pair<>("id", "2")));
        }

        // Both values are in seconds. The revoke entry, id 3, is added only for your own messages
        // sent less than 30 seconds ago. A message sent at 1000 still shows it at 1029 but not at
        // 1030.
        long now = new Date().getTime() / 1000L;
        long sendTime = messageBean.getMessageTime();
        if (now - sendTime < 30L) {
            if (messageBean.isSelf()) {
                menuList.add(MapUtils.newHashMap(new Pair<>("content", "撤回"), new Pair<>("id", "3")));
            }
        }


        // The dialog is created before the listener is set, and the lambda captures it so
        // handleMenuAction can dismiss it after any choice.
        GroupMessageDialog.Builder builder = new GroupMessageDialog.Builder(UserConversationActivity.this);
        builder.setListData(menuList);
        GroupMessageDialog dialog = builder.create();
        // Only text messages supply copyable text. For every other type the string is empty, so a
        // copy entry on such a message copies an empty string.
        final String text = messageBean.getMsgType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT ? messageBean.getV2TIMMessage().getTextElem().getText() : "";

        builder.setListListener((key, position) -> {
            handleMenuAction(text, messageBean, dialog, key, position);
        });

        // The dialog is shown only while the activity is alive. Its width is set after show, to
        // 400 pixels. If getWindow fails, the exception is printed and the dialog keeps its
        // default width.
        if (!isDestroyed() && !isFinishing()) {
            dialog.show();

            try {
                WindowManager.LayoutParams params =
                        dialog.getWindow().getAttributes();
                params.width = 400;
                dialog.getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * key is the chosen menu "id". The dialog is dismissed whatever the branch.
     */
    private void handleMenuAction(String text, TUIMessageBean messageBean, GroupMessageDialog dialog, String key, int position) {
        if ("0".equals(key)) {
            ClipboardUtils.copyText(text);
            ToastUtil.show("已复制消息");
        } else if ("1".equals(key)) {
            List<V2TIMMessage> msgs = new ArrayList<>();
            msgs.add(messageBean.getV2TIMMessage());
            // Deletes the message in the SDK's local store. Only on success is the row removed
            // from the adapter, found by looking up the bean's position. On failure nothing
            // changes on screen.
            V2TIMManager.getMessageManager().deleteMessages(msgs, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    RecyclerView.Adapter adapter = chatView.getMessageLayout().getAdapter();
                    if (adapter instanceof MessageAdapter) {
                        MessageAdapter messageAdapter = (MessageAdapter) adapter;
                        messageAdapter.removeItem(messageAdapter.getMessagePosition(messageBean));
                    }
                }

                @Override
                public void onError(int code, String desc) {

                }
            });
        } else if ("2".equals(key)) {
            GeneralUtils.toReport(UserConversationActivity.this, messageBean);
        } else if ("3".equals(key)) {
            // Revokes with no callback, so this class gives no feedback on success or failure.
            V2TIMManager.getMessageManager().revokeMessage(messageBean.getV2TIMMessage(), null);
        } else if ("5".equals(key)) {
            requestSaveMessage(messageBean);
        } else if ("6".equals(key)) {
            // Quote (6) and reply (7) build the same preview from the message. The only difference
            // is that quote clears the root message id before showing the preview.
            ReplyPreviewBean previewBean = ChatMessageBuilder.buildReplyPreviewBean(messageBean);
            previewBean.setMessageRootID(null);
            chatView.getInputLayout().showReplyPreview(previewBean);
        } else if ("7".equals(key)) {
            ReplyPreviewBean previewBean = ChatMessageBuilder.buildReplyPreviewBean(messageBean);
            chatView.getInputLayout().showReplyPreview(previewBean);
        }
        dialog.dismiss();
    }


    private void requestSaveMessage(TUIMessageBean messageBean) {
        // Saving starts either when the call returns true or from onGranted. If permission is
        // denied, a dialog explains why storage access is needed and nothing is saved.
        boolean granted = GeneralUtils.applyExternalStoragePower(this,
                "申请储存空间权限，用于存放下载的文件!",
                new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        saveMessage(messageBean);
                    }

                    @Override
                    public void onDenied() {
                        GeneralUtils.showPermissionDialog(UserConversationActivity.this,
                                "需要授权存储空间权限，以存放下载的文件。");
                    }
                });

        if (granted) {
            saveMessage(messageBean);
        }
    }

    private void saveMessage(TUIMessageBean messageBean) {
        // Dispatches by bean class. Only file, image and video beans are saved; any other bean
        // does nothing.
        if (messageBean instanceof FileMessageBean) {
            FileMessageBean fileBean = (FileMessageBean) messageBean;
            // A file you sent yourself is not copied; the toast only shows its local path.
            if (fileBean.isSelf()) {
                ToastUtils.showShort("文件路径:" + fileBean.getDataPath());
                return;
            }

            String fromPath = fileBean.getDataPath();
            String fileName = fileBean.getFileName();
            String savePath = FileUtil.getSavePath(fileName, 2);
            int downloadStatus = fileBean.getDownloadStatus();
            // A file already downloaded is copied from getDataPath to the save folder. Any other
            // status fetches the file's URL and downloads it.
            if (downloadStatus == FileMessageBean.MSG_STATUS_DOWNLOADED) {
                if (FileUtils.copy(fromPath, savePath)) {
                    ToastUtils.showShort("已保存到：" + savePath);
                    FileUtils.notifySystemToScan(savePath);
                } else {
                    ToastUtils.showShort("文件保存失败!");
                }
            } else {
                fileBean.getUrl(new V2TIMValueCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        onUrlReady(s);
                    }

                    @Override
                    public void onError(int i, String s) {
                        ToastUtils.showShort("保存失败!");
                    }

                    // A null URL ends the save silently, with no toast.
                    public void onUrlReady(String url) {
                        if (url != null) {
                            downloadFile(url, savePath);
                        }
                    }
                });
            }
        } else if (messageBean instanceof ImageMessageBean) {
            saveImage((ImageMessageBean) messageBean);
        } else if (messageBean instanceof VideoMessageBean) {
            saveVideo((VideoMessageBean) messageBean);
        }
    }

    private void saveImage(ImageMessageBean messageBean) {
        String imgPath = messageBean.getDataPath();
        // Saved images are named with a fixed prefix plus the current milliseconds. At 12345 ms
        // the file would be "exampleapp12345.jpg".
        String imgName = "exampleapp" + System.currentTimeMillis();
        String savePath = FileUtil.getSavePath(imgName + ".jpg", 0);
        // With a local path, the original-image path is used instead whenever it is non-empty, and
        // that file is copied. Without a local path, only the first image bean's URL is
        // downloaded. An empty list or a null URL returns without any message.
        if (imgPath != null && imgPath.length() != 0) {
            String originPath = TUIChatUtils.getOriginImagePath(messageBean);
            if (originPath != null && originPath.length() != 0) {
                imgPath = originPath;
            }
            boolean result = FileUtils.copy(imgPath, savePath);
            if (result) {
                ToastUtils.showShort("已保存到：" + savePath);
                FileUtils.notifySystemToScan(savePath);
            } else {
                ToastUtils.showShort("文件保存失败!");
            }
        } else {
            List<ImageMessageBean.ImageBean> imgList = messageBean.getImageBeanList();
            if (imgList.isEmpty()) return;
            String url = imgList.get(0).getUrl();
            if (url == null) return;
            downloadFile(url, savePath);
        }
    }

    private void saveVideo(VideoMessageBean messageBean) {
        // Works the other way round from saveImage. An empty local video path triggers a URL fetch
        // and download, and a present path is copied directly. The target is a timestamped .mp4
        // name.
        String videoPath = messageBean.getVideoPath();
        String videoName = "exampleapp" + System.currentTimeMillis();
        String savePath = FileUtil.getSavePath(videoName + ".mp4", 1);
        if (videoPath == null || videoPath.length() == 0) {
            messageBean.getVideoUrl(new V2TIMValueCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    onUrlReady(s);
                }

                @Override
                public void onError(int i, String s) {
                    ToastUtils.showShort("保存失败!");
                }

                public void onUrlReady(String url) {
                    if (url != null) {
                        downloadFile(url, savePath);
                    }
                }
            });
        } else {
            boolean result = FileUtils.copy(videoPath, savePath);
            if (result) {
                ToastUtils.showShort("已保存到：" + savePath);
                FileUtils.notifySystemToScan(savePath);
            } else {
                ToastUtils.showShort("文件保存失败!");
            }
        }
    }

    private void downloadFile(String url, final String savePath) {
        // The "saving" toast appears before the request starts. Success is reported only from
        // onResponse, and only when a file comes back, using the returned file's absolute path
        // rather than savePath.
        ToastUtils.showShort("正在保存文件...");
        HttpUtil.downLoadFile(url, savePath, new MyFileCallBack() {

            @Override
            public void onResponse(File response, int id) {
                // The base callback's handling runs first. The toast and the media-scanner notice
                // follow only for a non-null file.
                super.onResponse(response, id);
                if (response != null) {
                    ToastUtils.showShort("文件已保存到：" + response.getAbsolutePath());
                    FileUtils.notifySystemToScan(response);
                }
            }
        }, getRequestTag());
    }

    private void showBlacklistConfirm() {
        // Only the confirm button is given a handler: it closes the dialog and then sends the
        // blacklist request.
        GeneralUtils.showToastDialog(this, "",
                "加入黑名单（不能私信你，不能评论你的作品和动态）",
                "取消", "确定拉黑", (dialog, which) -> {
                    dialog.dismiss();
                    addToBlacklist();
                });
    }

    private void showOperationPopup() {
        // The first entry's label reflects the current doNotDisturb value. Position 0 toggles
        // muting and any other position opens the blacklist confirmation. The popup is anchored on
        // chatView.
        List<String> list = CollectionUtils.newArrayList(doNotDisturb ? "开启消息提醒" : "消息免打扰", "加入黑名单");
        OperationSelectPopup popup = new OperationSelectPopup(this,
                "", list);
        popup.setClickListener((data, position) -> {
            if (position == 0) {
                toggleDoNotDisturb();
            } else {
                showBlacklistConfirm();
            }
        });
        popup.show(chatView);
    }

    private void toggleDoNotDisturb() {
        // The current state is captured before the async call. A muted chat is set back to option
        // 0, and an unmuted one is set to option 2. The local flag and the saved state flip only
        // in onSuccess, so a failed call leaves the popup label unchanged. Note that
        // loadNotifyState also treats option 1 as muted, while this method only ever writes 0 or
        // 2.
        boolean isOpen = doNotDisturb;

        List<String> userIds = new ArrayList<>();
        userIds.add(targetUserId);

        V2TIMManager.getMessageManager().setC2CReceiveMessageOpt(userIds, isOpen ? 0 : 2,
                new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        ToastUtils.showLong("操作成功!");
                        doNotDisturb = !isOpen;
                        MessageNotification.saveNotifyState(targetUserId, doNotDisturb);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        LogUtils.d("failure, code:" + code + ", desc:" + desc);
                    }
                });
    }

    private void addToBlacklist() {
        // The response comes back through handler with message code 3, which routes it to
        // handleBlacklistResult.
        ApiRequests.addUserBlacklist(targetUserId, handler, 3, getRequestTag());
    }

    private void handleBlacklistResult(String response) {
        ApiParams apiParams = new ApiParams(response);
        // Three outcomes: success shows a confirmation, a permission-error status opens the login
        // popup over the chat, and any other status shows the server's message.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showLongToast("操作成功，您还可以在设置中心里管理黑名单列表!");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(chatView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    public static void start(Context context, String targetId, String title) {
        // A null context is ignored. FLAG_ACTIVITY_NEW_TASK lets callers that are not activities
        // start the chat.
        if (context == null) return;
        Intent starter = new Intent(context, UserConversationActivity.class);
        starter.putExtra("targetUserId", targetId);
        starter.putExtra("title", title);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(MessageItem item) {
        if (item == null) return;
        if (!item.getMessage().isGroup()) {
            showMessageMenu(item.getMessage(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While resumed, GlobalName.chatId names the open peer. onPause and onDestroy reset it to
        // an empty string.
        GlobalName.chatId = targetUserId;
        if (null != chatView && null != chatView.getPresenter()) {
            chatView.getPresenter().setChatFragmentShow(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String targetUserId = intent.getStringExtra("targetUserId");
        // The same peer leaves the current screen untouched. A different peer closes the current
        // chat and replaces the activity's intent, so initData reads the new extras. initData then
        // rebuilds the layout and chat from scratch.
        if (!TextUtils.equals(targetUserId, this.targetUserId)) {
            if (null != chatView) {
                chatView.exitChat();
            }
            GlobalName.chatId = targetUserId;
            setIntent(intent);
            initData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalName.chatId = "";
        if (null != chatView) {
            if (chatView.getInputLayout() != null) {
                // The input layout stores the current text as the conversation's draft, which
                // initChat restores the next time this chat opens.
                chatView.getInputLayout().setDraft();
            }
            if (null != chatView && null != chatView.getPresenter()) {
                chatView.getPresenter().setChatFragmentShow(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != chatView) {
            chatView.exitChat();
        }
        // When the chat is closing and no IndexActivity instance is registered with MyApplication,
        // such as a chat opened straight from a push, the app's index screen is started with the
        // given extras. This leaves a main screen in place after the chat closes.
        if (isFinishing() && MyApplication.getInstance().getIndexActivity() == null) {
            LogUtil.i("推送的消息，初始化应用首页");
            Intent intent = new Intent(MyApplication.getAppContext(), IndexActivity.class);
            intent.putExtra("fragmentName", "DUB_FRAGMENT");
            intent.putExtra("IS_LOGIN", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);
        }
        GlobalName.chatId = "";
    }
}
