/*
 * Stores records of launch images in launchImg_info, each with a date range, an hour window and a
 * local file path. getLocalPath returns the path of an image whose window covers a given time,
 * picking one at random if several match. getExpiredPaths and deleteExpired share the same
 * end_date cutoff, so a caller can collect the files to remove before their rows are deleted.
 * Dates are formatted as "yyyy-MM-dd" and hours as two-digit "HH". Fixed-width strings like these
 * sort as text in the same order as their values, which the SQL comparisons depend on.
 */
package com.melnelix.peiyinkuang.mydownload.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melnelix.peiyinkuang.mydownload.db.LaunchImgDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class LaunchImgDao {
    /**
     * Created lazily on the first getInstance call, and that first context is the one the helper
     * is built from.
     */
    private static LaunchImgDao instance = null;
    private LaunchImgDbHelper dbHelper;
    private String tableName = "launchImg_info";

    private LaunchImgDao(Context context) {
        dbHelper = new LaunchImgDbHelper(context);
    }

    public static LaunchImgDao getInstance(Context context) {
        if (instance == null) {
            instance = new LaunchImgDao(context);
        }

        return instance;
    }

    public synchronized void insert(String pagePath, String endDate, String beginTime, String endTime, String pageId, String beginDate, String pageLink, String localPath) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("page_path", pagePath);
        values.put("end_date", endDate);
        values.put("begin_time", beginTime);
        values.put("end_time", endTime);
        values.put("page_id", pageId);
        values.put("begin_date", beginDate);
        values.put("page_link", pageLink);
        values.put("local_path", localPath);
        db.insert(tableName, null, values);
    }

    /**
     * A null or empty pageId returns false without touching the database.
     */
    public boolean isExist(String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select page_id from " + tableName + " where page_id = ?", new String[]{pageId}, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * millis is epoch milliseconds as a decimal string; a non-numeric value makes Long.valueOf
     * throw NumberFormatException.
     */
    public String getLocalPath(String millis) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.CHINA);//小时
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);//日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(millis));
        String hour = hourFormat.format(calendar.getTime());
        String date = dateFormat.format(calendar.getTime());
        // Start bounds are inclusive and end bounds exclusive. For example, at hour "14" a row
        // with begin_time "08" and end_time "20" matches, but a row with end_time "14" does not.
        // The date range has to hold at the same time as the hour window.
        Cursor cursor = db.rawQuery("select local_path from " + tableName + " where begin_date <='" + date + "' and end_date >'" + date + "' and begin_time<='" + hour + "' and end_time >'" + hour + "'", null, null);
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("local_path")));
        }
        cursor.close();
        int size = list.size();
        // No matching row gives an empty string rather than null.
        if (list.isEmpty()) {
            return "";
        } else if (size > 1) {
            // nextInt(size) returns an index from 0 to size-1, so each matching path has an equal
            // chance.
            Random random = new Random();
            int index = random.nextInt(size);
            return list.get(index);
        } else {
            return list.get(0);
        }
    }

    /**
     * Removes rows whose end_date is today or earlier. Because getLocalPath requires end_date to
     * be later than the date, these are exactly the rows that can no longer match.
     */
    public synchronized void deleteExpired(String millis) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);//日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(millis));
        String today = simpleDateFormat.format(calendar.getTime());
        db.execSQL("delete from " + tableName + " where end_date<='" + today + "'");
    }

    public synchronized void deleteByPath(String localPath) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from " + tableName + " where local_path = ?", new Object[]{localPath});
    }

    /**
     * Uses the same cutoff as deleteExpired, so calling it first gives the cached files whose rows
     * that call will remove.
     */
    public List<String> getExpiredPaths(String millis) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);//日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(millis));
        String today = simpleDateFormat.format(calendar.getTime());
        Cursor cursor = db.rawQuery("select local_path from " + tableName + " where end_date <= '" + today + "'", null, null);
        List<String> paths = new ArrayList<>();
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(cursor.getColumnIndex("local_path")));
        }
        cursor.close();
        return paths;
    }

    /**
     * 清表并重置自增id
     */
    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from " + tableName);
        // The sqlite_sequence row exists because _id is AUTOINCREMENT; setting seq to 0 makes the
        // next inserted row get _id 1.
        db.execSQL("update sqlite_sequence SET seq = 0 where name ='" + tableName + "'");
    }

    /**
     * 判断是否已保存
     *
     * @param localPath 本地缓存路径
     * @return 是否存在
     */
    public boolean existsByPath(String localPath) {

        // count(*) always returns exactly one row, so moveToFirst succeeds and column 0 holds the
        // number of rows with this local_path.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select " + "count(*) " + "from " + tableName + " where " + "local_path" + " = ?", new String[]{localPath});
        if (cursor == null) {
            return false;
        }
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count > 0;
    }
}
