/*
 * Lets the user edit a list of up to ten competition prizes and hand it back to the screen that
 * opened it. The list arrives as a parcelable extra and is shown by the adapter. The add button
 * grows the list. Tapping a row's image opens a single-image, cropped picker, and its result is
 * written back into that row through clickedPosition. On confirm, every row is checked for a name,
 * a description and an image. The list is then posted on the default EventBus as an
 * AddAwardInfoEvent and the screen closes, rather than returning an activity result.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.ImagePickerImageLoader;
import com.melnelix.peiyinkuang.base.event.AddAwardInfoEvent;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionAwardRcvAdapter;
import com.melnelix.peiyinkuang.competition.modle.AwardInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DubCompetitionAwardActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView addButton;
    private View emptyView;
    /**
     * Rows being edited. This is null only when the launching intent is missing, and initViews
     * treats that case as empty.
     */
    private ArrayList<AwardInfo> awardList;
    private CompetitionAwardRcvAdapter adapter;
    /**
     * Row whose image was tapped. It is remembered across the picker launch so onActivityResult
     * knows which row receives the chosen path.
     */
    private int clickedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_competition_award);
        // Must run before initViews and setupRecyclerView, because both read awardList.
        readIntentData();
        initViews();
        bindListeners();
        setupRecyclerView();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.rcv);
        addButton = findViewById(R.id.tv_add);
        emptyView = findViewById(R.id.ll_no_data);

        ((TextView) findViewById(R.id.titleTt)).setText("大赛奖品");
        RelativeLayout submitButton = findViewById(R.id.rl_btn);
        TextView save = new TextView(this);
        save.setText("确定");
        save.setTextSize(16);
        save.setTextColor(GeneralUtils.getColors(R.color.black));
        submitButton.addView(save);
        submitButton.setOnClickListener(this);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Shows the empty view instead of the list when there are no prizes yet.
        if (awardList == null || awardList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        addButton.setOnClickListener(this);
    }

    /**
     * ImagePicker is a shared singleton, so its settings are reapplied before each launch. They
     * are: single selection with the camera offered, a rectangular 800x800 px crop frame and a
     * 1000x1000 px output.
     */
    private void configureImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerImageLoader());
        imagePicker.setMultiMode(false);
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(false);
        imagePicker.setSelectLimit(1);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth(800);
        imagePicker.setFocusHeight(800);
        imagePicker.setOutPutX(1000);
        imagePicker.setOutPutY(1000);
    }

    private void setupRecyclerView() {
        adapter = new CompetitionAwardRcvAdapter(this, awardList);
        adapter.setListener(new OnIntClickListener() {
            @Override
            public void onClick(int position) {
                clickedPosition = position;
                configureImagePicker();
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setSelectLimit(1);
                Intent intent = new Intent(DubCompetitionAwardActivity.this, ImageGridActivity.class);
                // Request code 7 is matched again in onActivityResult.
                startActivityForResult(intent, 7);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this, 8), true));
        recyclerView.setAdapter(adapter);
    }

    /**
     * With no rows, this posts null rather than an empty list. Otherwise rows are checked in
     * order, and within a row the name, then the description, then the image. The first gap shows
     * a toast, scrolls to that row and returns without posting or closing. For example, if row 0
     * is complete and row 1 lacks a description, the list scrolls to position 1 and the screen
     * stays open.
     */
    private void submit() {
        List<AwardInfo> awardList = adapter.getData();
        if (awardList.isEmpty()) {
            EventBus.getDefault().post(new AddAwardInfoEvent(null));
        } else {
            AwardInfo awardInfo;
            for (int i = 0; i < awardList.size(); i++) {
                awardInfo = awardList.get(i);
                if (TextUtils.isEmpty(awardInfo.getAwardName())) {
                    ToastUtil.showToast("请填写奖项名称!");
                    recyclerView.scrollToPosition(i);
                    return;
                } else if (TextUtils.isEmpty(awardInfo.getAwardDesc())) {
                    ToastUtil.showToast("请填写奖品描述!");
                    recyclerView.scrollToPosition(i);
                    return;
                } else if (TextUtils.isEmpty(awardInfo.getAwardImage())) {
                    ToastUtil.showToast("请添加奖品图片!");
                    recyclerView.scrollToPosition(i);
                    return;
                }
            }

            EventBus.getDefault().post(new AddAwardInfoEvent(awardList));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code RESULT_CODE_ITEMS with data is handled. A cancelled pick leaves the row unchanged.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            if (requestCode == 7) {
                // The picker returns its selection as a serialized list. Only the first item is
                // used, which matches the select limit of 1.
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images != null && !images.isEmpty()) {
                    adapter.setCoverPath(clickedPosition, images.get(0).path);
                }

            }
        }
    }

    private void readIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // A missing extra yields an empty list, so the adapter has a list to add rows to.
        awardList = intent.hasExtra("data") ? intent.getParcelableArrayListExtra("data") : new ArrayList<AwardInfo>();
    }

    public static void start(Context context, ArrayList<AwardInfo> awardData) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DubCompetitionAwardActivity.class);
        intent.putParcelableArrayListExtra("data", awardData);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn:
                submit();
                break;
            case R.id.tv_add:
                // The current size is both the cap check and the index the new row takes. At 9
                // rows, the tenth is added at index 9 and scrolled to. At 10 rows, the toast shows
                // and nothing is added.
                int nextIndex = adapter.getData().size();
                if (nextIndex > 9) {
                    ToastUtil.showToast("大赛奖品数量已到上限10！");
                } else {
                    // Adding a row always leaves the list non-empty, so the empty view is swapped
                    // for the list.
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.add(new AwardInfo());
                    recyclerView.scrollToPosition(nextIndex);
                }
                break;
        }
    }
}
