package com.minenia.global.android.cache.file;

import com.minenia.global.android.cache.AppsCache;

/**
 * Static writes into the file cache, by key. SharePreferenceReceiver replays its type 302 here.
 */
public class MineniaMultiCache {

    public static void saveString(String key, String value) {
        AppsCache.get().file().putString(key, value);
    }
}
