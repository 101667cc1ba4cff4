/*
 * Opens launchImg.db at schema version 1 and creates the launchImg_info table used by
 * LaunchImgDao. Every column except _id is not null. Dates and hours are stored as text, so
 * LaunchImgDao compares them as strings.
 */
package com.melnelix.peiyinkuang.mydownload.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LaunchImgDbHelper extends SQLiteOpenHelper {
    public LaunchImgDbHelper(Context context) {
        super(context, "launchImg.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, which is why clearAll can reset the table's counter in
        // sqlite_sequence.
        db.execSQL("create table if not exists launchImg_info(_id integer PRIMARY KEY AUTOINCREMENT,page_path text not null,end_date text not null,begin_time text not null,end_time text not null,page_id text not null,begin_date text not null,local_path text not null,page_link text not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
