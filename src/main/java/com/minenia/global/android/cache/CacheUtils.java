/*
 * Runs background work on one lazily created worker thread named CacheUtils-Thread, with tasks
 * queued without bound and run in submission order.
 */
package com.minenia.global.android.cache;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CacheUtils {

    private static ThreadPoolExecutor mSingleTheadPool;

    /**
     * Synchronized so concurrent first calls create a single pool, and null runnables are dropped.
     */
    public static synchronized void executeAsync(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (mSingleTheadPool == null) {
            mSingleTheadPool = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    return new Thread(r, "CacheUtils-Thread");
                }
            });
            // Lets the only thread exit after 15 idle seconds; the next execute starts a new one.
            mSingleTheadPool.allowCoreThreadTimeOut(true);
        }
        mSingleTheadPool.execute(runnable);
    }
}
