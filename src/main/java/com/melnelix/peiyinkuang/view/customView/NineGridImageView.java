/*
 * Displays a list of images either as one scaled image view or as a grid RecyclerView. Callers
 * pass raw maps through notifyDataForMap, which converts them to ImageItem, or pass ImageItems
 * directly. The first call builds the view through setDataOrAdapter, and later calls go through
 * notifyDataSetChange. itemType records which of the two modes is showing. The view keeps its own
 * copy in mDataList. That copy is cleared and refilled in place, so the list object given to the
 * adapter and to the preview popup stays the same. A single image is capped at half the display
 * width on its longer side.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.view.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.adapter.NineGridRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.view.popupWind.ImagePreviewPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description: 图片九宫格
 */
public class NineGridImageView extends RelativeLayout {
    private SelectableRoundedImageView img_photo;
    private RecyclerView rcv_photo;

    private NineGridRcvAdapter adapter;

    /**
     * Upper bound for the single image's longer side. On a 1080px wide display this is 540.
     */
    private int halfWidth;
    /**
     * Width of one grid cell. On a 1080px display this is 360.
     */
    private int smallWidth;
    private ArrayList<ImageItem> mDataList;

    /**
     * -1 means nothing has been shown yet and sends the next call to setDataOrAdapter. 0 means the
     * single image is showing, and 1 means the grid is showing.
     */
    private int itemType = -1; //-1没情况，0：一张图，1：很多图

