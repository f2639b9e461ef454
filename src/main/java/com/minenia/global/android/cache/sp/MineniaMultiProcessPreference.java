package com.minenia.global.android.cache.sp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.lib.utils.CloseUtil;
import com.minenia.global.lib.utils.StringParse;

/**
 * Multi-process face of MineniaMultiPreferenceCache. The main process reads and writes the store
 * itself and never broadcasts. Another process sends its by-key boolean, String, int and long
 * writes to the main process as a SharePreferenceReceiver broadcast and reads them back through
 * PreferenceProvider. The receiver's extras carry no file name and no float, so float and by-name
 * calls use the calling process's own store.
 */
public class MineniaMultiProcessPreference {

    /**
     * The types SharePreferenceReceiver reads; PreferenceProvider takes the same numbers.
     */
    static final int TYPE_BOOLEAN = 1;
    static final int TYPE_STRING = 2;
    static final int TYPE_INT = 3;
    static final int TYPE_LONG = 4;

    public static void saveStringPreference(Context context, String key, String value) {
        if (AppsCache.sIsMainProcess) {
            MineniaMultiPreferenceCache.putString(context, key, value);
        } else {
            context.sendBroadcast(newIntent(context, TYPE_STRING, key).putExtra("value", value));
        }
    }

    public static void saveStringPreferenceByName(Context context, String name, String key, String value) {
        MineniaMultiPreferenceCache.putString(context, name, key, value);
    }

    public static String getStringPreference(Context context, String key, String def) {
        if (AppsCache.sIsMainProcess) {
            return MineniaMultiPreferenceCache.getString(context, key, def);
        }
        String value = query(context, TYPE_STRING, key);
        return value == null ? def : value;
    }

    public static String getStringPreferenceByName(Context context, String name, String key, String def) {
        return MineniaMultiPreferenceCache.getString(context, name, key, def);
    }

    public static void saveBooleanPreference(Context context, String key, boolean value) {
        if (AppsCache.sIsMainProcess) {
            MineniaMultiPreferenceCache.putBoolean(context, key, value);
        } else {
            context.sendBroadcast(newIntent(context, TYPE_BOOLEAN, key).putExtra("value", value));
        }
    }

    public static void saveBooleanPreferenceByName(Context context, String name, String key, boolean value) {
        MineniaMultiPreferenceCache.putBoolean(context, name, key, value);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        if (AppsCache.sIsMainProcess) {
            return MineniaMultiPreferenceCache.getBoolean(context, key, def);
        }
        return StringParse.getBoolean(query(context, TYPE_BOOLEAN, key), def);
    }

    public static boolean getBooleanPreferenceByName(Context context, String name, String key, boolean def) {
        return MineniaMultiPreferenceCache.getBoolean(context, name, key, def);
    }

    public static void saveIntPreference(Context context, String key, int value) {
        if (AppsCache.sIsMainProcess) {
            MineniaMultiPreferenceCache.putInt(context, key, value);
        } else {
            context.sendBroadcast(newIntent(context, TYPE_INT, key).putExtra("value", value));
        }
    }

    public static void saveIntPreferenceByName(Context context, String name, String key, int value) {
        MineniaMultiPreferenceCache.putInt(context, name, key, value);
    }

    public static int getIntPreference(Context context, String key, int def) {
        if (AppsCache.sIsMainProcess) {
            return MineniaMultiPreferenceCache.getInt(context, key, def);
        }
        return StringParse.getInt(query(context, TYPE_INT, key), def);
    }

    public static int getIntPreferenceByName(Context context, String name, String key, int def) {
        return MineniaMultiPreferenceCache.getInt(context, name, key, def);
    }

    public static void saveLongPreference(Context context, String key, long value) {
        if (AppsCache.sIsMainProcess) {
            MineniaMultiPreferenceCache.putLong(context, key, value);
        } else {
            context.sendBroadcast(newIntent(context, TYPE_LONG, key).putExtra("value", value));
        }
    }

    public static void saveLongPreferenceByName(Context context, String name, String key, long value) {
        MineniaMultiPreferenceCache.putLong(context, name, key, value);
    }

    public static long getLongPreference(Context context, String key, long def) {
        if (AppsCache.sIsMainProcess) {
            return MineniaMultiPreferenceCache.getLong(context, key, def);
        }
        return StringParse.getLong(query(context, TYPE_LONG, key), def);
    }

    public static long getLongPreferenceByName(Context context, String name, String key, long def) {
        return MineniaMultiPreferenceCache.getLong(context, name, key, def);
    }

    public static void saveFloatPreference(Context context, String key, float value) {
        MineniaMultiPreferenceCache.putFloat(context, key, value);
    }

    public static void saveFloatPreferenceByName(Context context, String name, String key, float value) {
        MineniaMultiPreferenceCache.putFloat(context, name, key, value);
    }

    public static float getFloatPreference(Context context, String key, float def) {
        return MineniaMultiPreferenceCache.getFloat(context, key, def);
    }

    public static float getFloatPreferenceByName(Context context, String name, String key, float def) {
        return MineniaMultiPreferenceCache.getFloat(context, name, key, def);
    }

    /**
     * Addressed to this package, so only this app's receiver, in the main process, gets it.
     */
    private static Intent newIntent(Context context, int type, String key) {
        Intent intent = new Intent(SharePreferenceReceiver.ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SharePreferenceReceiver.TYPE, type);
        intent.putExtra("key", key);
        return intent;
    }

    /**
     * The main process's value as text, or null when it has none (or the key is null).
     */
    private static String query(Context context, int type, String key) {
        if (key == null) {
            return null;
        }
        Uri uri = PreferenceProvider.sUri.buildUpon().appendPath(String.valueOf(type)).appendPath(key).build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            CloseUtil.close(cursor);
        }
        return null;
    }
}
