/*
 * Builds the list of targets for sharing a message. It holds the user's group conversations from
 * the IM SDK, followed, when isShareGroup is set, by the groups returned from the server. Both
 * requests start in onCreate and answer through handler: message 2 carries conversations through
 * ConversationListCallback, and message 1 carries the server groups. dataLoaded records that a
 * conversation result was handled, and showGroupsWhenReady polls it so the server groups wait for
 * the conversations. renderGroupList rebuilds listData with the conversation items first and gives
 * the adapter the index where the server groups begin.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.ShareChooseListAdapter;
import com.melnelix.peiyinkuang.txIM.listener.ConversationListCallback;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareChooseListActivity extends BaseWhiteStatusActivity {

    private RecyclerView recyclerView;
    private ShareChooseListAdapter listAdapter;

    /**
     * The list handed to the adapter; renderGroupList clears and refills this same object on each
     * call.
     */
    private List<Map> listData = new ArrayList<>();
    /**
     * Items built from IM conversations, each a map with groupName, groupId and groupPath; it
     * becomes null if building them throws, and renderGroupList then skips it.
     */
    private List<Map> conversationItems = new ArrayList<>();

    private boolean isShareGroup;
    private String messageContent;
    private String musicId;
    /**
     * Becomes true once any conversation result has been handled, even an empty or failed one;
     * message 2 and showGroupsWhenReady both check it.
     */
    private boolean dataLoaded = false;

    private ConversationListCallback conversationCallback;

    // ========== lifecycle ==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_choose_list);

        readIntentExtras();
        initViews();

        // Conversations are always requested; the server group list is only fetched when sharing
        // into groups is enabled.
        loadConversations();
        if (isShareGroup)
            loadMyGroups();
    }

    // ========== conversation list ==========
    private void onConversationsLoaded(List<V2TIMConversation> conversations, int dataType) {
        // A one-to-one (V2TIM_C2C) result only marks loading as finished and adds no items.
        if (dataType == V2TIMConversation.V2TIM_C2C) {
            dataLoaded = true;
            return;
        }
        // A null list counts as loaded with nothing added, so rendering can still go ahead.
        if (conversations == null) {
            dataLoaded = true;
            return;
        }

        try {
            if (!conversations.isEmpty()) {
                if (conversationItems == null) {
                    conversationItems = new ArrayList<>();
                }
                for (V2TIMConversation session : conversations) {
                    Map map = new HashMap<>();
                    map.put("groupName", session.getShowName());
                    map.put("groupId", session.getGroupID());
                    // A fixed host prefix is cut from the face URL so only the remainder is stored
                    // as groupPath; a null URL is stored as empty.
                    String url = session.getFaceUrl() == null ? "" : session.getFaceUrl().replace("https://media.sample-cdn.example", "");
                    map.put("groupPath", url);
                    conversationItems.add(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If any conversation fails to convert, all conversation items are dropped rather than
            // shown in part.
            conversationItems = null;
        }
        // Marked loaded even after a failure, so the polling in showGroupsWhenReady stops waiting.
        dataLoaded = true;
    }

    private void loadConversations() {
        dataLoaded = false;
        // The callback gets the handler, the group conversation type and what value 2, which is
        // the handler case that calls onConversationsLoaded.
        conversationCallback = new ConversationListCallback(handler, V2TIMConversation.V2TIM_GROUP, 2);
        // Requests one page of up to 500 conversations starting from the beginning; no further
        // pages are fetched.
        V2TIMManager.getConversationManager().getConversationList(0L, 500, conversationCallback);
    }

    // ========== my groups ==========
    private void loadMyGroups() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());

            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    "https://api.sample-app.example/api/app/v1/group/myGroups",
                    handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMyGroupsResponse(String response) {
        ApiParams result = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            // A missing list becomes empty, so the conversations are still rendered.
            List groups = result.getList() == null ? new ArrayList() : result.getList();
            showGroupsWhenReady(groups);
        } else {
            ToastUtil.show(ShareChooseListActivity.this, R.string.data_load_error);
        }
    }

    // waits up to three seconds for the conversation list before showing the groups
    private void showGroupsWhenReady(List groups) {
        // When the conversations are not ready, it checks once a second. If they arrive at 1.5 s,
        // the check at 2 s renders both lists; if they never arrive, the third check at 3 s
        // renders the groups without them.
        if (dataLoaded) {
            renderGroupList(groups);
        } else {
            retryCount = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    if (dataLoaded)
                        renderGroupList(groups);
                    else if (retryCount >= 3)
                        renderGroupList(groups);
                    else {
                        // Re-posting the same Runnable keeps a single polling chain for each wait.
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Counts the checks in the current wait; showGroupsWhenReady resets it to 0 each time a wait
     * starts.
     */
    private int retryCount = 0;

    private void renderGroupList(List groups) {
        listData.clear();
        if (conversationItems != null) {
            // Conversation items go first, and their count is the section position where the
            // server groups start. An existing adapter is also told to show sections, while a new
            // adapter gets only the position.
            listData.addAll(0, conversationItems);
            if (listAdapter != null) {
                listAdapter.setShowSections(true);
                listAdapter.setSectionPosition(conversationItems.size());
            }
        }
        if (groups != null)
            listData.addAll(groups);

        if (listAdapter == null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            listAdapter = new ShareChooseListAdapter(ShareChooseListActivity.this, listData, isShareGroup, messageContent, musicId);
            if (conversationItems != null)
                listAdapter.setSectionPosition(conversationItems.size());
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(ShareChooseListActivity.this));
            recyclerView.setAdapter(listAdapter);
        } else {
            // Later calls hand the same listData object back to the adapter after it has been
            // refilled.
            listAdapter.setmData(listData);
        }
    }

    // ========== init ==========
    private void initViews() {
        recyclerView = findViewById(R.id.rcv);
        ((TextView) findViewById(R.id.titleTt)).setText("选择分享");
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            isShareGroup = intent.getBooleanExtra("isShareGroup", false);
            // Only createMusicIntent puts musicId; a launch through createIntent leaves it null.
            musicId = intent.getStringExtra("musicId");
            messageContent = intent.getStringExtra("MessageContent");
        }
    }

    // ========== intent factories ==========
    public static Intent createIntent(Context context, boolean isShareGroup, String messageContent) {
        Intent intent = new Intent(context, ShareChooseListActivity.class);
        intent.putExtra("isShareGroup", isShareGroup);
        intent.putExtra("MessageContent", messageContent);
        return intent;
    }

    public static Intent createMusicIntent(Context context, boolean isShareGroup, String messageContent, String musicId) {
        Intent intent = new Intent(context, ShareChooseListActivity.class);
        intent.putExtra("isShareGroup", isShareGroup);
        intent.putExtra("MessageContent", messageContent);
        intent.putExtra("musicId", musicId);
        return intent;
    }

    // ========== handler ==========
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (0):
                    // what 0 renders without server groups, leaving only any conversation items.
                    renderGroupList(null);
                    break;
                case 1:
                    handleMyGroupsResponse(msg.obj.toString());
                    break;
                case 2:
                    int type = msg.arg1;
                    onConversationsLoaded((List<V2TIMConversation>) msg.obj, type);
                    // Without group sharing no server request is made, so a handled conversation
                    // result renders the list at once.
                    if (!isShareGroup && dataLoaded)
                        renderGroupList(null);
                    break;
                default:
                    break;
            }
        }
    };

    // ========== lifecycle ==========
    @Override
    protected void onDestroy() {
        super.onDestroy();
        conversationCallback = null;
    }
}
