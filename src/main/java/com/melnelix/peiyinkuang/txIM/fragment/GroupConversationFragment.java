/*
 * Hosts a group chat screen on a chat view that is set up with a group presenter and custom
 * styling, and adds its own popup menus for messages and senders. Long-pressing or selecting text
 * in a message builds a keyed menu, and the chosen entry runs a copy, delete, report, recall,
 * save, quote or reply action. Long-pressing another member's avatar offers profile, mention and
 * private-chat actions. Saving a file, image or video first asks for storage permission, then
 * either copies a local file or downloads from the message URL. Lifecycle callbacks restore the
 * conversation draft after creation, store it on pause, toggle the presenter's shown flag and exit
 * the chat on destroy.
 */
package com.melnelix.peiyinkuang.txIM.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.MapUtils;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.bean.DraftInfo;
import com.tencent.qcloud.tuikit.tuichat.bean.GroupInfo;
import com.tencent.qcloud.tuikit.tuichat.bean.ReplyPreviewBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.FileMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.ImageMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.VideoMessageBean;
import com.tencent.qcloud.tuikit.tuichat.presenter.GroupChatPresenter;
import com.tencent.qcloud.tuikit.tuichat.ui.interfaces.OnItemClickListener;
import com.tencent.qcloud.tuikit.tuichat.ui.view.ChatView;
import com.tencent.qcloud.tuikit.tuichat.ui.view.input.InputView;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageAdapter;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageRecyclerView;
import com.tencent.qcloud.tuikit.tuichat.util.ChatMessageBuilder;
import com.tencent.qcloud.tuikit.tuichat.util.TUIChatUtils;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupMemberSelectActivity;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.txIM.listener.MessageItem;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.dialog.GroupMessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 群聊界面
 */

@TypeMarker
public class GroupConversationFragment extends BaseFragment {
    /**
     * Set in onAttach and used to start activities and build dialogs. Both menu methods cast it to
     * Activity, so the fragment must be attached to an activity when a menu opens.
     */
    private Context context;
    /**
     * Cached root view. onCreateView inflates and initializes the chat only while this is null, so
     * a recreated view hierarchy reuses the same chat view and presenter.
     */
    private View rootView;
    private String groupId;
    private String groupName;
    /**
     * Read from the arguments, but initChat overwrites it with the ID derived from groupId before
     * it looks up the conversation.
     */
    private String conversationId;

    private ChatView chatView;
    /**
     * Chat info shared by the presenter and the chat view. applyConversation later fills its @
     * info list when the conversation lookup returns.
     */
    private GroupInfo groupInfo;


