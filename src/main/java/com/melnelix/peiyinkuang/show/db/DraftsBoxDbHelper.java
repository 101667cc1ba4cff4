/*
 * Creates and upgrades the drafts_box_info table in dub.db at schema version 6. An upgrade from
 * any older version rebuilds the table. It reads the old column list, renames the old table,
 * creates the current schema and copies the rows across by that list, so columns added since then
 * take their defaults.
 */
package com.melnelix.peiyinkuang.show.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelix.peiyinkuang.utils.LogUtil;

/**
 *    用于创建草稿箱的DBHelper
 */
public class DraftsBoxDbHelper extends SQLiteOpenHelper {
    public DraftsBoxDbHelper(Context context) {
        super(context, "dub.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists drafts_box_info(" +
                "video_id integer not null," +
                "video_name text not null," +
                "max_dub integer not null," +
                "current_dub integer not null," +
                "cover_path text not null," +
                "audio_path text not null," +
                "combine_info text DEFAULT '',"+
                "dub_type text DEFAULT '0',"
                + "sub_infoId text DEFAULT ''"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(drafts_box_info)", null);
        int index = 0;
        StringBuilder columns = new StringBuilder();
        while (cursor.moveToNext()) {

            if (index != 0) {
                columns.append(",");
            }

            String name = cursor.getString(cursor.getColumnIndex("name"));
            columns.append(name);

            index++;
        }
        cursor.close();
        String columnNames = columns.toString();

        // 1.存储当前数据库的字符串： 列名，字符串，
        // 2.将草稿箱改名
        String reName = "ALTER TABLE drafts_box_info RENAME TO " + "tem_drafts_box_info";
        // The rename has to come before the create, because both use the name drafts_box_info and
        // the create is "if not exists".
        db.execSQL(reName);
        // 3.重新创建草稿箱表

        String createSql = "create table if not exists drafts_box_info(" +
                "video_id integer not null," +
                "video_name text not null," +
                "max_dub integer not null," +
                "current_dub integer not null," +
                "cover_path text not null," +
                "audio_path text DEFAULT ''," +
                "combine_info text DEFAULT '',"+
                "dub_type text DEFAULT '0',"
                + "sub_infoId text DEFAULT ''"
                + ")";
        // This schema differs from onCreate only in audio_path, which has a default of '' instead
        // of not null.
        db.execSQL(createSql);
        // 4.将之前版本的内容逐一添加到新的草稿箱表中
        String insertStr = "INSERT INTO drafts_box_info (" + columnNames + ") " + "SELECT " + columnNames + " FROM tem_drafts_box_info";
        // Only the columns present in the old table are listed. Any of combine_info, dub_type or
        // sub_infoId missing from that table get their defaults in the copied rows.
        db.execSQL(insertStr);
        // 5.删除临时表
        String dropStr = "DROP TABLE tem_drafts_box_info";
        db.execSQL(dropStr);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding onDowngrade stops SQLiteOpenHelper from throwing when the stored version is
        // higher. The table is left as it is, and only a log line is written.
        LogUtil.i("草稿数据库版本降级了");
    }
}
