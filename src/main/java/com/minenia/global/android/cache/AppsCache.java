/*
 * Holds process-wide cache entry points: a lazily created singleton, plus the application Context
 * and main-process flag kept in static fields. It also holds three ICache back ends, each created
 * on its first request. init must run before file(), because file() passes the stored context to
 * CacheManager.init. Calling init(Context, boolean) with false also builds the URI matchers of
 * both content providers in this process.
 */
package com.minenia.global.android.cache;

import android.content.Context;

import com.minenia.global.android.cache.db.ConfigContentProvider;
import com.minenia.global.android.cache.db.DbCache;
import com.minenia.global.android.cache.file.CacheManager;
import com.minenia.global.android.cache.file.FileCache;
import com.minenia.global.android.cache.sp.PreferenceProvider;
import com.minenia.global.android.cache.sp.SpCache;

public class AppsCache {
    public static boolean sIsMainProcess;
    public static Context sContext;
    private static volatile AppsCache sInstance;
    private static ICache sDbCache;
    private static ICache sFileCache;
    private static ICache sSpCache;

    private AppsCache() {
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static AppsCache get() {
        if (sInstance == null) {
            synchronized (AppsCache.class) {
                if (sInstance == null) {
                    sInstance = new AppsCache();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        if (context == null) {
            throw new RuntimeException("context can not be null");
        }
        // Keeps the application context rather than the given one, so a short-lived context such
        // as an Activity is not held by the static field.
        sContext = context.getApplicationContext();
    }

    public void init(Context context, boolean isMainProcess){
        init(context);
        sIsMainProcess = isMainProcess;

        // In the provider's own process, ConfigContentProvider.onCreate passes true and then
        // builds its matcher itself.
        if (!sIsMainProcess) {
            ConfigContentProvider.initUriMatcher();
            PreferenceProvider.initUriMatcher();
        }
    }


    public ICache file() {
        if (sFileCache == null) {
            // sContext is whatever init stored, so this is null if init has not run yet.
            CacheManager.init(sContext);
            sFileCache = new FileCache();
        }
        return sFileCache;
    }

    public ICache sp() {
        if (sSpCache == null) {
            sSpCache = new SpCache();
        }
        return sSpCache;
    }

    public ICache db() {
        if (sDbCache == null) {
            sDbCache = new DbCache();
        }
        return sDbCache;
    }
}
