/*
 * Feeds a vertical list whose rows are maps, choosing each row's holder from its "itemType" key
 * and binding titles, grids of entries, a supplied master view, a bottom footer or standalone
 * works cards. getItemViewType maps the key to a type number, onCreateBaseViewHolder builds the
 * matching holder, and onBindBaseViewHolder dispatches to a bind method by holder class. Content
 * rows host a nested two-column grid whose adapter is built once per holder and refed on later
 * binds. All those grids share the pool given to setRecycledViewPool, which must be set before the
 * first content row binds.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.activity.DubRankActivity;
import com.melnelix.peiyinkuang.show.activity.MasterShowTimeActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubListActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.view.GridItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShowIndexAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Shared by every nested content grid so their item views recycle across rows; its cap for
     * type 16 is raised to 30 when a grid is first set up.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * Prebuilt view shown as the "master" row; it is wrapped as is rather than inflated.
     */
    private View masterView;
    /**
     * Lottie view that showHeaderView resumes; the call is skipped while it is null.
     */
    private LottieAnimationView animationView;
    /**
     * Receives an empty string when a works button is tapped on a liked entry or while that button
     * is selected.
     */
    private OnStringClickListener clickListener;

    public ShowIndexAdapter(Context context) {
        super(context);
    }

    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRecycledViewPool(RecyclerView.RecycledViewPool recycledViewPool) {
        this.recycledViewPool = recycledViewPool;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Type 3 uses masterView only when one is set; otherwise it drops to the final branch and
        // becomes a content holder, like any type not listed here.
        if (viewType == 1) {
            return new TitleViewHolder(parent, R.layout.item_dub_title);
        } else if (masterView != null && viewType == 3) {
            return new ExtraViewHolder(masterView);
        } else if (viewType == 4) {
            // Inflating against the parent without attaching gives the footer the parent's layout
            // params and leaves attaching to RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_index_bottom, parent, false);
            return new ExtraViewHolder(view);
        } else if (viewType == 2) {
            return new NormalItemHolder(parent, R.layout.item_dub_list);
        } else if (viewType == 15) {
            // Type 15 borrows the works holder defined in DubIndexItemRcvAdapter and binds it
            // straight from the row map.
            return new DubIndexItemRcvAdapter.WorksViewHolder(parent, R.layout.item_dub_index_works);
        } else return new NormalItemHolder(parent, R.layout.item_dub_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // Extra rows carry ready-made views, so there is nothing to bind; holder classes not
        // matched below go to the base binding.
        if (holder instanceof ExtraViewHolder) {

        } else if (holder instanceof TitleViewHolder) {
            bindTitleViewHolder((TitleViewHolder) holder, position);
        } else if (holder instanceof NormalItemHolder) {
            bindNormalItemHolder((NormalItemHolder) holder, position);
        } else if (holder instanceof DubIndexItemRcvAdapter.WorksViewHolder) {
            bindWorksViewHolder((DubIndexItemRcvAdapter.WorksViewHolder) holder, position);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * 列表最上面的lottie动画
     */
    @Override
    public void showHeaderView(int pos, boolean isVisible) {
        super.showHeaderView(pos, isVisible);
        // Only the first position becoming visible resumes the animation; hiding it, or any other
        // position, leaves it as is.
        if (pos == 0 && isVisible) {
            if (animationView != null) {
                animationView.resumeAnimation();
            }
        }
    }

    /**
     * Hands the whole row map to the holder, which reads its own keys.
     */
    private void bindWorksViewHolder(DubIndexItemRcvAdapter.WorksViewHolder holder, int position) {
        Map<String, Object> show = mData.get(position);
        holder.bindData(show);
    }

    /**
     * Missing name, search or id keys become empty strings. Id "-2" gets pink text, a jump icon
     * and a pink strip; every other id gets gray text, a more icon and a transparent strip. Both
     * branches set all of these so a recycled holder never keeps the other branch's look.
     */
    private void bindTitleViewHolder(TitleViewHolder holder, int position) {
        Map<String, Object> show = mData.get(position);
        String titleRight = show.get("search") == null ? "" : show.get("search").toString();
        String titleLeft = show.get("name") == null ? "" : show.get("name").toString();
        String id = show.get("id") == null ? "" : show.get("id").toString();
        holder.titleText.setText(titleLeft);
        holder.moreText.setText(titleRight);
        if ("-2".equals(id)) {
            holder.moreText.setTextColor(getContext().getResources().getColor(R.color.mainPink));
            Drawable rightDrawable = MyApplication.getInstance().getResources().getDrawable(R.mipmap.icon_jump_to_green);
            // setCompoundDrawables draws with the drawable's current bounds, so they are set to
            // its minimum size first or the icon would not show.
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            holder.moreText.setCompoundDrawables(null, null, rightDrawable, null);
            holder.titleLayout.setBackgroundColor(GeneralUtils.getColors(R.color.pink_ffebec));
        } else {
            holder.moreText.setTextColor(getContext().getResources().getColor(R.color.black_818597));
            Drawable rightPress = MyApplication.getInstance().getResources().getDrawable(R.mipmap.icon_to_more_gray);
            rightPress.setBounds(0, 0, rightPress.getMinimumWidth(), rightPress.getMinimumHeight());
            holder.moreText.setCompoundDrawables(null, null, rightPress, null);
            holder.titleLayout.setBackgroundColor(GeneralUtils.getColors(R.color.transparent));
        }
        // Tapping a title opens the rank screen with type 2 for id "-2" and the master show screen
        // with 1 for id "-4"; any other id does nothing. The listener is replaced on every bind so
        // it always uses this row's id.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("-2".equals(id)) {
                    DubRankActivity.openWithType(getContext(), 2);
                } else if ("-4".equals(id)) {
                    MasterShowTimeActivity.start(getContext(), 1);
                }
            }
        });
    }

    /**
     * Missing keys become empty strings and a missing "value" becomes an empty list, so the nested
     * grid simply shows nothing. "joinIden" shows the title, a partner button and a more link;
     * "works" hides the title bar and turns the name into a pink button; any other search shows
     * the title and more link, with a gray background only for "video".
     */
    private void bindNormalItemHolder(NormalItemHolder holder, int position) {
        Map<String, Object> show = mData.get(position);
        String id = show.get("id") == null ? "" : show.get("id").toString();
        String search = show.get("search") == null ? "" : show.get("search").toString();
        String name = show.get("name") == null ? "" : show.get("name").toString();
        // The value is cast without a check, so when present it must be a list of maps.
        List<Map<String, Object>> values = show.get("value") == null ? new ArrayList<>() : (List<Map<String, Object>>) show.get("value");

        holder.titleText.setText(name);
        if ("joinIden".equals(search)) {
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.dividerLine.setVisibility(View.VISIBLE);
            holder.moreContentText.setText("寻找合配伙伴");
            holder.moreContentText.setTextColor(getContext().getResources().getColor(R.color.mainPink));
            holder.moreContentText.setBackgroundResource(R.drawable.bg_radius7_maingreen_line);
            holder.moreContentText.setVisibility(View.VISIBLE);
            holder.moreText.setText("更多");
            holder.moreText.setTextColor(getContext().getResources().getColor(R.color.black_818597));
            GeneralUtils.drawableRight(holder.moreText, R.mipmap.icon_to_more_gray);
            holder.moreContentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(UserDubListActivity.newIntent(getContext(), 2));
                }
            });
            holder.parentLayout.setBackgroundColor(GeneralUtils.getColors(R.color.white));
        } else if ("works".equals(search)) {
            holder.titleLayout.setVisibility(View.GONE);
            holder.moreContentText.setText(name);
            holder.moreContentText.setTextColor(getContext().getResources().getColor(R.color.mainPink));
            holder.moreContentText.setBackgroundResource(R.drawable.bg_radius7_maingreen_line);
            holder.moreContentText.setVisibility(View.VISIBLE);
            holder.dividerLine.setVisibility(View.GONE);
            // A missing "isDubLike" key counts as not liked; a present value must be a Boolean for
            // the cast to work.
            boolean isLike = show.get("isDubLike") == null ? false : (boolean) show.get("isDubLike");
            holder.moreContentText.setOnClickListener(view -> handleWorksClick(isLike, view));
            holder.parentLayout.setBackgroundColor(GeneralUtils.getColors(R.color.white));
        } else {
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.dividerLine.setVisibility(View.VISIBLE);
            holder.moreContentText.setVisibility(View.GONE);
            holder.moreText.setText("更多");
            holder.moreText.setTextColor(getContext().getResources().getColor(R.color.black_818597));
            GeneralUtils.drawableRight(holder.moreText, R.mipmap.icon_to_more_gray);
            if ("video".equals(search)) {
                holder.parentLayout.setBackgroundColor(GeneralUtils.getColors(R.color.f4_bg_gary));
            } else {
                holder.parentLayout.setBackgroundColor(GeneralUtils.getColors(R.color.white));
            }
        }
        // The nested grid is set up only on the holder's first bind; later binds keep the layout
        // manager, decoration and pool and swap only the view type and list, so decorations never
        // stack up across rebinds.
        RecyclerView.Adapter itemAdapter = holder.contentRecycler.getAdapter();
        if (itemAdapter == null) {
            // recycledViewPool must already be set here; the raised cap lets up to 30 type-16
            // cards wait for reuse across all content rows.
            this.recycledViewPool.setMaxRecycledViews(16, 30);
            // Item type: id "-1" gives 15, otherwise any search but "video" gives 16 and "video"
            // gives 7. For example id "8" with search "set" yields 16, while id "-1" with search
            // "video" still yields 15.
            itemAdapter = new DubIndexItemRcvAdapter(getContext(), values, "-1".equals(id) ? 15 : !"video".equals(search) ? 16 : 7);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            };
            // Caches span indexes so repeated layout passes don't recompute them.
            gridLayoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
            // Returns this grid's item views to the shared pool when the row is detached, so other
            // rows can reuse them.
            gridLayoutManager.setRecycleChildrenOnDetach(true);
            holder.contentRecycler.setRecycledViewPool(recycledViewPool);
            holder.contentRecycler.setHasFixedSize(true);
            holder.contentRecycler.setLayoutManager(gridLayoutManager);
            holder.contentRecycler.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(), 14))
                    .drawFirstColBefore(true).drawLastColAfter(true).drawLastRowAfter(true));
            holder.contentRecycler.setAdapter(itemAdapter);
        } else if (itemAdapter instanceof DubIndexItemRcvAdapter) {
            ((DubIndexItemRcvAdapter) itemAdapter).setViewType("-1".equals(id) ? 15 : !"video".equals(search) ? 16 : 7);
            ((DubIndexItemRcvAdapter) itemAdapter).setmData(values);
        }
        // The more link opens search with type "video" or "set" plus this row's id, and the master
        // show screen with 0 for "works"; "joinIden" and any other value do nothing.
        holder.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if ("video".equals(search)) {
                    BaseVideoSearchActivity.start(context, "video", id, null);
                } else if ("set".equals(search)) {
                    BaseVideoSearchActivity.start(context, "set", id, null);
                } else if ("joinIden".equals(search)) {

                } else if ("works".equals(search)) {
                    MasterShowTimeActivity.start(getContext(), 0);
                }
            }
        });
    }

    /**
     * A liked entry or an already selected button hands the tap to clickListener, skipped if none
     * is set; otherwise the dub list screen opens with 0.
     */
    private void handleWorksClick(boolean isLike, View view) {
        if (isLike || view.isSelected()) {
            if (clickListener != null) {
                clickListener.onClick("");
            }
        } else {
            getContext().startActivity(UserDubListActivity.newIntent(getContext(), 0));
        }
    }

    /**
     * Affects only master holders created after the call; the same view is used for every master
     * row.
     */
    public void setMasterView(View masterView) {
        this.masterView = masterView;
    }

    @Override
    public int getItemViewType(int position) {
        // HEADER_TYPE marks the header. With a header, the data index is position - 1, so position
        // 3 reads mData[2].
        if (getHeader() != null && position == 0) {
            return HEADER_TYPE;
        } else {
            if (getHeader() != null && position > 0) {
                position--;
            }
            Map<String, Object> values = mData.get(position);
            // A missing "itemType" becomes an empty string, and any value not listed below falls
            // to type 15.
            String itemType = values.get("itemType") == null ? "" : values.get("itemType").toString();
            if (TextUtils.equals(itemType, "content")) {
                return 2;
            } else if (TextUtils.equals(itemType, "title")) {
                return 1;
            } else if (TextUtils.equals(itemType, "master")) {
                return 3;
            } else if (TextUtils.equals(itemType, "bottom")) {
                return 4;
            } else {
                return 15;
            }
        }
    }

    /**
     * Holds the title row's views; the root view carries the tap listener set in
     * bindTitleViewHolder.
     */
    private static class TitleViewHolder extends BaseViewHolder {

        public View rootView;
        public TextView titleText;
        public TextView moreText;
        private FrameLayout titleLayout;

        public TitleViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.rootView = itemView;
            this.titleText = this.itemView.findViewById(R.id.tv_title_name);
            this.moreText = this.itemView.findViewById(R.id.tv_more);
            this.titleLayout = this.itemView.findViewById(R.id.fl_title);
        }
    }

    /**
     * Holds a content row's title bar, buttons, divider and nested grid.
     */
    public static class NormalItemHolder extends BaseViewHolder {

        public View rootView;
        public View parentLayout;
        public TextView titleText;
        public TextView moreText;
        public RecyclerView contentRecycler;
        public TextView moreContentText;
        public FrameLayout titleLayout;
        private View dividerLine;

        public NormalItemHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.rootView = itemView;
            this.parentLayout = itemView.findViewById(R.id.ll_parent);
            this.titleText = rootView.findViewById(R.id.tv_title_name);
            this.moreText = rootView.findViewById(R.id.tv_more);
            this.contentRecycler = rootView.findViewById(R.id.rcv_content);
            this.moreContentText = rootView.findViewById(R.id.tv_more_content);
            this.titleLayout = rootView.findViewById(R.id.fl_title);
            this.dividerLine = rootView.findViewById(R.id.v_line);

            // With nested scrolling off the inner grid does not take scroll gestures, so the outer
            // list scrolls through it.
            contentRecycler.setNestedScrollingEnabled(false);
            contentRecycler.setHasFixedSize(true);
            contentRecycler.setFocusableInTouchMode(false);
            contentRecycler.requestFocus();
        }

    }

    /**
     * Wraps a view built elsewhere, so there is nothing to look up.
     */
    private static class ExtraViewHolder extends BaseViewHolder {

        public ExtraViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onInitializeView(View itemView) {

        }
    }

}
