/*
 * Static wrappers that forward each typed read or write, named by file name and key, to
 * PrefAccessor. Every method except removePreference catches any exception, logs it with
 * DebugLog.e and carries on. Getters then return the caller's default, and setters return nothing,
 * so a failed write is invisible to the caller. update is the one batch entry point and fans a map
 * out to the typed setters.
 */
package com.minenia.global.android.cache.sp;

import android.content.Context;

import com.minenia.global.lib.log.DebugLog;

import java.util.Map;

/**
 * SharePreference工具类(不中断所有的使用)
 */
public class DPreference {

    public static final String PREF_MULTI_NAME = "apps_cache_sp_file";

    public static final String CACHE_MULTI_NAME = "apps_cache_sp";

    /**
     * Each entry is routed by the runtime type of its value to the setter for String, Integer,
     * Boolean or Long. Values of any other type, Float included, are skipped silently, and so are
     * null values because instanceof is false for null. Example: {"a":"x","b":2.5f} writes only
     * "a". Each entry is a separate setter call that catches its own exception, so one failing
     * entry is logged and the later entries are still written.
     */
    public static void update(Context context, String spName, Map<String, ?> keyValues) {
        // A null or empty map writes nothing.
        if (keyValues != null && keyValues.size() > 0) {
            for (Map.Entry<String, ?> entry : keyValues.entrySet()) {
                if (entry == null) {
                    continue;
                }
                if (entry.getValue() instanceof String) {
                    setPrefString(context, spName, entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    setPrefInt(context, spName, entry.getKey(), (Integer) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    setPrefBoolean(context, spName, entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof Long) {
                    setPrefLong(context, spName, entry.getKey(), (Long) entry.getValue());
                }
            }
        }
    }

    /**
     * 获得保存在SharedPreferences中的String类型数据
     *
     * @param context      上下文
     * @param spName       SharedPreferences的文件名
     * @param key          键
     * @param strDefault   默认返回值
     * @return 保存的String的数据
     */
    public static String getPrefString(Context context, String spName, String key, String strDefault) {
        // A failure looks the same as an absent key: both give strDefault, and only the log shows
        // the difference.
        try {
            return PrefAccessor.getString(context, spName, key, strDefault);
        } catch (Exception e) {
            DebugLog.e(e);
            return strDefault;
        }
    }

    /**
     * 保存String类型数据到SharedPreferences中
     *
     * @param context      上下文
     * @param spName       SharedPreferences的文件名
     * @param key          键
     * @param strValue     保存的String类型的数据
     */
    public static void setPrefString(Context context, String spName, String key, String strValue) {
        try {
            PrefAccessor.setString(context, spName, key, strValue);
        } catch (Exception e) {
            DebugLog.e(e);
        }
    }

    /**
     * Reads go through PrefAccessor's cache variant instead of getString, with the same fallback
     * to strDefault on any exception.
     */
    public static String getCachePrefString(Context context, String spName, String key, String strDefault) {
        try {
            return PrefAccessor.getCacheString(context, spName, key, strDefault);
        } catch (Exception e) {
            DebugLog.e(e);
            return strDefault;
        }
    }

    /**
     * The write goes to PrefAccessor's cache variant, so it pairs with getCachePrefString rather
     * than getPrefString.
     */
    public static void setCacheString(Context context, String spName, String key, String strValue) {
        try {
            PrefAccessor.setCacheString(context, spName, key, strValue);
        } catch (Exception e) {
            DebugLog.e(e);
        }
    }

    /**
     * 获取保存在SharedPreferences中的Boolean类型的数据
     *
     * @param context      上下文
     * @param spName       SharedPreferences的文件名
     * @param key          键
     * @param bDefault     默认返回值
     * @return 保存的Boolean
     */
    public static boolean getPrefBoolean(Context context, String spName, String key, boolean bDefault) {
        // As with the other getters, bDefault covers both a missing key and any exception from the
        // accessor.
        try {
            return PrefAccessor.getBoolean(context, spName, key, bDefault);
        } catch (Exception e) {
            DebugLog.e(e);
            return bDefault;
        }
    }

    public static void setPrefBoolean(Context context, String spName, String key, boolean bValue) {
        try {
            PrefAccessor.setBoolean(context, spName, key, bValue);
        } catch (Exception e) {
            DebugLog.e(e);
        }
    }

    /**
     * The int passes through unchanged to the accessor. Any failure is only logged, so callers
     * cannot detect a lost write.
     */
    public static void setPrefInt(Context context, String spName, String key, int nValue) {
        try {
            PrefAccessor.setInt(context, spName, key, nValue);
        } catch (Exception e) {
            DebugLog.e(e);
        }
    }

    public static int getPrefInt(Context context, String spName, String key, int nDefault) {
        try {
            return PrefAccessor.getInt(context, spName, key, nDefault);
        } catch (Exception e) {
            DebugLog.e(e);
            return nDefault;
        }
    }

    public static void setPrefFloat(Context context, String spName, String key, float fValue) {
        try {
            PrefAccessor.setFloat(context, spName, key, fValue);
        } catch (Exception e) {
            DebugLog.e(e);
        }
    }

    public static float getPrefFloat(Context context, String spName, String key, float fDefault) {
        try {
            return PrefAccessor.getFloat(context, spName, key, fDefault);
        } catch (Exception e) {
            DebugLog.e(e);
            return fDefault;
        }
    }

    public static void setPrefLong(Context context, String spName, String key, long lValue) {
        try {
            PrefAccessor.setLong(context, spName, key, lValue);
        } catch (Exception e) {
            DebugLog.e(e);
        }
    }

    public static long getPrefLong(Context context, String spName, String key, long lDefault) {
        try {
            return PrefAccessor.getLong(context, spName, key, lDefault);
        } catch (Exception e) {
            DebugLog.e(e);
            return lDefault;
        }
    }

    /**
     * This is the one method without a try/catch, so any exception from PrefAccessor.remove
     * propagates to the caller instead of being logged.
     */
    public static void removePreference(Context context, String spName, String key) {
        PrefAccessor.remove(context, spName, key);
    }
}
