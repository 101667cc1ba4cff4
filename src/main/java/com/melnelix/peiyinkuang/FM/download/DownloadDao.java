/*
 * Stores and reads download records in the fm_info table of the database that DownloadDbHelper
 * opens, converting between rows and FMEntity objects. One shared instance, created on the first
 * getInstance call, holds one helper. insert adds rows, the update and delete methods change rows
 * by listen_id, and the query methods filter on the integer state column by the values 0, 1, 2 and
 * 3. Writes are synchronized on that instance and reads are not. Each read opens a cursor, copies
 * every column into an FMEntity in constructor order, and closes the cursor before returning.
 */
package com.melnelix.peiyinkuang.FM.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnelix.peiyinkuang.FM.modle.FMEntity;

import java.util.ArrayList;

public class DownloadDao {
    /**
     * Created lazily by getInstance and reused afterwards, so the Context passed to any later
     * getInstance call is ignored.
     */
    private static DownloadDao sInstance;
    private DownloadDbHelper dbHelper;

    public static DownloadDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadDao(context);
        }
        return sInstance;
    }

    private DownloadDao(Context context) {
        dbHelper = new DownloadDbHelper(context);
    }

    /**
     * Returns every row with state 3 in the order SQLite yields them; an empty table gives an
     * empty list, not null.
     */
    public ArrayList<FMEntity> queryCompleted() {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("select * from fm_info where state=3", null);
        ArrayList<FMEntity> entityList = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each column is looked up by its name in the DownloadDbHelper schema; progress and
            // total are read as text, so they reach FMEntity as Strings.
            int listenId = cursor.getInt(cursor.getColumnIndex("listen_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String cover = cursor.getString(cursor.getColumnIndex("cover_path"));
            String voice = cursor.getString(cursor.getColumnIndex("voice_path"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String localVoicePath = cursor.getString(cursor.getColumnIndex("local_voice_path"));
            String localCoverPath = cursor.getString(cursor.getColumnIndex("local_cover_path"));
            FMEntity entity = new FMEntity(listenId, title, content, cover, voice, progress, total, state,
                    localVoicePath, localCoverPath);
            entityList.add(entity);
        }
        // The list holds values copied out of the cursor, so it stays usable after the cursor is
        // closed here.
        cursor.close();
        return entityList;
    }

    /**
     * Collects rows with state 0, 1 or 2, so this and queryCompleted together return every row
     * whose state lies between 0 and 3.
     */
    public ArrayList<FMEntity> queryUnfinished() {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = readableDatabase.
                rawQuery("select * from fm_info where state=0 or state=1 or state=2", null);
        ArrayList<FMEntity> entityList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int listenId = cursor.getInt(cursor.getColumnIndex("listen_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String cover = cursor.getString(cursor.getColumnIndex("cover_path"));
            String voice = cursor.getString(cursor.getColumnIndex("voice_path"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String localVoicePath = cursor.getString(cursor.getColumnIndex("local_voice_path"));
            String localCoverPath = cursor.getString(cursor.getColumnIndex("local_cover_path"));
            FMEntity entity = new FMEntity(listenId, title, content, cover, voice, progress, total, state,
                    localVoicePath, localCoverPath);
            entityList.add(entity);
        }
        cursor.close();
        return entityList;
    }

    /**
     * A row that breaks a not-null column, such as a null title, is not stored. The database
     * insert returns -1, which is not checked, so nothing is reported. An existing listen_id is
     * inserted again as a second row.
     */
    public synchronized void insert(FMEntity entity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("listen_id", entity.getListenId());
        contentValues.put("title", entity.getTitle());
        contentValues.put("content", entity.getContent());
        contentValues.put("cover_path", entity.getCover());
        contentValues.put("voice_path", entity.getVoice());
        contentValues.put("progress", entity.getProgress());
        contentValues.put("total", entity.getTotal());
        contentValues.put("state", entity.getState());
        contentValues.put("local_voice_path",entity.getLocalVoicePath());
        contentValues.put("local_cover_path",entity.getLocalCoverPath());

        // SQLiteOpenHelper opens the writable database on its first use and hands back the same
        // open database on later calls.
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.insert("fm_info", null, contentValues);
    }

    /**
     * Sets the state of every row whose listen_id equals id; duplicates are all changed, and an
     * unknown id changes nothing and raises no error.
     */
    public synchronized void updateState(int id, int newState) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", newState);
        writableDatabase.update("fm_info", contentValues, "listen_id="+id, null);
    }

    /**
     * Both values are stored as decimal text because the columns are text, e.g. progress 1024 and
     * total 4096 become "1024" and "4096" and come back as those strings.
     */
    public synchronized void updateProgress(int id, long progress, long total) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("progress", String.valueOf(progress));
        contentValues.put("total", String.valueOf(total));
        writableDatabase.update("fm_info", contentValues, "listen_id="+id, null);
    }

    /**
     * Returns the first state-0 row the cursor yields, or null when there is none; the query has
     * no ORDER BY, so SQLite decides which row comes first.
     */
    public FMEntity queryNextPending() {
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
        Cursor cursor = readableDb.rawQuery("select * from fm_info where state=0", null);
        FMEntity entity;
        if (cursor.moveToNext()) {
            int listenId = cursor.getInt(cursor.getColumnIndex("listen_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String cover = cursor.getString(cursor.getColumnIndex("cover_path"));
            String voice = cursor.getString(cursor.getColumnIndex("voice_path"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String localVoicePath = cursor.getString(cursor.getColumnIndex("local_voice_path"));
            String localCoverPath = cursor.getString(cursor.getColumnIndex("local_cover_path"));
            entity = new FMEntity(listenId, title, content, cover, voice, progress, total, state,
                    localVoicePath, localCoverPath);
        } else {
            entity = null;
        }
        cursor.close();
        return entity;
    }

    /**
     * When several rows share this listen_id, only the first one the cursor returns is mapped; no
     * match gives null.
     */
    public FMEntity queryByListenId(int id) {
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
        Cursor cursor = readableDb.rawQuery("select * from fm_info where listen_id="+id, null);
        FMEntity entity;
        if (cursor.moveToNext()) {
            int listenId = cursor.getInt(cursor.getColumnIndex("listen_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String cover = cursor.getString(cursor.getColumnIndex("cover_path"));
            String voice = cursor.getString(cursor.getColumnIndex("voice_path"));
            String progress = cursor.getString(cursor.getColumnIndex("progress"));
            String total = cursor.getString(cursor.getColumnIndex("total"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String localVoicePath = cursor.getString(cursor.getColumnIndex("local_voice_path"));
            String localCoverPath = cursor.getString(cursor.getColumnIndex("local_cover_path"));
            entity = new FMEntity(listenId, title, content, cover, voice, progress, total, state,
                    localVoicePath, localCoverPath);
        } else {
            entity = null;
        }
        cursor.close();
        return entity;
    }

    /**
     * Only the row count is read; the result is true when at least one row has this listen_id.
     */
    public boolean existsByListenId(int id) {
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
        Cursor cursor = readableDb.rawQuery("select * from fm_info where listen_id="+id, null);
        int count = cursor.getCount();
        cursor.close();
        return count>0 ? true: false;
    }

    /**
     * Counts only states 0 and 1, so rows in state 2, which queryUnfinished does return, are not
     * included in this number.
     */
    public int countUnfinished() {
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
        Cursor cursor = readableDb.rawQuery("select * from fm_info where state=0 or state=1", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Removes every row with this listen_id, duplicates included; only database rows are affected,
     * and the files named by the local paths are not touched here.
     */
    public synchronized void deleteByListenId(int id) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.delete("fm_info", "listen_id="+id, null);
    }

    /**
     * Every row that is not completed becomes state 2; rows in state 3 are left as they are.
     */
    public synchronized void markAllPaused() {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", 2);
        // Rows already in state 2 also match state<>3 and are rewritten with the same value.
        writableDatabase.update("fm_info", contentValues, "state<>3", null);
    }
}
