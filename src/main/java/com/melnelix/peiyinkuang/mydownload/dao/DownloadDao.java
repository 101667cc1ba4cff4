/*
 * Reads and writes the download queue in the download_info table of download.db, one row per
 * video, matched in queries by course_id. Rows carry a state string; the states used here are
 * WAIT, DOWNLOADING and PAUSE. A single shared instance is created lazily. Its write methods are
 * synchronized, and its read methods are not. Each row-reading method builds Video objects from
 * every column, with progress and total as strings. pauseActive and resumePaused change states in
 * bulk: they read a snapshot of all rows, then update each matching row by course_id.
 */
package com.melnelix.peiyinkuang.mydownload.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melnelix.peiyinkuang.mydownload.db.DownloadDbHelper;
import com.melnelix.peiyinkuang.personalCenter.model.Video;

import java.util.ArrayList;

/**
 * 关于课程下载相关数据的操作
 */
public class DownloadDao {
    /**
     * Created on the first getInstance call. The helper is built from the context passed on that
     * call, and contexts passed later are not used.
     */
    private static DownloadDao instance = null;
    private final DownloadDbHelper dbHelper;
    /**
     * Used by insert, update and delete; the read queries spell the table name out literally.
     */
    private final String tableName = "download_info";

    private DownloadDao(Context context) {
        dbHelper = new DownloadDbHelper(context);
    }

