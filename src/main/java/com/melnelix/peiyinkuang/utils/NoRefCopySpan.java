/*
 * A clickable span whose click does nothing. It keeps ClickableSpan's default drawing, which is
 * the link colour with an underline.
 */
package com.melnelix.peiyinkuang.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoRefCopySpan extends ClickableSpan
{

    @Override
    public void onClick(View widget) {}

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
    }


}
