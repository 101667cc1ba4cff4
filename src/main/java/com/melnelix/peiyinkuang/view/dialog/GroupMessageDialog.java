/*
 * Shows a list-only dialog whose rows come from maps. It reports a tapped row's id and position to
 * an OnStringIntClickListener. The builder stores the data and listener, and create inflates the
 * layout and binds a GroupMessageDialogAdapter. The click handler reads the listener field when
 * the tap happens, so a listener set after create still receives taps. Without list data, no
 * adapter or click handler is installed.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.txIM.adapter.GroupMessageDialogAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 只包含列表的弹框
 */
public class GroupMessageDialog extends Dialog {

    public GroupMessageDialog(Context context) {
        super(context);
    }

    public GroupMessageDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private ArrayList<Map<String, Object>> list;
        private ListView lsv;
        private OnStringIntClickListener onItemClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListData(ArrayList<Map<String, Object>> list) {
            this.list = list;
            return this;
        }

        public Builder setListListener(OnStringIntClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }

        public GroupMessageDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final GroupMessageDialog dialog = new GroupMessageDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_only_list, null);
            // Width 250 is in pixels, because ViewGroup.LayoutParams takes pixel sizes.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT));
            lsv = layout.findViewById(R.id.lsv);
            if (list != null) {
                GroupMessageDialogAdapter adapter = new GroupMessageDialogAdapter(context, list);
                lsv.setAdapter(adapter);
                // Each tap passes the value that GeneralUtils.getV looks up under key "id" in that
                // row's map, given "-1" as its default argument, together with the row position. A
                // null listener at tap time makes the tap a no-op.
                lsv.setOnItemClickListener((parent, view, position, id) -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(GeneralUtils.getV(list.get(position), "id", "-1"), position);
                    }
                });
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
