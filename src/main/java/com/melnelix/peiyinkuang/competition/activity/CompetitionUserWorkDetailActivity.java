/*
 * Shows competition entries in a horizontal pager, starting from one entry and loading its
 * neighbours around it. onCreate requests the entry named in the intent as type 0. The reply comes
 * back through messageHandler with the type in arg1, builds the pager from the returned list, and
 * then requests the previous entry as type 1 and the next as type 2. Type 1 replies are inserted
 * at the front and type 2 replies appended. The adapter can call requestDub through its listener
 * to extend the list as the user pages.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionWorkDetailRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

public class CompetitionUserWorkDetailActivity extends BaseWhiteStatusActivity {

    private RecyclerView recyclerView;
    private CompetitionWorkDetailRcvAdapter adapter;
    private String competitionId;
    private String dubId;
    private String status;

    /**
     * Code 0 reports a network failure; code 1 carries the reply, with the request type read back
     * from arg1.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleDubResult(msg.obj.toString(), msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_user_work_detail);
        competitionId = getIntent().getStringExtra("competitionId");
        dubId = getIntent().getStringExtra("dubId");
        status = getIntent().getStringExtra("status");
        initViews();
        // Type 0 marks the initial load, the only one that builds the pager and asks for
        // neighbours.
        requestDub(dubId, 0);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.titleTt)).setText("查看参赛作品");
        recyclerView = findViewById(R.id.rcv);
    }

    private void requestDub(String dubId, int type) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            // An empty id leaves dubId out of the request, so only the token, time and competition
            // are sent.
            if (!TextUtils.isEmpty(dubId)) {
                params.put("dubId", dubId);
            }
            String param = params.buildParams();
            // The type travels with the request so that each reply can be told apart from its
            // neighbours' replies.
            HttpUtil.sendPostEncode(param, "https://api.example/api/app/v1/dubCompetition/selectDub", messageHandler, 1, type, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void handleDubResult(String response, int type) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> dubs = params.getList();
            if (dubs != null && !dubs.isEmpty()) {
                Map map = dubs.get(0);
                // Missing neighbour ids become empty strings, which the checks below read as no
                // neighbour.
                String prevDubId = map.get("prevDubId") == null ? "" : map.get("prevDubId").toString();
                String nextDubId = map.get("nextDubId") == null ? "" : map.get("nextDubId").toString();
                // Tags the first map with its request type; the adapter receives this same map, so
                // the tag stays on the row.
                map.put("type", type);

                switch (type) {
                    case 0:
                        // The pager is built once, with a horizontal layout and a snap helper so
                        // each swipe settles on a single entry. A later type 0 reply only replaces
                        // the data.
                        if (adapter == null) {
                            adapter = new CompetitionWorkDetailRcvAdapter(CompetitionUserWorkDetailActivity.this, dubs);
                            adapter.setStatus(status);
                            adapter.setOnRequestDubListener((neighbourId, neighbourType) -> {
                                requestDub(neighbourId, neighbourType);
                            });
                            recyclerView.setHasFixedSize(true);
                            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                            new PagerSnapHelper().attachToRecyclerView(recyclerView);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.setmData(dubs);
                        }
                        // Neighbours are requested only after the centre entry is in the adapter,
                        // so their inserts and appends have a list to land in.
                        if (!TextUtils.isEmpty(prevDubId)) {
                            requestDub(prevDubId, 1);
                        }
                        if (!TextUtils.isEmpty(nextDubId)) {
                            requestDub(nextDubId, 2);
                        }
                        break;
                    case 1:
                        if (adapter != null) {
                            // The front insert keeps earlier entries on the left whatever order
                            // the replies arrive in. With centre B, previous A and next C, [B]
                            // becomes [A,B] and then [A,B,C], or [B,C] and then [A,B,C].
                            adapter.insert(map, 0);
                        }
                        break;
                    case 2:
                        if (adapter != null) {
                            // Appending keeps later entries on the right; a neighbour reply that
                            // arrives before the adapter exists is dropped.
                            adapter.add(map);
                        }
                        break;
                }
            }

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(CompetitionUserWorkDetailActivity.this).show(recyclerView);
        } else ToastUtil.showLongToast(params.getMessage());
    }

    /**
     * A null context returns without starting anything; the three extras may be null.
     */
    public static void start(Context ctx, String competitionId, String dubId, String status) {
        if (ctx == null) {
            return;
        }
        Intent starter = new Intent(ctx, CompetitionUserWorkDetailActivity.class);
        starter.putExtra("competitionId", competitionId);
        starter.putExtra("dubId", dubId);
        starter.putExtra("status", status);
        ctx.startActivity(starter);
    }
}