    /**
     * Read only when the grid's layout manager and spacing are built, so changing it afterwards
     * does not re-layout an existing grid.
     */
    private int spanCount = 2;//每行显示多少个图片

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NineGridImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_grid_image_view, this);
        img_photo = (SelectableRoundedImageView) findViewById(R.id.img_photo);
        rcv_photo = (RecyclerView) findViewById(R.id.rcv_photo);

        halfWidth = DensityUtil.getDisplayWidth(getContext()) / 2;
        smallWidth = DensityUtil.getDisplayWidth(getContext()) / 3;
        // Limits the grid to two cells plus one 8dp gap. On a 1080px display this is 720px plus
        // 8dp, whatever spanCount is.
        LayoutUtils.setLayoutWidth(rcv_photo, smallWidth * 2 + DensityUtil.dip2px(getContext(), 8));//两张图片的宽度加上间距

        // Keeps the inner grid from scrolling on its own or taking focus inside a scrolling
        // parent.
        rcv_photo.setNestedScrollingEnabled(false);
        rcv_photo.setFocusableInTouchMode(false);
        rcv_photo.requestFocus();

        img_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the preview at index 0 with the stored list. Before any data arrives, a
                // tap does nothing.
                if (mDataList != null) {
                    new ImagePreviewPopupWindow(getContext(), mDataList, 0, true).show(v);
                }
            }
        });

    }

    /**
     * 单独调用此方法显示图片
     *
     * @param mDataList 包含的图片数据源
     * @param pool      为避免多个九宫格视图一起显示图片时会重复创建ViewHolder对象，提高效率，加入RecycledViewPool
     */
    public void notifyDataForMap(List<Map<?, ?>> mDataList, RecyclerView.RecycledViewPool pool) {
        // Null or empty input leaves whatever is already shown unchanged.
        if (mDataList == null || mDataList.isEmpty()) return;
        try {
            ArrayList<ImageItem> list = new ArrayList<>();
            for (Map<?, ?> map : mDataList) {
                String smallUrl = map.get("smallUrl") == null ? "" : map.get("smallUrl").toString();
                String bigUrl = map.get("bigUrl") == null ? "" : map.get("bigUrl").toString();
                // Each map must hold height and width as Double values. A missing or differently
                // typed value throws, and the catch below then drops the whole batch without
                // showing anything.
                double height = (double) map.get("height");
                double width = (double) map.get("width");
                ImageItem item = new ImageItem();
                // Both URLs are built by prefixing the map's relative paths. A missing path
                // becomes the bare prefix.
                item.path = "https://media.example" + smallUrl;
                item.bigUrl = "https://media.example" + bigUrl;
                item.height = (int) height;
                item.width = (int) width;
                list.add(item);
            }

            notifyDataForImageItem(list, pool);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 单独调用此方法显示图片
     *
     * @param mDataList 包含的图片数据源
     * @param pool      为避免多个九宫格视图一起显示图片时会重复创建ViewHolder对象，提高效率，加入RecycledViewPool
     */
    public void notifyDataForImageItem(ArrayList<ImageItem> mDataList, RecyclerView.RecycledViewPool pool) {
        if (mDataList == null || mDataList.isEmpty()) return;

        // The first non-empty call builds the view. Every later call only updates it.
        if (itemType == -1) {
            setDataOrAdapter(mDataList, pool);
        } else {
            notifyDataSetChange(mDataList, pool);
        }


    }

    /**
     * Keeps the aspect ratio while capping the longer side at halfWidth. With halfWidth 540, a
     * 1200x800 image gets ratio 0.45 and becomes 540x360. A 600x900 image gets ratio 0.6 and
     * becomes 360x540. An 800x800 image becomes 540x540. Smaller images keep their own size.
     */
    private void setImageViewSize(int itemWidth, int itemHeight) {
        if (itemWidth > itemHeight) {
            if (itemWidth > halfWidth) {
                float widthHeightRatio = halfWidth * 1.0f / itemWidth;
                int computedHeight = (int) (itemHeight * widthHeightRatio);
                LayoutUtils.setLayoutParams(img_photo, halfWidth, computedHeight);
            } else {
                LayoutUtils.setLayoutParams(img_photo, itemWidth, itemHeight);
            }
        } else if (itemWidth < itemHeight) {
            if (itemHeight > halfWidth) {
                //将高设为halfWidth，同时求出宽的缩放比例相同的情况下，缩小后宽应达到的值。
                float widthHeightRatio = halfWidth * 1.0f / itemHeight;
                int computedWidth = (int) (itemWidth * widthHeightRatio);
                LayoutUtils.setLayoutParams(img_photo, computedWidth, halfWidth);
            } else {
                LayoutUtils.setLayoutParams(img_photo, itemWidth, itemHeight);
            }
        } else {
            if (itemWidth > halfWidth) {
                LayoutUtils.setLayoutParams(img_photo, halfWidth, halfWidth);
            } else {
                LayoutUtils.setLayoutParams(img_photo, itemWidth, itemHeight);
            }
        }
    }

    /**
     * Copies the input into mDataList, then picks single or grid mode by the input's size. Grid
     * mode creates a new adapter and layout manager.
     */
    private void setDataOrAdapter(ArrayList<ImageItem> mDataList, RecyclerView.RecycledViewPool pool) {
        //如果是第一次要显示图片，或需要显示的图片为一张
        if (this.mDataList == null) {
            this.mDataList = new ArrayList<>();
            this.mDataList.addAll(mDataList);
        } else {
            this.mDataList.clear();
            this.mDataList.addAll(mDataList);
        }

        if (mDataList.size() == 1) {
            itemType = 0;

            ImageItem item = this.mDataList.get(0);
            String path = item.path == null ? "" : item.path;
            setImageViewSize(item.width, item.height);
            GlobalUtil.imageLoad(img_photo, path);

            rcv_photo.setVisibility(GONE);
            img_photo.setVisibility(VISIBLE);
            //显示多张图片
        } else {
            itemType = 1;

            // A pool shared by several of these views lets them reuse item views instead of each
            // creating its own.
            if (pool != null) {
                rcv_photo.setRecycledViewPool(pool);
            }

            adapter = new NineGridRcvAdapter(getContext(), this.mDataList);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
            // Sends child views back to the pool when the grid is detached, so other grids sharing
            // the pool can reuse them.
            gridLayoutManager.setRecycleChildrenOnDetach(true);
            gridLayoutManager.setAutoMeasureEnabled(true);
            gridLayoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
            rcv_photo.setLayoutManager(gridLayoutManager);
            // 8dp spacing between cells, with no outer edge spacing.
            rcv_photo.addItemDecoration(new GridSpacingItemDecoration(spanCount, DensityUtil.dip2px(getContext(), 8), false));

            rcv_photo.setAdapter(adapter);

            img_photo.setVisibility(GONE);
            rcv_photo.setVisibility(VISIBLE);
        }
    }

    /**
     * Switches between the single-image and grid modes as the new list's size requires, reusing
     * the existing adapter where there is one.
     */
    private void notifyDataSetChange(ArrayList<ImageItem> mDataList, RecyclerView.RecycledViewPool pool) {
        //需要显示的图片为一张
        if (mDataList.size() == 1) {
            // The mode-switch work runs only when the grid was showing before. Clearing the
            // adapter empties the grid it had been drawing.
            if (itemType != 0) {
                itemType = 0;

                img_photo.setVisibility(VISIBLE);
                rcv_photo.setVisibility(GONE);
                if (adapter != null) adapter.clear();
            }

            if (this.mDataList == null) {
                this.mDataList = new ArrayList<>();
                this.mDataList.addAll(mDataList);
            } else {
                this.mDataList.clear();
                this.mDataList.addAll(mDataList);
            }


            ImageItem item = mDataList.get(0);
            String path = item.path == null ? "" : item.path;
            GlobalUtil.imageLoad(img_photo, path);
            // The image request is made before the new size is applied. Both are set before the
            // next layout pass.
            setImageViewSize(item.width, item.height);
        } else {
            if (this.mDataList == null) {
                this.mDataList = new ArrayList<>();
                this.mDataList.addAll(mDataList);
            } else {
                this.mDataList.clear();
                this.mDataList.addAll(mDataList);
            }


            if (this.mDataList == null) return;
            // If the view started in single-image mode, no adapter exists yet, so the grid is
            // built from scratch here.
            if (adapter == null) {
                setDataOrAdapter(mDataList, pool);
                return;
            }

            if (itemType != 1) {
                itemType = 1;
                // mDataList was refilled above, so the existing adapter only needs a full refresh.
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
            }

            img_photo.setVisibility(GONE);
            rcv_photo.setVisibility(VISIBLE);
        }
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }


}
