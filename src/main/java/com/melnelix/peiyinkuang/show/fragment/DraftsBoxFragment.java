/*
 * Lists the local drafts box and lets the user change the partner user chosen for one rule of a
 * draft. On each resume, loadDrafts scans the drafts directory and pairs each subdirectory with
 * its database record through DraftsBoxDao. refreshList then rebuilds the adapter and shows either
 * the list or an empty state. Tapping a rule stores the item and rule positions in fields and
 * opens FansSelectActivity. onActivityResult uses those positions to rewrite the draft's
 * combine_info JSON, both in memory and in the database.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.db.DraftsBoxDao;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.adapter.DraftsBoxAdapter;
import com.melnelix.peiyinkuang.show.model.DraftsBoxCombineEntity;
import com.melnelix.peiyinkuang.show.model.DraftsBoxEntity;
import com.melnelix.peiyinkuang.show.model.FansOrFollowEntity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 草稿箱页面
 */
public class DraftsBoxFragment extends Fragment {

    /**
     * Inflated once per onCreateView. refreshList looks up fl_parent through it to add or remove
     * the loading view.
     */
    private View rootView;
    private PageLoadingView loadingView;
    private RecyclerView recyclerView;
    /**
     * Rebuilt from scratch by every loadDrafts call and handed straight to a new adapter.
     * onActivityResult indexes into it with itemPosition.
     */
    private ArrayList<DraftsBoxEntity> drafts;
    private DraftsBoxAdapter adapter;

    /**
     * Set in onRuleClick before FansSelectActivity starts, and read back in onActivityResult. They
     * must still point at the same draft and rule when the result arrives.
     */
    private int rulePosition, itemPosition;

    public DraftsBoxFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root gets no layout params from the
        // container.
        rootView = View.inflate(getActivity(), R.layout.fragment_drafts_box, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        // The loading view goes into fl_parent at once and spins until refreshList either removes
        // it or switches it to the empty state.
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();
        FrameLayout parent = (FrameLayout) rootView.findViewById(R.id.fl_parent);
        parent.addView(loadingView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv);
    }

