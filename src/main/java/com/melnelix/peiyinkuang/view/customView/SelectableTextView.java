/*
 * The action-mode callback set in init builds a new ActionMenu for each selection and asks the
 * page to fill it. If the page answers true, its titles join the system menu with order 100 and
 * up, and the ActionMenu is dropped. Otherwise the system menu is emptied, and if the page added
 * titles, showMenu shows them in a PopupWindow above the selection. That popup follows each
 * selection change. Either way a tap reports the title and the selected text, then finishes the
 * action mode; ending the mode dismisses the popup.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView whose text can be selected (long press, with the system's handles) and which shows a
 * menu of its own items above the selection. The page fills and colours the menu in
 * onCreateCustomActionMenu (returning true keeps the system's copy / select-all items as well,
 * false shows only the own items) and gets the tapped item's title with the selected text.
 */
public class SelectableTextView extends AppCompatTextView {

    private CustomActionMenuCallBack customActionMenuCallBack;
    /**
     * Left null when the page's titles went into the system menu; onPrepareActionMode and showMenu
     * use that to tell the two modes apart.
     */
    private ActionMenu actionMenu;
    /**
     * Built by the first showMenu call of a selection and cleared by dismissMenu, so each
     * selection builds it from its own ActionMenu.
     */
    private PopupWindow menuWindow;
    private ActionMode actionMode;

    public SelectableTextView(Context context) {
        super(context);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Long-press selection needs selectable text; the callback below only changes the menu
        // that appears.
        setTextIsSelectable(true);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                actionMenu = new ActionMenu();
                boolean keepSystemItems = customActionMenuCallBack != null
                        && customActionMenuCallBack.onCreateCustomActionMenu(actionMenu);
                if (keepSystemItems) {
                    // the own items join the system menu
                    for (int i = 0; i < actionMenu.items.size(); i++) {
                        // Id is i + 1 and order is 100 + i, which onActionItemClicked checks. The
                        // third custom item gets id 3 and order 102.
                        menu.add(Menu.NONE, i + 1, 100 + i, actionMenu.items.get(i));
                    }
                    actionMenu = null;
                } else {
                    // This clears the system items; onPrepareActionMode clears the menu again each
                    // time it runs.
                    menu.clear();
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (actionMenu != null) {
                    menu.clear();
                    // Posted, so showMenu runs after this callback has returned.
                    post(SelectableTextView.this::showMenu);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Undoes the +1 from onCreateActionMode. Items that fail the group, id or order
                // checks return false and are left to the system.
                int index = item.getItemId() - 1;
                if (item.getGroupId() == Menu.NONE && index >= 0 && customActionMenuCallBack != null
                        && item.getOrder() >= 100) {
                    customActionMenuCallBack.onCustomActionItemClicked(String.valueOf(item.getTitle()), selectedText());
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the action mode always takes the popup down as well.
                actionMode = null;
                dismissMenu();
            }
        });
    }

    public void setCustomActionMenuCallBack(CustomActionMenuCallBack customActionMenuCallBack) {
        this.customActionMenuCallBack = customActionMenuCallBack;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Moves an open popup to the new selection start; it never opens the popup here.
        if (menuWindow != null && menuWindow.isShowing()) {
            showMenu();
        }
    }

    private String selectedText() {
        // Start and end are put in order, because a backward selection has start after end. Both
        // are clamped at 0, since they are -1 with no selection. Start 9 and end 4 give the text
        // from 4 to 9.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        // An empty or out-of-range selection gives an empty string instead of throwing.
        if (start >= end || end > getText().length()) return "";
        return getText().subSequence(start, end).toString();
    }

    private void showMenu() {
        // Does nothing in system-menu mode, for an empty custom menu, or after the action mode has
        // ended.
        if (actionMenu == null || actionMenu.items.isEmpty() || actionMode == null) return;
        Layout layout = getLayout();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        if (layout == null || start < 0) return;
        if (menuWindow == null) {
            menuWindow = new PopupWindow(buildMenuView(), ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            menuWindow.setClippingEnabled(true);
        }
        // measure(0, 0) uses UNSPECIFIED specs, so the popup's natural height is known before it
        // is placed.
        menuWindow.getContentView().measure(0, 0);
        int menuHeight = menuWindow.getContentView().getMeasuredHeight();
        int[] location = new int[2];
        getLocationInWindow(location);
        int line = layout.getLineForOffset(start);
        int x = location[0] + getTotalPaddingLeft() + (int) layout.getPrimaryHorizontal(start);
        // The popup's bottom goes at the top of the first selected line. A view at window y 300
        // with 10 px top padding, line top 40 and a 50 px menu gives y 300.
        int y = location[1] + getTotalPaddingTop() + layout.getLineTop(line) - menuHeight;
        // If that would go above the window, the popup goes below the last selected line instead,
        // offset by one more menu height.
        if (y < 0) {
            y = location[1] + getTotalPaddingTop() + layout.getLineBottom(layout.getLineForOffset(
                    Math.max(getSelectionStart(), getSelectionEnd()))) + menuHeight;
        }
        if (menuWindow.isShowing()) {
            // -1 keeps the current width and height, so the popup only moves.
            menuWindow.update(x, y, -1, -1);
        } else {
            menuWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    private LinearLayout buildMenuView() {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(actionMenu.bgColor);
        background.setCornerRadius(4 * density);
        container.setBackground(background);
        final ActionMenu menu = actionMenu;
        for (String title : menu.items) {
            TextView item = new TextView(getContext());
            item.setText(title);
            item.setTextColor(menu.textColor);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = (int) (10 * density);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> {
                // The title is fixed when the view is built, while the selected text is read at
                // tap time.
                String selected = selectedText();
                if (customActionMenuCallBack != null) {
                    customActionMenuCallBack.onCustomActionItemClicked(title, selected);
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
            });
            container.addView(item);
        }
        return container;
    }

    private void dismissMenu() {
        if (menuWindow != null) {
            menuWindow.dismiss();
            menuWindow = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        dismissMenu();
        super.onDetachedFromWindow();
    }

    /**
     * 自定义菜单：菜单项、背景色与文字颜色
     */
    public static class ActionMenu {
        /**
         * Titles in the order they were added; duplicates are kept and shown as separate items.
         */
        private final List<String> items = new ArrayList<>();
        private int bgColor = 0xE6333333;
        private int textColor = Color.WHITE;

        public void setActionMenuBgColor(int bgColor) {
            this.bgColor = bgColor;
        }

        public void setMenuItemTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void addCustomMenuItem(List<String> titles) {
            // A null list is ignored, and each call appends instead of replacing.
            if (titles == null) return;
            items.addAll(titles);
        }
    }

    public interface CustomActionMenuCallBack {
        /**
         * @return true：保留系统菜单项（复制、全选）；false：只显示自定义菜单
         */
        boolean onCreateCustomActionMenu(ActionMenu menu);

        void onCustomActionItemClicked(String itemTitle, String selectedContent);
    }
}