    public static DownloadDao getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDao(context);
        }

        return instance;
    }

    /**
     * 插入一条数据
     */
    public synchronized void insert(String courseDir, String courseId, String course, String courseUrl, String state) {
        // Every column is declared not null, so a null argument makes the row fail to insert.
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("course_dir", courseDir);
        values.put("course_id", courseId);
        values.put("course", course);
        values.put("course_url", courseUrl);
        values.put("state", state);
        // New rows start at "0" for both progress and total; download progress later overwrites
        // them through update.
        values.put("progress", "0");
        values.put("total", "0");
        db.insert(tableName, null, values);
    }

    /**
     * 判断此课程是否已在下载列表中
     */
    public boolean isDownloaded(String courseId) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from download_info where course_id=?",
                    new String[]{courseId});
            // True if any row with this course_id exists, whatever its state. A SQLiteException is
            // printed and reported as false.
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 返回所有下载过的的视频
     */
    public ArrayList<Video> getAllVideos() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info", null);
        ArrayList<Video> videoList = new ArrayList<>();
        // A row whose column read throws IllegalStateException is skipped, and the remaining rows
        // are still collected.
        while (cursor.moveToNext()) {
            try {
                String course_id = cursor.getString(cursor.getColumnIndex("course_id"));
                String course = cursor.getString(cursor.getColumnIndex("course"));
                String course_url = cursor.getString(cursor.getColumnIndex("course_url"));
                String progress = cursor.getString(cursor.getColumnIndex("progress"));
                String state = cursor.getString(cursor.getColumnIndex("state"));
                String total = cursor.getString(cursor.getColumnIndex("total"));
                String courseDir = cursor.getString(cursor.getColumnIndex("course_dir"));
                videoList.add(new Video(course_id, course, course_url, progress, state, total, courseDir));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return videoList;
    }

    /**
     * 是否存在要下载的课程
     */
    public boolean hasWaiting() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info where state=?",
                new String[]{"WAIT"});
        // Looks only at rows in WAIT; DOWNLOADING and PAUSE rows do not count.
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 判断下载列表里是否存在任何课程
     */
    public boolean hasAny() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info", null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Counts every row regardless of state. It opens the writable database, but the query only
     * reads.
     */
    public int countAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int countPaused() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info where state=?", new String[]{"PAUSE"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts rows in DOWNLOADING or WAIT, the same set that pauseActive moves to PAUSE.
     */
    public int countActive() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info where state=? or state=?", new String[]{"DOWNLOADING", "WAIT"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * 根据课程路径返回所有下载过的的视频
     */
    public ArrayList<Video> getVideosByDir(String courseDir) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns an empty list when no row has this course_dir.
        Cursor cursor = db.rawQuery("select * from download_info where course_dir=?", new String[]{courseDir});
        ArrayList<Video> videoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            String dir = cursor.getString(cursor.getColumnIndex("course_dir"));
            String course_id = cursor.getString(cursor.getColumnIndex("course_id"));
            String course = cursor.getString(cursor.getColumnIndex("course"));
            String course_url = cursor.getString(cursor.getColumnIndex("course_url"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            videoList.add(new Video(course_id, course, course_url, progress, state, total, dir));
        }
        cursor.close();
        return videoList;
    }

    /**
     * 返回第一个待下载的或正在下载的课程
     */
    public Video getFirstWaiting() {
        // Without an ORDER BY, "first" is whichever matching row SQLite returns first, not
        // necessarily the oldest. Returns null when no row is in WAIT or DOWNLOADING.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info where state=? or state=?",
                new String[]{"WAIT", "DOWNLOADING"});
        if (cursor.moveToFirst()) {
            String dir = cursor.getString(cursor.getColumnIndex("course_dir"));
            String course_id = cursor.getString(cursor.getColumnIndex("course_id"));
            String course = cursor.getString(cursor.getColumnIndex("course"));
            String course_url = cursor.getString(cursor.getColumnIndex("course_url"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            final Video video = new Video(course_id, course, course_url, progress, state, total, dir);
            cursor.close();
            return video;
        }
        cursor.close();
        return null;
    }

    /**
     * 获取正在下载的课程(获取第一个)
     */
    public Video getDownloading() {
        // Returns null when no row is in DOWNLOADING; if several are, only one is returned.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info where state=?",
                new String[]{"DOWNLOADING"});
        if (cursor.moveToFirst()) {
            String dir = cursor.getString(cursor.getColumnIndex("course_dir"));
            String course_id = cursor.getString(cursor.getColumnIndex("course_id"));
            String course = cursor.getString(cursor.getColumnIndex("course"));
            String course_url = cursor.getString(cursor.getColumnIndex("course_url"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            final Video video = new Video(course_id, course, course_url, progress, state, total, dir);
            cursor.close();
            return video;
        }
        cursor.close();
        return null;
    }

    /**
     * 返回下载列表中的第一个课程
     */
    public Video getFirstVideo() {
        // Returns null on an empty table; otherwise returns one row, whatever its state.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info", null);
        if (cursor.moveToFirst()) {
            String dir = cursor.getString(cursor.getColumnIndex("course_dir"));
            String course_id = cursor.getString(cursor.getColumnIndex("course_id"));
            String course = cursor.getString(cursor.getColumnIndex("course"));
            String course_url = cursor.getString(cursor.getColumnIndex("course_url"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            final Video video = new Video(course_id, course, course_url, progress, state, total, dir);
            cursor.close();
            return video;
        }
        cursor.close();
        return null;
    }

    /**
     * 返回所有下载过的的视频
     */
    public ArrayList<Video> listAllVideos() {
        // Unlike getAllVideos, a failing column read here is not caught, so it ends the call.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from download_info", null);
        ArrayList<Video> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            String dir = cursor.getString(cursor.getColumnIndex("course_dir"));
            String course_id = cursor.getString(cursor.getColumnIndex("course_id"));
            String course = cursor.getString(cursor.getColumnIndex("course"));
            String course_url = cursor.getString(cursor.getColumnIndex("course_url"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            list.add(new Video(course_id, course, course_url, progress, state, total, dir));
        }
        cursor.close();
        return list;
    }

    /**
     * The whereClause uses ? placeholders filled from whereArgs, as in "course_id=?" with the
     * video id.
     */
    public synchronized void update(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * 将所有已暂停的下载任务设置为待下载
     */
    public synchronized void resumePaused() {
        // Matching rows are updated one by one by course_id, not in a single transaction. update
        // locks the same instance, and Java locks are reentrant, so the call does not block.
        ArrayList<Video> list = listAllVideos();
        // Only PAUSE rows change. For example, with rows A in PAUSE, B in DOWNLOADING and C in
        // PAUSE, A and C become WAIT and B is left as it was.
        for (int i = 0; i < list.size(); i++) {
            if ("PAUSE".equals(list.get(i).getState())) {
                ContentValues cv = new ContentValues();
                cv.put("state", "WAIT");
                update(cv, "course_id=?", new String[]{list.get(i).getId()});
            }
        }
    }

    /**
     * 将所有待下载和正在下载的任务设置为暂停
     */
    public synchronized void pauseActive() {
        // Rows in WAIT or DOWNLOADING become PAUSE; rows in any other state are left alone. The
        // list is a snapshot taken before any update.
        ArrayList<Video> list = listAllVideos();
        for (int i = 0; i < list.size(); i++) {
            if ("WAIT".equals(list.get(i).getState()) ||
                    "DOWNLOADING".equals(list.get(i).getState())) {
                ContentValues cv = new ContentValues();
                cv.put("state", "PAUSE");
                update(cv, "course_id=?", new String[]{list.get(i).getId()});
            }
        }
    }

    /**
     * With a null whereClause, SQLiteDatabase.delete removes every row in the table.
     */
    public synchronized void delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName, whereClause, whereArgs);
    }
}