    /**
     * 加载草稿箱数据
     */
    private void loadDrafts() {
        // Starts from a new empty list, so drafts that vanished from disk or the database
        // disappear on the next resume.
        drafts = new ArrayList<>();
        final File draftsDir = new File(GlobalUtil.DRAFTS_BOX_PATH);
        // With no drafts directory on disk, every stored draft record is cleared, and the list
        // stays empty.
        if (!draftsDir.exists()) {
            DraftsBoxDao.getInstance(getActivity().getApplicationContext()).clearDrafts();
        } else {
            // listFiles is called only for its per-entry callback, which fills drafts. The array
            // it returns is not used.
            draftsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // A directory name containing an underscore marks dub type 1, keyed by the
                    // text before the first underscore. For example, "123_x" gives video id "123"
                    // and type 1, while "123" gives video id "123" and type 0.
                    String[] split = name.split("_");
                    File dubFile = new File(dir, name); // 草稿对应的目录
                    String videoId = name;
                    boolean hasRecord = false;
                    int dubType = 0;
                    if (split.length > 1) {
                        videoId = split[0];
                        dubType = 1;
                        hasRecord =  DraftsBoxDao.getInstance(getActivity().getApplicationContext()).hasDraft(videoId, 1);
                    } else {
                        hasRecord = DraftsBoxDao.getInstance(getActivity().getApplicationContext()).hasDraft(videoId, 0);
                    }
                    // list() returns null when the entry is not a readable directory, so plain
                    // files are skipped here.
                    String[] files = dubFile.list();
                    if (files == null) {
                        return false;
                    }
                    int length = files.length;
                    // An entry is added only if it has a database record and its directory holds
                    // at least one file. A record with an empty directory, or a directory with no
                    // record, is left out.
                    if (hasRecord && length > 0) {
                        // 这时文件是匹配的
                        long createTime = dubFile.lastModified();
                        DraftsBoxEntity draftsBoxEntity = DraftsBoxDao.getInstance(getActivity().getApplicationContext()).queryDraft(videoId, dubType);
                        // The directory's last-modified time replaces the stored create time, so
                        // the list shows when the draft's files last changed.
                        draftsBoxEntity.setCreate_time(createTime);
                        drafts.add(draftsBoxEntity);
                        return true;
                    }
                    return dir.isDirectory();
                }
            });
        }
    }

    private void refreshList() {
        // Runs before the empty check, so the host tab count is updated even when there are no
        // drafts.
        updateActivityCount();
        if (drafts == null || drafts.size() == 0) {
            if (loadingView != null) {
                // The loading view was removed from fl_parent on an earlier non-empty refresh. It
                // has to be re-attached before it can show the empty message.
                if (loadingView.getParent() == null) {
                    FrameLayout parent = (FrameLayout) rootView.findViewById(R.id.fl_parent);
                    parent.addView(loadingView);
                }
                loadingView.showNoContentView(true, -1, "草稿箱为空~");
            }
        } else {
            if (loadingView != null) {
                loadingView.stopLoading();
                FrameLayout parent = (FrameLayout) rootView.findViewById(R.id.fl_parent);
                parent.removeView(loadingView);
            }
        }
        // A new adapter is built on every refresh instead of updating the old one. The rule
        // listener is attached to each new instance.
        adapter = new DraftsBoxAdapter(getActivity(), drafts);
        adapter.setRuleClickListener(new DraftsBoxAdapter.OnRuleClickListener() {
            @Override
            public void onRuleClick(int itemPos, int rulePos) {
                itemPosition = itemPos;
                rulePosition = rulePos;
                Intent intent = new Intent(getActivity(), FansSelectActivity.class);
                intent.putExtra("title", "更换合配用户");
                // Request code 100 is the one onActivityResult checks before applying the chosen
                // user.
                startActivityForResult(intent, 100);
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }


    /**
     * 权限回调
     *
     * @param requestCode  requestCode 检验请求码是不是一致
     * @param permissions  将请求授权的权限名存入数组
     * @param grantResults 授权结果存入整形数组，成功返回0，失败-1
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 333:
                // Only request code 333 gets special handling. A granted permission shows a toast,
                // and a denial offers a jump to the app settings.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show(getActivity(), "授权成功~");
                } else {
                    // 如果权限被拒绝，弹出对话框提示用户
                    showPermissionDialog(getResources().getString(R.string.recording_without_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDialog(String message) {
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        DoubleChoiceDialog dialog = new DoubleChoiceDialog.Builder(getActivity())
                .setIsCancelable(false)
                .setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.jumpToSetting(getActivity());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading and refreshing on every resume reloads from the database. Any change that
        // onActivityResult wrote just before this resume is therefore picked up.
        loadDrafts();
        refreshList();
    }


    /**
     * 更新Activity中草稿箱Tab页的记录数
     */
    private void updateActivityCount() {
        if (drafts == null)
            return;
        // The cast requires the host to be MyDubListActivity; any other host throws
        // ClassCastException.
        MyDubListActivity activity = (MyDubListActivity) getActivity();
        if (activity != null) {
            // Passes the current draft count for the tab at index 2.
            activity.setTabCount(2, drafts.size());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            String userinfo = data.getStringExtra("userInfo");
            if (!TextUtils.isEmpty(userinfo)) {
                // 替换选中user
                FansOrFollowEntity entity = new Gson().fromJson(userinfo, FansOrFollowEntity.class);
                // The draft's combine_info is JSON whose ruleInfo list holds one map per rule.
                // rulePosition selects the map to change.
                String combine_info = drafts.get(itemPosition).getCombine_info();
                DraftsBoxCombineEntity combineEntity = new Gson().fromJson(combine_info, DraftsBoxCombineEntity.class);
                List<Map<String, String>> ruleInfo = combineEntity.getRuleInfo();
                Map<String, String> ruleMap = ruleInfo.get(rulePosition);
                // A missing userId counts as an empty string, so any chosen user then counts as a
                // change.
                String userId = ruleMap.get("userId") == null ? "" : ruleMap.get("userId").toString();
                if (!userId.equals(entity.getUserId())) {
                    ruleMap.put("userId", entity.getUserId());
                } else {
                    // Picking the user already assigned ends here, without touching the adapter or
                    // the database.
                    ToastUtil.show(getActivity(), "指定的合配用户并未改变~");
                    return;
                }
                ruleMap.put("headPicture", entity.getHeadPicture());
                ruleMap.put("userName", entity.getUserName());
                // The same map object is removed and inserted back at its index, so the list order
                // and length stay the same.
                ruleInfo.remove(rulePosition);
                ruleInfo.add(rulePosition, ruleMap);
                combineEntity.setRuleInfo(ruleInfo);
                String toJson = new Gson().toJson(combineEntity);
                LogUtil.i("toJson:" + toJson);
                // The in-memory entity is updated before notifyItemChanged, so the rebound row
                // shows the new user.
                drafts.get(itemPosition).setCombine_info(toJson);
                adapter.notifyItemChanged(itemPosition);
                ContentValues contentValues = new ContentValues();
                contentValues.put("combine_info", toJson);
                // The where clause is built from the draft's video id and dub type, matching the
                // two keys hasDraft and queryDraft use. The write persists the change for the
                // reload in onResume.
                DraftsBoxDao.getInstance(MyApplication.getAppContext()).updateDraft(contentValues, "video_id= " + drafts.get(itemPosition).getVideo_id() + " and dub_type= " + drafts.get(itemPosition).getDub_type(), null);
                ToastUtil.show(getActivity(), "合配用户成功更换");
            }
        }

    }

}