    /**
     * Packs the three values into the argument bundle under the keys that onCreate reads back. The
     * conversation key is spelled "conversationID" with that exact casing, and both sides must
     * stay in step.
     */
    public static GroupConversationFragment newInstance(String groupId, String groupName, String conversationId) {
        GroupConversationFragment fragment = new GroupConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("groupId",groupId);
        bundle.putString("groupName",groupName);
        bundle.putString("conversationID",conversationId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was built without newInstance. In that case
        // all three fields stay null, and initChat builds group info with a null ID.
        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
            groupName = getArguments().getString("groupName");
            conversationId = getArguments().getString("conversationID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group_conversation,container,false);
            initView();
            initChat();
        }
        return rootView;
    }

    private void initView() {
        chatView = rootView.findViewById(R.id.chat_layout);
    }

    /**
     * Builds the group info from the argument fields and wires a new presenter into the chat view.
     * It then styles the message list and input and installs the click handlers. Last, it starts
     * an asynchronous lookup of the stored conversation to restore its draft.
     */
    private void initChat() {
        UserConversationActivity.registerMessageTypes();
        chatView.initDefault();

        groupInfo = new GroupInfo();
        groupInfo.setChatName(groupName);
        groupInfo.setType(V2TIMConversation.V2TIM_GROUP);
        groupInfo.setId(groupId);

        // initListener runs before the presenter is handed to the chat view. The same group info
        // object goes to both the presenter and the view, so they share it.
        GroupChatPresenter presenter = new GroupChatPresenter();
        presenter.initListener();

        chatView.setPresenter(presenter);
        presenter.setGroupInfo(groupInfo);
        chatView.setChatInfo(groupInfo);
        chatView.getTitleBar().setVisibility(View.GONE);
        InputView inputLayout = chatView.getInputLayout();
        inputLayout.disableCaptureAction(true);
        inputLayout.disableVideoRecordAction(true);
        MessageRecyclerView messageLayout = chatView.getMessageLayout();
        messageLayout.setAvatarRadius(50);
        messageLayout.setAvatarSize(new int[]{44,44});
        messageLayout.setLeftIconVisibility(View.VISIBLE);
        messageLayout.setLeftNameVisibility(View.VISIBLE);
        messageLayout.setRightNameVisibility(View.INVISIBLE);
        messageLayout.setRightChatContentFontColor(GeneralUtils.getColors(R.color.white));
        messageLayout.setLeftChatContentFontColor(GeneralUtils.getColors(R.color.black_000832));
        messageLayout.setLeftBubble(GeneralUtils.getDrawables(R.drawable.bg_radius10_white_no_top_left));
        messageLayout.setRightBubble(GeneralUtils.getDrawables(R.drawable.bg_radius10_mainblue_no_top_right));
        messageLayout.setChatTimeBubble(GeneralUtils.getDrawables(R.drawable.bg_radius5_gray_d1d2d8));
        messageLayout.setChatTimeFontColor(GeneralUtils.getColors(R.color.white));
        messageLayout.setChatTimeFontSize(12);
        messageLayout.setNameFontSize(13);
        messageLayout.setNameFontColor(GeneralUtils.getColors(R.color.gray_9294A0));

        // Each handler receives the clicked message bean. Custom-type messages are kept out of
        // both menu paths, and an avatar long-press is ignored for the user's own messages.
        messageLayout.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onMessageLongClick(View view, int position, TUIMessageBean messageInfo) {
                LogUtil.i("onMessageLongClick");
                // Custom messages open no menu, either on long click or on text selection.
                if (messageInfo.getMsgType() != V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
                    showMessageMenu(messageInfo, false);
                }
            }

            @Override
            public void onUserIconClick(View view, int position, TUIMessageBean messageInfo) {
                LogUtil.i("onUserIconClick："+messageInfo.getSender());
                // Opens the sender's profile, passing the current user's ID as the second
                // argument.
                OtherPeopleHomePageActivity.start(context,messageInfo.getSender(),SettingUtil.getUserId());
            }

            @Override
            public void onUserIconLongClick(View view, int position, TUIMessageBean messageInfo) {
                if (messageInfo.isSelf()) {
                    return;
                }
                showUserMenu(messageInfo);
            }

            @Override
            public void onMessageClick(View view, int position, TUIMessageBean messageInfo) {
                LogUtil.i("onMessageClick");
            }

            @Override
            public void onTextSelected(View view, int position, TUIMessageBean messageInfo) {
                if (messageInfo.getMsgType() != V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
                    showMessageMenu(messageInfo, false);
                }
            }

            @Override
            public void onReEditRevokeMessage(View view, int position, TUIMessageBean messageInfo) {
                if (messageInfo == null) {
                    return;
                }
                // Only text messages are restored, and the text is appended to the current input
                // instead of replacing it.
                if (messageInfo.getMsgType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) {
                    String revokeStr = messageInfo.getV2TIMMessage().getTextElem().getText();
                    chatView.getInputLayout().appendText(revokeStr);
                }
            }
        });

        // The input view's start-activity hook opens member selection. Its result comes back
        // through onActivityResult with request code 1.
        chatView.getInputLayout().setStartActivityListener(() -> selectMembers());

        // The second argument true marks the ID as a group ID. An empty result skips the lookup,
        // so no draft or @ info is restored; a lookup error is ignored with the same outcome.
        conversationId = TUIChatUtils.getConversationIdByUserId(groupId,true);
        if(!TextUtils.isEmpty(conversationId)){
            V2TIMManager.getConversationManager().getConversation(conversationId, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    applyConversation(v2TIMConversation);
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }

    }

    /**
     * Request code 1 must match the check in onActivityResult, where the selected member becomes a
     * mention in the input.
     */
    private void selectMembers() {
        Intent intent = new Intent(context, GroupMemberSelectActivity.class);
        intent.putExtra("groupId",groupId);
        startActivityForResult(intent, 1);
    }


