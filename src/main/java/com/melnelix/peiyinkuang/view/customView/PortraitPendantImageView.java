/*
 * Stacks three children in a FrameLayout: the round head, the pendant over it, and the level badge
 * on top in the bottom end corner. Each onMeasure recomputes the head and badge sizes from the
 * smaller content side. The head size depends on whether the pendant is visible, which
 * loadPortraitPendantImg switches. The load methods take relative paths and prefix GlobalUtil.IP2
 * before calling GlobalUtil's loaders.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnelix.peiyinkuang.utils.GlobalUtil;

/**
 * Avatar with its portrait pendant (a frame image drawn over it) and the level badge at the
 * bottom right. With a pendant the round head shrinks to sit inside the frame; without one it
 * fills the view.
 */
public class PortraitPendantImageView extends FrameLayout {

    /**
     * With a pendant, the head is 72% of the content side and centred inside the frame, and the
     * badge is 30%. A 100 px side gives a 72 px head and a 30 px badge.
     */
    private static final float HEAD_RATIO_WITH_PENDANT = 0.72f;
    private static final float LEVEL_RATIO = 0.3f;

    private CircleImageView ivHeadPic;
    private ImageView ivLevel;
    private ImageView ivPortraitPendant;

    public PortraitPendantImageView(Context context) {
        super(context);
        init(context);
    }

    public PortraitPendantImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PortraitPendantImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ivHeadPic = new CircleImageView(context);
        ivHeadPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(ivHeadPic, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        ivPortraitPendant = new ImageView(context);
        ivPortraitPendant.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivPortraitPendant.setVisibility(GONE);
        addView(ivPortraitPendant, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        ivLevel = new ImageView(context);
        ivLevel.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivLevel.setVisibility(GONE);
        // The badge has zero size until the first onMeasure sets its real size.
        addView(ivLevel, new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass gives the view's own size. The children's params are then set, and the
        // view is measured again only when those sizes change.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        // There is nothing to size against while the content area has no width or height.
        if (size <= 0) return;
        // The casts truncate. A 97 px side gives a 69 px head with a pendant and a 29 px badge.
        int headSize = ivPortraitPendant.getVisibility() == VISIBLE ? (int) (size * HEAD_RATIO_WITH_PENDANT) : size;
        int levelSize = (int) (size * LEVEL_RATIO);
        LayoutParams headParams = (LayoutParams) ivHeadPic.getLayoutParams();
        LayoutParams levelParams = (LayoutParams) ivLevel.getLayoutParams();
        // Only widths are compared, because width and height are always set together.
        if (headParams.width != headSize || levelParams.width != levelSize) {
            headParams.width = headSize;
            headParams.height = headSize;
            levelParams.width = levelSize;
            levelParams.height = levelSize;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public CircleImageView getIvHeadPic() {
        return ivHeadPic;
    }

    public ImageView getIvLevel() {
        return ivLevel;
    }

    public ImageView getIvPortraitPendant() {
        return ivPortraitPendant;
    }

    /**
     * 加载头像挂件，路径为空时不显示挂件
     *
     * @param path 挂件图片路径（不含域名）
     */
    public void loadPortraitPendantImg(String path) {
        if (TextUtils.isEmpty(path)) {
            // The old image is cleared as well as hidden. The head grows to the full side on the
            // next measure.
            ivPortraitPendant.setImageDrawable(null);
            ivPortraitPendant.setVisibility(GONE);
        } else {
            ivPortraitPendant.setVisibility(VISIBLE);
            GlobalUtil.imageLoadNoDefault(ivPortraitPendant, GlobalUtil.IP2 + path);
        }
    }

    /**
     * 加载头像、等级图标和挂件，三个路径均不含域名
     */
    public void loadAllImagesNoScheme(String headPicture, String levelIcon, String portraitPendant) {
        // An empty head path is passed as an empty string instead of being prefixed with IP2.
        GlobalUtil.imageLoadRoundPic(ivHeadPic, TextUtils.isEmpty(headPicture) ? "" : GlobalUtil.IP2 + headPicture);
        // The badge is shown only when a level icon path is given.
        if (TextUtils.isEmpty(levelIcon)) {
            ivLevel.setVisibility(GONE);
        } else {
            ivLevel.setVisibility(VISIBLE);
            GlobalUtil.imageLoadNoDefault(ivLevel, GlobalUtil.IP2 + levelIcon);
        }
        loadPortraitPendantImg(portraitPendant);
    }
}
