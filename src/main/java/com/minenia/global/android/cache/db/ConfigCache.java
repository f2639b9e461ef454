package com.minenia.global.android.cache.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.minenia.global.android.cache.CacheUtils;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.global.lib.utils.CloseUtil;
import com.minenia.global.lib.utils.StringParse;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory string map in front of the config provider. Typed values are stored as their
 * String.valueOf form, e.g. 3 becomes "3" and true becomes "true". init must run before any getter
 * or setter.
 */
public class ConfigCache {

    private static final String TAG = "ConfigCache";
    private static Context sContext;
    private static IConfig sConfig;
    private static Handler sObserverHandler;
    private static ConcurrentHashMap<String, String> sCacheMap;
    private static boolean sInit;

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        // Later calls are ignored, even with another context. A null context leaves sInit false,
        // so a later call can still initialise.
        if (sInit) {
            return;
        }
        if (context == null) {
            DebugLog.e("ConfigCache init failed, context can not be null");
            return;
        }
        sInit = true;
        sCacheMap = new ConcurrentHashMap<>();
        sContext = context.getApplicationContext();
        sConfig = new ConfigDbImpl();
        HandlerThread handlerThread = new HandlerThread("ConfigCache");
        handlerThread.start();
        // This thread only supplies a looper for the observer's callbacks. The callback consumes
        // no messages.
        sObserverHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        final ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is true so that row URIs such as .../config/5 are delivered. The
        // query runs on the CacheUtils thread, not the observer thread.
        context.getContentResolver().registerContentObserver(ConfigContentProvider.sUri, true, new ContentObserver(new Handler(sObserverHandler.getLooper())) {
            @Override
            public void onChange(boolean selfChange, final Uri uri) {
                super.onChange(selfChange, uri);
                // A change notified without a row id, such as a delete's table URI, is passed over.
                if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                    return;
                }
                CacheUtils.executeAsync(new Runnable() {
                    @Override
                    public void run() {
                        // Selects the changed row by the id in the URI's last segment, if it is in
                        // module GlobalConfig, e.g. _id='5' AND MODULE=?.
                        StringBuilder where = new StringBuilder(64);
                        where.append(BaseColumns._ID).append("='").append(ContentUris.parseId(uri)).append('\'');
                        where.append(" AND ").append(ConfigDbHelper.MODULE).append("=?");

                        Cursor cursor = resolver.query(uri, null, where.toString(), new String[]{"GlobalConfig"}, null);
                        if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                            String key = cursor.getString(cursor.getColumnIndex(ConfigDbHelper.KEY));
                            String value = cursor.getString(cursor.getColumnIndex(ConfigDbHelper.VALUE));
                            // Only keys already held in memory are refreshed. Other keys are
                            // loaded on their next get.
                            if (key != null && sCacheMap.containsKey(key)) {
                                if (value == null) {
                                    sCacheMap.remove(key);
                                } else {
                                    sCacheMap.put(key, value);
                                }
                            }
                            if (DebugLog.DEBUG) {
                                DebugLog.d(TAG, "c=" + cursor.getCount() + "  key=" + key + " value=" + value);
                            }
                        }
                        CloseUtil.close(cursor);
                    }
                });
            }
        });
    }

    /**
     * On a miss, reads through IConfig and caches the result. When no row exists this is defValue,
     * so a later call with a different default returns the first one. A null result is not cached.
     */
    public static String getString(String key, String defValue) {
        if (key != null && sCacheMap.containsKey(key)) {
            return sCacheMap.get(key);
        }
        String value = sConfig.getString(sContext, key, defValue);
        if (value != null) {
            sCacheMap.put(key, value);
        }
        return value;
    }

    public static void setString(String key, String value) {
        if (key == null) {
            return;
        }
        // Writes when the key is not cached or the value differs from the cached one. The map
        // changes at once, while ConfigDbImpl queues the database write, so reads in this process
        // see the new value immediately. A null value is dropped from the map and stored as null.
        if (!sCacheMap.containsKey(key) || !TextUtils.equals(sCacheMap.get(key), value)) {
            if (value == null) {
                sCacheMap.remove(key);
            } else {
                sCacheMap.put(key, value);
            }
            sConfig.setString(sContext, key, value);
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, String.valueOf(defValue));
        return StringParse.getBoolean(value, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public static int getInt(String key, int defValue) {
        String value = getString(key, String.valueOf(defValue));

        return StringParse.getInt(value, defValue);
    }

    public static void setFloat(String key, float value) {
        setString(key, String.valueOf(value));
    }

    public static float getFloat(String key, float defValue) {
        String value = getString(key, String.valueOf(defValue));
        return StringParse.getFloat(value, defValue);
    }

    public static void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public static long getLong(String key, long defValue) {
        String value = getString(key, String.valueOf(defValue));
        return StringParse.getLong(value, defValue);
    }
}
