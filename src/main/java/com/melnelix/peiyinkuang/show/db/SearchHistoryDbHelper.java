/*
 * Creates search_history.db at schema version 3, with one search_video_info table whose _id
 * autoincrements and whose search_type defaults to 0.
 */
package com.melnelix.peiyinkuang.show.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 搜索历史记录 DbHelper
 */
public class SearchHistoryDbHelper extends SQLiteOpenHelper {

    public SearchHistoryDbHelper(Context context) {
        super(context, "search_history.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists search_video_info(" +
                "_id integer PRIMARY KEY AUTOINCREMENT," +
                "video_name text not null," +
                "create_time long not null," +
                "search_type integer not null DEFAULT 0"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from 1 to 2 only adds search_type and keeps the rows.
        if(oldVersion==1&&newVersion==2){
            String alterStr="alter table search_video_info ADD search_type integer not null DEFAULT 0";
            db.execSQL(alterStr);
        }

        // Any upgrade that ends at version 3 drops the table and recreates it empty. A 1 to 3
        // upgrade skips the branch above and comes straight here.
        if(newVersion==3){
            String dropStr="DROP TABLE search_video_info";
            db.execSQL(dropStr);

            String sql = "create table if not exists search_video_info(" +
                    "_id integer PRIMARY KEY AUTOINCREMENT," +
                    "video_name text not null," +
                    "create_time long not null," +
                    "search_type integer not null DEFAULT 0"
                    + ")";
            db.execSQL(sql);
        }
    }
}
