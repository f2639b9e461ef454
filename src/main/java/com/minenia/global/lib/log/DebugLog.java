/*
 * Static logger with one mutable switch. DEBUG gates only d, while every e overload always writes
 * at error level, using the fixed tag Minenia unless a tag is given.
 */
package com.minenia.global.lib.log;

import android.util.Log;

/**
 * Log wrapper of the Minenia libraries. Debug lines are written only while {@link #DEBUG} is on;
 * errors are always written. A null message is written as "null".
 */
public final class DebugLog {
    private static final String TAG = "Minenia";

    public static boolean DEBUG = false;

    private DebugLog() {
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * The throwable's toString becomes the message, and its stack trace is logged as well.
     */
    public static void e(Throwable tr) {
        Log.e(TAG, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
    }
}
