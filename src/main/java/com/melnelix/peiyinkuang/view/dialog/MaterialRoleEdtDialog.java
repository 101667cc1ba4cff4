/*
 * Builds and drives a centered dialog for entering up to two roles, each with a name and a set of
 * voice timbres, and hands the completed roles back through OnSelectResult. All state lives in
 * Builder. create inflates the layout, installs the role list adapter and click handlers, and
 * sizes the window; show creates the dialog on first use and re-seeds an empty list. Choosing a
 * role's timbres dismisses this dialog and opens a popup anchored on the target view, and the
 * chosen timbres come back through updateTimbreInfo, which writes them into the row and its model.
 * Finish validates the rows, drops unnamed ones and reports the rest.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.event.TimbreUpdateEvent;
import com.melnelix.peiyinkuang.material.adapter.MaterialAddRoleRcvAdapter;
import com.melnelix.peiyinkuang.material.adapter.MaterialRoleTimberRcvAdapter;
import com.melnelix.peiyinkuang.material.model.MaterialRoleInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.view.popupWind.MaterialRoleTimbreEdtPopupWind;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the two Dialog constructors; all content and behavior come from Builder.
 */
public class MaterialRoleEdtDialog extends Dialog {

    public MaterialRoleEdtDialog(Context context) {
        super(context);
    }

    public MaterialRoleEdtDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static Builder newInstance(Context context, View targetView) {
        return new Builder(context, targetView);
    }

    public static class Builder {
        /**
         * Maximum number of role rows; the add button is hidden once the list reaches it.
         */
        private static final int ITEM_COUNT = 2;
        /**
         * Context and anchor view are held weakly, and several handlers return early when they
         * have been cleared.
         */
        private final WeakReference<Context> reference;
        private final WeakReference<View> targetView;
        private TextView tv_finish, tv_desc, tv_add_role;
        private RecyclerView rcv;
        private MaterialAddRoleRcvAdapter adapter;
        private int layout = R.layout.dialog_material_role_edt;
        private View contentView;
        /**
         * Kept after the first create so that later show calls reuse the same dialog and the rows
         * already entered.
         */
        private MaterialRoleEdtDialog roleEdtDialog;
        private OnSelectResult onSelectResult;

        public Builder(Context context, View targetView) {
            this.reference = new WeakReference<>(context);
            this.targetView = new WeakReference<>(targetView);
        }

        public Builder setContentView(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setOnSelectResult(OnSelectResult onSelectResult) {
            this.onSelectResult = onSelectResult;
            return this;
        }

        public MaterialRoleEdtDialog create() {
            Context context = reference.get();
            roleEdtDialog = new MaterialRoleEdtDialog(context, R.style.Comment_Dialog);
            roleEdtDialog.setCanceledOnTouchOutside(true);

            contentView = View.inflate(context, layout, null);
            rcv = contentView.findViewById(R.id.rcv_role_list);
            tv_finish = contentView.findViewById(R.id.tv_finish);
            tv_desc = contentView.findViewById(R.id.tv_desc);
            tv_add_role = contentView.findViewById(R.id.tv_add_role);

            setAdapter();
            setListener();


            roleEdtDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Window window = roleEdtDialog.getWindow();
            if (window == null) return null;
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            int width = ScreenUtils.getScreenWidth();
            // Width is capped at 1280 px and then scaled to 75%: a 1080 px screen gives 810, a
            // 1600 px screen gives 960.
            width = width > 1280 ? 1280 : width;
            params.width = (int) (width * 0.75);
            window.setAttributes(params);
            // Transparent window background so only the inflated layout's own background is
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return roleEdtDialog;
        }

        private void setAdapter() {
            Context context = reference.get();
            if (context == null) return;
            List<MaterialRoleInfo> arrayList = new ArrayList<>();
            // The list starts with a single role whose id is 1.
            arrayList.add(new MaterialRoleInfo(1, 0));
            if (adapter == null) {
                adapter = new MaterialAddRoleRcvAdapter(context, arrayList);
                // After a row is removed, the add button reappears below two rows and the list
                // height is recomputed from the new count.
                adapter.setRemoveListener(position -> {
                    int count = adapter.getItemCount();
                    if (count < ITEM_COUNT) {
                        tv_add_role.setVisibility(View.VISIBLE);
                    } else {
                        tv_add_role.setVisibility(View.GONE);
                    }
                    setRecyclerViewHeight(count);
                });
                adapter.setTimberClickListener(position -> {
                    // Without the anchor view the popup cannot be shown, so the click is ignored.
                    if (targetView.get() == null) return;
                    GeneralUtils.hideSoftInputWindow(context, tv_add_role);
                    MaterialRoleInfo roleInfo = adapter.getDataForPosition(position);
                    // Converts the role's timbres into maps with the keys timberName, color,
                    // timberId and bedeckId, the same keys updateTimbreInfo reads back.
                    List<Map<String, Object>> dataList = new ArrayList<>();
                    List<MaterialRoleInfo.TimberInfo> timberList = roleInfo.getTimberList();
                    if (timberList != null) {
                        for (MaterialRoleInfo.TimberInfo info : timberList) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("timberName", info.getTimberName());
                            map.put("color", info.getTimberColor());
                            map.put("timberId", info.getTimberId());
                            map.put("bedeckId", info.getBedeckId());
                            dataList.add(map);
                        }
                    }
                    new MaterialRoleTimbreEdtPopupWind(context, dataList, position, roleInfo.getRoleSex()).show(targetView.get());
                    if (roleEdtDialog != null) {
                        // The dialog closes while the popup is open; the builder keeps its adapter
                        // and data, so a later show reopens it with them.
                        roleEdtDialog.dismiss();
                    }
                });
                rcv.setHasFixedSize(true);
                rcv.setLayoutManager(new LinearLayoutManager(context) {
                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return true;
                    }
                });
                rcv.setAdapter(adapter);
            } else {
                adapter.setmData(arrayList);
            }
        }

