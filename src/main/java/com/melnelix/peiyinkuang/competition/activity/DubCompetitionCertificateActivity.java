/*
 * Edits how many electronic certificates a competition awards, from 0 to 10. The value is posted
 * on the default EventBus as an AddCertificateInfoEvent when saved. The count is held in two
 * places: the text box, which the user can type into or change with the plus and minus buttons,
 * and the int field count. Every text change passes through one watcher that clamps the number and
 * updates count. The buttons only write text and rely on that watcher to resync the field. The
 * starting value comes in as the medalCount string extra.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.AddCertificateInfoEvent;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.ElectronicCertificateView;

import org.greenrobot.eventbus.EventBus;

public class DubCompetitionCertificateActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private EditText countInput;
    private ElectronicCertificateView certificateView;
    private View subtractButton;
    private View addButton;

    /**
     * Last accepted text of the count. It is seeded from the intent extra and rewritten by the
     * watcher.
     */
    private String medalCount;

    /**
     * Numeric mirror of the text box that the plus and minus buttons step from. It stays 0 when no
     * value was passed in.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_competition_certificate);
        readIntentData();
        initViews();
        bindListeners();
    }

    private void initViews() {
        countInput = findViewById(R.id.edt_certificate_count);
        certificateView = findViewById(R.id.ecf_certificate);
        subtractButton = findViewById(R.id.iv_count_subtract);
        addButton = findViewById(R.id.iv_count_add);

        ((TextView) findViewById(R.id.titleTt)).setText("大赛奖状");
        RelativeLayout submitButton = findViewById(R.id.rl_btn);
        TextView save = new TextView(this);
        save.setText("保存");
        save.setTextSize(16);
        save.setTextColor(GeneralUtils.getColors(R.color.black));
        submitButton.addView(save);
        submitButton.setOnClickListener(this);

        // Restores the passed-in count into both the box and the int mirror, so the buttons start
        // from it.
        if (!TextUtils.isEmpty(medalCount)) {
            countInput.setText(medalCount);
            count = Integer.parseInt(medalCount.trim());
        }

        // Places the cursor after the restored digits.
        GeneralUtils.setSelectionToEnd(countInput);

        // The certificate view's height is set to the screen width less 38dp.
        int certificateWidth = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 38f);
        LayoutUtils.setLayoutHeight(certificateView, certificateWidth);
    }

    private void bindListeners() {
        subtractButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied box is ignored, leaving count at its previous value. save treats
                // empty text as 0.
                if (s.length() == 0) {
                    return;
                }
                String inputCount = s.toString();
                int num = Integer.parseInt(inputCount);
                if (num < 0) {
                    medalCount = "0";
                    countInput.setText(medalCount);
                } else if (num > 10) {
                    medalCount = "10";
                    ToastUtil.showToast("最大只能设置10个电子奖状!");
                    countInput.setText(medalCount);
                } else {
                    medalCount = inputCount;
                }

                DubCompetitionCertificateActivity.this.count = Integer.parseInt(medalCount);
                // setText moves the cursor to the start, so it is put back at the end.
                GeneralUtils.setSelectionToEnd(countInput);
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn:
                save();
                break;
            case R.id.iv_count_add:
                // The text set below goes through the watcher, which also sets count from it.
                if (count == 10) {
                    ToastUtil.showToast("最大只能设置10个电子奖状!");
                } else {
                    count++;
                    countInput.setText(String.valueOf(count));
                    GeneralUtils.setSelectionToEnd(countInput);
                }
                break;
            case R.id.iv_count_subtract:
                if (count >= 0) {
                    count--;
                    countInput.setText(String.valueOf(count));
                    GeneralUtils.setSelectionToEnd(countInput);
                }
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            // Hiding the keyboard needs a window token, which comes from the focused view.
            if (getCurrentFocus() == null) {
                //焦点不在输入框中
                return;
            } else {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void save() {
        hideKeyboard();

        String countText = countInput.getText().toString().trim();
        // Reads the box rather than count, so an empty box saves as 0 and surrounding spaces are
        // dropped before parsing.
        int medalCount = countText.isEmpty() ? 0 : Integer.parseInt(countText);

        EventBus.getDefault().post(new AddCertificateInfoEvent(String.valueOf(medalCount)));
        finish();
    }

    private void readIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        medalCount = getIntent().getStringExtra("medalCount");
    }

    public static void start(Context context, String medalCount) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DubCompetitionCertificateActivity.class);
        intent.putExtra("medalCount", medalCount);
        context.startActivity(intent);
    }
}
