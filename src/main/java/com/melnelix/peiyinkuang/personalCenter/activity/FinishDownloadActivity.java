/*
 * Lists the .mp4 files found in one download directory, sorted by name with digit runs compared by
 * value, and lets the user select and delete them. The directory comes from a DirInfo in the
 * launching intent; without one the screen finishes before any view is built. scanDownloadFiles
 * refills the shared downFiles list from disk, adding saved progress and duration from the
 * download database, and refreshList then shows the list or an empty view. An edit mode, toggled
 * by the right title button, reveals a bottom bar for select-all and delete. Each resume after the
 * first rescans the directory after a short delay.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.elective.db.DownloadDbHelper;
import com.melnelix.peiyinkuang.personalCenter.adapter.FinishDownloadAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.DirInfo;
import com.melnelix.peiyinkuang.personalCenter.model.DownFile;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FinishDownloadActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
  private String title;
  private String dirPath;
  private DirInfo dirInfo;
  private RecyclerView recyclerView;
  private FinishDownloadAdapter adapter;
  private LinearLayout bottomBar;
  private TextView selectAllView;
  private TextView deleteView;
  private RelativeLayout rightButtonContainer;
  private TextView editButton;
  private DoubleChoiceDialog.Builder dialogBuilder;
  private DoubleChoiceDialog dialog;
  /**
   * True while rows show selection and the bottom bar is visible; toggleEditMode flips it together
   * with the button label and colour.
   */
  private boolean editMode;
  /**
   * Full-page loading or empty view; null while none is attached, and recreated by refreshList
   * when a scan finds nothing.
   */
  private PageLoadingView loadingView;



  private DownloadDbHelper downloadDbHelper;

  /**
   * Handles no messages; it is used only to post the delayed rescan in onResume and to cancel it
   * in onDestroy.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
    }
  };
  /**
   * Cleared and refilled in place by each scan, never replaced; the adapter is built with this
   * same list, and refreshList only notifies it after later scans.
   */
  private ArrayList<DownFile> downFiles = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_finish_download);
    readIntentExtras();
    // readIntentExtras calls finish when the DirInfo is missing; returning here keeps views from
    // being set up with a null path.
    if (isFinishing()) {
      return;
    }
    initViews();
    bindClickListeners();
    refreshList();
  }

  private void initViews() {
    loadingView = new PageLoadingView(this);
    loadingView.startLoading();
    ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
    ((TextView) findViewById(R.id.titleTt)).setText(title);
    rightButtonContainer = (RelativeLayout) findViewById(R.id.rl_btn);
    // The delete/finish toggle is a plain TextView added in code to the title bar's right
    // container, and the container takes the clicks.
    editButton = new TextView(this);
    editButton.setText("删除");
    editButton.setTextSize(16);
    editButton.setTextColor(getResources().getColor(R.color.red_ff4954));
    rightButtonContainer.addView(editButton);
    recyclerView = (RecyclerView) findViewById(R.id.rcv);
    selectAllView = (TextView) findViewById(R.id.tv_all);
    deleteView = (TextView) findViewById(R.id.tv_delete);
    bottomBar = (LinearLayout) findViewById(R.id.ll_bottom_button);
    bottomBar.setVisibility(View.GONE);
    ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
  }

  /**
   * Rescans the directory, then either builds the adapter, layout manager and 8 dp spacing on the
   * first call or notifies the existing adapter.
   */
  private void refreshList() {
    scanDownloadFiles();
    if (adapter == null) {
      adapter = new FinishDownloadAdapter(this, downFiles);
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      recyclerView.addItemDecoration(
        new LinearSpacingItemDecoration(DensityUtil.dip2px(this, 8), true, false));
      recyclerView.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
    // With nothing found, a full-page empty view is shown, recreated if an earlier non-empty scan
    // removed it, and the edit button is greyed, disabled and hidden.
    if (downFiles.size() == 0) {
      if (loadingView == null) {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
      }
      loadingView.showNoContentView(true, -1,"课程下载列表为空~");
      rightButtonContainer.setEnabled(false);
      editButton.setTextColor(GeneralUtils.getColors(R.color.gray_d1d2d8));
      rightButtonContainer.setVisibility(View.INVISIBLE);
    } else {
      hideLoadingView();
    }
  }

  private void hideLoadingView() {
    if (loadingView != null) {
      loadingView.stopLoading();
      loadingView.setVisibility(View.GONE);
      ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
      loadingView.stopLoading();
      loadingView = null;
    }
  }

  /**
   * Rebuilds downFiles from the directory, keeping only names that end in .mp4, each with its size
   * and modified time from the file system.
   */
  private synchronized void scanDownloadFiles() {
    downFiles.clear();
    File dir = new File(dirPath);
    // A path that is not a directory, or one that is empty or cannot be listed, leaves the list
    // empty.
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files != null && files.length != 0) {
        downloadDbHelper = DownloadDbHelper.getInstance(getApplicationContext());
        for (File f : files) {
          String fileName = f.getName();
          if (fileName.endsWith(".mp4")) {
            long ts = f.lastModified();
            String filePath = f.getAbsolutePath();
            DownFile downFile = new DownFile(fileName, filePath, false);
            downFile.setLastModified(ts);
            downFile.setSize(f.length());
            // Files the database knows take its duration and progress, with progress -1 when no
            // record comes back; unknown files get duration 0 and progress -1.
            if (downloadDbHelper.contains(filePath)) {
              DownFile dbDownFile = downloadDbHelper.getDownFile(filePath);
              int progress =
                dbDownFile == null ? -1 : (int) dbDownFile.getProgress();
              if (dbDownFile != null) {
                downFile.setDuration(dbDownFile.getDuration());
              }
              downFile.setProgress(progress);
            } else {
              downFile.setDuration(0);
              downFile.setProgress(-1);
            }
            // Spaces are stripped before sorting, so "ep 2.mp4" and "ep2.mp4" compare as equal.
            downFile.setNameChar(fileName.replaceAll(" ", "").toCharArray());
            downFiles.add(downFile);
          }
        }
        if (downFiles != null && downFiles.size() > 0) {
          // Natural order: digit runs compare as numbers and other characters one by one, so
          // "ep2.mp4" sorts before "ep10.mp4".
          Collections.sort(downFiles, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
              return compareNames((DownFile) o1, (DownFile) o2);
            }

            // Mutable holder through which scanNumber reports where a run's significant digits
            // begin, while its return value gives where the run ends.
            class NumberIndex {
              int index;
            }

            // Returns the index just past the digit run that starts at numberIndex.index, or that
            // index itself if there is no digit there. The caller must keep the index below
            // array.length. If the run begins with '0', numberIndex.index moves forward by one for
            // each leading '0' of the run.
            int scanNumber(char[] array, NumberIndex numberIndex) {
              int l = numberIndex.index;
              boolean checkZero = false;
              if (array[l] == '0') {
                checkZero = true;
              }
              char temp;
              while (l < array.length && (temp = array[l]) <= '9' && temp >= '0') {
                if (checkZero && temp == '0') {
                  numberIndex.index++;
                } else {
                  checkZero = false;
                }
                l++;
              }
              return l;
            }

            // Walks both names together. Where both sides start a digit run, the run with more
            // significant digits is larger, equal lengths compare digit by digit, and equal values
            // put fewer leading zeros first, so "ep2" precedes "ep02". Other characters compare by
            // char value. Names with a null char array compare as equal.
            public int compareNames(DownFile d1, DownFile d2) {
              int ret = 0;
              char[] d1Array = d1.getNameChar();
              char[] d2Array = d2.getNameChar();
              if (d1Array != null && d2Array != null) {
                int m = 0, n = 0;
                int l = 0, k = 0;
                NumberIndex numberIndex1 = new NumberIndex();
                NumberIndex numberIndex2 = new NumberIndex();
                while (l < d1Array.length && k < d2Array.length) {
                  if (ret != 0) {
                    break;
                  }
                  numberIndex1.index = l;
                  numberIndex2.index = k;
                  m = scanNumber(d1Array, numberIndex1);
                  n = scanNumber(d2Array, numberIndex2);
                  if (m > l && n > k) {
                    int start1 = numberIndex1.index;
                    int start2 = numberIndex2.index;
                    // Example "ep2" against "ep10": both runs start at index 2 and end at m=3 and
                    // n=4, so a=1, b=2 and the result -1 puts "ep2" first.
                    int a = m - start1;
                    int b = n - start2;
                    if (a != b) {
                      ret = a - b;
                      break;
                    }
                    while (start1 < m) {
                      if (d1Array[start1] != d2Array[start2]) {
                        ret = d1Array[start1] - d2Array[start2];
                        break;
                      }
                      start1++;
                      start2++;
                    }
                    if (ret != 0) {
                      break;
                    }
                    // a and b now count the leading zeros skipped on each side: "02" against "2"
                    // gives 1 - 0, so "02" sorts later.
                    a = numberIndex1.index - l;
                    b = numberIndex2.index - k;
                    if (a != b) {
                      ret = a - b;
                      break;
                    }
                    l = m;
                    k = n;
                  } else {
                    // Only one side, or neither, starts a digit run here, so the single characters
                    // compare and a digit against a letter orders by char code.
                    if (d1Array[l] != d2Array[k]) {
                      ret = d1Array[l] - d2Array[k];
                      break;
                    } else {
                      l++;
                      k++;
                    }
                  }
                }
                // Characters left on each side after the loop; with no difference found, the name
                // with fewer left, such as a prefix of the other, sorts first.
                m = d1Array.length - l;
                n = d2Array.length - k;
                if (ret == 0) {
                  if (m != 0 || n != 0) {
                    ret = m - n;
                  }
                }
              }
              return ret;
            }
          });
        }
      }
    }
  }

  private void bindClickListeners() {
    rightButtonContainer.setOnClickListener(this);
    selectAllView.setOnClickListener(this);
    deleteView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rl_btn:
        toggleEditMode();
        break;
      case R.id.tv_all:
        // Toggles between selecting and clearing every row, and sets the label to the next action.
        if (adapter.isAllSelected()) {
          adapter.deselectAll();
          selectAllView.setText("全部选择");
        } else {
          adapter.selectAll();
          selectAllView.setText("全部取消");
        }
        break;
      case R.id.tv_delete:
        // Deletion asks for confirmation first; confirming deletes the selected rows through the
        // adapter and leaves edit mode.
        if (adapter.countSelected() > 0) {
          showConfirmDialog("提示", "是否删除所选课程？", "删除",
            "取消", (dialogInterface, i) -> {
              dialogInterface.dismiss();
              adapter.deleteSelected();
              toggleEditMode();
            }, (dialogInterface, i) -> {
              dialogInterface.dismiss();
            });
        } else {
          ToastUtil.show(this, "请选择删除课程");
        }
        break;
    }
  }


  /**
   * Switches normal and edit mode, updating the title button's text and colour, the adapter's
   * selection display and the bottom bar together.
   */
  public void toggleEditMode() {
    if (editMode) {
      editMode = false;
      editButton.setText("删除");
      editButton.setTextColor(getResources().getColor(R.color.red_ff4954));
      adapter.setEditMode(false);
      bottomBar.setVisibility(View.GONE);
    } else {
      editMode = true;
      editButton.setText("完成");
      editButton.setTextColor(getResources().getColor(R.color.black_000C1B));
      adapter.setEditMode(true);
      bottomBar.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Builds a new two-button dialog on each call and keeps both the dialog and its builder in
   * fields.
   */
  private void showConfirmDialog(String title, String message, String positiveButton,
                                 String negativeButton, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
    dialogBuilder = new DoubleChoiceDialog.Builder(this);
    dialogBuilder.setTitle(title);
    dialogBuilder.setMessage(message);
    dialogBuilder.setPositiveButton(positiveButton, listener);
    dialogBuilder.setNegativeButton(negativeButton, cancelListener);
    dialog = dialogBuilder.create();
    dialog.show();
  }

  public static Intent newIntent(Context context, DirInfo dirInfo) {
    Intent intent = new Intent(context, FinishDownloadActivity.class);
    intent.putExtra("dirInfo", dirInfo);
    return intent;
  }

  /**
   * A missing intent or DirInfo shows a load-error toast and finishes the screen, leaving title
   * and dirPath null.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();
    if (intent != null) {
      dirInfo = (DirInfo) intent.getSerializableExtra("dirInfo");
      if (dirInfo != null) {
        title = dirInfo.getName();
        dirPath = dirInfo.getPath();
      } else {
        ToastUtil.show(this, R.string.data_load_error);
        finish();
      }
    } else {
      ToastUtil.show(this, R.string.data_load_error);
      finish();
    }
  }

  private boolean resumed;

  @Override
  protected void onResume() {
    super.onResume();
    // The first resume follows onCreate's own scan, so only later resumes rescan, 500 ms after
    // resuming, to pick up files added or removed meanwhile.
    if (resumed) {
      if (handler != null) {
        handler.postDelayed(() -> refreshList(), 500);
      }
    }
    resumed = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (handler != null) {
      // Drops a pending delayed rescan so it cannot run after the screen is destroyed.
      handler.removeCallbacksAndMessages(null);
    }
    hideLoadingView();
  }
}