    /**
     * Restores the saved draft text and its timestamp into the input, only when the draft is
     * non-empty. It also copies the conversation's @ info onto the shared group info.
     */
    private void applyConversation(V2TIMConversation conversation) {
        if (!StringUtils.isEmpty((CharSequence) conversation.getDraftText())) {
            // 获取草稿
            DraftInfo draftInfo = new DraftInfo();
            draftInfo.setDraftText(conversation.getDraftText());
            draftInfo.setDraftTime(conversation.getDraftTimestamp());
            chatView.getInputLayout().setDraftInfo(draftInfo);
        }
        if (groupInfo != null) {
            groupInfo.setAtInfoList(conversation.getGroupAtInfoList());
        }


    }

    /**
     * Builds a list of maps, each with display text under "content" and an action key under "id",
     * and shows it in a dialog whose clicks go to handleMessageMenuAction. With isLongClick true,
     * only delete and report are offered. Otherwise the order is copy, delete, save, quote, reply,
     * report, where copy and save exclude each other by message type. For example, a text message
     * the user sent ten seconds ago lists copy, delete, quote, reply, report and recall.
     */
    private void showMessageMenu(TUIMessageBean messageInfo, boolean isLongClick) {
        int messageType = messageInfo.getMsgType();
        ArrayList data = new ArrayList<>();
        if (isLongClick) {
            data.add(MapUtils.newHashMap(Pair.create("content", "删除消息"), Pair.create("id", "1")));
            data.add(MapUtils.newHashMap(Pair.create("content", "举报"), Pair.create("id", "2")));
        } else {
            // 复制（文件、图片、视频除外）
            if (messageType != V2TIMMessage.V2TIM_ELEM_TYPE_FILE
                    && messageType != V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                    && messageType != V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO
            ) {
                // File, image and video messages get no copy entry, and they are exactly the types
                // that get a save entry below. Change both lists together.
                data.add(MapUtils.newHashMap(Pair.create("content", "复制消息"), Pair.create("id", "0")));
            }

            // 删除消息
            data.add(MapUtils.newHashMap(Pair.create("content", "删除消息"), Pair.create("id", "1")));

            // 保存文件
            if (messageType == V2TIMMessage.V2TIM_ELEM_TYPE_FILE
                    || messageType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                    || messageType == V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO
            ) {
                data.add(MapUtils.newHashMap(Pair.create("content", "保存文件"), Pair.create("id", "5")));
            }
            // 引用消息
            data.add(MapUtils.newHashMap(Pair.create("content", "引用消息"), Pair.create("id", "6")));
            // 回复消息
            data.add(MapUtils.newHashMap(Pair.create("content", "回复消息"), Pair.create("id", "7")));

            // 举报消息
            data.add(MapUtils.newHashMap(Pair.create("content", "举报"), Pair.create("id", "2")));

        }

        // 撤回消息
        Date curDate = new Date();
        // Converts the current time to seconds so it can be compared with the message time, which
        // this code treats as seconds.
        long curTimestamp = curDate.getTime() / 1000;
        long diffTimestamp = curTimestamp - messageInfo.getMessageTime();
        // The recall entry is appended last, only for the user's own messages less than 30 seconds
        // old. A message 29 seconds old gets it and one 30 seconds old does not. A message time
        // ahead of the clock gives a negative difference, which also passes.
        if (diffTimestamp < 30 && messageInfo.isSelf()) {
            data.add(MapUtils.newHashMap(Pair.create("content", "撤回"), Pair.create("id", "3")));
        }

        GroupMessageDialog.Builder builder = new GroupMessageDialog.Builder(context);
        builder.setListData(data);
        GroupMessageDialog dialog = builder.create();
        // Only text messages supply copy text, so any other type that shows the copy entry copies
        // an empty string. The value is copied into a final local so the lambda can capture it.
        String content = "";
        if (messageInfo.getMsgType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) {
            content = messageInfo.getV2TIMMessage().getTextElem().getText();
        }
        String finalContent = content;
        builder.setListListener((key, position) ->
                handleMessageMenuAction(finalContent, messageInfo, dialog, key, position)
        );
        // The dialog is shown only while the host activity is alive. Its width is set to 400
        // pixels after showing; if the window lookup fails, the error is only printed and the
        // default width stays.
        Activity activity = (Activity) context;
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show();
            try{
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = 400;
                dialog.getWindow().setAttributes(params);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the menu key string, and unknown keys do nothing. The dialog is dismissed in
     * every case, including right after a delete request whose result arrives later.
     */
    private void handleMessageMenuAction(String text, TUIMessageBean messageInfo, GroupMessageDialog dialog,String key, int position) {
        if ("0".equals(key)) {
            // 复制消息
            ClipboardUtils.copyText(text);
            ToastUtil.show("已复制消息");
        } else if ("1".equals(key)) {
            // 删除消息
            List<V2TIMMessage> delList = new ArrayList<>();
            delList.add(messageInfo.getV2TIMMessage());
            // The message is removed from the list only after the SDK reports success, and only
            // when the adapter is a MessageAdapter. On error the message stays on screen.
            V2TIMManager.getMessageManager().deleteMessages(delList, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    RecyclerView.Adapter adapter = chatView.getMessageLayout().getAdapter();
                    if (adapter instanceof MessageAdapter) {
                        MessageAdapter messageAdapter = (MessageAdapter) adapter;
                        int index = messageAdapter.getMessagePosition(messageInfo);
                        messageAdapter.removeItem(index);
                    }
                }

                @Override
                public void onError(int code, String desc) {

                }
            });
        } else if ("2".equals(key)) {
            // 举报消息
            GeneralUtils.toReport(getContext(), messageInfo);
        } else if ("3".equals(key)) {
            // 撤回消息
            V2TIMManager.getMessageManager().revokeMessage(messageInfo.getV2TIMMessage(), null);
        } else if ("5".equals(key)) {
            // 保存文件（消息）
            saveFileWithPermission(messageInfo);
        } else if ("6".equals(key)) {
            // 引用消息
            ReplyPreviewBean replyPreviewBean = ChatMessageBuilder.buildReplyPreviewBean(messageInfo);
            // Quoting differs from replying (key 7) only in clearing the root message ID on the
            // preview bean before it is shown.
            replyPreviewBean.setMessageRootID(null);
            chatView.getInputLayout().showReplyPreview(replyPreviewBean);
        } else if ("7".equals(key)) {
            // 回复消息
            ReplyPreviewBean replyPreviewBean = ChatMessageBuilder.buildReplyPreviewBean(messageInfo);
            chatView.getInputLayout().showReplyPreview(replyPreviewBean);
        }
        dialog.dismiss();
    }

