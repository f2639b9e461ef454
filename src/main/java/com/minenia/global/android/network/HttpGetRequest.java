/*
 * GET variant of HttpRequest. The constructor fixes the method to GET, and subclasses supply the
 * query params and the charset used to encode them.
 */
package com.minenia.global.android.network;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpGetRequest<T> extends HttpRequest<T> {

    public HttpGetRequest(String url, @Nullable HttpResponse.Listener<T> listener) {
        super(Method.GET, url, listener);
    }

    /**
     * Query params added to the url. Returns a new mutable map on every call, so subclasses can
     * extend what super.params() gives.
     */
    public Map<String, String> params() {
        // The default map is empty, so no query params are added to the url.
        return new HashMap<>();
    }

    /**
     * Charset used to url-encode the names and values of params().
     */
    public String paramsEncoding() {
        return "UTF-8";
    }
}
