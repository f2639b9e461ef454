/*
 * Static pass-through from file-name-and-key preference calls to MineniaMultiPreferenceCache. Each
 * method makes exactly one cache call with its arguments unchanged and returns what that call
 * returns. The class keeps no state of its own, so ordering and persistence follow the cache.
 * setString is the only method that uses the immediate put.
 */
package com.minenia.global.android.cache.sp;

import android.content.Context;

/**
 * DPreference's access to MineniaMultiPreferenceCache, by file name and key. setString commits at
 * once; the other setters, and setCacheString, are committed after the cache's quiet period.
 */
class PrefAccessor {

    /**
     * getString and getCacheString make the same cache call, so both read the same stored value.
     * The two pairs differ only in how their setters write.
     */
    public static String getString(Context context, String name, String key, String defValue) {
        return MineniaMultiPreferenceCache.getString(context, name, key, defValue);
    }

    public static void setString(Context context, String name, String key, String value) {
        MineniaMultiPreferenceCache.putStringImmediate(context, name, key, value);
    }

    public static String getCacheString(Context context, String name, String key, String defValue) {
        return MineniaMultiPreferenceCache.getString(context, name, key, defValue);
    }

    /**
     * A key written here and the same key written through setString land in one store. They differ
     * only in when the write is committed, so a read through either getter sees whichever was
     * written last.
     */
    public static void setCacheString(Context context, String name, String key, String value) {
        MineniaMultiPreferenceCache.putString(context, name, key, value);
    }

    /**
     * The typed getters return defValue as the cache decides; no conversion between types happens
     * in this class.
     */
    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return MineniaMultiPreferenceCache.getBoolean(context, name, key, defValue);
    }

    public static void setBoolean(Context context, String name, String key, boolean value) {
        MineniaMultiPreferenceCache.putBoolean(context, name, key, value);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return MineniaMultiPreferenceCache.getInt(context, name, key, defValue);
    }

    public static void setInt(Context context, String name, String key, int value) {
        MineniaMultiPreferenceCache.putInt(context, name, key, value);
    }

    public static float getFloat(Context context, String name, String key, float defValue) {
        return MineniaMultiPreferenceCache.getFloat(context, name, key, defValue);
    }

    public static void setFloat(Context context, String name, String key, float value) {
        MineniaMultiPreferenceCache.putFloat(context, name, key, value);
    }

    public static long getLong(Context context, String name, String key, long defValue) {
        return MineniaMultiPreferenceCache.getLong(context, name, key, defValue);
    }

    public static void setLong(Context context, String name, String key, long value) {
        MineniaMultiPreferenceCache.putLong(context, name, key, value);
    }

    /**
     * Removal goes through removePreference for the given name and key, whatever type the stored
     * value has.
     */
    public static void remove(Context context, String name, String key) {
        MineniaMultiPreferenceCache.removePreference(context, name, key);
    }
}