    /**
     * Offers profile, @ mention and private chat for the sender. The display name is the first
     * non-empty of name card, nickname and sender ID. It is held in a one-element array so the
     * lambda can capture it.
     */
    private void showUserMenu(TUIMessageBean messageInfo) {
        ArrayList data = new ArrayList<>();
        data.add(MapUtils.newHashMap(Pair.create("content", "查看资料"), Pair.create("id", "1")));
        data.add(MapUtils.newHashMap(Pair.create("content", "@TA"), Pair.create("id", "2")));
        data.add(MapUtils.newHashMap(Pair.create("content", "私信"), Pair.create("id", "3")));

        GroupMessageDialog.Builder builder = new GroupMessageDialog.Builder(context);
        builder.setListData(data);
        GroupMessageDialog dialog = builder.create();
        final String[] showName = new String[1];
        if (!TextUtils.isEmpty(messageInfo.getNameCard())) {
            showName[0] = messageInfo.getNameCard();
        } else if (!TextUtils.isEmpty(messageInfo.getNickName())) {
            showName[0] = messageInfo.getNickName();
        } else {
            showName[0] = messageInfo.getSender();
        }
        builder.setListListener((key, position) ->
                handleUserMenuAction(messageInfo,showName,dialog,key,position)
        );
        Activity activity = (Activity) context;
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show();
            try{
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = 400;
                dialog.getWindow().setAttributes(params);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Key 2 inserts an @ sign, then registers the mention with one-entry name and user ID lists
     * that line up by index. Key 3 recomputes the name with the same precedence as showUserMenu
     * before opening a private conversation.
     */
    private void handleUserMenuAction(TUIMessageBean messageInfo, String[] showName, GroupMessageDialog dialog, String key, int position) {
        if ("1".equals(key)) {
            // 查看资料
            OtherPeopleHomePageActivity.start(context,messageInfo.getSender(),SettingUtil.getUserId());
        } else if ("2".equals(key)) {
            // @
            chatView.getInputLayout().appendAtText();
            chatView.getInputLayout().updateInputText(CollectionUtils.newArrayList(new String[]{showName[0]}),CollectionUtils.newArrayList(new String[]{messageInfo.getSender()}));
        } else if ("3".equals(key)) {
            // 私信

            if (!TextUtils.isEmpty(messageInfo.getNameCard())) {
                showName[0] = messageInfo.getNameCard();
            } else if (!TextUtils.isEmpty(messageInfo.getNickName())) {
                showName[0] = messageInfo.getNickName();
            } else {
                showName[0] = messageInfo.getSender();
            }
            UserConversationActivity.start(context, messageInfo.getSender(), showName[0]);
        }
        dialog.dismiss();
    }

    /**
     * Saves at once only when the permission helper returns true. Otherwise saving happens only if
     * the callback's onGranted runs later, and a denial shows an explanation dialog.
     */
    private void saveFileWithPermission(TUIMessageBean message) {
        PermissionUtils.SimpleCallback callback = new PermissionUtils.SimpleCallback(){
            @Override
            public void onGranted() {
                saveMessageFile(message);
            }

            @Override
            public void onDenied() {
                GeneralUtils.showPermissionDialog(getActivity(),"需要授权存储空间权限，以存放下载的文件。");
            }
        };
        boolean beGranted = GeneralUtils.applyExternalStoragePower(getActivity(), "申请储存空间权限，用于存放下载的文件!",callback);
        if (!beGranted) {
            return;
        }
        saveMessageFile(message);
    }

    /**
     * Dispatches on the concrete bean type, and other types are ignored. For a file the user sent,
     * nothing is copied and only its local path is shown.
     */
    private void saveMessageFile(TUIMessageBean message) {
        if (message instanceof FileMessageBean) {
            FileMessageBean fileMessageBean = ((FileMessageBean) message);
            if (fileMessageBean.isSelf()) {
                ToastUtils.showShort("文件路径:"+fileMessageBean.getDataPath());
                return;
            }

            String srcPath = fileMessageBean.getDataPath();
            // In this class the second argument of getSavePath is 2 for files, 0 for images and 1
            // for videos.
            String savePath = FileUtil.getSavePath(fileMessageBean.getFileName(),2);

            // A file already downloaded is copied from its local path. Any other status fetches
            // the URL and downloads the file.
            if (fileMessageBean.getDownloadStatus() == FileMessageBean.MSG_STATUS_DOWNLOADED) {
                // 下载成功，将本地的文件复制到指定路径
                boolean isOk = FileUtils.copy(srcPath, savePath);
                if (isOk) {
                    ToastUtils.showShort("已保存到：" + savePath);
                    FileUtils.notifySystemToScan(savePath);
                } else {
                    ToastUtils.showShort("文件保存失败!");
                }
            } else {
                // The URL arrives asynchronously. A null URL ends silently, and an error shows a
                // failure toast.
                fileMessageBean.getUrl(new V2TIMValueCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        String url = (String) o;
                        onUrlReady(url);
                    }

                    private void onUrlReady(String url) {
                        if (url != null) {
                            downloadFile(url, savePath);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        ToastUtils.showShort("保存失败!");
                    }
                });
            }
        } else if (message instanceof ImageMessageBean) {
            ImageMessageBean imageMessageBean = (ImageMessageBean) message;
            saveImage(imageMessageBean);
        } else if (message instanceof VideoMessageBean) {
            VideoMessageBean videoMessageBean = (VideoMessageBean) message;
            saveVideo(videoMessageBean);
        }
    }

    /**
     * Names the copy with a fixed prefix, the current milliseconds and ".jpg". At 12345 ms the
     * name ends in 12345.jpg, so repeated saves get distinct names unless two happen in the same
     * millisecond. Without a local path, it downloads the URL of the first image entry; an empty
     * list or a null URL ends silently.
     */
    private void saveImage(ImageMessageBean imageMessageBean) {
        String imagePath = imageMessageBean.getDataPath();
        String suffix = System.currentTimeMillis() + "";
        String fileName = "92waiyu" + suffix + ".jpg";
        String savePath = FileUtil.getSavePath(fileName,0);
        if (imagePath == null || imagePath.length() == 0) {
            List<ImageMessageBean.ImageBean> imageBeanList = imageMessageBean.getImageBeanList();
            if(imageBeanList.isEmpty()){
                return;
            }
            String imageUrl = imageBeanList.get(0).getUrl();
            if (imageUrl == null) {
                return;
            }
            downloadFile(imageUrl, savePath);
            return;
        }

        // 检测本地是否有原图
        String originImagePath = TUIChatUtils.getOriginImagePath(imageMessageBean);
        // Uses the locally cached original image when one exists, and otherwise falls back to the
        // message's data path.
        String srcPath = (originImagePath == null || originImagePath.length() == 0) ? imagePath : originImagePath;
        boolean isOk = FileUtils.copy(srcPath, savePath);
        if (isOk) {
            ToastUtils.showShort("已保存到：" + savePath);
            FileUtils.notifySystemToScan(savePath);
        } else {
            ToastUtils.showShort("文件保存失败!");
        }
    }

    /**
     * Names the file with the same pattern, ending in ".mp4". A video with no local path fetches
     * its URL asynchronously and downloads it. Otherwise the local file is copied and the media
     * scanner is notified on success.
     */
    private void saveVideo(VideoMessageBean videoMessageBean) {
        String srcPath = videoMessageBean.getVideoPath();
        String suffix = System.currentTimeMillis() + "";
        String fileName = "92waiyu" + suffix + ".mp4";
        String savePath = FileUtil.getSavePath(fileName,1);

        if (srcPath == null || srcPath.length() == 0) {
            videoMessageBean.getVideoUrl(new V2TIMValueCallback() {
                @Override
                public void onSuccess(Object o) {
                    String url = (String) o;
                    onUrlReady(url);
                }

                private void onUrlReady(String url) {
                    if (url != null) {
                        downloadFile(url, savePath);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    ToastUtils.showShort("保存失败!");
                }
            });

            return;
        }
        boolean isOk = FileUtils.copy(srcPath, savePath);
        if (isOk) {
            ToastUtils.showShort("已保存到：" + savePath);
            FileUtils.notifySystemToScan(savePath);
        } else {
            ToastUtils.showShort("文件保存失败!");
        }
    }

    /**
     * Shows a progress toast, then downloads through the app's HTTP helper, tagged with this
     * fragment's current tag. On a non-null response it shows the final path and tells the system
     * scanner about the file.
     */
    private void downloadFile(String url, String savePath) {
        ToastUtils.showShort("正在保存文件...");
        HttpUtil.downLoadFile(url, savePath, new MyFileCallBack() {
            @Override
            public void onResponse(File response, int id) {
                super.onResponse(response, id);
                if(response != null){
                    ToastUtils.showShort( "文件已保存到：" + response.getAbsolutePath());
                    FileUtils.notifySystemToScan(response);
                }
            }
        },getCurrTag());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code from selectMembers, and only result code 3 is handled. The
        // selection is read from the two extras and inserted as a mention, with the name and ID
        // lists aligned by index.
        if (requestCode == 1) {
            if (resultCode == 3) {
                String selectedId = data.getStringExtra("user_id_select");
                String selectedName = data.getStringExtra("user_namecard_select");

                chatView.getInputLayout().updateInputText(CollectionUtils.newArrayList(new String[]{selectedName}),CollectionUtils.newArrayList(new String[]{selectedId}));
            }
        }
    }

    /**
     * Receives message items on the main thread and, for group messages only, opens the reduced
     * menu with just delete and report.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(MessageItem message) {
        if (message != null) {
            if (message.getMessage().isGroup()) {
                showMessageMenu(message.getMessage(), true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Marks the chat as shown on the presenter. onPause clears the flag, so the two calls must
     * stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.chatView != null && this.chatView.getPresenter() != null) {
            this.chatView.getPresenter().setChatFragmentShow(true);
        }
    }

    /**
     * Stores the current input as a draft before the screen is hidden; the draft is then available
     * to applyConversation the next time the chat opens.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.chatView != null) {
            InputView inputLayout = this.chatView.getInputLayout();
            if (inputLayout != null) {
                inputLayout.setDraft();
            }

            if (this.chatView != null && this.chatView.getPresenter() != null) {
                this.chatView.getPresenter().setChatFragmentShow(false);
            }
        }
    }

    /**
     * Exits the chat through the chat view once the fragment is destroyed. The chat view exists
     * only if onCreateView ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.chatView != null) {
            this.chatView.exitChat();
        }
    }
}
