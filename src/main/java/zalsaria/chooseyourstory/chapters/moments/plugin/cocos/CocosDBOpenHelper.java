/*
 * Opens the version-1 SQLite file jsb.sqlite, whose single table named data holds key and value
 * text columns. On any version change, upgrade or downgrade, the table is dropped and recreated
 * empty, so its stored pairs do not survive the change.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.cocos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class CocosDBOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "jsb.sqlite";

    private static final String SQL_CREATE_KV_ENTRIES =
            "CREATE TABLE data ('key' TEXT, value TEXT)";

    private static final String SQL_DELETE_KV_ENTRIES =
            "DROP TABLE IF EXISTS data";

    public CocosDBOpenHelper(@Nullable Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, and creates the empty table.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_KV_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_KV_ENTRIES);
        onCreate(db);
    }

    /**
     * Downgrades reuse the upgrade path, so opening with a lower version wipes the table instead
     * of raising SQLiteOpenHelper's default downgrade error.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
