/*
 * Shows the screen that follows a successful group creation, reading groupId and groupName from
 * the Intent made by createIntent. When it opens it posts a CreateGroupEvent through the event
 * bus. It then shows two buttons of half the screen width each: one opens the member-invite list
 * for the group and the other opens the group conversation. Either button finishes this screen, so
 * Back will not return to it.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.CreateGroupEvent;
import com.melnelix.peiyinkuang.utils.EventBusUtils;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

public class GroupCreateSuccessActivity extends BaseWhiteStatusActivity {

    private TextView addMemberButton, goToGroupButton;
    private String groupId;
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_success);
        // readIntent must fill groupId and groupName before any button can be tapped, because both
        // click handlers use them.
        readIntent();
        findViews();
        bindListeners();
    }

    private void bindListeners() {
      // The event is sent once per onCreate, before any button is tapped.
      EventBusUtils.sendEvent(new CreateGroupEvent());
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GroupInviteMemberListActivity.createIntent(GroupCreateSuccessActivity.this, groupId));
                finish();
            }
        });
        goToGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupConversationActivity.startConversation(GroupCreateSuccessActivity.this,
                        groupId, groupName);
                finish();
            }
        });
    }

    private void findViews() {
        addMemberButton = findViewById(R.id.tv_add_member);
        goToGroupButton = findViewById(R.id.tv_go_to_group);
        ((TextView) findViewById(R.id.titleTt)).setText("创建成功");
        // Example: on a 1080-pixel-wide screen each button is set to 540.
        int width = ScreenUtils.getScreenWidth() / 2;
        LayoutUtils.setLayoutWidth(addMemberButton, width);
        LayoutUtils.setLayoutWidth(goToGroupButton, width);
    }

    private void readIntent() {
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        groupName = intent.getStringExtra("groupName");
    }

    /**
     * The extra keys must match those read in readIntent, or the fields will be null.
     */
    public static Intent createIntent(Context context, String groupId, String groupName) {
        Intent intent = new Intent(context, GroupCreateSuccessActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        return intent;
    }
}
