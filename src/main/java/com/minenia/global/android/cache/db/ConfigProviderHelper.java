/*
 * Reads and writes config rows by module and key through the ContentResolver, so code in any
 * process reaches the same table. Both paths build the same WHERE text with the values quoted
 * inline and query ConfigContentProvider.sUri, which getUri or initUriMatcher must already have
 * set. insertOrUpdate updates the first matching row through its row URI, or inserts when no row
 * matches.
 */
package com.minenia.global.android.cache.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.minenia.global.lib.log.DebugLog;
import com.minenia.global.lib.utils.CloseUtil;

public class ConfigProviderHelper {


    /**
     * Returns the VALUE of the first matching row, or null when the context is null, no row
     * matches, or an exception is thrown and logged.
     */
    public static String queryString(Context context, String module, String key) {

        Cursor cursor = query(context, module, key);
        try {
            if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(ConfigDbHelper.VALUE));
            }
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            CloseUtil.close(cursor);
        }
        return null;
    }

    private static Cursor query(Context context, String module, String key) {
        if (context != null) {
            return context.getContentResolver().query(ConfigContentProvider.sUri,
                    null,
                    buildSql(module, key),
                    null,
                    null);
        }

        return null;
    }

    /**
     * Returns -1 for a null context or a logged exception, and the provider's update count for an
     * existing row. After an insert it returns 1, since the result of insert is not checked.
     */
    public static int insertOrUpdate(Context context, String module, String key, String value) {
        if (context == null) {
            return -1;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConfigDbHelper.KEY, key);
        contentValues.put(ConfigDbHelper.MODULE, module);
        contentValues.put(ConfigDbHelper.VALUE, value);

        Cursor cursor = query(context, module, key);
        try {
            if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                Uri uri = ContentUris.withAppendedId(ConfigContentProvider.sUri, id);
                // The row URI is what lets ConfigCache's observer read the id. The rows actually
                // changed are chosen by the module and key selection.
                return contentResolver.update(uri, contentValues, buildSql(module, key), null);
            } else {
                contentResolver.insert(ConfigContentProvider.sUri, contentValues);
                return 1;
            }
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            CloseUtil.close(cursor);
        }
        return -1;
    }

    private static String buildSql(String module, String key) {
        StringBuilder sb = new StringBuilder(128);
        // A null module or key is escaped to null, and StringBuilder appends that as the text
        // null, giving MODULE='null'. With module GlobalConfig and key a'b the result is
        // MODULE='GlobalConfig' AND KEY='a''b'.
        sb.append(ConfigDbHelper.MODULE).append('=').append('\'').append(escape(module)).append('\'');
        sb.append(" AND ")
                .append(ConfigDbHelper.KEY).append('=').append('\'').append(escape(key)).append('\'');
        return sb.toString();
    }

    // Doubles single quotes so values cannot break out of the SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
