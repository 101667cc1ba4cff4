package com.melnelix.peiyinkuang.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Count formatting and keyword highlighting.
 */
public class TextUtil {

    private static String oneDecimal(double value) {
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * A count as shown on lists: below 10000 as it is, else in ten thousands with "w", e.g. 12345 gives
     * "1.2w".
     */
    public static String intFormatFloat(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return oneDecimal(count / 10000.0) + "w";
    }

    /**
     * A count in ten thousands with "万" from 10000 on, e.g. 12345 gives "1.2万".
     */
    public static String intFormatFloat2(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return oneDecimal(count / 10000.0) + "万";
    }

    /**
     * A play count: below 10000 as a whole number, else in ten thousands with "万".
     */
    public static String formatCount(double count) {
        if (count < 10000) {
            return String.valueOf((long) count);
        }
        return oneDecimal(count / 10000) + "万";
    }

    /**
     * The text with every occurrence of the keyword coloured.
     */
    public static SpannableString matcherSearchTitle(int color, String text, String keyword) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return s;
        }
        Matcher m = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(s);
        while (m.find()) {
            s.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * The text with the first occurrence of the keyword clickable through the given span.
     */
    public static SpannableString matcherSearchClickTitle(String text, String keyword, NoRefCopySpan clickSpan) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return s;
        }
        Matcher m = Pattern.compile(Pattern.quote(keyword)).matcher(s);
        if (m.find()) {
            s.setSpan(clickSpan, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * Whether the text holds a Chinese character.
     */
    public static boolean checkNameChinese(String text) {
        return text != null && Pattern.compile("[\\u4e00-\\u9fa5]").matcher(text).find();
    }
}
