/*
 * Shows a row of string labels with one position highlighted, the first at the start. Tapping
 * another label moves the highlight, redraws every row and then reports the label and its position
 * to the listener.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

/**
 * 获赞详情的RecyclerView适配器
 */
public class MyPraiseDetailRcvAdapter extends RcvBaseAdapter<String> {
   /**
    * Index of the highlighted label; 0 means the first label is highlighted before any tap.
    */
   private int selectedPosition = 0;
   private OnStringIntClickListener itemClickListener;

   public MyPraiseDetailRcvAdapter(Context context, String[] strings){
      super(context, strings);
   }

   /**
    * Returns early when the position is already selected, so repeated calls cause no full redraw;
    * otherwise every row is rebound, which repaints both the old and the new row.
    */
   public void setSelectedPosition(int pos) {
      if (pos == selectedPosition) {
         return;
      }
      selectedPosition = pos;
      notifyDataSetChanged();
   }

   public void setItemClickListener(OnStringIntClickListener itemClickListener) {
      this.itemClickListener = itemClickListener;
   }


   @Override
   public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
      return new BaseTextViewHolder(parent, R.layout.item_textview_width64);
   }

   @Override
   public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
      BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
      String item = mData.get(position);
      viewHolder.textView.setText(item);
      // Rows that are not selected must clear the background, because a recycled holder keeps
      // whatever background it was last given.
      if (selectedPosition == position) {
         viewHolder.textView.setTextColor(GeneralUtils.getColors(R.color.black_000832));
         viewHolder.textView.setBackgroundResource(R.drawable.bg_radius50_gray_f5f6fa);
      } else {
         viewHolder.textView.setTextColor(GeneralUtils.getColors(R.color.gray_9294A0));
         viewHolder.textView.setBackground(null);
      }

      viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Tapping the highlighted label does nothing, so the listener only hears about real
            // changes, and the highlight moves before the callback runs.
            if (position != selectedPosition) {
               setSelectedPosition(position);
               if (itemClickListener != null) {
                  itemClickListener.onClick(item, position);
               }
            }
         }
      });

   }

}
