/*
 * Stores subscription purchase values in one private preferences file and reads them back with
 * caller-supplied defaults. Every typed put and get goes through getSharedPreference, which opens
 * the file once and keeps it in a static field shared by all calls. The four getters at the end
 * read this file first and, when it yields the default, fall back to the same key in the app-wide
 * store from AppsCache.get().sp(). Any value found there is copied into this file, so later reads
 * are served from it directly.
 */
package com.minenia.preff.purchase.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.minenia.global.android.cache.AppsCache;

class SubsSPUtils {

    private static final String PURCHASE_SP_FILE = "purchase_sp_file";
    /**
     * Opened on first use and then reused for the life of the process; only getSharedPreference
     * assigns it.
     */
    private static SharedPreferences sPrefs;


    /**
     * A null context or key makes the call a silent no-op, while a null value is passed on to the
     * editor. apply() queues the disk write and returns at once, but a following get on the same
     * preferences already sees the new value.
     */
    public static void putString(Context context, String key, String value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        SharedPreferences.Editor edit = sp.edit();
        if (edit != null) {
            edit.putString(key, value);
            edit.apply();
        }
    }

    /**
     * Returns defValue when context or key is null, without opening the file.
     */
    public static String getString(Context context, String key, String defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        return sp.getString(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        SharedPreferences.Editor edit = sp.edit();
        if (edit != null) {
            edit.putLong(key, value);
            edit.apply();
        }
    }

    public static long getLong(Context context, String key, long defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        return sp.getLong(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        SharedPreferences.Editor edit = sp.edit();
        if (edit != null) {
            edit.putInt(key, value);
            edit.apply();
        }
    }

    public static int getInt(Context context, String key, int defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        return sp.getInt(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        SharedPreferences.Editor edit = sp.edit();
        if (edit != null) {
            edit.putBoolean(key, value);
            edit.apply();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        SharedPreferences sp = getSharedPreference(context, PURCHASE_SP_FILE);
        return sp.getBoolean(key, defValue);
    }


    /**
     * The first call decides which file is opened; after that privateFileName is ignored because
     * the cached instance is returned. Every caller here passes PURCHASE_SP_FILE.
     */
    private static SharedPreferences getSharedPreference(Context context, String privateFileName) {
        if (sPrefs == null) {
            sPrefs = context.getSharedPreferences(privateFileName, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }


    /**
     * An empty string counts as not set. So a value that is empty in both stores is looked up in
     * the fallback store again on every call.
     */
    public static String getSubServerInfo(Context context) {
        String info = SubsSPUtils.getString(context, "key_subscription_purchase_server_info", "");
        if (TextUtils.isEmpty(info)) {
            info = AppsCache.get().sp().getString("key_subscription_purchase_server_info", "");
            if (!TextUtils.isEmpty(info)) {
                SubsSPUtils.putString(context, "key_subscription_purchase_server_info", info);
            }
        }
        return info;
    }

    /**
     * Zero counts as not set. With 0 locally and 1500 in the AppsCache store, 1500 is copied into
     * this file and returned. With 0 in both, 0 is returned and both stores are read again next
     * time.
     */
    public static long getLastRequestTime(Context context) {
        long lastRequstTime = SubsSPUtils.getLong(context, "key_subscription_query_last_time", 0L);
        if (lastRequstTime == 0) {
            lastRequstTime = AppsCache.get().sp().getLong("key_subscription_query_last_time", 0L);
            if (lastRequstTime != 0) {
                SubsSPUtils.putLong(context, "key_subscription_query_last_time", lastRequstTime);
            }
        }
        return lastRequstTime;
    }

    /**
     * Same fallback and copy-over as getSubServerInfo, applied to the last order id.
     */
    public static String getLastOrderId(Context context) {
        String lastOrderId = SubsSPUtils.getString(context, "key_subscription_query_last_order_id", "");
        if (TextUtils.isEmpty(lastOrderId)) {
            lastOrderId = AppsCache.get().sp().getString("key_subscription_query_last_order_id", "");
            if (!TextUtils.isEmpty(lastOrderId)) {
                SubsSPUtils.putString(context, "key_subscription_query_last_order_id", lastOrderId);
            }
        }
        return lastOrderId;
    }

    /**
     * Same fallback as getLastRequestTime, so a stored interval of 0 cannot be told apart from a
     * missing one.
     */
    public static long getUpdateInterval(Context context) {
        long updateInterval = SubsSPUtils.getLong(context, "key_subscription_state_update_interval", 0);
        if (updateInterval == 0) {
            updateInterval = AppsCache.get().sp().getLong("key_subscription_state_update_interval", 0);
            if (updateInterval != 0) {
                SubsSPUtils.putLong(context, "key_subscription_state_update_interval", updateInterval);
            }
        }
        return updateInterval;
    }
}
