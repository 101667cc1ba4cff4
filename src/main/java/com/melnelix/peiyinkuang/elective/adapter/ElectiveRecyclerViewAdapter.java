/*
 * Drives a mixed-layout course RecyclerView from one list of Course records, where each record's
 * itemType picks the row kind. The kinds are a shared header view, a language title, a left or
 * right course card, a country tile, a fixed "more languages" note and a bottom marker.
 * getItemViewType maps itemType to a private constant, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder dispatches through getItemViewType again to one bind
 * method per kind. Title, card and country rows get click listeners that open the course list or
 * course introduction screens.
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.elective.activity.CourseIntroduceActivity;
import com.melnelix.peiyinkuang.elective.activity.CourseListActivity;
import com.melnelix.peiyinkuang.elective.model.Course;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;

import java.text.DecimalFormat;
import java.util.List;

public class ElectiveRecyclerViewAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Pixel height that CourseViewHolder forces onto the photo of every left and right course
     * card.
     */
    private int itemHeight;


    /**
     * View-type constants returned by getItemViewType, numbered independently of
     * Course.getItemType, which has its own values mapped in the switch there.
     */
    private static final int COUNTRY = 8;
    private static final int TV = 9;
    private static final int COURSE_RIGHT = 3;
    private static final int COURSE_LEFT = 2;
    private static final int LANGUAGE = 4;//语种标题
    private static final int FOOT = 0;
    private static final int BOTTOM = 7;//到底了


    private int spanCount;
    /**
     * The single caller-supplied view used as the item view for each FOOT row; it is never
     * inflated per position.
     */
    private View headerView;
    private List<Course> courses;

    public ElectiveRecyclerViewAdapter(Context context, List<Course> courses, View headerView, int itemHeight, int spanCount) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.courses = courses;
        this.headerView = headerView;
        this.itemHeight = itemHeight;
        this.spanCount = spanCount;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This would stay null only for a type outside the switch, but each value getItemViewType
        // can return has a case.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {

            case FOOT: {
                holder = new BottomViewHolder(headerView);
                break;

            }

            case LANGUAGE: {
                View view = inflater.inflate(R.layout.course_type_title_item, parent, false);
                holder = new LanguageTitleViewHolder(view);
                break;
            }

            // Left and right cards differ only in layout file and share CourseViewHolder, so
            // bindCourseItem serves both.
            case COURSE_RIGHT: {
                View view = inflater.inflate(R.layout.course_type_right_item, parent, false);
                holder = new CourseViewHolder(view,itemHeight);
                break;
            }

            case COURSE_LEFT: {
                View view = inflater.inflate(R.layout.course_type_left_item, parent, false);
                holder = new CourseViewHolder(view,itemHeight);
                break;
            }
            case COUNTRY: {
                View view = inflater.inflate(R.layout.country_gridview_item, parent, false);
                holder = new CountryViewHolder(view,spanCount);
                break;
            }

            case TV: {
                // The text and styling of this row are fixed in the holder's constructor, so
                // onBindViewHolder has no TV case.
                holder = new MoreLanguagesViewHolder(inflater.inflate(R.layout.item_textview_40height_black, parent, false));
                break;
            }

            case BOTTOM: {
                // Inflated fresh for each holder, unlike FOOT, which reuses headerView; both use
                // BottomViewHolder, which binding skips.
                View view = inflater.inflate(R.layout.layout_index_bottom, parent, false);
                holder = new BottomViewHolder(view);
            }

        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {

        int type;

        // With no list getItemCount is 0, so no position is requested, and BOTTOM is only a
        // fallback.
        if (courses == null) {
            return BOTTOM;
        }

        Course course = courses.get(position);
        int itemType = course.getItemType();

        // The mapping is 0 to FOOT, 1 to LANGUAGE, 3 to COURSE_LEFT, 4 to COURSE_RIGHT, 5 to
        // COUNTRY and 6 to TV, while 2 and any other value fall to BOTTOM. For example, a record
        // with itemType 4 returns COURSE_RIGHT (3) and gets the right-hand card layout.
        switch (itemType) {

            case 0: {
                type = FOOT;
                break;

            }
            case 1: {
                type = LANGUAGE;
                break;
            }

            case 3: {
                type = COURSE_LEFT;
                break;
            }
            case 4: {
                type = COURSE_RIGHT;
                break;
            }
            case 5: {//国家时
                type = COUNTRY;
                break;
            }
            case 6: {
                // 更多语种的提示文字
                type = TV;
                break;
            }

            default:

                type = BOTTOM;

        }

        return type;

    }

    private static class BottomViewHolder extends RecyclerView.ViewHolder {
        public BottomViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // FOOT and BOTTOM rows both use BottomViewHolder and have nothing to bind.
        if (holder instanceof BottomViewHolder) {
            return;
        }

        // The type is recomputed from the record, and each bind method checks the holder class
        // before casting, so a holder of another kind is left unbound.
        int viewType = getItemViewType(position);

        switch (viewType) {

            case COURSE_LEFT: {
                bindCourseItem(holder, position);
                break;
            }

            case COURSE_RIGHT: {
                bindCourseItem(holder, position);
                break;
            }

            case LANGUAGE: {
                bindLanguageTitle(holder, position);
                break;
            }
            case COUNTRY: {
                bindCountryItem(holder, position);
                break;
            }

        }
    }

    /**
     * 绑定语种标题
     */
    private void bindLanguageTitle(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof LanguageTitleViewHolder) {

            LanguageTitleViewHolder languageTitleViewHolder = (LanguageTitleViewHolder) holder;
            String courseName = courses.get(position).getCourseName();
            int languageId = courses.get(position).getLanguageId();


            // A languageId of -1 marks a title with no language behind it, so the more link is
            // hidden. The listener below is still set, but a GONE view cannot be tapped.
            if (languageId == -1) {//语种不存在
                languageTitleViewHolder.moreLayout.setVisibility(View.GONE);
            } else {
                languageTitleViewHolder.moreLayout.setVisibility(View.VISIBLE);
            }

            languageTitleViewHolder.languageText.setText(courseName);

            // Captures languageId and courseName for this position, and the listener is replaced
            // on every bind, so a recycled holder opens the list for its current row.
            languageTitleViewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(CourseListActivity.newIntent(context, String.valueOf(languageId), courseName));
                }
            });


        }

    }

    /**
     * 绑定课程item
     */
    private void bindCourseItem(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CourseViewHolder) {

            CourseViewHolder viewHolder = (CourseViewHolder) holder;
            Course course = courses.get(position);
            // The cover image loads through the displayer variant of the loader, from a fixed host
            // prefix plus the course's picture name.
            GlobalUtil.imageLoadWithDisplayer(viewHolder.photoImage, "https://media.app.example/Image/course/middle/" + course.getPicture());
            //获取现价
            viewHolder.priceText.setText("¥" + (int) course.getPrice());
            //获取原价
            viewHolder.originalPriceText.setText("¥" + (int) course.getOriginalPrice());
            viewHolder.originalPriceText.getPaint().setAntiAlias(true);
            // Both prices above are cast to int, dropping any fraction, so 19.9 shows as ¥19.
            // setFlags then replaces all paint flags with anti-aliasing plus strike-through to
            // mark the original price.
            viewHolder.originalPriceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            //获取播放数
            int auditionCount = course.getAuditionCount();


            // Counts above 10000 are shown in units of 万 with at most one decimal. For example,
            // 12345 becomes 1.2345, which ".#" formats as "1.2万", while exactly 10000 stays
            // "10000".
            if (auditionCount > 10000) {
                DecimalFormat df = new DecimalFormat(".#");
                String count = df.format(auditionCount / 10000.00);
                viewHolder.playCountText.setText(count + "万");
            } else {
                viewHolder.playCountText.setText(auditionCount + "");
            }


            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The course id is read from the captured Course when the card is tapped, and
                    // its introduction opens with false as the flag.
                    context.startActivity(CourseIntroduceActivity.newIntent(context, String.valueOf(course.getCourseId()), false));
                }
            });

        }
    }

    /**
     * 绑定国别
     */
    private void bindCountryItem(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CountryViewHolder) {

            CountryViewHolder viewHolder = (CountryViewHolder) holder;
            Course course = courses.get(position);
            String keywords = course.getKeywords();
            int languageId = course.getLanguageId();

            // For country rows the tag field holds a drawable resource id for the flag image,
            // keywords fill the title view and courseName fills the English-name view.
            viewHolder.flagImage.setImageResource(course.getTag());
            viewHolder.titleText.setText(keywords);
            viewHolder.englishNameText.setText(course.getCourseName());


            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A languageId of -1 makes the tile do nothing when tapped. Otherwise
                    // GlobalUtil.passAndJump is called with CourseListActivity and the languageId
                    // and title pairs, with the id turned into a string.
                    if (languageId != -1) {
                        GlobalUtil.passAndJump(context, CourseListActivity.class, "languageId", languageId + "", "title", keywords);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are created.
        return courses == null ? 0 : courses.size();
    }

    private static class MoreLanguagesViewHolder extends RecyclerView.ViewHolder {

        private TextView moreText;

        public MoreLanguagesViewHolder(View itemView) {
            super(itemView);
            // The text, grey colour, white background, 15sp size and a height of 52 converted by
            // DensityUtil.dip2px are all applied once here, because this row has no bind step.
            moreText = itemView.findViewById(R.id.tv);

            moreText.setText("更多语种 敬请期待~");
            moreText.setTextColor(Color.parseColor("#9294A0"));
            moreText.setBackgroundColor(Color.WHITE);
            moreText.setTextSize(15f);
            LayoutUtils.setLayoutHeight(moreText, DensityUtil.dip2px(itemView.getContext(), 52));
        }
    }


    /**
     * 课程item的ViewHolder
     */
    private static class CourseViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photoImage;
        private final TextView playCountText;
        private final TextView originalPriceText;
        private final TextView priceText;

        //初始化控件
        public CourseViewHolder(View rootView,int height) {
            super(rootView);
            //图片
            photoImage = rootView.findViewById(R.id.iv_photo);
            //设置图片的高度
            ViewGroup.LayoutParams layoutParams = photoImage.getLayoutParams();
            // Left and right card photos both get the same itemHeight, overriding the layout
            // file's height, and setting the params back makes the view apply the change.
            layoutParams.height = height;
            photoImage.setLayoutParams(layoutParams);
            //播放次数
            playCountText = rootView.findViewById(R.id.tv_play_count);
            //原价
            originalPriceText = rootView.findViewById(R.id.tv_original_price);
            //现价
            priceText = rootView.findViewById(R.id.tv_price);

        }

    }

    /**
     * 语种标题的ViewHolder类
     */
    private static class LanguageTitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView languageText;
        private final LinearLayout moreLayout;

        public LanguageTitleViewHolder(View rootView) {
            super(rootView);
            //语种名称
            languageText = rootView.findViewById(R.id.tv_language);
            //查看更多
            moreLayout = rootView.findViewById(R.id.ll_more);

        }
    }

    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        //整个item的布局
        public View rootView;
        //国家的国旗图标
        public ImageView flagImage;
        //国家中文名称
        public TextView titleText;
        //国家的英文名称
        public TextView englishNameText;

        public CountryViewHolder(View rootView,int spanCount) {
            super(rootView);
            // rootView is kept so that bindCountryItem can set the click listener on the whole
            // tile.
            this.rootView = rootView;
            flagImage = rootView.findViewById(R.id.iv_country);
            titleText = rootView.findViewById(R.id.tv_title);
            englishNameText = rootView.findViewById(R.id.tv_english_name);
        }
    }

}
