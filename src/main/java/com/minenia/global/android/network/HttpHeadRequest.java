/*
 * HEAD variant of HttpRequest. The constructor fixes the method, and subclasses only need to
 * handle the empty body in parseResponseData.
 */
package com.minenia.global.android.network;

import androidx.annotation.Nullable;

public abstract class HttpHeadRequest<T> extends HttpRequest<T> {

    public HttpHeadRequest(String url, @Nullable HttpResponse.Listener<T> listener) {
        super(Method.HEAD, url, listener);
    }

    /**
     * A HEAD response has no body, so there is no errno/errmsg envelope to read: the empty body
     * goes to parseResponseData as it is, and any 2xx status is a success.
     */
    @Override
    protected boolean shouldParseRawResponseData() {
        return true;
    }
}
