/*
 * Shows every finished task entry in one list. start() puts a JSON array of maps into the
 * "dataList" extra, and onCreate parses it with Gson. Views are looked up and the adapter is bound
 * only when parsing produced a list, and the title shows how many entries it holds.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupTaskFinishAdapter;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public class GroupTaskAllFinishActivity extends BaseWhiteStatusActivity {

    private ListView taskListView;
    private List<Map<String, Object>> dataList;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_task_all_finish);
        parseIntentData();
        // parseIntentData leaves dataList null when the extra is missing or empty, and it has
        // already called finish() in that case, so view setup is skipped.
        if (dataList == null) {
            return;
        }
        initViews();
        bindData();
    }

    private void initViews() {
        taskListView = (ListView) findViewById(R.id.lv_task);
        titleView = (TextView) findViewById(R.id.titleTt);
    }

    private void bindData() {
        titleView.setText("全部已完成（" + dataList.size() + "）");
        GroupTaskFinishAdapter taskFinishAdapter = new GroupTaskFinishAdapter(this, dataList);
        // Show-all is turned on here; the task screen's adapter keeps its default setting.
        taskFinishAdapter.setShowAll(true);
        taskListView.setAdapter(taskFinishAdapter);
    }

    private void parseIntentData() {
        String dataListJson = getIntent().getStringExtra("dataList");
        if (TextUtils.isEmpty(dataListJson)) {
            ToastUtil.showToast("加载异常!");
            finish();
            return;
        }
        dataList = new Gson().fromJson(dataListJson, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }

    public static void start(Context context, String dataListJson) {
        // A null context makes this a silent no-op.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GroupTaskAllFinishActivity.class);
        intent.putExtra("dataList", dataListJson);
        context.startActivity(intent);
    }
}
