/*
 * Makes a TextView's text selectable. A long press picks the word under the last touch point, and
 * select paints one reused highlight span over the range held in selectionStart and selectionEnd.
 * Two CursorHandle popups and a menu popup are placed from the TextView's Layout. Dragging a
 * handle runs offsetAt and select again, then re-places both handles, and lifting the finger
 * brings the menu back. resetSelection is the single teardown step, run on a tap, on any scroll,
 * on a menu tap, on detach, and when a newer helper takes over the same view.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.BreakIterator;

/**
 * Makes the text of a TextView selectable: a long press selects the word under the finger and
 * marks it, two drag handles widen or narrow the selection, and a small menu above it
 * ("翻译") passes the selected text to the notes listener. A tap elsewhere clears the selection.
 */
public class SelectableTextHelper {

    private static final int MENU_BG_COLOR = 0xE6333333;
    private static final String MENU_TEXT = "翻译";
    /** View tag key (outside the ranges aapt gives resource ids) holding the TextView's helper. */
    private static final int TAG_KEY = 0x7f5e1ec7;

    private final TextView textView;
    private final Context context;
    private final int selectedColor;
    private final int handleColor;
    /**
     * Handle edge in pixels. It also sets the menu's padding and corner radius, and how far above
     * the line the menu sits.
     */
    private final int handleSize;