        private void setListener() {
            tv_add_role.setOnClickListener(v -> {
                if (adapter == null) return;
                int count = adapter.getItemCount();
                // Clicks are ignored once two rows exist.
                if (count >= ITEM_COUNT) return;
                int id = 1;
                if (count > 0) {
                    // Candidate ids are 1 and 2; each id already used by a row is removed and the
                    // first remaining one is taken, so with one row of id 2 the new row gets id 1.
                    List<Integer> list = new ArrayList<>(Arrays.asList(1, 2));
                    List<MaterialRoleInfo> dataList = adapter.getData();
                    for (int i = 0; i < dataList.size(); i++) {
                        for (Integer integer : list) {
                            if (integer == dataList.get(i).getId()) {
                                // integer is an Integer, so this removes by value rather than by
                                // index; the break leaves the inner loop right after the list is
                                // modified.
                                list.remove(integer);
                                break;
                            }
                        }
                    }
                    id = list.get(0);
                }
                GeneralUtils.hideSoftInputWindow(reference.get(), v);
                // The list is made tall enough for the new row before that row is added.
                setRecyclerViewHeight(count + 1);
                adapter.add(new MaterialRoleInfo(id, 0));
                int position = count;
                // position equals the old count, which is the index of the appended row; the 200
                // ms delay gives it time to be laid out, and if its holder is still missing the
                // keyboard is not shown.
                OkHttpUtils.getInstance().getPostMainThread().postDelayed(() -> {
                    MaterialAddRoleRcvAdapter.ViewHolder holder = (MaterialAddRoleRcvAdapter.ViewHolder) rcv.findViewHolderForAdapterPosition(position);
                    if (holder == null) return;
                    GeneralUtils.showSoftInputFromWindow(reference.get(), holder.roleNameEdit);
                }, 200);
                // Reaching two rows hides the add button.
                if (adapter.getItemCount() >= ITEM_COUNT) {
                    v.setVisibility(View.GONE);
                }
            });

            tv_finish.setOnClickListener(v -> resolveData());

            tv_desc.setOnClickListener(v -> {
                if (reference.get() == null) return;
                String msg = "填写须知：\n" +
                        "问1：为什么最多只能添加2个角色？\n" +
                        "答：角色越少，越容易完成配音，该素材配的人就会越多。\n" +
                        "问2：一个视频里，有1个女人，多个男人，怎么填角色名？\n" +
                        "答：举例，可以这样填：角色1：白骨精 \u00a0角色2：唐僧等";
                GeneralUtils.showSingleDialog(reference.get(), msg);
            });
        }

        /**
         * Height is 136 dp per row times the count, e.g. two rows at density 3 give 816 px.
         */
        private void setRecyclerViewHeight(int count) {
            //单个item高度为136dp
            LayoutUtils.setLayoutHeight(rcv, DensityUtil.dip2px(reference.get(), 136) * count);
        }

