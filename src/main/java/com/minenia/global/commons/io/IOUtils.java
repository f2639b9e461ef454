/*
 * closeQuietly delegates to CloseUtil.close, so null is ignored and failures on close are
 * swallowed.
 */
package com.minenia.global.commons.io;

import com.minenia.global.lib.utils.CloseUtil;

import java.io.Closeable;

public final class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        CloseUtil.close(closeable);
    }
}
