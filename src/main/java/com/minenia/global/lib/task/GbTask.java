/*
 * Fire-and-forget runner on one shared cached thread pool, which creates threads as needed and
 * reuses idle ones. Callers get no result or future back.
 */
package com.minenia.global.lib.task;

import com.minenia.global.lib.log.DebugLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work of the Minenia libraries.
 */
public final class GbTask {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private GbTask() {
    }

    /**
     * Runs the callable on a background thread. What it throws is logged, not rethrown.
     */
    public static void callInBackground(final Callable<?> callable) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callable's return value is discarded. Catching Throwable keeps even an
                    // Error from leaving the pool thread uncaught.
                    callable.call();
                } catch (Throwable e) {
                    DebugLog.e(e);
                }
            }
        });
    }
}
