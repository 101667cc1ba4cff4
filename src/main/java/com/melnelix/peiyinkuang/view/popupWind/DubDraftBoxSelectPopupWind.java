/*
 * Shows a bottom sheet listing saved dubbing drafts and reports which one the user picks. The
 * constructor stores the context, draft list and callback. init then inflates the layout, has
 * initView build one row per draft, and sizes the window. Each row click, and the start and close
 * buttons, dismisses the window first and then calls OnCallBack.onClick with a type code and the
 * draft's sub-info id. show dims the host background to 0.7, and the dismiss listener sets it back
 * to 1.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.adapter.DraftsCombineAdapter;
import com.melnelix.peiyinkuang.show.model.DraftsBoxCombineEntity;
import com.melnelix.peiyinkuang.show.model.DraftsBoxEntity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.view.customView.NotScrollListView;

import java.util.List;

public class DubDraftBoxSelectPopupWind extends PopupWindow {

    private View contentView;
    private Context context;
    private DubDraftBoxSelectPopupWind.OnCallBack callBack;

    /**
     * Read in full by initView to build rows and counted by init to size the window, so it must
     * not be null.
     */
    private List<DraftsBoxEntity> draftList;

    public DubDraftBoxSelectPopupWind(Context context, List<DraftsBoxEntity> draftList,
                                      DubDraftBoxSelectPopupWind.OnCallBack callBack) {
        super(context);
        this.context = context;
        this.callBack = callBack;
        this.draftList = draftList;
        init();
    }

    /**
     * If no inflater service is returned, the method stops before any content, size or listener is
     * set, and the window stays empty.
     */
    private void init() {
        LayoutInflater mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mLayoutInflater == null)
            return;
        contentView = mLayoutInflater.inflate(R.layout.popup_draft_box_select,null);
        // initView must run before setContentView and before the scroll reset below, since both
        // rely on contentView already holding the built rows.
        initView();
        setContentView(contentView);
        // Height is the display height minus 180 dp, minus another 99 dp when there is exactly one
        // draft. For example, on a 2000 px display where dip2px gives 540 and 297, the height is
        // 2000 - 540 = 1460, or 1460 - 297 = 1163 with one draft.
        int height = DensityUtil.getDisplayHeight(context) - DensityUtil.dip2px(context,180)
                -(draftList.size()==1?DensityUtil.dip2px(context,99):0);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(height);
        setAnimationStyle(R.style.from_bottom);
        setTouchable(true);
        // Neither focusable nor outside-touchable, so taps outside don't close it; in the code
        // shown, dismiss is called only from its own click handlers.
        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Undoes the 0.7 dim applied in show, whichever handler closed the window. After this, the
        // scroll view is moved back to its top once the rows are in place.
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
        ((ScrollView) contentView.findViewById(R.id.scroll_parent)).smoothScrollTo(0, 0);
    }

    public void show(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    /**
     * Adds one row per draft to ll_parent in list order. dub_type 0 gives a single-draft row that
     * reports type 1, and dub_type 1 gives a combined-draft row that reports type 2. Any other
     * dub_type adds no row.
     */
    private void initView() {
        LinearLayout ll_parent = (LinearLayout) contentView.findViewById(R.id.ll_parent);
        for (int i = 0; i < draftList.size(); i++) {
            DraftsBoxEntity entity = draftList.get(i);
            //如果dub_type为0表示单人配音
            if (entity.getDub_type() == 0) {
                View viewItem = LayoutInflater.from(context)
                        .inflate(R.layout.item_drafts_box, null);
                SelectableRoundedImageView ivCover =
                        (SelectableRoundedImageView) viewItem.findViewById(R.id.iv_cover);
                TextView tvProgress = (TextView) viewItem.findViewById(R.id.tv_progress);
                TextView tvName = (TextView) viewItem.findViewById(R.id.tv_name);
                TextView tvTime = (TextView) viewItem.findViewById(R.id.tv_time);
                TextView tv_dub_progress = (TextView) viewItem.findViewById(R.id.tv_dub_progress);
                // Shows progress as a plain count, such as 3/7.
                tv_dub_progress.setText(entity.getCurrent_dub() + "/" + entity.getMax_dub());
                // Multiplying before the integer division keeps partial progress from becoming 0,
                // and the result is truncated: 3 * 100 / 7 = 42, shown as 42%.
                tvProgress.setText(entity.getCurrent_dub() * 100
                        / entity.getMax_dub() + "%");
                tvName.setText(entity.getVideo_name());
                String time = DateUtil.longToString(entity.getCreate_time(),
                        "yyyy-MM-dd HH:mm:ss");
                tvTime.setText(time);
                GlobalUtil.imageLoad(ivCover, "file://" + entity.getCover_path());
                // Copied into a local variable on each pass, so each row's listener reports its
                // own draft's id.
                String subInfoId = entity.getSub_infoId();
                viewItem.setOnClickListener((v) -> {
                    // The window closes, and the background is restored, before the caller is
                    // notified.
                    dismiss();
                    if (callBack != null) {
                        callBack.onClick(1, subInfoId);
                    }
                });
                ll_parent.addView(viewItem);
            } else if (entity.getDub_type() == 1) {
                View viewItem = LayoutInflater.from(context)
                        .inflate(R.layout.item_drafts_box_combine, null);
                SelectableRoundedImageView ivCover =
                        (SelectableRoundedImageView) viewItem.findViewById(R.id.iv_cover);
                TextView tvProgress = (TextView) viewItem.findViewById(R.id.tv_progress);
                TextView tvName = (TextView) viewItem.findViewById(R.id.tv_name);
                TextView tvTime = (TextView) viewItem.findViewById(R.id.tv_time);
                NotScrollListView lv_drafts_box_rule = (NotScrollListView) viewItem.findViewById(R.id.lv_drafts_box_rule);
                tvProgress.setText(entity.getCurrent_dub() * 100
                        / entity.getMax_dub() + "%");
                tvName.setText(entity.getVideo_name());
                String time = DateUtil.longToString(entity.getCreate_time(),
                        "yyyy-MM-dd HH:mm:ss");
                tvTime.setText(time);
                GlobalUtil.imageLoad(ivCover, "file://" + entity.getCover_path());
                // combine_info holds a JSON string, which Gson maps onto DraftsBoxCombineEntity.
                String combineEntityStr = entity.getCombine_info();
                Gson gson = new Gson();
                DraftsBoxCombineEntity combineEntity = gson.fromJson(combineEntityStr,
                        DraftsBoxCombineEntity.class);
                // Only a combined entry whose own dubType is 2 gets a rule list; otherwise the
                // list view has no adapter and shows nothing.
                if (combineEntity.getDubType() == 2){
                    DraftsCombineAdapter adapter = new DraftsCombineAdapter(context,combineEntity.getRuleInfo());
                    // The rule rows here are for display only, so the adapter's action controls
                    // are hidden.
                    adapter.setHideActions(true);
                    lv_drafts_box_rule.setAdapter(adapter);
                }
                String subInfoId = entity.getSub_infoId();
                viewItem.setOnClickListener((v) -> {
                    dismiss();
                    if (callBack != null) {
                        callBack.onClick(2, subInfoId);
                    }
                });
                ll_parent.addView(viewItem);
            }
        }
        //立即配音
        contentView.findViewById(R.id.tv_start_dub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start dubbing reports type 3 with an empty key, because no draft is involved.
                dismiss();
                if (callBack != null){
                    callBack.onClick(3,"");
                }
            }
        });
        // Close reports the same type 3 and empty key as the start button, so the caller cannot
        // tell the two apart.
        contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callBack != null){
                    callBack.onClick(3,"");
                }
            }
        });
    }

    /**
     * In every call site shown, onClick runs only after the window has been dismissed.
     */
    public interface OnCallBack {
        /**
         * @param type 1-点击草稿，2-点击合并草稿，3-点击立即配音或关闭
         * @param key 草稿的sub_infoId
         */
        void onClick(int type, String key);
    }
}
