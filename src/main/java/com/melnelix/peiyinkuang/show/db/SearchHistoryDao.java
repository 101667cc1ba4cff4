/*
 * Keeps a search history of at most ten names in search_video_info. addHistory removes any earlier
 * entry with the same name, inserts the new one with the current time, then deletes the oldest
 * entries beyond ten. A name added this way therefore appears once, and searching it again moves
 * it to the top. Single quotes are doubled before storing and undoubled on reading, and
 * deleteHistory doubles them itself, so callers pass names in display form. Every method catches
 * and logs its exceptions instead of throwing.
 */
package com.melnelix.peiyinkuang.show.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnelix.peiyinkuang.utils.LogUtil;

import java.util.ArrayList;

/**
 * 搜索
 */
public class SearchHistoryDao {
    private SearchHistoryDbHelper dbHelper;
    private static SearchHistoryDao instance;
    private String tableName = "search_video_info";

    private SearchHistoryDao(Context context) {
        dbHelper = new SearchHistoryDbHelper(context);
    }

    /**
     * Created lazily on the first call; later contexts are ignored.
     */
    public static SearchHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistoryDao(context);
        }
        return instance;
    }

    /**
     * 添加搜索历史
     *
     * @param videoName 搜索的视频名称
     */
    public synchronized void addHistory(String videoName, int searchType) {
        try {
            // Deleting first keeps one row per name, so the trim below, which deletes by name,
            // does not also remove a newer copy.
            deleteHistory(videoName);
            videoName = videoName.replaceAll("'", "''");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("video_name", videoName);
            values.put("search_type", searchType);
            values.put("create_time", System.currentTimeMillis());
            db.insert(tableName, null, values);
            String s = "select * from " + tableName + " ORDER BY create_time asc";
            Cursor rawQuery = db.rawQuery(s, null);
            int count = rawQuery.getCount();
            // For example, with 12 rows after the insert, i is 2: the two oldest rows by
            // create_time are deleted, leaving the ten newest.
            int i = count - 10;//总数减十数之后
            if (i > 0) {//判断当前数量是否大于10个
                for (int position = 0; (position < i && rawQuery.moveToNext()); position++) {
                    // The stored name is turned back to display form, and deleteHistory doubles it
                    // again to match the stored text.
                    deleteHistory(rawQuery.getString(rawQuery.getColumnIndex("video_name")).replaceAll("''", "'"));
                }
            }
            rawQuery.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("历史记录数据库操作出错");
        }
    }

    /**
     * 获取历史搜索记录列表
     */
    public ArrayList<String> getHistoryList() {
        ArrayList<String> historyList = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Newest first, with quotes that were stored doubled turned back into single ones
            // before returning.
            String s = "select * from " + tableName + " ORDER BY create_time DESC";
            Cursor rawQuery = db.rawQuery(s, null);
            if (rawQuery == null) {
                return historyList;
            }
            while (rawQuery.moveToNext()) {
                String video_name = rawQuery.getString(rawQuery.getColumnIndex("video_name"));
                video_name = video_name.replaceAll("''", "'");
                historyList.add(video_name);
            }
            rawQuery.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("历史记录数据库操作出错");
        }
        return historyList;
    }

    /**
     * Expects the name in display form, because its quotes are doubled here to match the stored text.
     */
    public synchronized void deleteHistory(String text) {
        try {
            text = text.replaceAll("'", "''");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String s = "video_name=?";
            db.delete(tableName, s, new String[]{text});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("历史记录数据库操作出错");
        }
    }

    /**
     * 清除搜索历史
     */
    public synchronized void clearHistory() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("历史记录数据库操作出错");
        }
    }
}
