/*
 * Opens fm_download.db at schema version 1 and creates on first use the single fm_info table that
 * DownloadDao reads and writes.
 */
package com.melnelix.peiyinkuang.FM.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context) {
        super(context, "fm_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is not null, so every FMEntity value must be non-null for a row
        // to be stored; listen_id is not unique.
        db.execSQL("create table if not exists fm_info(" +
                "_id integer PRIMARY KEY AUTOINCREMENT," +
                "listen_id integer not null," +
                "title text not null," +
                "content text not null," +
                "cover_path text not null," +
                "voice_path text not null," +
                "progress text not null," +
                "total text not null," +
                "state integer not null," +
                "local_voice_path text not null," +
                "local_cover_path text not null)");
    }

    /**
     * With this empty body, raising the version leaves an existing fm_info table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
