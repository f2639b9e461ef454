/*
 * Static logging facade under the single tag HttpClient. d and e(msg) delegate to DebugLog with
 * that tag, while i, w and e(msg, tr) call android.util.Log directly.
 */
package com.minenia.global.android.network;

import android.util.Log;

import com.minenia.global.lib.log.DebugLog;

/**
 * Log of the HTTP client. Debug and info lines follow {@link DebugLog#DEBUG}; warnings and errors
 * are always written.
 */
public final class HttpLog {
    private static final String TAG = "HttpClient";

    private HttpLog() {
    }

    public static void d(String msg) {
        DebugLog.d(TAG, msg);
    }

    public static void i(String msg) {
        // This method checks DebugLog.DEBUG itself because DebugLog has no info-level method.
        if (DebugLog.DEBUG) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        DebugLog.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
