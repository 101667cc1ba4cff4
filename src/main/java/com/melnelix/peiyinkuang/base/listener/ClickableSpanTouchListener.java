/*
 * Touch listener for a TextView that runs a clickable span under the finger on release, or calls a
 * fallback when no span is hit. It turns the touch point into a character offset and looks up
 * spans there.
 */
package com.melnelix.peiyinkuang.base.listener;

import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ClickableSpanTouchListener implements View.OnTouchListener {

    private OnNoSpanClickListener listener;

    public interface OnNoSpanClickListener {
        void onClickNoSpan();
    }

    public ClickableSpanTouchListener(OnNoSpanClickListener clickListener) {
        listener = clickListener;
    }

    @Override
    public boolean onTouch(View widget, MotionEvent event) {
        // The listener must be attached to a TextView; any other view fails the cast.
        TextView tv = (TextView) widget;
        CharSequence text = tv.getText();
        try {
            int action = event.getAction();

            // Down and up are consumed so the view does not also handle them; other actions return
            // false.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Subtracting padding and adding scroll maps the touch point into layout
                // coordinates, for example x 130 with left padding 30 and no scroll becomes 100.
                x -= tv.getTotalPaddingLeft();
                y -= tv.getTotalPaddingTop();
                x += tv.getScrollX();
                y += tv.getScrollY();
                Layout layout = tv.getLayout();
                int line = layout.getLineForVertical(y);
                float lineRight = layout.getLineRight(line);
                int off = layout.getOffsetForHorizontal(line, x);
                // A touch more than 20 pixels right of the line's text counts as a miss, since the
                // offset lookup clamps to the last character of the line.
                boolean pastLineEnd = x - lineRight > 20;

                ClickableSpan[] spans = getSpansAt(text, off);

                if (pastLineEnd || spans.length == 0) {
                    // The fallback runs only on release, so a press alone never triggers it.
                    if (action == MotionEvent.ACTION_UP && listener != null) {
                        try {
                            listener.onClickNoSpan();//没有点中span
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;//消费掉触摸事件
                }

                if (action == MotionEvent.ACTION_UP) {
                    // When spans overlap the offset, only the first returned span is run.
                    spans[0].onClick(tv);
                }

                return true;//消费掉执行span的事件
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Spanned texts are queried directly; other text is copied into a builder so the same lookup
     * works.
     */
    private ClickableSpan[] getSpansAt(CharSequence text, int offset) {
        if (text instanceof SpannedString) {
            return ((SpannedString) text).getSpans(offset, offset, ClickableSpan.class);
        } else if (text instanceof SpannableString) {
            return ((SpannableString) text).getSpans(offset, offset, ClickableSpan.class);
        } else {
            SpannableStringBuilder stringText = new SpannableStringBuilder(text);
            return stringText.getSpans(offset, offset, ClickableSpan.class);
        }
    }


}
