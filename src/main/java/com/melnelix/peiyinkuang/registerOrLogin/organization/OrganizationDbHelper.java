/*
 * Creates the local SQLite file organization.db at schema version 1. It holds one table that maps
 * a user id to an organization name, welcome text and icon, plus a dialog flag stored as text.
 */
package com.melnelix.peiyinkuang.registerOrLogin.organization;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrganizationDbHelper extends SQLiteOpenHelper {

    public OrganizationDbHelper(Context context) {
        super(context, "organization.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table if not exists organization_user_info(_id integer PRIMARY KEY AUTOINCREMENT," +
                "userId text not null,userName text not null,orzName text not null," +
                "orzWelcomeText text not null,orzIcon text not null,alreadyOpenDialog text not null)");
    }

    /**
     * Empty, so no schema change is applied between versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
