/*
 * Lets the user edit a chat group's name, avatar, description, type and labels, then saves them to
 * the server and copies the description and avatar into the IM SDK's group record. On start it
 * reads the current values from the launching intent, fills the form and requests the type and
 * label catalogue. Every HTTP response comes back through messageHandler, whose what code picks
 * the parser. Choosing a type re-requests only that type's labels and replaces labelList, while
 * grid clicks flip selection flags kept on the entity lists themselves. Saving checks the form,
 * uploads it with any picked image, and after server success updates the IM group, broadcasts a
 * refresh event and closes.
 */
package com.melnelix.peiyinkuang.txIM.activity;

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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.RefreshGroupInfoEvent;
import com.melnelix.peiyinkuang.show.model.GroupLabelEntity;
import com.melnelix.peiyinkuang.show.model.GroupTypeEntity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupLabelAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.GroupTypeLabelAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridViewUtility;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.BottomKeyDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupInfoEditActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Builds the launch intent under the same extra keys that readIntentExtras reads back.
     * oldLabelList is cast to Serializable, so the list passed in must be serializable or the cast
     * throws; its elements are later read as maps with a "lableName" key.
     */
    public static Intent newIntent(Context context, String groupName, String groupHead, String groupDesc, List oldLabelList, String groupType, String groupId) {
        Intent intent = new Intent(context, GroupInfoEditActivity.class);
        intent.putExtra("groupName", groupName);
        intent.putExtra("groupHead", groupHead);
        intent.putExtra("groupDesc", groupDesc);
        intent.putExtra("groupType", groupType);
        intent.putExtra("groupId", groupId);
        intent.putExtra("oldLabelList", (Serializable) oldLabelList);
        return intent;
    }

    private TextView nameIllegalityText, tagIllegalityText, labelIllegalityText;
    private EditText groupNameEdit, groupDescEdit;
    private SelectableRoundedImageView groupHeadImage;
    private RelativeLayout submitLayout;
    private LinearLayout groupHeadLayout;
    private GridView typeGrid, labelGrid;
    /**
     * Initial values from the intent; groupType is matched against type names to preselect one,
     * and groupId identifies the group in both the update request and the IM call.
     */
    private String groupName, groupHead, groupDesc, groupType, groupId;
    /**
     * Filled from server responses and shared with the grid click listeners and submitGroupUpdate,
     * which read the selection flags stored on these entities.
     */
    private List<GroupTypeEntity> typeList;
    private List<GroupLabelEntity> labelList;
    private GroupTypeLabelAdapter typeAdapter;
    private GroupLabelAdapter labelAdapter;
    /**
     * The avatar image picked in this session; it stays null until a pick succeeds and is the file
     * uploaded on save.
     */
    private File headFile;
    private List oldLabelList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the extras must be read before initViews copies them into the form, and
        // views must exist before listeners are bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info_edit);
        readIntentExtras();
        initViews();
        bindListeners();
        // A null type id requests the full catalogue, so the response arrives as what code 1 and
        // fills both grids.
        loadLabelTypes(null);

    }

    private void bindListeners() {
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the name hides the name error that submitGroupUpdate may have shown.
                nameIllegalityText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitLayout.setOnClickListener(this);
        groupHeadLayout.setOnClickListener(this);
    }

    private void initViews() {
        nameIllegalityText = (TextView) findViewById(R.id.tv_name_illegality);
        tagIllegalityText = (TextView) findViewById(R.id.tv_tag_illegality);
        labelIllegalityText = (TextView) findViewById(R.id.tv_label_illegality);
        groupNameEdit = (EditText) findViewById(R.id.et_group_name);
        groupHeadLayout = (LinearLayout) findViewById(R.id.ll_group_head);
        groupHeadImage = (SelectableRoundedImageView) findViewById(R.id.iv_group_head);
        groupDescEdit = (EditText) findViewById(R.id.et_group_detail);
        TextView title = (TextView) findViewById(R.id.titleTt);
        typeGrid = (GridView) findViewById(R.id.gv_type);
        labelGrid = (GridView) findViewById(R.id.gv_tag);
        title.setText("修改群资料");
        submitLayout = (RelativeLayout) findViewById(R.id.rl_btn);

        // The save label is created in code and added to rl_btn; clicks land on the layout, which
        // onClick routes by the rl_btn id.
        TextView btn = new TextView(this);
        btn.setTextSize(16);
        btn.setText("保存");
        btn.setTextColor(getResources().getColor(R.color.black_000832));
        submitLayout.addView(btn);

        groupNameEdit.setText(groupName);
        groupDescEdit.setText(groupDesc);
        // Puts the cursor after the prefilled description.
        GeneralUtils.setSelectionToEnd(groupDescEdit);
        // groupHead is treated as a path relative to the media host, so the two are joined to load
        // the current avatar.
        GlobalUtil.imageLoad(groupHeadImage, "https://media.app.example" + groupHead);
    }

    private void loadLabelTypes(String typeId) {
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The same endpoint serves both cases; only the typeId parameter and the reply code
            // differ. Without a type id the reply goes to what 1, which rebuilds types and labels;
            // with one it goes to what 2, which rebuilds only labels.
            if (typeId != null && !"".equals(typeId)) {
                params.put("typeId", typeId);
            }
            params.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            if (typeId == null || "".equals(typeId)) {
                HttpUtil.sendPostEncode(params.build(), "https://api.app.example/api/app/v1/group/groupLabelType", messageHandler, 1, getRequestTag());
            } else {
                HttpUtil.sendPostEncode(params.build(), "https://api.app.example/api/app/v1/group/groupLabelType", messageHandler, 2, getRequestTag());
            }
        } catch (Exception e) {
            // A failure while building the parameters is only printed; no request is sent and the
            // grids stay as they were.
            e.printStackTrace();
        }
    }

    // 处理标签类别
    private void handleLabelTypeResponse(String response) {
        Gson gson = new Gson();
        ApiParams responseParams = new ApiParams(response);
        String retCode = responseParams.getStatusCode();
        if (ApiParams.SUCCESS_STATUS.equals(retCode)) {
            Map labelTypeData;
            // A missing "groupLabelType" object becomes an empty map, which in turn gives empty
            // type and label lists instead of a crash.
            if (responseParams.get("groupLabelType") == null) {
                labelTypeData = new HashMap();
            } else {
                labelTypeData = (Map) responseParams.get("groupLabelType");
            }
            List tempList;
            if (labelTypeData.get("groupLabelList") == null) {
                tempList = new ArrayList();
            } else {
                tempList = (List) labelTypeData.get("groupLabelList");
            }
            // The raw list of maps is turned back into JSON so Gson can rebuild it as typed
            // GroupLabelEntity objects.
            String labelData = JsonUtil.toJson(tempList);
            try {
                labelList = gson.fromJson(labelData, new TypeToken<List<GroupLabelEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this, R.string.data_load_error);
                // Returning here leaves both grids unbuilt; labelList keeps whatever it held
                // before.
                return;
            }

            if (labelTypeData.get("groupTypeList") == null) {
                tempList = new ArrayList();
            } else {
                tempList = (List) labelTypeData.get("groupTypeList");
            }
            String typeData = JsonUtil.toJson(tempList);
            try {
                typeList = gson.fromJson(typeData, new TypeToken<List<GroupTypeEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }
            // The type whose name equals the group's current type starts selected, so an untouched
            // form still passes the type check on save.
            if (typeList != null) {
                for (GroupTypeEntity entity : typeList) {
                    if (entity.getTypeName().equals(groupType)) {
                        entity.setSelect(true);
                    }
                }
            }
            typeAdapter = new GroupTypeLabelAdapter(this, typeList);
            typeGrid.setAdapter(typeAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(typeGrid, 3);
            typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Exactly one type ends up selected. For example, clicking position 2 of 4
                    // clears items 0, 1 and 3, marks item 2, and sends one labels request with
                    // item 2's typeId.
                    for (int i = 0; i < typeList.size(); i++) {
                        if (i == position) {
                            GroupTypeEntity entity = typeList.get(i);
                            entity.setSelect(true);
                            loadLabelTypes(String.valueOf(entity.getTypeId()));
                        } else {
                            typeList.get(i).setSelect(false);
                        }
                        typeAdapter.notifyDataSetChanged();
                    }
                }
            });

            //按名称标记已选中的标签

            for (int i = 0; i < oldLabelList.size(); i++) {

                // Old labels are matched by name, not by id; an entry without "lableName" compares
                // as an empty string. Each old entry is checked against every label, so all labels
                // with a matching name are marked.
                for (GroupLabelEntity entity : labelList) {
                    Map map = (Map) oldLabelList.get(i);
                    String labelName = map.get("lableName") == null ? "" : map.get("lableName").toString();
                    if (entity.getLabelName().equals(labelName)) {
                        entity.setSelect(true);
                    }
                }
            }
            labelAdapter = new GroupLabelAdapter(this, labelList);
            labelGrid.setAdapter(labelAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(labelGrid, 3);
            labelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GroupLabelEntity entity = labelList.get(position);
                    // Label clicks only flip the flag; any number of labels may be selected, and
                    // submitGroupUpdate collects them.
                    entity.setSelect(!entity.isSelect());
                    labelAdapter.notifyDataSetChanged();
                }
            });
        } else {
            ToastUtil.show(this, responseParams.getMessage());
        }
    }

    /**
     * Handles replies to a type-specific labels request. Unlike handleLabelTypeResponse it does
     * not mark the group's old labels, and it replaces labelList, so selections made under the
     * previous type are dropped and only the new type's labels can be submitted.
     */
    private void handleLabelResponse(String response) {
        Gson gson = new Gson();
        ApiParams responseParams = new ApiParams(response);
        String retCode = responseParams.getStatusCode();
        if (ApiParams.SUCCESS_STATUS.equals(retCode)) {
            Map labelTypeData;
            if (responseParams.get("groupLabelType") == null) {
                labelTypeData = new HashMap();
            } else {
                labelTypeData = (Map) responseParams.get("groupLabelType");
            }
            List tempList;
            if (labelTypeData.get("groupLabelList") == null) {
                tempList = new ArrayList();
            } else {
                tempList = (List) labelTypeData.get("groupLabelList");
            }
            String labelData = JsonUtil.toJson(tempList);
            try {
                labelList = gson.fromJson(labelData, new TypeToken<List<GroupLabelEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }
            // A new adapter and listener are bound because the listener and adapter must point at
            // the replaced labelList.
            labelAdapter = new GroupLabelAdapter(this, labelList);
            labelGrid.setAdapter(labelAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(labelGrid, 3);
            labelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GroupLabelEntity entity = labelList.get(position);
                    entity.setSelect(!entity.isSelect());
                    labelAdapter.notifyDataSetChanged();
                }
            });
        } else {
            ToastUtil.show(this, responseParams.getMessage());
        }
    }

    /**
     * Runs after the server accepts the update. The server reply may carry a new avatar path,
     * which is then written to the IM group along with the trimmed description read again from the
     * form.
     */
    private void handleUpdateResponse(String response) {
        ApiParams responseParams = new ApiParams(response);
        String retCode = responseParams.getStatusCode();
        if (ApiParams.SUCCESS_STATUS.equals(retCode)) {
            String groupPath = responseParams.getString("groupPath", "");
            V2TIMGroupInfo info = new V2TIMGroupInfo();
            info.setGroupID(groupId);
            String groupDesc = groupDescEdit.getText().toString().trim();
            info.setIntroduction(groupDesc);
            // With no returned path the face URL is left unset, so the IM call changes only the
            // introduction.
            if (!TextUtils.isEmpty(groupPath)) {
                info.setFaceUrl(groupPath);
            }
            // 同步群资料到 IM
            V2TIMManager.getGroupManager().setGroupInfo(info, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    // 设置成功
                    messageHandler.post(() -> {
                        showUpdateSuccess();
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    // The IM callbacks are posted to messageHandler so the toast and finish run on
                    // the thread that owns the handler. On failure the activity stays open even
                    // though the server already holds the new values.
                    messageHandler.post(() -> {
                        showUpdateFailToast();
                    });
                }

                private void showUpdateFailToast() {
                    ToastUtil.showToast("修改群资料失败，请稍后重试!");
                }

                private void showUpdateSuccess() {
                    ToastUtil.showToast("修改成功");
                    // Removes the file at the picked image's path once the update has gone
                    // through.
                    if (headFile != null) {
                        headFile.delete();
                    }
                    // Tells listeners to reload group data before this screen closes.
                    EventBus.getDefault().post(new RefreshGroupInfoEvent(1));
                    GroupInfoEditActivity.this.finish();
                }
            });
        } else {
            ToastUtil.show(this, responseParams.getMessage());
        }
    }

    /**
     * Both choices open the image picker, with request code 3 for choosing and 4 for taking a
     * photo; onActivityResult handles the two codes the same way.
     */
    private void showAvatarPicker() {
        BottomKeyDialog.Builder builder = new BottomKeyDialog.Builder(this);
        builder.setChooseButtonOnClickListner(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiRequests.openImagePicker(GroupInfoEditActivity.this, 3);
                dialog.dismiss();
            }
        });
        builder.setTakePhotoButtonOnClickListner(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiRequests.openImagePicker(GroupInfoEditActivity.this, 4);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_CODE_ITEMS with data is handled. A cancelled pick leaves headFile as it was.
        if (resultCode != ImagePicker.RESULT_CODE_ITEMS || data == null) {
            return;
        }

        if (requestCode == 3 || requestCode == 4) { // 选择照片
            @SuppressWarnings("unchecked")
            ArrayList<ImageItem> list = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            if (list != null && !list.isEmpty()) {
                // Only the first returned image is used; it becomes headFile and is previewed from
                // its local file URI until the form is saved.
                ImageItem imageItem = list.get(0);
                String imagePath = imageItem.path;
                headFile = new File(imagePath);
                GlobalUtil.imageLoad(groupHeadImage, "file://" + headFile.getAbsolutePath(), false, false);
            } else {
                ToastUtil.showToast("图片选择失败!");
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: lists loaded, a type selected, at
     * least one label, name length, description length. Each failing check shows its message and
     * returns without sending anything.
     */
    private void submitGroupUpdate() {
        try {
            if (typeList == null || labelList == null) {
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }
            int typeId = -1;
            // If several types are flagged, the last one in the list wins.
            for (int j = 0; j < typeList.size(); j++) {
                if (typeList.get(j).isSelect()) {
                    typeId = typeList.get(j).getTypeId();
                }
            }
            ApiParams params = new ApiParams();
            if (typeId == -1) {
                ToastUtil.show(this, "请选择一个类别");
                tagIllegalityText.setText("请选择一个类别");
                tagIllegalityText.setVisibility(View.VISIBLE);
                return;
            } else {
                params.put("groupTypeId", typeId);
            }
            tagIllegalityText.setVisibility(View.GONE);
            ArrayList<Integer> tagList = new ArrayList<>();
            for (int i = 0; i < labelList.size(); i++) {
                if (labelList.get(i).isSelect()) {
                    tagList.add(labelList.get(i).getLabelId());
                }
            }
            if (tagList.size() == 0) {
                labelIllegalityText.setText("请正确选择标签");
                labelIllegalityText.setVisibility(View.VISIBLE);
                return;
            }
            labelIllegalityText.setVisibility(View.GONE);
            params.put("groupLabelId", tagList);
            String groupName = groupNameEdit.getText().toString().trim();
            // Length is counted in UTF-8 bytes, not characters. A common CJK character takes 3
            // bytes, so 4 such characters give 12 bytes and pass, while 11 give 33 and fail; 30
            // ASCII letters give exactly 30 and pass.
            int length = groupName.getBytes("UTF-8").length;
            if (length == 0 || length > 30) {
                nameIllegalityText.setVisibility(View.VISIBLE);
                if (length == 0) {
                    nameIllegalityText.setText("群名不能为空！");
                } else {
                    nameIllegalityText.setText("群名称过长【最多10个汉字或者30个字母、数字】");
                }
                return;
            } else {
                params.put("groupName", groupName);
            }
            nameIllegalityText.setVisibility(View.GONE);
            String groupDesc = groupDescEdit.getText().toString().trim();
            // The same byte rule applies with a 240 limit, so 81 three-byte characters (243 bytes)
            // are rejected. This error shows only a toast, not an inline message.
            length = groupDesc.getBytes("UTF-8").length;
            if (length > 240) {
                ToastUtil.showToast("群简介过长【最多80个汉字或者240个字母、数字】");
                return;
            }
            params.put("token", SettingUtil.getUserToken());
            params.put("groupDesc", groupDesc);
            params.put("groupId", groupId);

            params.put("currentTime", GlobalUtil.getCurrentTime());

            // Sends the form together with headFile, which is null when no new avatar was picked;
            // the reply comes back as what code 7.
            HttpUtil.sendFileEncode(params.build(), "https://api.app.example/api/app/v1/group/updateGroup", headFile, messageHandler, 7, getRequestTag());
        } catch (Exception e) {
            // getBytes with a charset name declares a checked exception, which is one reason for
            // this try; any failure is only printed and nothing is sent.
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.rl_btn) {
            submitGroupUpdate();

        } else if (i == R.id.ll_group_head) {
            showAvatarPicker();

        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        groupName = intent.getStringExtra("groupName");
        groupHead = intent.getStringExtra("groupHead");
        groupDesc = intent.getStringExtra("groupDesc");
        groupType = intent.getStringExtra("groupType");
        groupId = intent.getStringExtra("groupId");
        oldLabelList = (List) intent.getSerializableExtra("oldLabelList");
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Codes match the values passed to HttpUtil: 0 is a network failure, and 1, 2 and 7
            // carry the response body in msg.obj. Other codes are ignored.
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1: // 请求标签类别响应
                    handleLabelTypeResponse(msg.obj.toString());
                    break;
                case 2: // 根据类别查询标签信息响应
                    handleLabelResponse(msg.obj.toString());
                    break;
                case 7: // 群修改响应
                    handleUpdateResponse(msg.obj.toString());
                    break;
            }
        }
    };
}
