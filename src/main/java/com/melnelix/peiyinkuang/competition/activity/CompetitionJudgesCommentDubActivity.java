/*
 * Lets a competition judge step through entries one at a time, pick a score for each and save it.
 * onCreate requests the first entry through loadDub. The handler passes list replies to
 * handleDubList, which builds a horizontal, one-page-at-a-time list, and score replies to
 * handleCommentResult. A picked score is held on the item's map by applyScore until the next
 * button confirms and submitScore sends it. Each reply carries a nextDubId that goes out with the
 * following submit, and the entry the server returns is appended and scrolled to. The submitting
 * flag stops a second submit until a reply or error clears it.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.CompetitionJudgeEvent;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionJudgesCommentDubAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CustomTagView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.CompetitionExtendTimeSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 评委在评论作品界面
 */
public class CompetitionJudgesCommentDubActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TextView nextButton;

    private PageLoadingView loadingView;
    private FrameLayout parentLayout;//父容器布局

    private String competitionId;

    /**
     * Set true by submitScore and cleared by handleCommentResult, by message 0, by the empty-id
     * return and by a thrown exception; onClick ignores the button while it is true.
     */
    private boolean submitting;//控制是否正在提交

    /**
     * Read from the first item of every list or score reply and sent as nextDubId by submitScore;
     * it becomes null when a score reply has no items, and the isEmpty check then leaves it out of
     * the request.
     */
    private String nextDubId;//下一个待打分的配音ID

    private CompetitionJudgesCommentDubAdapter adapter;

    /**
     * Returned by the layout manager's canScrollHorizontally, so user swipes never move the list.
     * The smooth scroller also checks that method, so this must be true for the scroll after a
     * saved score to move at all.
     */
    private boolean scrollEnabled;//控制是否可以滚动到下一页

    /**
     * Set once no later entry exists; the next button then just closes the screen.
     */
    private boolean finished;//控制是否已经全部打分完成

    private CustomTagView tagView;//点评按钮引导

    /**
     * what -1 hands arg1 to NetRequestFailManager with the loading view, 0 is a network error, 1
     * is a list reply and 2 is a score reply whose arg1 is the adapter position that was scored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    // Without this reset the next button would stay blocked after a failed submit.
                    submitting = false;
                    break;
                case 1:
                    handleDubList(msg.obj.toString());
                    break;
                case 2:
                    handleCommentResult(msg.obj.toString(), msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_judges_comment_work);
        competitionId = getIntent().getStringExtra("competitionId");
        initViews();
        bindListeners();

        // An empty id keeps dubId out of the request, so the server picks the first entry.
        loadDub("");
    }

    private void initViews() {
        TextView titleTt = (TextView) findViewById(R.id.titleTt);
        titleTt.setText("点评参赛作品");

        recyclerView = findViewById(R.id.rcv);
        nextButton = findViewById(R.id.tv_next_work);
        parentLayout = findViewById(R.id.fl_parent);
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);

        //设置button大小为屏宽的2/3
        int buttonWidth = ScreenUtils.getScreenWidth() * 2 / 3;
        // Integer maths multiplies before dividing, e.g. a 1080 px screen gives 1080 * 2 / 3 =
        // 720.
        LayoutUtils.setLayoutWidth(nextButton, buttonWidth);
    }

    private void bindListeners() {
        nextButton.setOnClickListener(this);
    }

    private void showGuideTip() {//显示点评按钮引导,对首次进入时候
        FrameLayout parentLayout = findViewById(R.id.fl_parent);
        // The flag defaults to true and is stored false straight after scheduling, so the guide is
        // shown on the first successful load only.
        if (SPUtils.getInstance().getBoolean("isFirstScore", true)) {
            handler.postDelayed(() -> showTagView(parentLayout), 500);
            SPUtils.getInstance().put("isFirstScore", false);
        }
    }

    private void showTagView(FrameLayout parentLayout) {
        tagView = new CustomTagView(this, parentLayout, nextButton, "点击此按钮保存评分并跳到下一个可评分作品!");
        tagView.setColors(R.drawable.bg_radius5_black_3c4054, R.color.black_3c4054);//颜色
        tagView.setPermanent(true).setMarginRight(50.0f).setMarginLeft(10.0f).setMarginTop(5).setLayoutGravity(Gravity.RIGHT);
        tagView.init();
    }


    private void loadDub(String nextId) {
        try {
            ApiParams apiParameters = new ApiParams();
            apiParameters.put("token", SettingUtil.getUserToken());
            apiParameters.put("currentTime", GlobalUtil.getCurrentTime());
            apiParameters.put("competitionId", competitionId);
            // Only a non-empty id is sent; otherwise the request omits dubId.
            if (!TextUtils.isEmpty(nextId)) {
                apiParameters.put("dubId", nextId);
            }

            HttpUtil.sendPostEncode(apiParameters.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/selectDub", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the spinner so a request that never left does not leave the screen loading
            // for ever.
            hideLoading();
        }
    }

    private void submitScore(String dubId, int handlePosition, String score) {//提交分数
        submitting = true;
        try {
            ApiParams apiParameters = new ApiParams();
            // The flag is cleared on this early return so the button is not left locked.
            if (TextUtils.isEmpty(dubId)) {//当前没有作品,不提交
                submitting = false;
                return;
            }
            apiParameters.put("dubId", dubId);
            apiParameters.put("token", SettingUtil.getUserToken());
            apiParameters.put("currentTime", GlobalUtil.getCurrentTime());
            apiParameters.put("competitionId", competitionId);
            apiParameters.put("score", score);
            if (!TextUtils.isEmpty(nextDubId)) {
                apiParameters.put("nextDubId", nextDubId);
            }

            // handlePosition comes back as msg.arg1, which is how handleCommentResult knows which
            // item was scored.
            HttpUtil.sendPostEncode(apiParameters.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/commentDub", handler, 2, handlePosition, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            submitting = false;
        }
    }

    private void showScoreDialog(int adapterPosition) {
        CompetitionExtendTimeSelectPopupWind popupWind = new CompetitionExtendTimeSelectPopupWind(this, "请为作品评分（最多100分）", 50, 60, 101);
        // The picked score goes to applyScore with the position that was tapped; nothing is sent
        // until the next button is confirmed.
        popupWind.setClickListener(score -> applyScore(adapterPosition, score));

        popupWind.show(recyclerView);
    }

    private void applyScore(int adapterPosition, String score) {
        List<Map<String, Object>> data = adapter.getData();
        // Positions outside the current data are ignored.
        if (data != null && adapterPosition >= 0 && adapterPosition < data.size()) {
            Map<String, Object> map = data.get(adapterPosition);
            map.put("isCanSubmit", true);
            map.put("tempScore", score);

            //刷新显示
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(adapterPosition);
            if (viewHolder instanceof CompetitionJudgesCommentDubAdapter.ViewHolder) {
                ((CompetitionJudgesCommentDubAdapter.ViewHolder) viewHolder).scoreText.setText(score + "分");
            }
        }
    }

    /**
     * The first reply builds the list and its paging; later replies replace the data. Only the
     * first item's nextDubId is kept.
     */
    private synchronized void handleDubList(String s) {
        ApiParams resp = new ApiParams(s);
        if (ApiParams.SUCCESS_STATUS.equals(resp.getStatus())) {
            List<Map<String, Object>> dubList = resp.getData();
            if (dubList != null && !dubList.isEmpty()) {
                Map<String, Object> dub = dubList.get(0);
                nextDubId = dub.get("nextDubId") == null ? "" : dub.get("nextDubId").toString();//下一个待打分的ID
                if (adapter == null) {
                    adapter = new CompetitionJudgesCommentDubAdapter(this, dubList);
                    adapter.setOnScoreClickListener(position -> showScoreDialog(position));
                    recyclerView.setHasFixedSize(true);
                    // Overrides canScrollHorizontally so that scrollEnabled decides whether the
                    // list can move.
                    recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
                        @Override
                        public boolean canScrollHorizontally() {
                            return scrollEnabled;
                        }
                    });
                    // Snaps each scroll to one whole item, so one entry fills the page.
                    PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
                    pagerSnapHelper.attachToRecyclerView(recyclerView);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(dubList);
                }
                hideLoading();
                showGuideTip();//显示点评按钮引导
            } else {
                // loadingView is null once hideLoading has run, so the empty notice appears only
                // while the first load is still showing.
                if (loadingView != null) {
                    loadingView.showNoContentView(true, -1, " 暂无待点评作品");
                }
            }
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(resp.getStatus())) {
                new LoginPopupWindow(this).show(recyclerView);
            } else {
                ToastUtil.showLongToast(resp.getMessage());
            }
        }
    }

    /**
     * Turns a saved score into the item's shown score, appends the next entry the server returns
     * and moves to it, or marks the round finished when nothing follows.
     */
    private void handleCommentResult(String s, int position) {//提交评分结果
        // Cleared before the status check so both success and failure unlock the button.
        submitting = false;

        ApiParams resp = new ApiParams(s);
        if (ApiParams.SUCCESS_STATUS.equals(resp.getStatus())) {
            EventBus.getDefault().post(new CompetitionJudgeEvent(0, competitionId));

            List<Map<String, Object>> data = adapter.getData();
            // A position that is no longer in the data stops all further handling, including
            // nextDubId and scrolling.
            if (data == null || position < 0 || position >= data.size()) {
                return;
            }
            Map<String, Object> submitDub = data.get(position);//刚刚打分的作品
            boolean isCanSubmit = submitDub.get("isCanSubmit") != null && (boolean) submitDub.get("isCanSubmit");//是否可以提交
            String tempScore = submitDub.get("tempScore") == null ? "" : submitDub.get("tempScore").toString();
            // Moves the pending tempScore into JuryScore and clears isCanSubmit, so onClick then
            // reports the item as already scored.
            if (isCanSubmit) {//没有打分的数据就不要处理
                submitDub.put("isCanSubmit", false);
                submitDub.put("JuryScore", tempScore);//提交打分成功,本地赋值,方便刷新

                adapter.notifyItemChanged(position);//刷新界面
            }

            List<Map<String, Object>> dubList = resp.getData();
            // An empty reply clears nextDubId, so the next submit omits it.
            if (dubList == null || dubList.isEmpty() || adapter == null) {
                nextDubId = null;
            } else {//添加到集合中
                Map<String, Object> dub = dubList.get(0);
                nextDubId = dub.get("nextDubId") != null ? dub.get("nextDubId").toString() : "";//下一个待打分的ID
                adapter.addAll(dubList);//更新下一个待打分作品
            }

            // With 3 items and position 2, 3 - 1 = 2 <= 2 marks the round finished; if the reply
            // appended a fourth, 3 > 2 and the list scrolls to position 3.
            if (adapter == null || adapter.getData().size() - 1 <= position) {
                ToastUtil.showLongToast("评分已保存但没有下一个可评参赛作品了!");

                //没有下一个可评分作品了
                finished = true;
                nextButton.setText("点评完成，直接返回");
            } else {
                scrollEnabled = true;
                //滚动到下一个,延迟后恢复禁止滑动
                recyclerView.smoothScrollToPosition(position + 1);
                // After 800 ms resetScrollEnabled locks the list again, giving the smooth scroll
                // time to finish.
                handler.postDelayed(this::resetScrollEnabled, 800);
            }
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(resp.getStatus())) {
                new LoginPopupWindow(this).show(recyclerView);
            } else {
                ToastUtil.showLongToast(resp.getMessage());
            }
        }
    }

    private void resetScrollEnabled() {
        scrollEnabled = false;
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    public static void start(Context context, String competitionId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CompetitionJudgesCommentDubActivity.class);
        intent.putExtra("competitionId", competitionId);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        if (tagView != null) {
            tagView.removeViewByAnim(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next_work) {//保存评分并进入下一个
            if (tagView != null) {
                tagView.removeViewByAnim(true);
            }
            if (finished) {//如果已经全部打分完成
                finish();
            } else if (!submitting) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    // With paging one item fills the view, so the last visible position is the
                    // entry on screen.
                    int currentIndex = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    List<Map<String, Object>> data = adapter.getData();
                    if (data != null && currentIndex >= 0 && currentIndex < data.size()) {
                        Map<String, Object> map = data.get(currentIndex);
                        boolean isCanSubmit = map.get("isCanSubmit") != null && (boolean) map.get("isCanSubmit");
                        String tempScore = map.get("tempScore") == null ? "5" : map.get("tempScore").toString();//临时评分
                        String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();//当前作品Id
                        if (isCanSubmit) {
                            // currentIndex and dubId are captured now, so the item confirmed here
                            // is the one submitted even if the list moves before the tap.
                            GeneralUtils.showToastDialog(this, "", "将保存对当前作品的评分并进入下一个作品?", "再考虑一下", "确定",
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        submitScore(dubId, currentIndex, tempScore);
                                    }
                            );
                        } else {
                            // Tells the judge apart from someone who has not picked a score and
                            // someone whose score was already saved.
                            String score = map.get("JuryScore") == null ? "" : map.get("JuryScore").toString();//已经打分的分数
                            if (TextUtils.isEmpty(score)) {
                                ToastUtil.showToastCenter("请先进行打分!");
                            } else {
                                ToastUtil.showToastCenter("当前作品已评分!");
                            }
                        }
                    }
                }
            }
        }
    }
}
