/*
 * Backs the ICache interface with the static multi-process preference helpers: the overloads that
 * take a name call the ByName variant for that file, and the others call the variant without a
 * name. Every call reads AppsCache.sContext at that moment instead of holding a context. Change
 * listeners are wrapped in MineniaMultiPreferenceCache.NotifyElement objects. These are kept in
 * mElements under "name/key" so that a later unregister, or a new registration for the same pair,
 * can find and unregister the earlier one.
 */
package com.minenia.global.android.cache.sp;

import android.content.SharedPreferences;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.android.cache.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpCache implements ICache {

    /**
     * The registered element of each file name and key, so that unregistering can find it.
     */
    private final Map<String, MineniaMultiPreferenceCache.NotifyElement> mElements = new ConcurrentHashMap<>();

    @Override
    public void putString(String name, String key, String value) {
        // Holds no values of its own: every put and get is passed straight to
        // MineniaMultiProcessPreference, so reads reflect whatever that layer has stored.
        MineniaMultiProcessPreference.saveStringPreferenceByName(AppsCache.sContext, name, key, value);
    }

    @Override
    public void putString(String key, String value) {
        MineniaMultiProcessPreference.saveStringPreference(AppsCache.sContext, key, value);
    }

    @Override
    public String getString(String name, String key, String defaultValue) {
        return MineniaMultiProcessPreference.getStringPreferenceByName(AppsCache.sContext, name, key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return MineniaMultiProcessPreference.getStringPreference(AppsCache.sContext, key, defaultValue);
    }

    @Override
    public void putBoolean(String name, String key, boolean value) {
        MineniaMultiProcessPreference.saveBooleanPreferenceByName(AppsCache.sContext, name, key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        MineniaMultiProcessPreference.saveBooleanPreference(AppsCache.sContext, key, value);
    }

    @Override
    public boolean getBoolean(String name, String key, boolean defaultValue) {
        return MineniaMultiProcessPreference.getBooleanPreferenceByName(AppsCache.sContext, name ,key ,defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return MineniaMultiProcessPreference.getBooleanPreference(AppsCache.sContext, key, defaultValue);
    }

    @Override
    public void putInt(String name, String key, int value) {
        MineniaMultiProcessPreference.saveIntPreferenceByName(AppsCache.sContext, name, key, value);
    }

    @Override
    public void putInt(String key, int value) {
        MineniaMultiProcessPreference.saveIntPreference(AppsCache.sContext, key, value);
    }

    @Override
    public int getInt(String name, String key, int defaultValue) {
        return MineniaMultiProcessPreference.getIntPreferenceByName(AppsCache.sContext, name, key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return MineniaMultiProcessPreference.getIntPreference(AppsCache.sContext, key, defaultValue);
    }

    @Override
    public void putLong(String name, String key, long value) {
        MineniaMultiProcessPreference.saveLongPreferenceByName(AppsCache.sContext, name, key, value);
    }

    @Override
    public void putLong(String key, long value) {
        MineniaMultiProcessPreference.saveLongPreference(AppsCache.sContext, key, value);
    }

    @Override
    public long getLong(String name, String key, long defaultValue) {
        return MineniaMultiProcessPreference.getLongPreferenceByName(AppsCache.sContext, name, key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return MineniaMultiProcessPreference.getLongPreference(AppsCache.sContext, key, defaultValue);
    }

    @Override
    public void putFloat(String name, String key, float value) {
        MineniaMultiProcessPreference.saveFloatPreferenceByName(AppsCache.sContext, name, key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        MineniaMultiProcessPreference.saveFloatPreference(AppsCache.sContext, key, value);
    }

    @Override
    public float getFloat(String name, String key, float defaultValue) {
        return MineniaMultiProcessPreference.getFloatPreferenceByName(AppsCache.sContext, name, key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return MineniaMultiProcessPreference.getFloatPreference(AppsCache.sContext, key, defaultValue);
    }

    /**
     * Each listener hears one key of one file on the main thread, with the new value as text.
     */
    @Override
    public void registerOnCacheChangeListener(String key, OnCacheChangeListener listener) {
        // A null name also becomes part of the map key, stored as "null/" plus the key, and is
        // passed on to NotifyElement and getValue.
        registerOnCacheChangeListener(null, key, listener);
    }

    @Override
    public void registerOnCacheChangeListener(final String name, String key, final OnCacheChangeListener listener) {
        MineniaMultiPreferenceCache.NotifyElement element = new MineniaMultiPreferenceCache.NotifyElement(name,
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
                        // The value is read again through getValue for this name rather than from
                        // the SharedPreferences argument. It is only turned into text when
                        // present, because String.valueOf on a null object would give the text
                        // "null".
                        Object value = MineniaMultiPreferenceCache.getValue(AppsCache.sContext, name, changedKey);
                        listener.onCacheChanged(name, changedKey, value == null ? null : String.valueOf(value));
                    }
                });
        // The element lists just this one key instead of notifying for all keys, so each
        // registration covers a single name and key pair.
        element.isNotifyAll = false;
        element.notifyKeys.add(key);
        // Removing first means a second registration for the same pair replaces the first one.
        // Example: registering A and then B for ("cfg", "k") unregisters A's element and stores
        // B's under "cfg/k", instead of leaving A registered with no map entry left to remove it.
        unRegisterOnCacheChangeListener(name, key);
        // The map key is the name and key joined with a slash, for example "cfg" and "k" give
        // "cfg/k".
        mElements.put(name + "/" + key, element);
        // The element is registered only after it is stored in the map, so an unregister can
        // always reach it.
        MineniaMultiPreferenceCache.registerNotifyElement(element);
    }

    @Override
    public void unRegisterOnCacheChangeListener(String key) {
        // Matches the key-only register, because both build the same "null/" plus key entry.
        unRegisterOnCacheChangeListener(null, key);
    }

    @Override
    public void unRegisterOnCacheChangeListener(String name, String key) {
        // remove returns null when nothing is stored for the pair, so unregistering twice or
        // unregistering an unknown pair does nothing.
        MineniaMultiPreferenceCache.NotifyElement element = mElements.remove(name + "/" + key);
        if (element != null) {
            MineniaMultiPreferenceCache.unregisterNotifyElement(element);
        }
    }
}
