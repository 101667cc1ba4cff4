/*
 * Binds Course objects to course cards through RcvBaseAdapter. The nested ViewHolder looks up the
 * card's views, and onBindBaseViewHolder fills the name, a struck-through original price,
 * lecturer, class hours, current price, a tag badge and a cover image. Tapping a card opens the
 * course introduction screen for that card's course id. A Lottie view can be attached with
 * setLottieView, and the showHeaderView hook resumes its animation when position 0 is reported
 * with a true flag.
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.elective.activity.CourseIntroduceActivity;
import com.melnelix.peiyinkuang.elective.model.Course;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;

public class CourseListAdapter extends RcvBaseAdapter<Course> {
    /**
     * Null until setLottieView is called, and while null showHeaderView leaves any animation
     * alone.
     */
    private LottieAnimationView lottieView;

    public CourseListAdapter(Context context, List<Course> videoList) {
        super(context, videoList);
    }

    /**
     * 设置动画效果
     */
    public void setLottieView(LottieAnimationView lottieView) {
        this.lottieView = lottieView;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.course_list_item);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Course course = mData.get(position);
        //设置课程名称
        holder.nameText.setText(course.getCourseName());
        //设置原始价格，并为停靠线
        holder.originalPriceText.setText("¥" + course.getOriginalPrice());
        holder.originalPriceText.getPaint().setAntiAlias(true);
        // setFlags replaces every paint flag, so this line both keeps anti-aliasing and adds the
        // strike-through that marks the price as the old one.
        holder.originalPriceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        //设置主讲老师
        holder.lecturerText.setText("主讲: " + course.getLecturer());
        //设置课时
        holder.classHoursText.setText("课时:   " + course.getClassHours());
        //现价
        holder.priceText.setText("¥" + course.getPrice());
        //设置标签
        if (course.getTag() == 1) {
            //主题
            holder.tagText.setText("主题");
            // Tag 1 gets a blue badge and blue current price, and tag 2 a green badge and green
            // price. Any other tag value leaves the badge text, background and price colour as an
            // earlier bind of this holder set them.
            holder.tagText.setBackgroundResource(R.drawable.bg_radius4_blue_24a0ff);
            holder.priceText.setTextColor(GeneralUtils.getColors(R.color.blue_24A0FF));
        } else if (course.getTag() == 2) {
            //全套
            holder.tagText.setBackgroundResource(R.drawable.bg_radius4_maingreen);
            holder.tagText.setText("全套");
            holder.priceText.setTextColor(GeneralUtils.getColors(R.color.mainGreen));
        }
        //加载课程封面图片
        GlobalUtil.imageLoad(holder.coverImage, "https://media.app.example/Image/course/middle/" + course.getPicture());
        //课程ID
        int courseId = course.getCourseId();
        //设置课程点击事件
        holder.rootView.setOnClickListener((view) -> openCourseIntroduce(courseId, view));
    }

    /**
     * 进入课程详情
     *
     * @param courseId 课程ID
     */
    private void openCourseIntroduce(int courseId, View view) {
        // Converts the captured course id to a string for CourseIntroduceActivity.newIntent,
        // always passing false as the flag, and starts it from the adapter's context.
        Context context = getContext();
        context.startActivity(CourseIntroduceActivity.newIntent(context,
                String.valueOf(courseId), false));
    }

    /**
     * 课程列表item的显示view
     */
    @Override
    public void showHeaderView(int position, boolean flag) {
        // The base handling runs first, and the animation resumes only for position 0 with flag
        // true and only once setLottieView has supplied a view.
        super.showHeaderView(position, flag);
        if (position == 0 && flag) {
            //设置动画效果
            if (lottieView != null) {
                lottieView.resumeAnimation();
            }
        }
    }

    /**
     * 单个item的ViewHolder类
     */
    public static class ViewHolder extends BaseViewHolder {
        //课程view的根布局
        public View rootView;
        //课程封面图片
        public SelectableRoundedImageView coverImage;
        //课程名称
        public TextView nameText;
        //课程标签（全套或主题）
        public TextView tagText;
        //主讲老师名称
        public TextView lecturerText;
        //课程课时数
        public TextView classHoursText;
        //课程原价
        public TextView originalPriceText;
        //课程现价
        public TextView priceText;
        //课程布局
        private View contentLayout;

        /**
         * The view fields are null until onInitializeView runs with the inflated course_list_item
         * row.
         */
        public ViewHolder(ViewGroup viewGroup, int layoutId) {
            super(viewGroup, layoutId);
        }

        @Override
        public void onInitializeView(View view) {
            //全局布局变量赋值
            rootView = view;
            //封面图变量赋值
            coverImage = rootView.findViewById(R.id.courseItemImg);
            //课程名称变量赋值
            nameText = rootView.findViewById(R.id.courseNameTt);
            //课程标签变量赋值
            tagText = rootView.findViewById(R.id.iv_tag);
            //主讲老师变量赋值
            lecturerText = rootView.findViewById(R.id.lecturerTt);
            //课时数变量赋值
            classHoursText = rootView.findViewById(R.id.classhoursTt);
            //课程原价变量赋值
            originalPriceText = rootView.findViewById(R.id.tv_original_price);
            //现价变量赋值
            priceText = rootView.findViewById(R.id.coursePriceTt);
            //课程布局变量赋值
            contentLayout = rootView.findViewById(R.id.ll_parent);
        }
    }

}