        /** 整理数据，将无角色名的项移除 */
        private void resolveData() {
            if (adapter != null) {
                List<MaterialRoleInfo> dataList = adapter.getData();
                //接口回调使用的数据
                List<MaterialRoleInfo> list = new ArrayList<>();
                List<MaterialRoleInfo> removeList = new ArrayList<>();
                for (int i = 0; i < dataList.size(); i++) {
                    MaterialAddRoleRcvAdapter.ViewHolder holder = (MaterialAddRoleRcvAdapter.ViewHolder) rcv.findViewHolderForAdapterPosition(i);
                    // Names are read from the visible holders; if any row has no holder, finishing
                    // is abandoned and nothing is removed or reported.
                    if (holder == null) return;
                    String roleName = holder.roleNameEdit.getText().toString();
                    if (!TextUtils.isEmpty(roleName)) {
                        // A named role without timbres stops the pass with a toast; names already
                        // set on earlier rows in this pass stay set.
                        if (dataList.get(i).getTimberList() == null || dataList.get(i).getTimberList().isEmpty()) {
                            ToastUtil.showToast("请添加角色音色!");
                            return;
                        }
                        dataList.get(i).setRoleName(roleName);
                        // The callback list holds copyInfo results rather than the adapter's own
                        // objects.
                        list.add(dataList.get(i).copyInfo());
                    } else {
                        removeList.add(dataList.get(i));
                    }
                }
                // Unnamed rows are removed only after the loop, so the indices passed to
                // findViewHolderForAdapterPosition stay aligned with the data while iterating.
                for (MaterialRoleInfo info : removeList) {
                    dataList.remove(info);
                }
                if (roleEdtDialog != null) {
                    roleEdtDialog.dismiss();
                }
                // Refreshes after the direct removal from the adapter's list; the add button and
                // the height then follow the remaining count.
                adapter.notifyDataSetChanged();
                int count = adapter.getItemCount();
                if (count < ITEM_COUNT) {
                    tv_add_role.setVisibility(View.VISIBLE);
                } else {
                    tv_add_role.setVisibility(View.GONE);
                }
                setRecyclerViewHeight(count);
                if (onSelectResult != null) {
                    // Receives an empty list when no row had a name.
                    onSelectResult.select(list);
                }

            }

        }

        /**
         * 从音色列表返回，刷新数据
         * @param event 根据position标识
         */
        @SuppressWarnings("unchecked")
        public void updateTimbreInfo(TimbreUpdateEvent event) {
            if (event == null) return;
            List<Map<String, Object>> dataList = event.getDataList();
            int position = event.getPosition();
            // If the row is not on screen or has no timbre adapter, the update is dropped and the
            // model keeps its old timbres.
            MaterialAddRoleRcvAdapter.ViewHolder holder = (MaterialAddRoleRcvAdapter.ViewHolder) rcv.findViewHolderForAdapterPosition(position);
            if (holder == null) return;
            RecyclerView.Adapter rcvAdapter = holder.timberRecycler.getAdapter();
            if (rcvAdapter == null) return;
            //音色数据
            List<MaterialRoleInfo.TimberInfo> arrayList = new ArrayList<>();
            MaterialRoleInfo roleInfo = adapter.getDataForPosition(position);
            if (dataList != null && !dataList.isEmpty()) {
                for (Map<String, Object> map : dataList) {
                    String timberName = map.get("timberName") == null ? "" : map.get("timberName").toString();
                    // Missing fields default to "" and a missing color to "#D1D2D8"; the role's
                    // timbre color ends up as the color of the last entry.
                    String color = map.get("color") == null ? "#D1D2D8" : map.get("color").toString();
                    String timberId = map.get("timberId") == null ? "" : map.get("timberId").toString();
                    String bedeckId = map.get("bedeckId") == null ? "" : map.get("bedeckId").toString();
                    arrayList.add(new MaterialRoleInfo.TimberInfo(bedeckId, timberId, timberName, color));
                    roleInfo.setTimberColor(color);
                }
            }
            ((MaterialRoleTimberRcvAdapter) rcvAdapter).setmData(arrayList);
            // A null or empty event list clears the row's timbres and leaves the role color
            // unchanged.
            roleInfo.setTimberList(arrayList);

        }

        public void show() {
            // Builds the dialog only on the first call; later calls reuse it together with its
            // data.
            if (roleEdtDialog == null) {
                create();
            }
            // A dialog that is already showing is dismissed first, so show runs again from a
            // closed state.
            if (roleEdtDialog.isShowing()) {
                roleEdtDialog.dismiss();
            }
            roleEdtDialog.show();
            // After finishing has removed every unnamed row, this re-seeds the list with one role
            // of id 1 and sizes it for one row.
            refreshListData();
        }

        private void refreshListData() {
            if (adapter != null) {
                List<MaterialRoleInfo> dataList = adapter.getData();
                if (dataList != null && dataList.isEmpty()) {
                    adapter.add(new MaterialRoleInfo(1, 0));
                    setRecyclerViewHeight(1);
                }
            }
        }

    }

    /**
     * Receives the roles that had a name and at least one timbre when finish was pressed.
     */
    public interface OnSelectResult {
        void select(List<MaterialRoleInfo> roleList);
    }
}
