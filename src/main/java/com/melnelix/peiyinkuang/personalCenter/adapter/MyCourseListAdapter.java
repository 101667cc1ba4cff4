/*
 * Binds a list of MyCourse rows to a RecyclerView and lets the user either open a course or, in
 * select mode, tick several of them. The selection lives in each MyCourse's select flag inside
 * mData. As a result, selectAll, unselectAll, isAllSelected and getSelectedCourseIds all read or
 * write the same objects that the bind step draws from. Callers switch modes with setSelectMode,
 * which clears every flag when turning select mode on. Outside select mode, taps and long presses
 * reach the caller through OnCourseActionListener.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.MyCourse;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.ArrayList;
import java.util.List;

public class MyCourseListAdapter extends RcvBaseAdapter<MyCourse> {

    /**
     * When true, rows show their tick icon and a tap toggles the row's selection instead of
     * reporting a click; long presses are then left unconsumed.
     */
    private boolean selectMode;

    private OnCourseActionListener listener;

    public void setListener(OnCourseActionListener listener) {
        this.listener = listener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

        // Only entering select mode clears the flags; leaving it keeps them. The full refresh runs
        // either way so every row shows or hides its tick icon.
        if(selectMode) {//更新Mode时，都刷新一下选择状态
            for(int i = 0; i < mData.size(); i++) {
                mData.get(i).setSelect(false);
            }
        }

        notifyDataSetChanged();
    }

    public MyCourseListAdapter(Context context, List<MyCourse> datas) {
        super(context, datas);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.my_course_list_item);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        MyCourse lesson = mData.get(position);
        viewHolder.courseNameView.setText(lesson.getCourseName());
        // Only the text before the first space of the expiry value is shown, so a value of the
        // form "A B" displays as "A".
        viewHolder.courseTimeView.setText("有效期至: " + lesson.getExpiryTime().substring(0, lesson.getExpiryTime().indexOf(" ")));
        String expiryStatus = lesson.getExpiryStatus();
        // Status "0" shows the expiry overlay unless the stored user's identity is "vip", and
        // status "1" always hides it. Any other value leaves the visibility the reused view
        // already had.
        if("0".equals(expiryStatus)){
            if("vip".equals(SettingUtil.getUserInfo(getContext()).getIdentity())){
                viewHolder.expiryBg.setVisibility(View.GONE);
            }else{
                viewHolder.expiryBg.setVisibility(View.VISIBLE);
            }
        }else if("1".equals(expiryStatus)){
            viewHolder.expiryBg.setVisibility(View.GONE);
        }
        if(selectMode) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectIcon.setVisibility(View.GONE);
        }
        // This is set on every bind, in both modes, because holders are reused and the icon must
        // reflect this row's own flag.
        viewHolder.selectIcon.setSelected(lesson.isSelect());
        GlobalUtil.imageLoadNoDefault(viewHolder.picView, "https://media.app.example/Image/course/middle/" + lesson.getPicture());

        // Final copies let the anonymous listeners capture the item and the position it was bound
        // at.
        final MyCourse course = lesson;
        final int pos = position;
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode the tap only flips the flag and rebinds this one row; the
                // listener is not told.
                if(selectMode) {
                    course.setSelect(!course.isSelect());
                    notifyItemChanged(pos);
                } else {
                    if(listener != null) {
                        listener.onCourseClick(pos, course);
                    }
                }
            }
        });

        viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press. In select mode false is returned, so
                // Android still delivers the click on release and the row's selection toggles.
                if(!selectMode) {
                    if(listener != null) {
                        listener.onCourseLongClick(pos, course);
                    }

                    return true;
                }

                return false;
            }
        });
    }

    public void selectAll() {
        for(int i = 0; i < mData.size(); i++) {
            mData.get(i).setSelect(true);
        }

        notifyDataSetChanged();
    }

    public void unselectAll() {
        for(int i = 0; i < mData.size(); i++) {
            mData.get(i).setSelect(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list, since the loop finds no unselected item.
     */
    public boolean isAllSelected() {
        for(int i = 0; i < mData.size(); i++) {
            if(!mData.get(i).isSelect()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ids come back in list order, one per selected item; an empty list means nothing is selected.
     */
    public List<String> getSelectedCourseIds() {
        List<String> ids = new ArrayList<>();
        for(int i = 0; i < mData.size(); i++) {
            if(mData.get(i).isSelect()) {
                ids.add(mData.get(i).getCourseId());
            }
        }

        return ids;
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public TextView courseNameView, courseTimeView;
        public SelectableRoundedImageView picView;
        public ImageView selectIcon;
        public LinearLayout contentLayout,expiryBg;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View view) {
            rootView = view;
            selectIcon = (ImageView) view.findViewById(R.id.iv_select);
            picView = rootView.findViewById(R.id.iv_pic);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
            expiryBg = (LinearLayout) rootView.findViewById(R.id.ll_expiry_bg);
            courseNameView = rootView.findViewById(R.id.tv_course_name);
            courseTimeView = rootView.findViewById(R.id.tv_course_time);
            // Forces ll_content to the full screen width rather than the width the row layout
            // would give it.
            LayoutUtils.setLayoutWidth(contentLayout, ScreenUtils.getScreenWidth());
        }
    }

    /**
     * Both callbacks fire only outside select mode, each with the position and item captured at
     * bind time.
     */
    public interface OnCourseActionListener {

        /**
         * 单击课程
         * @param index
         * @param lesson
         */
        void onCourseClick(int index, MyCourse lesson);

        /**
         * 长按课程
         * @param index
         * @param course
         */
        void onCourseLongClick(int index, MyCourse course);
    }
}
