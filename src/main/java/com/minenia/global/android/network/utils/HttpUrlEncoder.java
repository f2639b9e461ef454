/*
 * Wraps URLEncoder form encoding, falling back to UTF-8 for a null Charset or a null or empty
 * charset name.
 */
package com.minenia.global.android.network.utils;

import com.minenia.global.android.network.HttpLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class HttpUrlEncoder {

    public static String encodeUTF8(String value) {
        return HttpUrlEncoder.encode(value, "UTF-8");
    }

    public static String encode(String value, Charset charset) {
        if (null == charset) {
            return HttpUrlEncoder.encode(value, "UTF-8");
        }
        return HttpUrlEncoder.encode(value, charset.name());
    }

    public static String encode(String value, String charsetName) {
        try {
            if (null == charsetName || charsetName.length() == 0) {
                charsetName = "UTF-8";
            }
            return URLEncoder.encode(value, charsetName);
        } catch (UnsupportedEncodingException e) {
            HttpLog.e(e.getMessage());
        }
        // An unsupported charset name is logged and yields null instead of an exception;
        // encodeUTF8("a b") gives "a+b".
        return null;
    }
}
