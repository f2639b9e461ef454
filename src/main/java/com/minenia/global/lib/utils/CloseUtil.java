/*
 * Null-tolerant close helper that swallows any Exception thrown by close; an Error still
 * propagates.
 */
package com.minenia.global.lib.utils;

import java.io.Closeable;

public final class CloseUtil {

    private CloseUtil() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
