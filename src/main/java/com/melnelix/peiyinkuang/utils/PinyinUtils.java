package com.melnelix.peiyinkuang.utils;

import java.nio.charset.Charset;

/**
 * Pinyin initials of names, for sorting members by letter and finding them by typed initials (e.g. "zs"
 * for 张三). Plain Java: the GB2312 table orders its 3755 common (level 1) characters by pinyin, so the
 * initial of such a character follows from where its GB2312 code lies between the first codes of each
 * letter. Rarer characters give no letter.
 */
public class PinyinUtils {

    private static final Charset GB2312 = Charset.forName("GB2312");

    /**
     * GB2312 area/position codes where the characters of each initial begin, and the end of level 1.
     */
    private static final int[] BOUNDARIES = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
            3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final char[] LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    /**
     * The lower case pinyin initial of a Chinese character, 0 when it has none here.
     */
    private static char initialOf(char c) {
        byte[] bytes = String.valueOf(c).getBytes(GB2312);
        if (bytes.length != 2) {
            return 0;
        }
        int code = ((bytes[0] & 0xFF) - 160) * 100 + ((bytes[1] & 0xFF) - 160);
        for (int i = 0; i < LETTERS.length; i++) {
            if (code >= BOUNDARIES[i] && code < BOUNDARIES[i + 1]) {
                return LETTERS[i];
            }
        }
        return 0;
    }

    /**
     * The initials of the Chinese characters and the other characters as they are, e.g. "张三abc" gives
     * "zsabc".
     */
    public static String getFirstSpell(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                char initial = initialOf(c);
                if (initial != 0) {
                    sb.append(initial);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The name spelt for sorting: lower case pinyin initials of its Chinese characters and its Latin
     * letters and digits, e.g. "张三Tom" gives "zstom"; "" when it has none of them.
     */
    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) {
                if (Character.isLetterOrDigit(c)) {
                    sb.append(Character.toLowerCase(c));
                }
            } else {
                char initial = initialOf(c);
                if (initial != 0) {
                    sb.append(initial);
                }
            }
        }
        return sb.toString();
    }
}
