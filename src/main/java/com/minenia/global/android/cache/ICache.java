/*
 * Declares the shared key-value API for the file, preference and database back ends handed out by
 * AppsCache. Each typed put and get comes in two forms, one with and one without a module name,
 * and every getter takes a default value. Change listeners are registered and removed by key,
 * optionally scoped to a module.
 */
package com.minenia.global.android.cache;

public interface ICache {

    void putString(String key, String value);

    void putString(String module, String key, String value);

    String getString(String key, String defValue);

    String getString(String module, String key, String defValue);

    void putBoolean(String key, boolean value);

    void putBoolean(String module, String key, boolean value);

    boolean getBoolean(String key, boolean defValue);

    boolean getBoolean(String module, String key, boolean defValue);

    void putInt(String key, int value);

    void putInt(String module, String key, int value);

    int getInt(String key, int defValue);

    int getInt(String module, String key, int defValue);

    void putFloat(String key, float value);

    void putFloat(String module, String key, float value);

    float getFloat(String key, float defValue);

    float getFloat(String module, String key, float defValue);

    void putLong(String key, long value);

    void putLong(String module, String key, long value);

    long getLong(String key, long defValue);

    long getLong(String module, String key, long defValue);

    void registerOnCacheChangeListener(String key, OnCacheChangeListener listener);

    void registerOnCacheChangeListener(String module, String key, OnCacheChangeListener listener);

    void unRegisterOnCacheChangeListener(String key);

    void unRegisterOnCacheChangeListener(String module, String key);

    /**
     * Whatever typed setter was used, the callback receives the module, key and value, with the
     * value typed as a String.
     */
    public interface OnCacheChangeListener{

        void onCacheChanged(String module, String key, String value);
    }
}
