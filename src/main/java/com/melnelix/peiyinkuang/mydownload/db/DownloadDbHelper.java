/*
 * Opens download.db at schema version 1 and creates the download_info table that DownloadDao reads
 * by column name. Every column except _id is not null, and progress, total and state are stored as
 * text.
 */
package com.melnelix.peiyinkuang.mydownload.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" makes the statement harmless if the table is already present.
        db.execSQL("create table if not exists download_info(_id integer PRIMARY KEY AUTOINCREMENT, course_dir text not null, course_id text not null,course text not null,course_url text not null,progress text not null,total text not null,state text not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