    /**
     * Created once and reused, so removeSpan can find the exact span object that was set earlier.
     */
    private BackgroundColorSpan selectionSpan;
    /**
     * Character offsets into the current text. -1 in both means nothing is selected, and handle
     * and menu placement give up on that.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Last touch position in view coordinates, stored by the touch listener because the long-click
     * callback carries no coordinates.
     */
    private float touchX;
    private float touchY;
    private CursorHandle startHandle;
    private CursorHandle endHandle;
    private PopupWindow menuWindow;
    private OnNotesClickListener notesClickListener;
    /**
     * Any scroll in the view tree clears the selection, because the popups sit at fixed window
     * coordinates and would no longer line up with the text.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::resetSelection;
    private View.OnAttachStateChangeListener attachStateListener;

    private SelectableTextHelper(Builder builder) {
        textView = builder.textView;
        context = textView.getContext();
        selectedColor = builder.selectedColor;
        handleColor = builder.cursorHandleColor;
        // Example: 24 dp at a density of 3 gives 72 px; the cast drops any fraction.
        handleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, builder.cursorHandleSizeInDp,
                context.getResources().getDisplayMetrics());
        init();
    }

    public void setOnNotesClickListener(OnNotesClickListener notesClickListener) {
        this.notesClickListener = notesClickListener;
    }

    private void init() {
        // a list row binds a new helper to the same TextView: the previous one lets go
        Object previous = textView.getTag(TAG_KEY);
        if (previous instanceof SelectableTextHelper) {
            ((SelectableTextHelper) previous).destroy();
            textView.removeOnAttachStateChangeListener(((SelectableTextHelper) previous).attachStateListener);
        }
        textView.setTag(TAG_KEY, this);
        // Sets the text again as SPANNABLE so getText returns a Spannable; otherwise select and
        // resetSelection would quietly do nothing.
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        textView.setOnTouchListener((v, event) -> {
            touchX = event.getX();
            touchY = event.getY();
            // Returning false lets the TextView still handle the event, so click and long-click
            // detection keep working.
            return false;
        });
        textView.setOnLongClickListener(v -> {
            selectWordAt((int) touchX, (int) touchY);
            // Consuming the long press keeps the click listener from firing on release and
            // clearing the new selection.
            return true;
        });
        textView.setOnClickListener(v -> resetSelection());
        textView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        attachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removed before being added so repeated attaches never register it twice. Detach
                // runs destroy, which drops it, so a reattach needs this.
                textView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                textView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                destroy();
            }
        };
        textView.addOnAttachStateChangeListener(attachStateListener);
    }

    private void destroy() {
        resetSelection();
        textView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
    }

    private void selectWordAt(int x, int y) {
        // Clears first, so a second long press replaces the old selection rather than extending
        // it.
        resetSelection();
        int offset = offsetAt(x, y);
        CharSequence text = textView.getText();
        if (offset < 0 || text.length() == 0) return;
        // A touch past the last character maps to that character; for example, offset 10 in a
        // 10-character text becomes 9.
        if (offset >= text.length()) offset = text.length() - 1;
        BreakIterator iterator = BreakIterator.getWordInstance();
        iterator.setText(text.toString());
        // following finds the first boundary after offset, and previous steps back to the boundary
        // before it, framing the word. For "hi there" and offset 4 this gives 8, then 3, which
        // selects "there".
        int end = iterator.following(offset);
        int start = iterator.previous();
        if (end == BreakIterator.DONE) end = text.length();
        if (start == BreakIterator.DONE) start = 0;
        // A blank range, such as a space or line break under the finger, falls back to the single
        // character at offset.
        if (start >= end || TextUtils.isEmpty(text.subSequence(start, end).toString().trim())) {
            start = offset;
            end = offset + 1;
        }
        select(start, end);
        showHandles();
        showMenu();
    }

    private int offsetAt(int x, int y) {
        Layout layout = textView.getLayout();
        if (layout == null) return -1;
        // Turns view coordinates into layout coordinates by taking off padding and adding scroll;
        // getLineForVertical picks the nearest line, even for a point above or below the text.
        int line = layout.getLineForVertical(y - textView.getTotalPaddingTop() + textView.getScrollY());
        return layout.getOffsetForHorizontal(line, x - textView.getTotalPaddingLeft() + textView.getScrollX());
    }

    private void select(int start, int end) {
        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        // Clamps both ends into the text and swaps them if reversed, so callers may pass offsets
        // in either order.
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(0, Math.min(end, text.length()));
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }
        if (selectionSpan == null) {
            selectionSpan = new BackgroundColorSpan(selectedColor);
        }
        // The single span is moved rather than added again, so at most one highlight exists.
        spannable.removeSpan(selectionSpan);
        selectionStart = start;
        selectionEnd = end;
        // An empty range still stores its offsets but paints nothing.
        if (start < end) {
            spannable.setSpan(selectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private CharSequence selectedText() {
        CharSequence text = textView.getText();
        // Empty when nothing is selected or when the text has shrunk below the stored end since
        // the selection was made.
        if (selectionStart < 0 || selectionEnd > text.length() || selectionStart >= selectionEnd) return "";
        return text.subSequence(selectionStart, selectionEnd);
    }

    private void resetSelection() {
        CharSequence text = textView.getText();
        if (selectionSpan != null && text instanceof Spannable) {
            ((Spannable) text).removeSpan(selectionSpan);
        }
        selectionStart = -1;
        selectionEnd = -1;
        // Handles and menu are only hidden; the same popups are shown again on the next selection.
        if (startHandle != null) startHandle.dismiss();
        if (endHandle != null) endHandle.dismiss();
        if (menuWindow != null) menuWindow.dismiss();
    }

    private void showHandles() {
        // Created on the first selection; true marks the handle for the start offset.
        if (startHandle == null) startHandle = new CursorHandle(true);
        if (endHandle == null) endHandle = new CursorHandle(false);
        startHandle.show();
        endHandle.show();
    }

    private void showMenu() {
        // The menu view and its popup are built once; later calls only move the popup.
        if (menuWindow == null) {
            TextView item = new TextView(context);
            item.setText(MENU_TEXT);
            item.setTextColor(Color.WHITE);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = handleSize / 2;
            item.setPadding(padding * 2, padding, padding * 2, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(MENU_BG_COLOR);
            background.setCornerRadius(padding);
            item.setBackground(background);
            item.setOnClickListener(v -> {
                // Copied to a plain String before the reset, so the listener gets the words
                // without the highlight span and after the offsets are cleared.
                CharSequence selected = selectedText().toString();
                resetSelection();
                if (notesClickListener != null) {
                    notesClickListener.onTextSelect(selected);
                }
            });
            // The last argument false makes the popup non-focusable, so it does not take focus
            // from the activity window.
            menuWindow = new PopupWindow(item, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With clipping off, the popup may extend past the screen edge instead of being pushed
            // inside it.
            menuWindow.setClippingEnabled(false);
        }
        Layout layout = textView.getLayout();
        // With no layout or no selection, the popup is built but not shown.
        if (layout == null || selectionStart < 0) return;
        int[] location = new int[2];
        textView.getLocationInWindow(location);
        int line = layout.getLineForOffset(selectionStart);
        int x = location[0] + textView.getTotalPaddingLeft() - textView.getScrollX() + (int) layout.getPrimaryHorizontal(selectionStart);
        // The menu's left edge is at the selection start's x, and its top sits two handle sizes
        // above that line's top. For example, a line top at 300 px with 72 px handles gives 156,
        // and the value is clamped to 0 near the window top.
        int y = location[1] + textView.getTotalPaddingTop() - textView.getScrollY() + layout.getLineTop(line) - handleSize * 2;
        if (menuWindow.isShowing()) {
            menuWindow.update(x, Math.max(0, y), -1, -1);
        } else {
            menuWindow.showAtLocation(textView, Gravity.NO_GRAVITY, x, Math.max(0, y));
        }
    }

    /**
     * Drag handle at one end of the selection, drawn as a round knob with a pointed corner.
     */
    private class CursorHandle extends View {
        private final boolean isStart;
        private final PopupWindow window;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int windowX;
        private int windowY;
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;

