package com.melnelix.peiyinkuang.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting of times (milliseconds since 1970, or durations in milliseconds).
 */
public class DateUtil {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The time in the given SimpleDateFormat pattern, e.g. ("yyyy-MM-dd") gives "2020-05-01".
     */
    public static String longToString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String long2Str(long time, String pattern) {
        return longToString(time, pattern);
    }

    /**
     * "yyyy-MM-dd HH:mm".
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Parses a date in "yyyy-MM-dd" ("yyyy-MM-dd HH:mm:ss" when withTime); 0 when it is no such date.
     */
    public static long str2Long(String date, boolean withTime) {
        String pattern = withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            Date d = new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
            return d == null ? 0 : d.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A playing position in milliseconds as "mm:ss" ("HH:mm:ss" from one hour on).
     */
    public static String secondsformatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    /**
     * A time in milliseconds to a tenth of a second: "mm:ss.S", e.g. 65300 gives "01:05.3".
     */
    public static String secondsformatTime2(long millis) {
        long t = Math.max(0, millis);
        long m = t / MINUTE;
        long s = t % MINUTE / 1000;
        long tenth = t % 1000 / 100;
        return String.format(Locale.getDefault(), "%02d:%02d.%d", m, s, tenth);
    }

    /**
     * A count-down in milliseconds as "days:hours:minutes:seconds", e.g. "1:02:03:04" (always four parts).
     */
    public static String secondsformatDays(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long d = seconds / 86400;
        long h = seconds % 86400 / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        return String.format(Locale.getDefault(), "%d:%02d:%02d:%02d", d, h, m, s);
    }

    /**
     * Whole days in a span of milliseconds.
     */
    public static int howDay(long millis) {
        return (int) (millis / DAY);
    }

    /**
     * Whole months (of 30 days) in a span of milliseconds.
     */
    public static long toMonths(long millis) {
        return millis / (30 * DAY);
    }

    public static boolean isSameDayOfMillis(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameYear(long millis) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * How long ago the time was: "刚刚", "n分钟前", "n小时前", "n天前" within a week, else null.
     */
    private static String ago(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < 0) {
            return null;
        }
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        if (diff < DAY) {
            return diff / HOUR + "小时前";
        }
        if (diff < 7 * DAY) {
            return diff / DAY + "天前";
        }
        return null;
    }

    /**
     * A visit time: how long ago within a week, else "MM-dd HH:mm" this year and "yyyy-MM-dd" before.
     */
    public static String parseDate(long time) {
        String ago = ago(time);
        if (ago != null) {
            return ago;
        }
        return longToString(time, isSameYear(time) ? "MM-dd HH:mm" : "yyyy-MM-dd");
    }

    /**
     * A comment time: how long ago within a week, else "yyyy-MM-dd".
     */
    public static String formatToEn(long time) {
        String ago = ago(time);
        return ago != null ? ago : longToString(time, "yyyy-MM-dd");
    }

    /**
     * How long ago within a day, else the time in the given pattern.
     */
    public static String format2(long time, String pattern) {
        long diff = System.currentTimeMillis() - time;
        if (diff >= 0 && diff < DAY) {
            return ago(time);
        }
        return longToString(time, pattern);
    }

    /**
     * "今天" and "昨天" for the last two days, else the time in the given pattern.
     */
    public static String format3(long time, String pattern) {
        long now = System.currentTimeMillis();
        if (isSameDayOfMillis(now, time)) {
            return "今天";
        }
        if (isSameDayOfMillis(now - DAY, time)) {
            return "昨天";
        }
        return longToString(time, pattern);
    }

    /**
     * The time in the given pattern this year, with "yyyy/" before it in other years.
     */
    public static String getTimeFormatForYearText(long time, String pattern) {
        return longToString(time, isSameYear(time) ? pattern : "yyyy/" + pattern);
    }
}
