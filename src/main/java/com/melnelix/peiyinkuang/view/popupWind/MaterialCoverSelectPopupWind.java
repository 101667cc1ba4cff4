/*
 * Bottom sheet popup that shows a four-column grid of candidate cover image paths. The user can
 * send the selected path to the image picker library's crop screen, or pick a local image instead.
 * Both routes first configure the shared ImagePicker singleton. They then start an activity from
 * the hosting Activity with REQUEST_CODE_PREVIEW, so the result comes back to that Activity, not
 * to the popup. show dims the window behind the sheet, and the dismiss listener restores full
 * opacity.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageCropActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.ImagePickerImageLoader;
import com.melnelix.peiyinkuang.material.adapter.MaterialCoverSelectedAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MaterialCoverSelectPopupWind extends PopupWindow implements View.OnClickListener {

    /**
     * Request code used for both the crop screen and the local image grid, so the hosting
     * Activity's onActivityResult receives either result under this one code.
     */
    public static final int REQUEST_CODE_PREVIEW = 200;

    private Context context;
    private List<String> list;
    private RecyclerView rcv_cover;
    private TextView tv_cancel;
    private TextView tv_upload_from_local;
    private TextView tv_ok;
    private View contentView;
    private MaterialCoverSelectedAdapter adapter;

    public MaterialCoverSelectPopupWind(Context context, List<String> coverList) {
        super(context);

        this.context = context;
        this.list = coverList;

        init();
    }

    /**
     * Views must be found before the listeners and the adapter are attached to them. If the system
     * returns no inflater, the method stops early and the popup is left with no content.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        contentView = inflater.inflate(R.layout.popupwind_material_cover_select, null);
        initView(contentView);
        setListener();
        setAdapter();

        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // The height leaves a 44 dp strip plus the status bar above the sheet. For a 2340 px
        // screen with a 72 px status bar, where 44 dp converts to 132 px, the height is 2136 px.
        setHeight(ScreenUtils.getScreenHeight()
                - DensityUtil.dip2px(context, 44)
                - DensityUtil.getStatusBarHeight(context));
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setAnimationStyle(R.style.popupstyle_bottom);

        // The transparent background keeps only the inflated layout visible; the dimming around
        // the sheet comes from the alpha set in show.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
    }

    private void initView(View view) {
        rcv_cover = view.findViewById(R.id.rcv_cover);
        tv_upload_from_local = view.findViewById(R.id.tv_upload_from_local);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_ok = view.findViewById(R.id.tv_ok);

        GeneralUtils.setRcvDefaultAnim(rcv_cover, false);
    }

    private void setListener() {
        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_upload_from_local.setOnClickListener(this);
    }

    /**
     * Creates the adapter and the four-column grid once; on later calls it only hands the current
     * list to the existing adapter.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new MaterialCoverSelectedAdapter(context, list);
            rcv_cover.setHasFixedSize(true);
            GridLayoutManager manager = new GridLayoutManager(context, 4);
            rcv_cover.setLayoutManager(manager);
            rcv_cover.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(context, 4)).drawAll(true));
            rcv_cover.setAdapter(adapter);
        } else {
            adapter.setmData(list);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                // Reads the path at the adapter's selected position. An empty or null path means
                // nothing is chosen, so a toast is shown and the popup stays open.
                String path = adapter.getDataForPosition(adapter.getSelectedPosition());
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showToast("没有选择封面!");
                    return;
                }
                // The crop activity takes its settings and source image from the ImagePicker
                // singleton, so the singleton is loaded with this path before the intent starts.
                // The context must be an Activity for the cast below.
                initCropImagePicker(path);
                Intent intent = new Intent(context, ImageCropActivity.class);
                ((Activity) context).startActivityForResult(intent, REQUEST_CODE_PREVIEW);
                break;
            case R.id.tv_upload_from_local:
                toChoosePic();
                break;
        }
    }

    /**
     * Opens the library's image grid with single selection. The picker is configured first because
     * the grid reads the same singleton.
     */
    private void toChoosePic() {
        initImagePicker();
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setSelectLimit(1);
        Intent intent = new Intent(context, ImageGridActivity.class);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    private void initImagePicker() {
        // same picker settings as used for cropping a selected cover
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerImageLoader());
        imagePicker.setMultiMode(false);
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);
        // The focus box height is 0.5621 of the screen width, which matches the 740 by 416 output
        // ratio. For example, a 1080 px wide screen gives a 1080 by 607 box.
        int width = ScreenUtils.getScreenWidth();
        imagePicker.setFocusWidth(width);
        imagePicker.setFocusHeight((int) (width * 0.5621f));
        imagePicker.setOutPutX(740);
        imagePicker.setOutPutY(416);
    }

    /**
     * Applies the picker settings, then replaces the singleton's selected images with a single
     * item holding path, which the crop screen opens.
     */
    private void initCropImagePicker(String path) {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerImageLoader());
        imagePicker.setMultiMode(false);
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);
        int width = ScreenUtils.getScreenWidth();
        imagePicker.setFocusWidth(width);
        imagePicker.setFocusHeight((int) (width * 0.5621f));
        imagePicker.setOutPutX(740);
        imagePicker.setOutPutY(416);
        ArrayList<ImageItem> dataList = new ArrayList<>();
        ImageItem item = new ImageItem();
        item.path = path;
        dataList.add(item);
        imagePicker.setSelectedImages(dataList);
    }

    /**
     * Sets the window alpha to 0.7 before showing the sheet at the bottom of view's window; the
     * dismiss listener set in init restores it to 1.
     */
    public void show(View view) {
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

}
