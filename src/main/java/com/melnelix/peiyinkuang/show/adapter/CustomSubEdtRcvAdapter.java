/*
 * Edits a list of subtitle segments: each row shows the segment's text in an editable field and
 * its begin and end times with buttons that step either time by one second. Times are
 * milliseconds, and the buttons keep each segment's begin after the previous segment's end and its
 * end before the next segment's begin, or before totalDuration for the last row. An accepted step
 * writes to the entity, rebinds the row, then reports the position to itemClickListener. Text
 * typed into a row flows back into its entity through the holder's TextWatcher, with paragraph
 * breaks stored as "<br>".
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.model.DubEdtEntity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class CustomSubEdtRcvAdapter extends RcvBaseAdapter<DubEdtEntity> {

    /**
     * Upper bound in milliseconds for the last segment's end; until setTotalDuration is called it
     * is 0, so with non-negative times the last end can never be increased.
     */
    private long totalDuration = 0;
    /**
     * Optional; receives the row position after any accepted time change, never after a rejected
     * one.
     */
    private OnIntClickListener itemClickListener;

    public CustomSubEdtRcvAdapter(Context context, List<DubEdtEntity> mData) {
        super(context, mData);
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_custom_sub_edt);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        DubEdtEntity subEdtEntity = mData.get(position);
        // Passing the list size lets the holder render the "n/total" label without reaching into
        // the adapter.
        viewHolder.bindData(subEdtEntity, position, mData.size());
        viewHolder.subtractBtnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound is the previous segment's end, or 0 for the first row, and the
                // new begin must be strictly greater; e.g. previous end 5000 and begin 6000 gives
                // 5000, which is rejected.
                int timeB = 0;
                if (position != 0) {
                    timeB = mData.get(position - 1).getEdtTimeE();
                }
                int edtTimeB = subEdtEntity.getEdtTimeB();
                int newTimeB = edtTimeB - 1 * 1000;
                if (newTimeB <= timeB) {
                    ToastUtil.showToastCenter("不能小于上一结束时间!");
                } else {
                    subEdtEntity.setEdtTimeB(newTimeB);
                    // Rebinding before notifying the listener means the row already shows the new
                    // time and icons when the listener runs.
                    notifyItemChanged(position);
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            }
        });
        viewHolder.addBtnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The begin may not reach this segment's own end; e.g. begin 9000 and end 10000
                // gives 10000, which equals the end and is rejected.
                int timeE = subEdtEntity.getEdtTimeE();
                int edtTimeB = subEdtEntity.getEdtTimeB();
                int newTimeB = edtTimeB + 1 * 1000;
                if (newTimeB >= timeE) {
                    ToastUtil.showToastCenter("不能大于上一结束时间!");
                } else {
                    subEdtEntity.setEdtTimeB(newTimeB);
                    notifyItemChanged(position);
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            }
        });
        viewHolder.subtractBtnE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end must stay strictly after this segment's begin, so a segment never
                // shrinks below one second past its begin.
                int edtTimeB = subEdtEntity.getEdtTimeB();
                int edtTimeE = subEdtEntity.getEdtTimeE();
                int newTimeE = edtTimeE - 1 * 1000;
                if (newTimeE <= edtTimeB) {
                    ToastUtil.showToastCenter("不能小于开始时间!");
                } else {
                    subEdtEntity.setEdtTimeE(newTimeE);
                    notifyItemChanged(position);
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            }
        });
        viewHolder.addBtnE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the last row the bound is the whole duration; otherwise it is the next
                // segment's begin, so neighbouring segments cannot overlap.
                int timeE = (int) totalDuration;
                if (position != mData.size() - 1) {
                    timeE = mData.get(position + 1).getEdtTimeB();
                }
                int edtTimeE = subEdtEntity.getEdtTimeE();
                int newTimeE = edtTimeE + 1 * 1000;
                // e.g. end 7000 and next begin 8000 gives 8000, which equals the bound and is
                // rejected.
                if (newTimeE >= timeE) {
                    ToastUtil.showToastCenter("不能大于下一结束时间!");
                } else {
                    subEdtEntity.setEdtTimeE(newTimeE);
                    notifyItemChanged(position);
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            }
        });
    }

    /**
     * The holder is its own TextWatcher, so edits go to whichever entity it was last bound to.
     */
    public static class ViewHolder extends BaseViewHolder implements TextWatcher {

        public View rootView;
        public TextView ruleText;
        public EditText contentEdit;
        public ImageView subtractBtnB;
        public TextView timeBText;
        public ImageView addBtnB;
        public ImageView subtractBtnE;
        public TextView timeEText;
        public ImageView addBtnE;
        public TextView totalTimeText;
        /**
         * Set in bindData and read in afterTextChanged; it changes each time the holder is
         * recycled for another row.
         */
        private DubEdtEntity entity;

        public ViewHolder(ViewGroup view, int layoutId) {
            super(view, layoutId);
        }

        @Override
        public void onInitializeView(View view) {
            this.rootView = view;
            this.ruleText = (TextView) view.findViewById(R.id.tv_rule);
            this.contentEdit = (EditText) rootView.findViewById(R.id.edt_content);
            this.subtractBtnB = (ImageView) rootView.findViewById(R.id.iv_count_subtract_b);
            this.timeBText = (TextView) rootView.findViewById(R.id.tv_time_b);
            this.addBtnB = (ImageView) rootView.findViewById(R.id.iv_count_add_b);
            this.subtractBtnE = (ImageView) rootView.findViewById(R.id.iv_count_subtract_e);
            this.timeEText = (TextView) rootView.findViewById(R.id.tv_time_e);
            this.addBtnE = (ImageView) rootView.findViewById(R.id.iv_count_add_e);
            this.totalTimeText = (TextView) rootView.findViewById(R.id.tv_all_time);
            // Attached once per holder at creation, so rebinding never stacks extra watchers on
            // the field.
            contentEdit.addTextChangedListener(this);
        }

        public void bindData(DubEdtEntity subEdtEntity, int position, int dataLength) {
            // Must come before contentEdit.setText below, because setText fires afterTextChanged,
            // which writes into entity; binding it later would copy this row's text into the
            // previously bound entity.
            this.entity = subEdtEntity;
            String edtRuleName = subEdtEntity.getRuleName();
            String edtSubTitleContent = subEdtEntity.getEdtSubTitleContent();
            int originalTimeB = subEdtEntity.getBeginTime();
            int originalTimeE = subEdtEntity.getEndTime();
            int edtTimeB = subEdtEntity.getEdtTimeB();
            int edtTimeE = subEdtEntity.getEdtTimeE();
            DecimalFormat decimalFormat = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
            // The original segment length is rounded to at most two decimals and parsed back to a
            // double; e.g. 1234 ms gives "1.23", and 3000 ms gives "3", printed as "3.0".
            double totalTime = Double.parseDouble(decimalFormat.format((double) (originalTimeE - originalTimeB) / 1000));
            totalTimeText.setText(String.format("（%s秒）", String.valueOf(totalTime)));
            // position + 1 is added as an int before string concatenation, so the first of five
            // rows reads "1/5" followed by the rule name.
            ruleText.setText(position + 1 + "/" + dataLength + "（" + edtRuleName + "）");
            String subContentTemp = edtSubTitleContent.replaceAll("<br>", "\n\n");
            // Setting the text only when it differs avoids resetting the cursor and re-firing the
            // watcher on every rebind, such as after a time button press.
            if (!subContentTemp.equals(contentEdit.getText().toString())) {
                contentEdit.setText(subContentTemp);
            }
            timeBText.setText(DateUtil.longToString(edtTimeB, "mm:ss"));
            timeEText.setText(DateUtil.longToString(edtTimeE, "mm:ss"));
            // Icon state compares the edited times with the segment's original begin and end, not
            // with neighbouring rows.
            updateCountIcons(edtTimeB, originalTimeB, subtractBtnB, addBtnB);
            updateCountIcons(edtTimeE, originalTimeE, subtractBtnE, addBtnE);
        }

        /**
         * An edited time below the original uses the "_edt" subtract icon, one above it uses the
         * "_edt" add icon, and an unchanged time shows both plain icons.
         */
        private void updateCountIcons(int edtTime, int originalTime, ImageView subtractIcon, ImageView addIcon) {
            if (edtTime < originalTime) {
                subtractIcon.setImageResource(R.mipmap.icon_count_subtract_edt);
                addIcon.setImageResource(R.mipmap.icon_count_add);
            } else if (edtTime > originalTime) {
                subtractIcon.setImageResource(R.mipmap.icon_count_subtract);
                addIcon.setImageResource(R.mipmap.icon_count_add_edt);
            } else {
                addIcon.setImageResource(R.mipmap.icon_count_add);
                subtractIcon.setImageResource(R.mipmap.icon_count_subtract);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the character just before the cursor; when the cursor is at position 0 the
            // index is -1 and the check is skipped.
            int selectionStart = contentEdit.getSelectionStart() - 1;
            if (selectionStart >= 0 && GeneralUtils.isEmojiCharacter(s.charAt(selectionStart))) {
                // Deleting inside afterTextChanged makes the Editable notify the watcher again,
                // and that pass checks the new character before the cursor and stores the text.
                s.delete(selectionStart, selectionStart + 1);
            } else {
                String content = s.toString();
                // Double line breaks are turned back into "<br>", undoing the conversion made in
                // bindData, and the entity is only written when the result differs.
                String newContent = content.replace("\n\n", "<br>");
                if (!newContent.equals(entity.getEdtSubTitleContent())) {
                    entity.setEdtSubTitleContent(newContent);
                }
            }
        }
    }
}
