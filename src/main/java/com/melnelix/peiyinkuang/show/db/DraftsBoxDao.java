/*
 * Reads and writes draft-box rows in drafts_box_info through one shared DraftsBoxDbHelper. A draft
 * is keyed by video id and dub type. The lookup and delete methods strip dots from the id before
 * matching, and dub type is matched as text because the column is declared text. Query methods
 * turn each row into a DraftsBoxEntity, while insert and update take raw ContentValues from the
 * caller.
 */
package com.melnelix.peiyinkuang.show.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnelix.peiyinkuang.show.model.DraftsBoxEntity;

import java.util.ArrayList;

/**
 *
 * 草稿箱功能数据库操作类
 */

public class DraftsBoxDao {

    /**
     * Created lazily on the first getInstance call. The helper keeps the context passed then, and
     * contexts given to later calls are ignored.
     */
    private static DraftsBoxDao instance;
    private final DraftsBoxDbHelper dbHelper;
    private String tableName = "drafts_box_info";

    private DraftsBoxDao(Context context) {
        dbHelper = new DraftsBoxDbHelper(context);
    }

    public static DraftsBoxDao getInstance(Context context) {
        if (instance == null) {
            instance = new DraftsBoxDao(context);
        }
        return instance;
    }

    /**
     * 判断草稿箱中是否存在指定视频和配音类型的草稿
     */

    public boolean hasDraft(String videoId,int dubType) {
        // Only the row count is checked, and any count above zero means a draft exists. For
        // example, id "12.5" with type 1 is looked up as video_id "125" and dub_type "1".
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        videoId = videoId.replace(".","");
        String s = "select * from " + tableName +" where video_id = ? and dub_type = ?";
        Cursor cursor = db.rawQuery(s, new String[]{videoId, String.valueOf(dubType)});
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Keys must be column names. video_id, video_name, max_dub, current_dub and cover_path have no
     * default, and audio_path has none either in a table made by onCreate.
     */
    public void insertDraft(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(tableName,null,values);
    }

    /**
     * whereClause's ? placeholders are filled from whereArgs in order; a null whereClause updates
     * every row.
     */
    public synchronized void updateDraft(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tableName, values, whereClause, whereArgs);
    }

    public DraftsBoxEntity queryDraft(String videoId,int dubType) {
        // Returns the first matching row as an entity, or null when no row matches.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        videoId = videoId.replace(".","");
        String s = "select * from " + tableName +" where video_id = ? and dub_type = ?";
        Cursor rawQuery = db.rawQuery(s, new String[]{videoId, String.valueOf(dubType)});
        DraftsBoxEntity entity = null;
        while (rawQuery.moveToNext()) {
            try {
                    entity = new DraftsBoxEntity(
                            rawQuery.getInt(rawQuery.getColumnIndex("video_id")),
                            rawQuery.getString(rawQuery.getColumnIndex("video_name")),
                            rawQuery.getInt(rawQuery.getColumnIndex("max_dub")),
                            rawQuery.getInt(rawQuery.getColumnIndex("current_dub")),
                            rawQuery.getString(rawQuery.getColumnIndex("cover_path")),
                            rawQuery.getString(rawQuery.getColumnIndex("audio_path")),
                            rawQuery.getString(rawQuery.getColumnIndex("combine_info")),
                            rawQuery.getInt(rawQuery.getColumnIndex("dub_type")),
                            rawQuery.getString(rawQuery.getColumnIndex("sub_infoId"))
                    );
                    rawQuery.close();
                    return entity;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                rawQuery.close();
            }
        }
        rawQuery.close();
        return entity;
    }

    /**
     * 获取所有草稿箱内容
     */

    public ArrayList<DraftsBoxEntity> queryAllDrafts() {
        ArrayList<DraftsBoxEntity> list = new ArrayList<>();
        // There is no ORDER BY, so rows come back in SQLite's own order. A row whose read throws
        // IllegalStateException is skipped, and the rest are still returned.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String s = "select * from " + tableName;
        Cursor rawQuery = db.rawQuery(s, null);
        while (rawQuery.moveToNext()) {
            try {
                DraftsBoxEntity entity = new DraftsBoxEntity(
                        rawQuery.getInt(rawQuery.getColumnIndex("video_id")),
                        rawQuery.getString(rawQuery.getColumnIndex("video_name")),
                        rawQuery.getInt(rawQuery.getColumnIndex("max_dub")),
                        rawQuery.getInt(rawQuery.getColumnIndex("current_dub")),
                        rawQuery.getString(rawQuery.getColumnIndex("cover_path")),
                        rawQuery.getString(rawQuery.getColumnIndex("audio_path")),
                        rawQuery.getString(rawQuery.getColumnIndex("combine_info")),
                        rawQuery.getInt(rawQuery.getColumnIndex("dub_type")),
                        rawQuery.getString(rawQuery.getColumnIndex("sub_infoId"))
                );

                list.add(entity);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        rawQuery.close();
        return list;
    }

    public synchronized void deleteDraft(String videoId,String dubType) {
        // dubType is text here, unlike the int that hasDraft and queryDraft take. Every row
        // matching both values is deleted.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        videoId = videoId.replace(".","");
        String s = "video_id=? and dub_type=?";
        db.delete(tableName, s, new String[]{videoId,dubType});
    }

    public synchronized void clearDrafts() {
        // Deletes every draft row but keeps the table.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName, null, null);
    }
}
