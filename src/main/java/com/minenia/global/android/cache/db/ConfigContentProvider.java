/*
 * Exposes the config table of globalLib.db to other processes through the content authority
 * "<package>.global.config", with table URI .../config and row URIs .../config/<id>. The static
 * URI and matcher are shared: onCreate builds them, or AppsCache.init does when told it is not the
 * main process. getUri builds only the URI. Every operation opens one writable database lazily,
 * applies the caller's selection text as given, and sends a change notification that ConfigCache's
 * observer reacts to.
 */
package com.minenia.global.android.cache.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.lib.log.DebugLog;

public class ConfigContentProvider extends ContentProvider {
    private static final String TAG = "ConfigContentProvider";
    private static final int URI_TYPE_CONFIG = 0;
    private static final int URI_TYPE_CONFIG_ID = 1;
    private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/config";
    private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/config";
    public static String AUTHORITY;
    public static Uri sUri;
    private static UriMatcher sUriMatcher;
    private SQLiteDatabase mDatabase;

    public static Uri getUri(Context context) {
        if (sUri == null) {
            AUTHORITY = context.getPackageName() + ".global.config";
            sUri = Uri.parse("content://" + AUTHORITY + "/config");
        }
        return sUri;
    }

    /**
     * Reads AppsCache.sContext, so AppsCache.init must have run first. The "#" pattern matches
     * only a numeric segment: config/12 maps to URI_TYPE_CONFIG_ID, config maps to
     * URI_TYPE_CONFIG, and any other path gives NO_MATCH.
     */
    public static void initUriMatcher() {
        AUTHORITY = AppsCache.sContext.getPackageName() + ".global.config";
        sUri = Uri.parse("content://" + AUTHORITY + "/config");

        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "config", URI_TYPE_CONFIG);
        sUriMatcher.addURI(AUTHORITY, "config/#", URI_TYPE_CONFIG_ID);
    }

    @Override
    public boolean onCreate() {
        // Passing true stops AppsCache.init from building the matchers, so initUriMatcher is
        // called directly next.
        AppsCache.get().init(getContext().getApplicationContext(), true);
        initUriMatcher();
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The URI is not matched here. A row URI still queries the whole table, filtered only by
        // the selection, which is why ConfigCache puts the _id into its selection.
        return getDatabase(getContext()).query(ConfigDbHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case URI_TYPE_CONFIG:
                type = TYPE_CURSOR_DIR;
                break;
            case URI_TYPE_CONFIG_ID:
                type = TYPE_CURSOR_ITEM;
                break;
            default:
                break;
        }
        return type;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        if (uri == null) {
            return null;
        }
        int matchId = sUriMatcher.match(uri);
        Uri insertUri = insertInternal(uri, matchId, values);
        // Notifies the row URI, so ConfigCache's observer can read the id from its last segment.
        // Nothing is notified when no row was inserted.
        if (insertUri != null) {
            notifyDataChanged(insertUri);
        }
        return insertUri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rtn = 0;
        // For a row URI, the id is not added to the WHERE clause. An unmatched URI deletes nothing
        // and returns 0, but the notification below still fires.
        int matchId = sUriMatcher.match(uri);
        switch (matchId) {
            case URI_TYPE_CONFIG:
            case URI_TYPE_CONFIG_ID:
                rtn = getDatabase(getContext()).delete(ConfigDbHelper.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                break;
        }
        // When a table URI is notified, its last segment is not numeric, so ConfigCache's observer
        // ignores it.
        notifyDataChanged(uri);
        return rtn;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "update() uri = " + uri);
        }
        if (uri == null) {
            return 0;
        }
        int rtn = 0;
        // As in delete, both URI types update by selection alone. An unknown URI throws
        // IllegalArgumentException, which is not caught here, while SQLite errors are logged and
        // leave the count at 0.
        int matchId = sUriMatcher.match(uri);
        try {
            SQLiteDatabase db = getDatabase(getContext());
            switch (matchId) {
                case URI_TYPE_CONFIG:
                    rtn = db.update(ConfigDbHelper.TABLE_NAME, values, selection, selectionArgs);
                    break;
                case URI_TYPE_CONFIG_ID:
                    rtn = db.update(ConfigDbHelper.TABLE_NAME, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, ex.getMessage());
        }
        // Fires even when no row changed. ConfigProviderHelper passes a row URI here, so observers
        // receive the row id.
        notifyDataChanged(uri);
        return rtn;
    }

    /**
     * Synchronized so concurrent provider calls share one helper and one open database, which is
     * kept for the provider's lifetime.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        ConfigDbHelper dbHelper = new ConfigDbHelper(context);
        mDatabase = dbHelper.getWritableDatabase();
        return mDatabase;
    }

    private Uri insertInternal(Uri uri, int matchId, ContentValues values) {
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "insertInternal() uri = " + uri);
        }
        Uri insertUri = null;
        try {
            SQLiteDatabase db = getDatabase(getContext());
            switch (matchId) {
                case URI_TYPE_CONFIG:
                    // SQLiteDatabase.insert returns -1 instead of throwing on a constraint
                    // failure, such as a duplicate MODULE and KEY pair or a null KEY. That yields
                    // .../config/-1, whose segment ConfigCache's observer skips because it is not
                    // all digits.
                    long rowId = db.insert(ConfigDbHelper.TABLE_NAME, null, values);
                    insertUri = ContentUris.withAppendedId(uri, rowId);
                    break;
                default:
                    // A row URI or an unknown URI ends here, is caught below, and yields null, so
                    // insert sends no notification.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (IllegalArgumentException ex) {
            DebugLog.e(TAG, ex);
        } catch (SQLiteException ex) {
            DebugLog.e(TAG, ex);
        }
        return insertUri;
    }

    private void notifyDataChanged(Uri uri) {
        // A null observer means no registered observer is left out of the change notification.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
