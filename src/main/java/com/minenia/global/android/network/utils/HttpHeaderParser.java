/*
 * Header helper that uses OkHttp's MediaType parser to pull the charset out of a Content-Type
 * value.
 */
package com.minenia.global.android.network.utils;

import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.MediaType;

public class HttpHeaderParser {

    /**
     * Returns the charset of the Content-Type header (the name matched in any letter case), or
     * defaultCharset when there is no header, no charset parameter, or one this runtime does not
     * support. For example, "text/html; charset=ISO-8859-1" gives "ISO-8859-1".
     */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        if (headers != null) {
            // The loop scans every entry instead of doing a map lookup, so content-type or
            // CONTENT-TYPE is found too. A match that has no usable charset falls through to later
            // entries.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                    MediaType type = MediaType.parse(header.getValue());
                    // MediaType.parse returns null for a malformed value, which counts here as
                    // having no charset.
                    Charset charset = type == null ? null : type.charset();
                    if (charset != null) {
                        return charset.name();
                    }
                }
            }
        }
        return defaultCharset;
    }
}
