package com.melnelix.peiyinkuang.elective.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelix.peiyinkuang.personalCenter.model.DownFile;

/**
 * Watch records of downloaded course videos, by file path: how far each was watched and how long it
 * is (both in milliseconds). MediaPlayerActivity keeps them for local videos; FinishDownloadActivity
 * shows them. One instance per process.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "down_file";

    private static DownloadDbHelper instance;

    private DownloadDbHelper(Context context) {
        super(context, "elective_download.db", null, 1);
    }

    public static synchronized DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + TABLE
                + "(file_path text primary key, name text, progress integer, duration integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps (or replaces) the watch record of the file: how far it was watched and how long it is.
     */
    public void save(String filePath, String name, long progress, long duration) {
        ContentValues values = new ContentValues();
        values.put("file_path", filePath);
        values.put("name", name);
        values.put("progress", progress);
        values.put("duration", duration);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Whether a watch record exists for the file.
     */
    public boolean contains(String filePath) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "select count(*) from " + TABLE + " where file_path = ?", new String[]{filePath})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /**
     * The watch record of the file, or null when it has none.
     */
    public DownFile getDownFile(String filePath) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "select name, progress, duration from " + TABLE + " where file_path = ?", new String[]{filePath})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DownFile downFile = new DownFile(cursor.getString(0), filePath, false);
            downFile.setProgress(cursor.getLong(1));
            downFile.setDuration(cursor.getLong(2));
            return downFile;
        }
    }
}
