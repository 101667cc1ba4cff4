/*
 * Reads and writes the organization_user_info table created by OrganizationDbHelper, looked up by
 * userId. saveUser inserts a row and hasUser checks whether one exists. getUserOrgInfo returns the
 * organization name, welcome text and icon for a user.
 */
package com.melnelix.peiyinkuang.registerOrLogin.organization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class OrganizationUserStore {
    private static OrganizationUserStore instance;
    private final OrganizationDbHelper dbHelper;

    /**
     * Lazily creates one shared instance from the first context passed in; later contexts are
     * ignored.
     */
    public static OrganizationUserStore getInstance(Context context) {
        if (instance == null) {
            instance = new OrganizationUserStore(context);
        }
        return instance;
    }

    public OrganizationUserStore(Context context) {
        this.dbHelper = new OrganizationDbHelper(context);
    }

    public boolean hasUser(String userId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from organization_user_info where userId=?", new String[]{userId});
        int count = cursor.getCount();
        cursor.close();
        // Any number of matching rows counts as present, including duplicates.
        return count != 0;
    }

    public Map<String, String> getUserOrgInfo(String userId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from organization_user_info where userId=?", new String[]{userId});

        HashMap<String, String> data = new HashMap<String, String>();

        // The loop returns on its first pass, so it acts as an if: only the first matching row is
        // read. When nothing matches, the method returns null rather than an empty map.
        while (cursor.moveToNext()) {
            String orzName = cursor.getString(cursor.getColumnIndex("orzName"));
            String orzWelcomeText = cursor.getString(cursor.getColumnIndex("orzWelcomeText"));
            String orzIcon = cursor.getString(cursor.getColumnIndex("orzIcon"));

            data.put("orzName", orzName);
            data.put("orzWelcomeText", orzWelcomeText);
            data.put("orzIcon", orzIcon);
            cursor.close();
            return data;
        }

        cursor.close();
        return null;
    }

    /**
     * Always inserts a new row with alreadyOpenDialog set to "0", even when the userId already
     * exists. A repeat save therefore adds a second row, and getUserOrgInfo returns whichever row
     * the query yields first.
     */
    public synchronized void saveUser(String userId, String userName,
                                      String orzName, String orzWelcomeText, String orzIcon) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("userName", userName);
        values.put("orzName", orzName);
        values.put("orzWelcomeText", orzWelcomeText);
        values.put("orzIcon", orzIcon);
        values.put("alreadyOpenDialog", "0");
        db.insert("organization_user_info", null, values);
    }

}
