package com.minenia.global.android.cache.db;

import android.content.Context;

/**
 * Typed access to the config store by key, as ConfigCache uses it.
 */
public interface IConfig {

    String getString(Context context, String key, String defValue);

    void setString(Context context, String key, String value);

    boolean getBoolean(Context context, String key, boolean defValue);

    void setBoolean(Context context, String key, boolean value);

    void setInt(Context context, String key, int value);

    int getInt(Context context, String key, int defValue);

    void setFloat(Context context, String key, float value);

    float getFloat(Context context, String key, float defValue);

    void setLong(Context context, String key, long value);

    long getLong(Context context, String key, long defValue);
}
