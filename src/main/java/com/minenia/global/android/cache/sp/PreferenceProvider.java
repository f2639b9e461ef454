/*
 * ContentProvider that serves typed single-key reads over a content URI. initUriMatcher builds the
 * authority from the package name. query parses TYPE and KEY from the path, checks that the key
 * exists, reads it with the matching typed getter and returns it as text in a one-column cursor.
 * onCreate must run before query, because it sets up both AppsCache and the static matcher. The
 * static instance, AUTHORITY and sUri let other code in the process reach the provider and build
 * request URIs.
 */
package com.minenia.global.android.cache.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenia.global.android.cache.AppsCache;

/**
 * Answers the preference reads of other processes from the main process's
 * MineniaMultiPreferenceCache. A read is .../preference/TYPE/KEY, TYPE being the number
 * SharePreferenceReceiver reads (1 boolean, 2 String, 3 int, 4 long). The cursor has one column
 * holding the value as text, and no row when the key is absent. Writes come by
 * SharePreferenceReceiver, so insert, update and delete do nothing.
 */
public class PreferenceProvider extends ContentProvider {
    private static final int URI_TYPE_VALUE = 0;
    private static final String COLUMN_VALUE = "value";
    public static PreferenceProvider instance;
    public static String AUTHORITY;
    public static Uri sUri;
    private static UriMatcher sUriMatcher;

    /**
     * Recomputes AUTHORITY and sUri from AppsCache.sContext, so AppsCache.init must have run.
     */
    public static void initUriMatcher() {
        AUTHORITY = AppsCache.sContext.getPackageName() + ".global.preference";
        sUri = Uri.parse("content://" + AUTHORITY + "/preference");

        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // In UriMatcher, # matches only digits and * matches any text. A non-numeric TYPE
        // therefore never reaches the parseInt in query.
        sUriMatcher.addURI(AUTHORITY, "preference/#/*", URI_TYPE_VALUE);
    }

    @Override
    public boolean onCreate() {
        // Runs in the main process only, where the store itself is read.
        AppsCache.get().init(getContext().getApplicationContext(), true);
        initUriMatcher();
        instance = this;
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (sUriMatcher.match(uri) != URI_TYPE_VALUE) {
            return null;
        }
        Context context = getContext();
        // Segment 0 is the fixed word preference and segment 1 is TYPE. For
        // .../preference/3/level, type is 3 and key is level.
        int type = Integer.parseInt(uri.getPathSegments().get(1));
        String key = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_VALUE});
        // An absent key yields an empty cursor rather than a row holding a default. A reader can
        // therefore tell a missing key from a stored false, 0 or 0L.
        if (!MineniaMultiPreferenceCache.hasKey(context, null, key)) {
            return cursor;
        }
        String value = null;
        switch (type) {
            case MineniaMultiProcessPreference.TYPE_BOOLEAN:
                value = String.valueOf(MineniaMultiPreferenceCache.getBoolean(context, key, false));
                break;
            case MineniaMultiProcessPreference.TYPE_STRING:
                value = MineniaMultiPreferenceCache.getString(context, key, null);
                break;
            case MineniaMultiProcessPreference.TYPE_INT:
                value = String.valueOf(MineniaMultiPreferenceCache.getInt(context, key, 0));
                break;
            case MineniaMultiProcessPreference.TYPE_LONG:
                value = String.valueOf(MineniaMultiPreferenceCache.getLong(context, key, 0L));
                break;
            // An unknown TYPE number, such as 7, also returns the empty cursor without reading the
            // store.
            default:
                return cursor;
        }
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
