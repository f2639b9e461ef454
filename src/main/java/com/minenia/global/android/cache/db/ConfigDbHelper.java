/*
 * Opens globalLib.db at schema version 1 and creates the single config table on first open. Rows
 * hold an integer _id, a required KEY, a nullable VALUE and a MODULE, and each MODULE and KEY pair
 * is unique. ConfigContentProvider is the code that creates this helper.
 */
package com.minenia.global.android.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ConfigDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "config";
    public static final String KEY = "KEY";
    public static final String VALUE = "VALUE";
    public static final String MODULE = "MODULE";
    public static final String DATABASE_NAME = "globalLib.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * SQLite treats NULLs as distinct in UNIQUE, so rows with a null MODULE may repeat the same
     * KEY.
     */
    public static final String V1_SQL_CREATE_TABLE_CONFIG =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                    + BaseColumns._ID + " INTEGER PRIMARY KEY, "
                    + KEY + " TEXT NOT NULL, "
                    + VALUE + " TEXT, "
                    + MODULE + " TEXT, "
                    + "UNIQUE (" + MODULE + ", " + KEY + ")"
                    + ");";

    public ConfigDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createV1(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The constructor always passes DATABASE_VERSION, so newVersion equals it, this check
        // never throws, and no schema change runs.
        if (newVersion > DATABASE_VERSION) {
            throw new IllegalStateException(
                    "onUpgrade doesn't support the upgrade to version "
                            + newVersion);
        }
    }


    private void createV1(SQLiteDatabase db) {
        db.execSQL(V1_SQL_CREATE_TABLE_CONFIG);
    }
}
