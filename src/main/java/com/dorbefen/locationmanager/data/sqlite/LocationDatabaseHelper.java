/*
 * One process-wide SQLiteOpenHelper for the locations.db file: getInstance creates it on first
 * call and returns the same object afterwards, and a first open creates the single locations
 * table.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locations.db";
    private static final int DATABASE_VERSION = 1;

    private static LocationDatabaseHelper instance;

    public static synchronized LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold a Service or Activity past its life.
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids of deleted rows from being reused, and locked is 0 unless an
        // insert sets it.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, uuid TEXT, locked INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one so far.
    }
}