        CursorHandle(boolean isStart) {
            super(context);
            this.isStart = isStart;
            paint.setColor(handleColor);
            // The popup is exactly one handle square, which is the box onDraw fills.
            window = new PopupWindow(this, handleSize, handleSize, false);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setClippingEnabled(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A circle of radius r plus a filled quarter square makes the point that touches the
            // text: the top-right corner for the start handle and the top-left corner for the end
            // handle.
            float r = handleSize / 2f;
            canvas.drawCircle(r, r, r, paint);
            if (isStart) {
                canvas.drawRect(r, 0, handleSize, r, paint);
            } else {
                canvas.drawRect(0, 0, r, r, paint);
            }
        }

        void show() {
            int[] position = position();
            // With no layout or no selection, the popup stays where it was.
            if (position == null) return;
            // Stored so that a drag measures its movement from the handle's current window
            // position.
            windowX = position[0];
            windowY = position[1];
            if (window.isShowing()) {
                // update moves a popup that is already showing; -1 keeps its width and height.
                window.update(windowX, windowY, -1, -1);
            } else {
                window.showAtLocation(textView, Gravity.NO_GRAVITY, windowX, windowY);
            }
        }

        void dismiss() {
            window.dismiss();
        }

        /**
         * Window position under the selection end this handle stands for.
         */
        private int[] position() {
            Layout layout = textView.getLayout();
            if (layout == null || selectionStart < 0) return null;
            int offset = isStart ? selectionStart : selectionEnd;
            int line = layout.getLineForOffset(offset);
            int[] location = new int[2];
            textView.getLocationInWindow(location);
            // The start handle shifts left by its own width so its pointed top-right corner meets
            // the start offset; the end handle's top-left corner meets the end offset. The top
            // edge sits on the line's bottom, just under the text.
            int x = location[0] + textView.getTotalPaddingLeft() - textView.getScrollX()
                    + (int) layout.getPrimaryHorizontal(offset) - (isStart ? handleSize : 0);
            int y = location[1] + textView.getTotalPaddingTop() - textView.getScrollY() + layout.getLineBottom(line);
            return new int[]{x, y};
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because this view moves with its popup,
                    // which would make getX drift during the drag.
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = windowX;
                    downY = windowY;
                    // The menu is hidden during the drag and shown again on release.
                    if (menuWindow != null) menuWindow.dismiss();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    int[] location = new int[2];
                    textView.getLocationInWindow(location);
                    // the point of the text this handle now points at
                    int x = (int) (downX + event.getRawX() - downRawX) + (isStart ? handleSize : 0) - location[0];
                    // Half a handle up aims above the handle, inside the text line. With no
                    // movement and 72 px handles, the point lands 36 px above the line's bottom.
                    int y = (int) (downY + event.getRawY() - downRawY) - handleSize / 2 - location[1];
                    int offset = offsetAt(x, y);
                    if (offset < 0) return true;
                    // The handles cannot cross: the start moves only to offsets before the end,
                    // and the end only to offsets after the start.
                    if (isStart && offset < selectionEnd) {
                        select(offset, selectionEnd);
                    } else if (!isStart && offset > selectionStart) {
                        select(selectionStart, offset);
                    }
                    // Both handles are re-placed from the offsets, so the dragged handle snaps to
                    // a character boundary instead of following the finger freely.
                    startHandle.show();
                    endHandle.show();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing or cancelling the drag shows the menu again above the new start.
                    showMenu();
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Receives the selected text when the menu item is tapped, after the selection has been
     * cleared.
     */
    public interface OnNotesClickListener {
        void onTextSelect(CharSequence text);
    }

    /**
     * Any setter left uncalled keeps its default. build attaches the helper at once and replaces
     * the TextView's touch, click and long-click listeners.
     */
    public static class Builder {
        private final TextView textView;
        private int cursorHandleColor = 0xFF1379D6;
        private int selectedColor = 0xFFAFE1F4;
        private float cursorHandleSizeInDp = 24;

        public Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder setCursorHandleColor(int cursorHandleColor) {
            this.cursorHandleColor = cursorHandleColor;
            return this;
        }

        public Builder setCursorHandleSizeInDp(float cursorHandleSizeInDp) {
            this.cursorHandleSizeInDp = cursorHandleSizeInDp;
            return this;
        }

        public Builder setSelectedColor(int selectedBgColor) {
            this.selectedColor = selectedBgColor;
            return this;
        }

        public SelectableTextHelper build() {
            return new SelectableTextHelper(this);
        }
    }
}
