/*
 * Bottom sheet filter that lets the user tick either timbres, split into woman and man lists, or
 * interests, depending on screenType, and returns the ticked ids. The constructor unpacks the data
 * for the chosen type. init then builds the view, fills the lists through setData and wires the
 * listeners. Every adapter receives the same ids set, which onClick converts to an array for the
 * OnSelectListener after dismissing.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.adapter.MeetPlanetScreenRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FlowLayoutItemDecoration;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.view.FlowLayoutManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配音星球筛选
 **/

public class MeetPlanetScreenPopupWind extends PopupWindow implements View.OnClickListener {

    /**
     * 音色筛选
     */
    public static final int TYPE_TIMBRE = 1;

    /**
     * 兴趣筛选
     */
    public static final int TYPE_INTEREST = 2;

    /**
     * 需要筛选的数据类型
     */
    private int screenType;

    private View contentView;

    private TextView tv_ok,tv_title;

    private RecyclerView rcv_timbre_woman, rcv_timbre_man,rcv_interest;

    private LinearLayout ll_timbre,ll_interest;

    private Context context;

    /**
     * Optional; without it, confirm only closes the sheet.
     */
    private OnSelectListener selectListener;

    private List<Map<String, Object>> woman, man,interests;

    private MeetPlanetScreenRcvAdapter manAdapter, womanAdapter,interestAdapter;

    /**
     * One set per popup, shared by reference with every adapter created in setData and read on
     * confirm.
     */
    private Set<String> ids = new HashSet<>();//存放选中的音色的id

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * For TYPE_TIMBRE, data must be a Map with optional woman and man lists; for TYPE_INTEREST, it
     * must be a List. Any other shape or type leaves the lists null, and null is what the adapters
     * receive.
     */
    public MeetPlanetScreenPopupWind(Context context,Object data,int screenType) {
        super(context);
        this.context = context;
        this.screenType=screenType;
        if (screenType==TYPE_TIMBRE){
            if (data instanceof Map) {
                Map timbres = (Map) data;
                if (timbres.get("woman") != null) {
                    woman = (List<Map<String, Object>>) timbres.get("woman");
                }
                if (timbres.get("man") != null) {
                    man = (List<Map<String, Object>>) timbres.get("man");
                }
            }
        }else if (screenType==TYPE_INTEREST){
            if (data instanceof List){
                interests=(List<Map<String, Object>>)data;
            }
        }

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        contentView = inflater.inflate(R.layout.popupwind_meet_planet_screen, null);
        initView();
        // setData needs the views found by initView, so it must come after it.
        setData();
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
        });
    }


    private void initView() {
        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        tv_ok = contentView.findViewById(R.id.tv_ok);
        tv_title=contentView.findViewById(R.id.tv_title);

        rcv_timbre_woman = contentView.findViewById(R.id.rcv_timbre_woman);
        rcv_timbre_man = contentView.findViewById(R.id.rcv_timbre_man);
        ll_timbre=contentView.findViewById(R.id.ll_timbre);
        rcv_interest=contentView.findViewById(R.id.rcv_interest);
        ll_interest=contentView.findViewById(R.id.ll_interest);

        // All three flow lists use the same 14dp spacing.
        rcv_timbre_man.addItemDecoration(new FlowLayoutItemDecoration(DensityUtil.dip2px(context, 14)));
        rcv_timbre_woman.addItemDecoration(new FlowLayoutItemDecoration(DensityUtil.dip2px(context, 14)));
        rcv_interest.addItemDecoration(new FlowLayoutItemDecoration(DensityUtil.dip2px(context, 14)));
        ((SimpleItemAnimator) rcv_timbre_man.getItemAnimator()).setSupportsChangeAnimations(false);
        ((SimpleItemAnimator) rcv_timbre_woman.getItemAnimator()).setSupportsChangeAnimations(false);
        ((SimpleItemAnimator) rcv_interest.getItemAnimator()).setSupportsChangeAnimations(false);

        tv_cancel.setOnClickListener(v -> dismiss());
    }

    private void setData() {
        // Any screenType other than TYPE_TIMBRE takes the interest branch.
        if (screenType==TYPE_TIMBRE){
            // Each adapter is created once; the else branches only reload data if setData runs
            // again.
            if (manAdapter==null){
                manAdapter=new MeetPlanetScreenRcvAdapter(context ,man,ids);
                rcv_timbre_man.setHasFixedSize(true);
                rcv_timbre_man.setLayoutManager(new FlowLayoutManager());
                rcv_timbre_man.setAdapter(manAdapter);
            }else {
                manAdapter.setmData(man);
            }

            if (womanAdapter==null){
                womanAdapter=new MeetPlanetScreenRcvAdapter(context ,woman,ids);
                rcv_timbre_woman.setHasFixedSize(true);
                rcv_timbre_woman.setLayoutManager(new FlowLayoutManager());
                rcv_timbre_woman.setAdapter(womanAdapter);
            }else {
                womanAdapter.setmData(woman);
            }
            // Only the section for the current type is visible, and the title changes with it.
            ll_timbre.setVisibility(View.VISIBLE);
            ll_interest.setVisibility(View.GONE);
            tv_title.setText("按音色筛选（可选两个）");
        }else {
            if (interestAdapter==null){
                interestAdapter=new MeetPlanetScreenRcvAdapter(context ,interests,ids);
                rcv_interest.setHasFixedSize(true);
                rcv_interest.setLayoutManager(new FlowLayoutManager());
                rcv_interest.setAdapter(interestAdapter);
            }else {
                interestAdapter.setmData(woman);
            }
            ll_timbre.setVisibility(View.GONE);
            ll_interest.setVisibility(View.VISIBLE);
            tv_title.setText("按兴趣筛选（可选两个）");
        }
    }

    private void setListener() {
        tv_ok.setOnClickListener(this);
    }


    /**
     * Dims the activity to 0.7; the dismiss listener restores 1. No anchor is kept.
     */
    public void show(View anchorRoot) {
        showAtLocation(anchorRoot, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }


    @Override
    public void onClick(View v) {
        // Dismisses first, then reports. With nothing ticked, the listener gets an empty array,
        // and the order follows HashSet iteration rather than the order of selection.
        if (v.getId() == R.id.tv_ok) {
            dismiss();
            if (selectListener != null) {
                String[] idsArr = ids.toArray(new String[]{});
                selectListener.onSelect(idsArr);
            }
        }
    }

    /**
     * Callback for the confirm button, used for both screen types.
     */
    public interface OnSelectListener{
        /**
         * Receives the chosen ids for either screen type.
         */
        void onSelect(String[] ids);
    }


}
