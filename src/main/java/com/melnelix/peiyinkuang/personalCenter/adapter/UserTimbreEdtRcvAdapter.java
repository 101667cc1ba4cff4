/*
 * Shows an editable list of chosen timbres, each with a 1-based index label, a display name on its
 * colour background, and a delete icon. The rows come from mData in the RcvBaseAdapter base class.
 * Deleting a row calls the base class's remove and then tells the optional OnStringClickListener,
 * so the owner can react to the change.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserTimbreEdtRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {
    private OnStringClickListener listener;

    public void setListener(OnStringClickListener listener) {
        this.listener = listener;
    }

    public UserTimbreEdtRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_user_timebre_edt_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder holder1 = (ViewHolder) holder;
        Map<String, Object> item = mData.get(position);

        String name = item.get("name") == null ? "" : item.get("name").toString();
        String timberName = item.get("timberName") == null ? "" : item.get("timberName").toString();
        String color = item.get("color") == null ? "#D3D5DB" : item.get("color").toString();
        // The label counts from 1, so position 0 shows "音色1：".
        holder1.indexText.setText(String.format(Locale.CHINESE, "音色%d：", position + 1));
        // An empty or missing custom name falls back to timberName.
        holder1.nameText.setText(TextUtils.isEmpty(name) ? timberName : name);
        // A missing colour uses a light grey. Color.parseColor throws IllegalArgumentException on
        // a string it cannot parse.
        holder1.nameText.setBackgroundColor(Color.parseColor(color));

        // The lambda captures the position given at bind time.
        holder1.deleteIcon.setOnClickListener(v -> deleteItemAt(position, v));
    }

    /**
     * Removes first, then notifies. The listener gets an empty string as its argument and may be
     * null.
     */
    private void deleteItemAt(int i, View view) {
        remove(i);
        OnStringClickListener listener = this.listener;
        if (listener != null) {
            listener.onClick("");
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public TextView nameText;
        public TextView indexText;
        public ImageView deleteIcon;

        public View rootView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // Looks up the name, index and delete views from the row's view.
            this.rootView = itemView;
            nameText = rootView.findViewById(R.id.tv);
            indexText = rootView.findViewById(R.id.tv_text);
            deleteIcon = rootView.findViewById(R.id.iv_delete);
        }
    }
}
