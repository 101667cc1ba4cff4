/*
 * Lets the user write a text dynamic with an optional topic label and up to four pictures, then
 * publishes it. Publishing first checks login and that there is text or a picture. The pictures
 * are uploaded together, and the upload result comes back through the handler, which then builds
 * the request. The server answer arrives on the same handler; on success an event is posted and
 * the screen closes. The images list holds the chosen pictures: the picker adds to it, a remove
 * dialog takes from it, and the adapter is notified after each change.
 */
package com.melnelix.peiyinkuang.dynamic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.DynamicEvent;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicPublicGridRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * @desc: 发布图文动态. Up to 4 pictures are uploaded first; the dynamic is then published with their
 * storage paths, and the feed is told to reload ("dynamic.public").
 */
public class DynamicPublicActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * The request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int REQUEST_PICK_IMAGES = 1;

    private Context context;
    private EditText contentEdit;
    private EditText labelEdit;
    private TextView textLengthView;
    private RecyclerView imageRecyclerView;
    private DynamicPublicGridRcvAdapter imageAdapter;
    private ArrayList<ImageItem> images;
    private LoadingMoreDialog2 loadingDialog;

    /**
     * 1: the publish answer; 2: the pictures are uploaded (obj holds the uploaded list); 0: network
     * error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showLoading(false);
                    ToastUtil.show(context, R.string.network_error);
                    break;
                case 1:
                    showLoading(false);
                    handlePublishResult(msg.obj.toString());
                    break;
                case 2:
                    // The uploaded list arrives as msg.obj; loading stays shown here because the
                    // publish request follows.
                    requestPublish((List<UploadFileInfo>) msg.obj);
                    break;
            }
        }
    };

    /**
     * Opens the screen with pictures already chosen; a null list is allowed and becomes empty in
     * onCreate.
     */
    public static void start(Context context, ArrayList<ImageItem> images) {
        Intent intent = new Intent(context, DynamicPublicActivity.class);
        intent.putExtra("images", images);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(true);
        setContentView(R.layout.activity_dynamic_public);
        context = this;
        // Pictures passed through start() seed the list, and without them it starts empty.
        // pickImages relies on the list size to work out the free slots.
        images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("images");
        if (images == null) {
            images = new ArrayList<>();
        }
        initViews();
    }

    private void initViews() {
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("发布动态");
        contentEdit = findViewById(R.id.edt_content);
        labelEdit = findViewById(R.id.edt_label);
        textLengthView = findViewById(R.id.tv_text_length);
        imageRecyclerView = findViewById(R.id.rcv_images);
        findViewById(R.id.tv_publish).setOnClickListener(this);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refreshes the counter after each edit, out of 1000; s.length() counts the
                // untrimmed text.
                textLengthView.setText(s.length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        imageRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        imageAdapter = new DynamicPublicGridRcvAdapter();
        // Each cell is a quarter of the screen width after 64dp of margins. On a 1080px-wide
        // screen where 64dp is 192px, a cell is (1080 - 192) / 4 = 222px.
        imageAdapter.setImageSize((DensityUtil.getDisplayWidth(this) - DensityUtil.dip2px(this, 64)) / 4);
        imageAdapter.setmData(images);
        // The add cell opens the picker, and a picture cell asks whether to remove that picture.
        imageAdapter.setAddClickListener(position -> pickImages());
        imageAdapter.setItemClickListener(position -> confirmRemoveImage(position));
        imageRecyclerView.setAdapter(imageAdapter);
    }

    /**
     * 添加图片: the picker may add as many as are still free of the 4.
     */
    private void pickImages() {
        // The picker is a shared instance, so every option is set again each time it is opened.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setMultiMode(true);
        imagePicker.setCrop(false);
        imagePicker.setShowCamera(true);
        // With one picture already chosen, the limit is 4 - 1 = 3.
        imagePicker.setSelectLimit(4 - images.size());
        startActivityForResult(new Intent(this, ImageGridActivity.class), REQUEST_PICK_IMAGES);
    }

    private void confirmRemoveImage(int position) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定移除这张图片吗？");
        builder.setPositiveButton("移除", (dialog, which) -> {
            dialog.dismiss();
            // position is the cell clicked when the dialog was built; the list changes only after
            // the user confirms.
            images.remove(position);
            imageAdapter.notifyDataSetChanged();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with the picker's item code and data is taken; a cancel or any other code
        // leaves the list as it is.
        if (requestCode == REQUEST_PICK_IMAGES && resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            ArrayList<ImageItem> picked = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            if (picked != null) {
                for (ImageItem item : picked) {
                    // Pictures the list already contains, as equals decides, are skipped, so
                    // reopening the picker cannot duplicate them.
                    if (!images.contains(item)) {
                        images.add(item);
                    }
                }
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_publish) {
            publish();
        }
    }

    private void publish() {
        // Without a token the login popup is shown and nothing is sent.
        if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
            new LoginPopupWindow(this).show(contentEdit);
            return;
        }
        String content = contentEdit.getText().toString().trim();
        // Either trimmed text or at least one picture is enough; when both are empty it stops
        // here.
        if (TextUtils.isEmpty(content) && images.isEmpty()) {
            ToastUtil.show(context, "说点什么或者添加图片吧~");
            return;
        }
        showLoading(true);
        // With no pictures the upload is skipped, and requestPublish runs directly with an empty
        // list, which leaves out the images parameter.
        if (images.isEmpty()) {
            requestPublish(new ArrayList<>());
            return;
        }
        List<UploadFileInfo> files = new ArrayList<>();
        for (ImageItem item : images) {
            // Each file is keyed by the MD5 of its local path, so the same path always maps to the
            // same key.
            files.add(new UploadFileInfo(MD5Util.getStringMD5(item.path), item.path));
        }
        HttpUtil.sendFileByMoreToQCloud(files, new UploadCallback() {
            @Override
            public void onSuccess(String imgUrl, String newFile) {
            }

            @Override
            public void onSuccess(List<UploadFileInfo> fileInfos) {
                // The uploaded list goes to the handler as message 2, so publishing continues on
                // the handler's thread; a failure becomes message 0.
                handler.sendMessage(handler.obtainMessage(2, fileInfos));
            }

            @Override
            public void onFail() {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onProgress(int progress, long currentBytes, long totalBytes) {
            }
        });
    }

    /**
     * The pictures go as a JSON array of {smallUrl, bigUrl, width, height}, the form the feed's
     * picture grid reads.
     */
    private void requestPublish(List<UploadFileInfo> uploaded) {
        try {
            List<Map<String, Object>> imageList = new ArrayList<>();
            for (UploadFileInfo info : uploaded) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, which gives width and height without loading
                // pixels. When the file cannot be read, outWidth and outHeight are -1, and
                // Math.max turns them into 0.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(info.getFilePath(), options);
                Map<String, Object> image = new LinkedHashMap<>();
                // smallUrl and bigUrl both carry the same storage path.
                image.put("smallUrl", info.getCosPath());
                image.put("bigUrl", info.getCosPath());
                image.put("width", Math.max(options.outWidth, 0));
                image.put("height", Math.max(options.outHeight, 0));
                imageList.add(image);
            }
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The text is read again here and trimmed, not passed in from publish().
            params.put("content", contentEdit.getText().toString().trim());
            if (!imageList.isEmpty()) {
                params.put("images", new Gson().toJson(imageList));
            }
            // 话题: shown as "#label#" before the text in the feed, and the key of the label page
            String label = labelEdit.getText().toString().replace("#", "").trim();
            if (!TextUtils.isEmpty(label)) {
                params.put("labels", label);
            }
            // The answer is delivered to the handler as message 1.
            HttpUtil.sendPostEncode(params.buildParams(), GlobalUtil.DYNAMIC_PUBLISH, handler, 1, getRequestTag());
        } catch (Exception e) {
            // Any failure while building the request only hides the loading dialog; no message is
            // shown.
            e.printStackTrace();
            showLoading(false);
        }
    }

    private void handlePublishResult(String result) {
        ApiParams apiParams = new ApiParams(result);
        // There are three outcomes: success, a permission error that reopens login, and anything
        // else, which shows the server message or a default text when that message is empty.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            ToastUtil.show(context, "发布成功~");
            EventBus.getDefault().post(new DynamicEvent("dynamic.public"));
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            ToastUtil.show(context, R.string.user_permission_error);
            new LoginPopupWindow(this, true).show(contentEdit);
        } else {
            ToastUtil.show(context, TextUtils.isEmpty(apiParams.getMessage()) ? "发布失败，请稍候重试~" : apiParams.getMessage());
        }
    }

    private void showLoading(boolean show) {
        // Nothing is done once the activity is finishing, so a late answer does not touch the
        // dialog of a closing screen.
        if (isFinishing()) {
            return;
        }
        // The dialog is built lazily on the first show; a hide before any show returns without
        // creating it.
        if (loadingDialog == null) {
            if (!show) {
                return;
            }
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("  发布中~  ");
            loadingDialog.setCancelable(false);
        }
        if (show) {
            // Guarded so that a second show while it is visible does nothing.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }
}
