/*
 * Builds the "downloaded courses" tab: each subfolder of the download path that holds at least one
 * mp4 becomes a DirInfo row, sorted by name and shown in a RecyclerView, and a bar shows the
 * download folder's size and device storage use. The host must be MyCourseActivity, since the code
 * casts getActivity() to it to update tab 1's count and to leave edit mode after a delete. The
 * list and storage text are rebuilt from disk on every resume, on a FINISH download event and
 * after a confirmed delete. Edit mode, switched by the activity through setEditMode, reveals the
 * select-all and delete bar.
 */
package com.melnelix.peiyinkuang.personalCenter.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.event.CourseDownLoadEvent;
import com.melnelix.peiyinkuang.base.lifecycle.CourseDownLifecycleObserver;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyDownloadCourseAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.DirInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyDownloadCourseFragment extends Fragment implements View.OnClickListener{
    private View rootView;

    private LinearLayout noDataLayout;
    private TextView tvNoDataClick;
    private TextView tvNoDataTitle;
    private TextView tvNoDataDesc;

    private RecyclerView recyclerView;

    /**
     * Holds the result of the latest scan only; loadDownloadedCourses clears and refills it, and
     * the adapter is built on this same list.
     */
    private ArrayList<DirInfo> dirInfos;
    /**
     * Replaced by a new adapter on every scan, and null until the first scan, so setEditMode and
     * the select or delete clicks need loadDownloadedCourses to have run.
     */
    private MyDownloadCourseAdapter adapter;

    private LinearLayout bottomButtonLayout;
    private TextView tvAll;
    private TextView tvDelete;

    /**
     * Keeps the most recent confirmation dialog; each showChoiceDialog call overwrites it.
     */
    private DoubleChoiceDialog dialog;

    private ProgressBar progressBar;
    private TextView tvRam;

    public MyDownloadCourseFragment() {
        this.dirInfos = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The observer is given this fragment and follows its lifecycle from here on, before the
        // superclass handles creation.
        getLifecycle().addObserver(new CourseDownLifecycleObserver(this));
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_download_course, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be looked up before the scan, because loadDownloadedCourses writes to
        // noDataLayout and recyclerView and creates the adapter that the click handlers use.
        initViews();
        loadDownloadedCourses();
        bindClickListeners();
        updateStorageInfo();
    }

    private void initViews() {
        //无数据
        noDataLayout = rootView.findViewById(R.id.ll_no_data);
        noDataLayout.setVisibility(View.GONE);
        tvNoDataClick = rootView.findViewById(R.id.tv_no_data_click);
        tvNoDataTitle = rootView.findViewById(R.id.tv_no_data_title);
        tvNoDataDesc = rootView.findViewById(R.id.tv_no_data_desc);

        //内存占用
        progressBar = rootView.findViewById(R.id.pb_ram);
        tvRam = rootView.findViewById(R.id.tv_ram);

        //底部按钮
        bottomButtonLayout = rootView.findViewById(R.id.ll_bottom_button);
        bottomButtonLayout.setVisibility(View.GONE);
        tvAll = rootView.findViewById(R.id.tv_all);
        tvDelete = rootView.findViewById(R.id.tv_delete);

        //课程列表
        recyclerView = rootView.findViewById(R.id.rcv);

        //无数据文字区分
        if("vip".equals(SettingUtil.getUserInfo(getActivity().getApplicationContext()).getIdentity())){//你已经是会员了
            // Members only get the title; the call-to-action stays hidden, so the no-data click
            // can only be reached by non-members.
            tvNoDataTitle.setText("您还未下载课程哦~");
            tvNoDataClick.setVisibility(View.GONE);
        }else{//你还不是会员
            tvNoDataTitle.setText("您还没有课程哦~");
            tvNoDataDesc.setText("本月超值活动！特惠购买任学套餐任学所有！");
            tvNoDataDesc.setVisibility(View.VISIBLE);
            tvNoDataClick.setVisibility(View.VISIBLE);
            tvNoDataClick.setText("活动详情");
        }

        //解决：刷新重新加载显示问题
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        //解决：item与item之间无间隔
        recyclerView.addItemDecoration(
                new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 8), true, false));

    }

    /**
     * Rescans the download folder from scratch, creating it if absent, and pushes the count to
     * MyCourseActivity, so it may only run after initViews and while attached to that activity.
     */
    public void loadDownloadedCourses() {
        dirInfos.clear();

        String myDir = GlobalUtil.MY_DOWNLOAD_PATH;
        File f = new File(myDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        File[] files = f.listFiles();
        // listFiles returns null if the path is not a directory or cannot be read; it is then
        // treated as an empty folder so the tab count, empty-state view and adapter still update.
        if(files == null){
            files = new File[0];
        }
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                // Plain files directly in the download folder are ignored; only subfolders count
                // as courses.
                if (files[i].isDirectory()) {
                    String name = files[i].getName();
                    String path = files[i].getAbsolutePath();


                    //数一下文件夹下mp4数量，并将文件夹所有mp4和的大小，作为该课程占用的内存
                    File[] courseFiles = files[i].listFiles();
                    // Empty or unreadable course folders produce no row.
                    if (courseFiles == null || courseFiles.length == 0) {
                        continue;
                    }

                    //统计 天对话内存 更新时间 天对话数量
                    long memory = 0;
                    long updateTime = 0;
                    int dramaCountInt = 0;
                    for (int j = 0; j < courseFiles.length; j++) {
                        String entryName = courseFiles[j].getName();

                        // updateTime ends up as the latest modification time of any entry,
                        // whether it is an mp4 or not.
                        updateTime = Math.max(updateTime, courseFiles[j].lastModified());
                        //是mp4
                        if (entryName.length() > 4 && ".mp4".equals(entryName.substring(entryName.length() - 4, entryName.length()))) {
                            memory += courseFiles[j].length();
                            dramaCountInt++;//天对话数量
                        }
                    }

                    //不存在天对话？跳过
                    if (dramaCountInt == 0) {
                        // A folder holding only non-mp4 files, such as thumbnails or partial
                        // downloads, is left out of the list.
                        continue;
                    }

                    // The thumbnail path is derived from the folder name only, e.g. "Lesson1"
                    // gives MY_PICTURE_PATH + "Lesson1.jpg"; whether that file exists is not
                    // checked here.
                    String thumb = GlobalUtil.MY_PICTURE_PATH + name + ".jpg";
                    //memory得到的是B，转换为MB
                    DirInfo dirInfo = new DirInfo(name, path, thumb, dramaCountInt, String.format("%.2f", (double) memory / 1024 / 1024), updateTime);
                    dirInfos.add(dirInfo);
                }
            }

            //按照课程名排序，升序
            if (dirInfos != null && dirInfos.size() > 0) {
                Collections.sort(dirInfos, new Comparator<DirInfo>() {
                    @Override
                    public int compare(DirInfo o1, DirInfo o2) {
                        return compareByName(o1, o2);
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return false;
                    }

                    private int compareByName(DirInfo o1, DirInfo o2) {
                        // String.compareTo orders by UTF-16 code units, so it is case-sensitive
                        // and "B" sorts before "a".
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        }

        //更新旁边Tab数量
        ((MyCourseActivity) getActivity()).updateTabTitle(1, dirInfos.size());

        //无数据
        if (dirInfos.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }

        // A fresh adapter is attached on each scan, which also drops any selection held by the
        // previous one.
        adapter = new MyDownloadCourseAdapter(getActivity(), dirInfos);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void bindClickListeners() {
        tvNoDataClick.setOnClickListener(this);
        tvAll.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    /**
     * 更新存储内存ProgressBar /Text
     * 本方法也适用于在更新课程列表后重新调用
     */
    public void updateStorageInfo() {
        StringBuilder sb = new StringBuilder();
        String unit;
        String strSize;
        //获取已缓存课程占用内存
        long dirSize = FileUtil.getFolderSize(new File(GlobalUtil.MY_DOWNLOAD_PATH));
        double size = (double) dirSize / 1024 / 1024;//转换存储大小的单位
        // 1,610,612,736 bytes is 1536 MB, which is at least 1024, so it shows as "1.50GB".
        if (size >= 1024) {
            size /= 1024;
            unit = "GB";
        } else {
            unit = "MB";
        }
        strSize = String.format(Locale.CHINESE, "%.2f", size);
        sb.append("已缓存").append(strSize).append(unit).append("  ");


        //设备总内存
        long totalSpace = Environment.getExternalStorageDirectory().getTotalSpace();//首先获取系统内存整体大小
        long availableSpace = Environment.getExternalStorageDirectory().getUsableSpace();//系统剩余内存
        // Used share of external storage: 64 GB total with 16 GB usable gives 1 - 0.25 = 0.75, and
        // res is 75. If totalSpace is 0, the ratio is NaN or infinite and the int cast yields 0 or
        // Integer.MIN_VALUE.
        double ratio = 1.0 - ((double) availableSpace / (double) totalSpace);//已用内存的比率
        int res = (int) (ratio * 100);

        //更新对应进度条
        progressBar.setProgress(res);
        // Below 50 shows blue, 50 to 80 inclusive shows orange and above 80 shows red; the int
        // cast truncates, so 0.999 gives 99.
        if (res < 50) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal5_blue));
        } else if (res <= 80) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal5_orange));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal5_red));
        }

        //剩余可用内存
        double availableSize = (double) availableSpace / 1024 / 1024;
        if (availableSize >= 1024) {
            availableSize /= 1024;
            unit = "GB";
        } else {
            unit = "MB";
        }

        // Unlike the cached size above, this format uses the default locale; a result reads like
        // "已缓存1.50GB  剩余16.00GB可用".
        strSize = String.format("%.2f", availableSize);
        sb.append("剩余" + strSize + unit + "可用");
        tvRam.setText(sb.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_no_data_click:
                // Members go to IndexActivity opened on "StudyFragment"; everyone else goes to the
                // VIP detail page.
                if("vip".equals(SettingUtil.getUserInfo(getActivity().getApplicationContext()).getIdentity())){//你已经是会员了
                    startActivity(IndexActivity.createIntent(getActivity(),"StudyFragment",false));
                }else{//你还不是会员
                    CourseVipDetailActivity.startDefault(getContext());
                }
                break;
            case R.id.tv_all:
                // The label tells the next action, so after selecting all it offers to cancel all,
                // and the reverse.
                if (adapter.isAllSelected()) {
                    adapter.unselectAll();
                    tvAll.setText("全部选择");
                } else {
                    adapter.selectAll();
                    tvAll.setText("全部取消");
                }
                break;
            case R.id.tv_delete:
                // Without a selection only a toast is shown and no dialog opens.
                if (adapter.countSelected() > 0) {
                    showChoiceDialog("提示", "是否删除所选课程？", "删除",
                            "取消",  (dialog, which) -> {
                                    dialog.dismiss();
                                    // Files are deleted before the rescan so the rebuilt list, tab
                                    // count and storage text reflect what is actually left on
                                    // disk.
                                    adapter.deleteSelected();
                                    loadDownloadedCourses();//做删除操作后，实时更新旁边Title
                                    ((MyCourseActivity) getActivity()).toggleEditMode();
                                    ((MyCourseActivity) getActivity()).updateTabTitle(1, dirInfos.size());
                                    updateStorageInfo();
                        }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ToastUtil.show(getActivity(), "请选择删除课程");
                }
                break;
        }
    }


    private void showChoiceDialog(String title, String msg,
                                  String positiveText, String negativeText,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnClickListener negativeListener) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        // The dialog is created on every call, with both buttons wired to the listeners passed in.
        dialog = builder.create();
        dialog.show();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCourseDownLoadEvent(CourseDownLoadEvent evt){
        // Events whose action is not "FINISH" are ignored, so the list changes only once a
        // download has completed.
        if("FINISH".equals(evt.getAction())){//课程下载完成
            loadDownloadedCourses();//更新旁边Title
            updateStorageInfo();
        }
    }

    public void setEditMode(boolean editable) {
        // Calls the adapter directly, so this throws if no scan has yet created one.
        adapter.setSelectMode(editable);
        if (editable) {
            bottomButtonLayout.setVisibility(View.VISIBLE);
        } else {
            bottomButtonLayout.setVisibility(View.GONE);
        }
    }

    public int getDownloadCount() {
        // The list is created in the constructor, so this gives 0 before any scan and otherwise
        // the row count of the latest scan.
        if (dirInfos == null) {
            return 0;
        } else {
            return dirInfos.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescanning on every resume picks up downloads or deletions made while another screen was
        // in front.
        loadDownloadedCourses();//更新旁边Title
        updateStorageInfo();
    }

}
