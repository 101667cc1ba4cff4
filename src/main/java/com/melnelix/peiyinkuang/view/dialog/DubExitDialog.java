/*
 * Builds a dialog that shows a title over a list of strings and reports item taps through an
 * AdapterView.OnItemClickListener. The builder stores the title, list and listener, and create
 * inflates the layout, binds an ExitDialogAdapter and returns the dialog. The listener can be
 * supplied before or after create, because setListListener also attaches it to the list view when
 * one exists.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.adapter.ExitDialogAdapter;

import java.util.ArrayList;

public class DubExitDialog extends Dialog {

    public DubExitDialog(Context context) {
        super(context);
    }

    public DubExitDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private ArrayList<String> list;
        private ListView lsv;
        private AdapterView.OnItemClickListener onItemClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            // Resolves the string resource at once, so the context passed to the constructor must
            // already be usable.
            this.title = context.getString(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setListData(ArrayList<String> list) {
            this.list = list;
            return this;
        }

        /**
         * A null listener is ignored and cannot clear an existing one. When create has already
         * run, the listener is attached to the current list view immediately as well as stored.
         */
        public Builder setListListener(AdapterView.OnItemClickListener onItemClickListener) {
            if (onItemClickListener != null && lsv != null) {
                this.onItemClickListener = onItemClickListener;
                lsv.setOnItemClickListener(onItemClickListener);
            } else if (onItemClickListener != null) {
                this.onItemClickListener = onItemClickListener;
            }
            return this;
        }

        public DubExitDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final DubExitDialog dialog = new DubExitDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_dub_exit, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            ((TextView) layout.findViewById(R.id.tv)).setText(title);
            // lsv is rebound on every create, so later setListListener calls reach the most
            // recently created dialog.
            lsv = layout.findViewById(R.id.lsv);
            // Without list data, no adapter is set and a stored listener is not attached here; a
            // later setListListener still attaches it.
            if (list != null) {
                ExitDialogAdapter adapter = new ExitDialogAdapter(context, list);
                lsv.setAdapter(adapter);
                lsv.setOnItemClickListener(onItemClickListener);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
