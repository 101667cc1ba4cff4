/*
 * Shows a bottom sheet of filter choices for a user's dubbing list, in two three-column grids:
 * types from the dub_type2 array and sort orders from the dub_order array. Each entry is a map
 * with typeName, typeId and, for some types, an icon, handed to DubSelectRcvAdapter. Picking any
 * entry dismisses the sheet and posts a DubSelectEvent on the default EventBus. The event carries
 * the stored userId, the chosen name and id, and a last argument of 0 for types or 2 for orders.
 * The choice reaches no caller directly; subscribers to that event act on it.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.view.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.event.DubSelectEvent;
import com.melnelix.peiyinkuang.show.adapter.DubSelectRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 配音筛选弹出界面
 */
public class DubScreenPopupWind extends PopupWindow {

    private View contentView;
    private Context context;
    /**
     * The window itself never reads this value; it is passed into every DubSelectEvent so
     * subscribers know which user the filter applies to.
     */
    private String userId;

    public DubScreenPopupWind(Context context, String userId) {
        super(context);
        this.context = context;
        this.userId = userId;
        init();
    }

    private void init() {
        LayoutInflater mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mLayoutInflater == null)
            return;
        contentView = mLayoutInflater.inflate(R.layout.popupwind_dub_select, null);
        initView();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
    }

    public void show(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    private void initView() {
        RecyclerView rcvTag = contentView.findViewById(R.id.rcv_tag);
        RecyclerView rcvOrder = contentView.findViewById(R.id.rcv_order);

        // Auto-measure is forced on so the grid can size itself to its rows while the window
        // height is WRAP_CONTENT.
        GridLayoutManager tagLayoutManager = new GridLayoutManager(context, 3) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        // Child views are recycled when the list is detached, and span indexes are cached so they
        // are not recomputed on each layout.
        tagLayoutManager.setRecycleChildrenOnDetach(true);
        tagLayoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
        GridLayoutManager orderLayoutManager = new GridLayoutManager(context, 3) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        orderLayoutManager.setRecycleChildrenOnDetach(true);
        orderLayoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
        // rcvOrder is laid out with this manager, which is configured the same way as the tag
        // grid's.
        GridLayoutManager gridManager = new GridLayoutManager(context, 3) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        gridManager.setRecycleChildrenOnDetach(true);
        gridManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

        // Both grids get the same 19 dp spacing for 3 columns, so the two sections line up.
        rcvTag.addItemDecoration(new GridSpacingItemDecoration(3,
                DensityUtil.dip2px(context, 19), true, false));
        rcvOrder.addItemDecoration(new GridSpacingItemDecoration(3,
                DensityUtil.dip2px(context, 19), true, false));
        rcvTag.setLayoutManager(tagLayoutManager);
        rcvOrder.setLayoutManager(gridManager);

        String[] typeNames = context.getResources().getStringArray(R.array.dub_type2);
        List<Map<String, Object>> typeList = new ArrayList<>();
        for (int i = 0; i < typeNames.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("typeName", typeNames[i]);
            // typeId is the array index stored as a string, so the first entry is "0".
            map.put("typeId", String.valueOf(i));
            // Only indexes 1, 2 and 3 get an icon; index 0 and any later entries have no icon key.
            if (i == 1){
                map.put("icon", R.mipmap.icon_dub_hot_arange);
            } else if (i == 2){
                map.put("icon", R.mipmap.icon_dub_combine_small);
            } else if (i == 3){
                map.put("icon", R.mipmap.icon_dub_top_blue);
            }
            typeList.add(map);
        }
        DubSelectRcvAdapter adapter = new DubSelectRcvAdapter(context, typeList);

        adapter.setClickListener((type, typeId) -> {
            dismiss();

            // The last argument is 0 for a type choice, while the order grid posts 2.
            EventBus.getDefault().post(new DubSelectEvent(userId, type, typeId, 0));
        });

        String[] orderNames = context.getResources().getStringArray(R.array.dub_order);
        List<Map<String, Object>> orderList = new ArrayList<>();
        for (int i = 0; i < orderNames.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("typeName", orderNames[i]);
            // Order entries carry only a name and an index, with no icon key.
            map.put("typeId", String.valueOf(i));
            orderList.add(map);
        }
        DubSelectRcvAdapter orderAdapter = new DubSelectRcvAdapter(context, orderList);

        orderAdapter.setClickListener(new OnStringIntClickListener() {
            @Override
            public void onClick(String type, int typeId) {
                // The sheet is dismissed before posting, so it is already closing when subscribers
                // receive the event.
                dismiss();

                EventBus.getDefault().post(new DubSelectEvent(userId, type, typeId, 2));

            }
        });

        rcvTag.setAdapter(adapter);
        rcvOrder.setAdapter(orderAdapter);


        // Cancel only dismisses the sheet; no event is posted.
        contentView.findViewById(R.id.tv_cancel).setOnClickListener((v) -> dismiss());
    }

}
