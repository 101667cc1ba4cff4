/*
 * Builds the group-creation form. On start it asks the server for group types and labels and fills
 * two grids from the reply. The user picks one type, toggles labels, enters a name and optionally
 * chooses an avatar. Picking a type fetches labels again for that type and replaces only the label
 * grid. All server replies come back through messageHandler, keyed by message code. On submit the
 * form is checked; any avatar is uploaded first so its URL can go into the create request, and a
 * successful reply opens GroupCreateSuccessActivity with the new group's id and name.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.show.model.GroupLabelEntity;
import com.melnelix.peiyinkuang.show.model.GroupTypeEntity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupLabelAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.GroupTypeLabelAdapter;
import com.melnelix.peiyinkuang.utils.ChoocePhoto;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridViewUtility;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.TakePhoto;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;
import com.melnelix.peiyinkuang.view.dialog.BottomKeyDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the click listener for the avatar row and the create button, and onClick
 * tells them apart by view id.
 */
public class GroupCreateActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private EditText groupNameEdit;//群名称
    private LinearLayout groupHeadLayout;//群头像
    private SelectableRoundedImageView groupHeadImage;
    private EditText groupDetailEdit;//群介绍
    private GridView typeGridView;//群类型
    private GridView tagGridView;//群标签
    private SubmitButton createButton;
    private TextView labelIllegalText, agreedText, nameIllegalText, tagIllegalText;

    /**
     * Both lists stay null until the first successful type-and-label reply, and submitCreate
     * refuses to run while either is null. Selection state is kept on the entities through
     * setSelect/isSelect, so the adapters only render it.
     */
    private List<GroupLabelEntity> labelList;
    private List<GroupTypeEntity> typeList;

    private GroupTypeLabelAdapter typeAdapter;
    private GroupLabelAdapter labelAdapter;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * The avatar chosen in the image picker. When it is null or the file is gone, submitCreate
     * sends an empty iconPath instead of uploading.
     */
    private File headFile;
    private SpanUtils spanUtils;
    private ClickableSpan clickableSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        findViews();
        // A null type id requests the full set of types and labels, which is answered with message
        // code 1.
        loadGroupLabels(null);
        setListeners();
    }

    /**
     * Both branches post to the same endpoint and differ only in the handler code. A non-empty
     * typeId is added to the request and uses code 2, so only labels are re-read; null or "" uses
     * code 1, so types and labels are read. Example: typeId "5" leads to handleLabelResponse,
     * while null leads to handleTypeAndLabelResponse. If building the parameters throws, the stack
     * trace is printed and no request is sent.
     */
    private void loadGroupLabels(String typeId) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            if (typeId != null && !"".equals(typeId)) {
                apiParams.put("typeId", typeId);
            }
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            if (typeId != null && !"".equals(typeId)) {
                HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.groupservice.example/api/app/v1/group/groupLabelType", messageHandler, 2, getRequestTag());
            } else {
                HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.groupservice.example/api/app/v1/group/groupLabelType", messageHandler, 1, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a code-1 reply. A missing list is treated as empty, so its grid ends up with no
     * items. Each list is round-tripped through Gson with a TypeToken, which turns the generically
     * parsed data into typed entity lists. If either conversion throws, a toast is shown and
     * neither grid is rebuilt, but labelList may already hold the new labels when only the type
     * conversion fails.
     */
    private void handleTypeAndLabelResponse(String content) {
        Gson gson = new Gson();
        ApiParams apiParams = new ApiParams(content);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List labelModel;
            List typeModel;

            if (apiParams.get("groupLabelList") == null) {
                labelModel = new ArrayList();
            } else {
                labelModel = (List) apiParams.get("groupLabelList");
            }
            try {
                labelList = gson.fromJson(gson.toJson(labelModel), new TypeToken<List<GroupLabelEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }

            if (apiParams.get("groupTypeList") == null) {
                typeModel = new ArrayList();
            } else {
                typeModel = (List) apiParams.get("groupTypeList");
            }
            try {
                typeList = gson.fromJson(gson.toJson(typeModel), new TypeToken<List<GroupTypeEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }

            typeAdapter = new GroupTypeLabelAdapter(this, typeList);
            typeGridView.setAdapter(typeAdapter);
            // The grid height is computed from its children, so this must run after setAdapter.
            GridViewUtility.setGridViewHeightBasedOnChildren(typeGridView, 3);

            //这是对大类单独加的点击事件
            typeGridView.setOnItemClickListener((parent, view, position, id) -> onTypeItemClick(parent, view, position, id));

            labelAdapter = new GroupLabelAdapter(this, labelList);
            tagGridView.setAdapter(labelAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(tagGridView, 3);

            // Tapping a label flips only that label, so several labels can be selected at once.
            tagGridView.setOnItemClickListener((parent, view, position, id) -> onLabelItemToggle(parent, view, position, id));
        } else {
            ToastUtil.show(this, apiParams.getMessage());
        }
    }

    /**
     * Marks only the tapped type as selected and clears every other type. It also requests labels
     * for that type, which arrive as code 2. The label request is sent once, for the tapped
     * position, while the adapter refresh runs on every pass of the loop.
     */
    private void onTypeItemClick(AdapterView parent, View view, int position, long id) {
        for (int i = 0; i < typeList.size(); i++) {
            if (i == position) {
                typeList.get(i).setSelect(true);
                loadGroupLabels(String.valueOf(typeList.get(i).getTypeId()));
            } else {
                typeList.get(i).setSelect(false);
            }
            typeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips one label's flag and redraws the grid; no limit on the number of selected labels is
     * applied here.
     */
    private void onLabelItemToggle(AdapterView parent, View view, int position, long id) {
        labelList.get(position).setSelect(!labelList.get(position).isSelect());
        labelAdapter.notifyDataSetChanged();

    }

    /**
     * Handles a code-2 reply by replacing only the label list, its adapter and its click listener.
     * The list is rebuilt from the reply, so labels chosen before the type change are no longer
     * selected. A permission-error status shows a toast and a login popup anchored to the create
     * button.
     */
    private void handleLabelResponse(String content) {
        Gson gson = new Gson();
        ApiParams apiParams = new ApiParams(content);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List labelModel;

            if (apiParams.get("groupLabelList") == null) {
                labelModel = new ArrayList();
            } else {
                labelModel = (List) apiParams.get("groupLabelList");
            }

            try {
                labelList = gson.fromJson(gson.toJson(labelModel), new TypeToken<List<GroupLabelEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }

            labelAdapter = new GroupLabelAdapter(this, labelList);
            tagGridView.setAdapter(labelAdapter);
            GridViewUtility.setGridViewHeightBasedOnChildren(tagGridView, 3);

            tagGridView.setOnItemClickListener((parent, view, position, id) -> onLabelItemClick(parent, view, position, id));
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            final LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this, true);
            loginPopupWindow.show(createButton);
        } else {
            ToastUtil.show(this, apiParams.getMessage());
        }
    }

    /**
     * Does the same as onLabelItemToggle; it is the listener attached after a per-type label
     * reload.
     */
    private void onLabelItemClick(AdapterView parent, View view, int position, long id) {
        labelList.get(position).setSelect(!labelList.get(position).isSelect());

        labelAdapter.notifyDataSetChanged();
    }

    /**
     * onCreate runs this first because setListeners and the response handlers all use these view
     * fields.
     */
    private void findViews() {
        ((TextView) findViewById(R.id.titleTt)).setText("创建群组");
        groupNameEdit = findViewById(R.id.et_group_name);
        groupHeadLayout = findViewById(R.id.ll_group_head);
        groupHeadImage = findViewById(R.id.iv_group_head);
        groupDetailEdit = findViewById(R.id.et_group_detail);
        typeGridView = findViewById(R.id.gv_type);
        tagGridView = findViewById(R.id.gv_tag);
        createButton = findViewById(R.id.tv_create);
        agreedText = findViewById(R.id.tv_agreed);
        nameIllegalText = findViewById(R.id.tv_name_illegality);
        tagIllegalText = findViewById(R.id.tv_tag_illegality);
        labelIllegalText = findViewById(R.id.tv_label_illegality);
    }

    private void setListeners() {
        createButton.setOnClickListener(this);
        groupHeadLayout.setOnClickListener(this);
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name error is hidden as soon as the name is edited, so a stale error does
                // not stay shown while the user retypes.
                nameIllegalText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_group_head:
                showAvatarChooser();
                break;
            case R.id.tv_create:
                submitCreate();
                break;
        }
    }

    /**
     * Checks run in this order: lists loaded, then name, then type, then labels. The first failure
     * shows its own message and returns without sending anything. Only after all checks pass are
     * the token, time, description and label ids added to apiParams.
     */
    private void submitCreate() {
        if (typeList == null || labelList == null) {
            ToastUtil.show(this, R.string.data_load_error);
            return;
        }
        try {
            ApiParams apiParams = new ApiParams();
            // -1 means no type is chosen. If more than one type were flagged, the last one in list
            // order would win.
            int groupTypeId = -1;
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).isSelect()) {
                    groupTypeId = typeList.get(i).getTypeId();
                }
            }
            String groupName = groupNameEdit.getText().toString().trim();
            // The name is trimmed first, and 1 to 16 characters are accepted. Example: "  abc  "
            // becomes "abc", 3 characters, and passes; an empty or 17-character name shows the
            // error and stops.
            if (groupName.length() > 0 && groupName.length() <= 16) {
                apiParams.put("groupName", groupName);
                nameIllegalText.setVisibility(View.GONE);
            }else {
                nameIllegalText.setText("请正确填写群名字,最多16个字");
                nameIllegalText.setVisibility(View.VISIBLE);
                return;
            }

            if (groupTypeId == -1) {
                ToastUtil.show(GroupCreateActivity.this, "请选择一个类别");
                tagIllegalText.setText("请选择一个类别");
                tagIllegalText.setVisibility(View.VISIBLE);
                return;
            } else {
                apiParams.put("groupTypeId", groupTypeId);
                tagIllegalText.setVisibility(View.GONE);
            }
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("token", SettingUtil.getUserToken());
            // The description is sent untrimmed and may be empty; unlike the name it is not
            // checked.
            apiParams.put("groupDesc", groupDetailEdit.getText().toString());
            // Collects the ids of every selected label. An empty result blocks creation.
            List<Integer> labelId = new ArrayList<>();
            for (int i = 0; i < labelList.size(); i++) {
                if (labelList.get(i).isSelect()) {
                    labelId.add(labelList.get(i).getLabelId());
                }
            }
            if (labelId.size() == 0) {
                labelIllegalText.setText("请正确选择标签");
                labelIllegalText.setVisibility(View.VISIBLE);
                return;
            } else {
                labelIllegalText.setVisibility(View.GONE);
            }
            apiParams.put("groupLabelId", labelId);
            // With an avatar, the create request is sent only from the upload's success callback,
            // with the returned URL as iconPath. Otherwise iconPath is empty and the request goes
            // out at once. In both cases the reply arrives as code 7.
            if (headFile != null && headFile.exists()) {
                HttpUtil.sendFileByOneToQCloud(headFile, new UploadCallback() {
                    @Override
                    public void onProgress(int progress, long hasWrittenLen, long totalLen) {

                    }

                    @Override
                    public void onSuccess(String filePath, String fileUrl) {
                        try {
                            apiParams.put("iconPath", fileUrl);
                            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.groupservice.example/api/app/v1/group/insertGroup",
                                    messageHandler, 7, getRequestTag());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(List<UploadFileInfo> outputFileList) {

                    }

                    @Override
                    public void onFail() {
                        showLoadingDialog(false);
                    }
                });
            } else {
                apiParams.put("iconPath", "");
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.groupservice.example/api/app/v1/group/insertGroup",
                        messageHandler, 7, getRequestTag());
            }
            // The loading dialog appears once the upload or request has started. It is closed by
            // the code-7 result, a code-0 network error or an upload failure.
            showLoadingDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created once on first show and then reused. A show while it is already visible
     * is ignored, and a hide before it was ever created does nothing.
     */
    private void showLoadingDialog(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
                loadingDialog.setTitle("正在创建，请稍等...");
            }
            if (loadingDialog.isShowing()) {
                return;
            }
            loadingDialog.show();
        } else {
            if (loadingDialog == null) {
                return;
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Routes HTTP results by msg.what: 0 is a network error, 1 is types and labels, 2 is labels
     * for one type, and 7 is the create result. Any other code is ignored. For codes 1, 2 and 7,
     * msg.obj is turned into the response text with toString.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    ToastUtil.show(GroupCreateActivity.this, R.string.network_error);
                    break;
                case 1:
                    handleTypeAndLabelResponse(msg.obj.toString());
                    break;
                case 2:
                    handleLabelResponse(msg.obj.toString());
                    break;
                case 7:
                    onCreateResult(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On success, groupId and groupName from the reply (an empty string if absent) go to the
     * success screen. This form then finishes so Back does not return to it.
     */
    private void onCreateResult(String content) {
        showLoadingDialog(false);
        ApiParams apiParams = new ApiParams(content);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            startActivity(GroupCreateSuccessActivity.createIntent(this, apiParams.getString("groupId", ""), apiParams.getString("groupName", "")));
            finish();
        } else {
            ToastUtil.show(this, apiParams.getMessage());
        }
    }

    /**
     * A bottom dialog offers the gallery (request 3) or the camera (request 4). Both open the
     * image picker and end in onActivityResult. The window width is set to full screen before
     * show.
     */
    private void showAvatarChooser() {
        BottomKeyDialog.Builder builder = new BottomKeyDialog.Builder(GroupCreateActivity.this);

        builder.setChooseButtonOnClickListner((dialog, which) -> onChooseImage(dialog, which));

        builder.setTakePhotoButtonOnClickListner((dialog, which) -> onTakePhoto(dialog, which));

        BottomKeyDialog dialog = builder.create();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(p);
        dialog.show();
    }

    private void onChooseImage(DialogInterface dialog, int which) {
        ApiRequests.openImagePicker(GroupCreateActivity.this, 3);
        dialog.dismiss();
    }

    private void onTakePhoto(DialogInterface dialog, int which) {
        ApiRequests.openImagePicker(GroupCreateActivity.this, 4);
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with code RESULT_CODE_ITEMS and a non-null Intent are read; others are ignored.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && null != data && (requestCode == 3 || requestCode == 4)) {
            // Only the first returned image is used. Each new pick replaces headFile, so the
            // latest choice becomes the avatar.
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            if (images != null && !images.isEmpty()) {
                String path = images.get(0).path;
                headFile = new File(path);
                GlobalUtil.imageLoad(groupHeadImage,
                        "file://" + headFile.getAbsolutePath(), false, false);
            } else {
                ToastUtil.showToast("图片选择失败!");
            }
        }
    }

    /**
     * Builds the launching Intent; this screen reads no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, GroupCreateActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so it does not outlive the activity window. The photo
        // helpers' cached images are then deleted.
        showLoadingDialog(false);
        agreedText.setText("");
        if (spanUtils != null)
            spanUtils.release();
        if (clickableSpan != null)
            clickableSpan = null;
        ChoocePhoto.deleteCacheImg();
        TakePhoto.deleteCacheImg();
    }
}
