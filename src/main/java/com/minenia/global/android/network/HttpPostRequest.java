/*
 * Base class for POST requests. It fixes the method to POST and leaves each subclass to supply the
 * body through requestBody().
 */
package com.minenia.global.android.network;

import androidx.annotation.Nullable;

public abstract class HttpPostRequest<T> extends HttpRequest<T> {

    public HttpPostRequest(String url, @Nullable HttpResponse.Listener<T> listener) {
        super(Method.POST, url, listener);
    }

    public abstract HttpRequestBody requestBody();

}
