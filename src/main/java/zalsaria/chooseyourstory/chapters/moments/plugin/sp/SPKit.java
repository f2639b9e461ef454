/*
 * Passes strings straight to the key-only methods of AppsCache's sp cache, so reads and writes
 * share that cache's namespace and the caller's defaults.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.sp;

import com.minenia.global.android.cache.AppsCache;

/**
 * The plug-in's small values, kept in the preference cache of AppsCache.
 */
public final class SPKit {

    private SPKit() {
    }

    public static String getString(String key, String defValue) {
        return AppsCache.get().sp().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        AppsCache.get().sp().putString(key, value);
    }
}
