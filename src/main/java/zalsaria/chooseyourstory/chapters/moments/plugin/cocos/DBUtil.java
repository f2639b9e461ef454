/*
 * Closes an SQLite database or cursor through static null-checked helpers, so the caller may pass
 * an object that was never opened.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.cocos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Closes database objects; null is ignored, so callers can close in finally blocks.
 */
public final class DBUtil {

    private DBUtil() {
    }

    public static void closeDB(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
