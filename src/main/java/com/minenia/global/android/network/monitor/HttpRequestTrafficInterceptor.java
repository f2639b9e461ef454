/*
 * Measures each call that passes through this OkHttp interceptor: it stamps wall-clock time before
 * and after proceeding down the chain, reads the declared body lengths of request and response,
 * and hands the figures to the shared HttpRequestTrafficCallbackForwarder. A known response length
 * is reported at once through onCallbackNow; a length of -1 is parked with onCallbackPending under
 * the request's tag until onParseResponse supplies the real length.
 */
package com.minenia.global.android.network.monitor;

import com.minenia.global.android.network.HttpInterceptor;
import com.minenia.global.android.network.HttpLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestTrafficInterceptor extends HttpInterceptor {

    private final HttpRequestTrafficCallbackForwarder callbackForwarder;

    public HttpRequestTrafficInterceptor(HttpRequestTrafficCallbackForwarder forwarder) {
        this.callbackForwarder = forwarder;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        // The measured span covers everything downstream of this interceptor in the chain, not
        // only time on the wire.
        long sentAtMillis = System.currentTimeMillis();
        Response response = chain.proceed(request);
        long receivedAtMillis = System.currentTimeMillis();
        long sentBytes = getSentBytes(request);
        // Only the declared length is read and the body is not consumed; OkHttp reports -1 when
        // the length is unknown, as with chunked transfer.
        long receivedBytes = getReceivedBytes(response);
        boolean isSuccessful = response.isSuccessful();

        if (receivedBytes == -1L) {
            // The tag is the Long id that OkHttpRequestConverter sets on every request it builds,
            // and the forwarder keys the pending record by it.
            Long id = (Long) request.tag();
            HttpLog.i(
                    "Traffic: Unknown Response Body Length, Pending Callback for Request Id: " +
                            id
            );
            // The received length is reported later through onParseResponse
            this.callbackForwarder.onCallbackPending(
                    id, url,
                    sentAtMillis, receivedAtMillis,
                    sentBytes, receivedBytes, isSuccessful
            );
        } else {
            this.callbackForwarder.onCallbackNow(
                    url,
                    sentAtMillis, receivedAtMillis,
                    sentBytes, receivedBytes,
                    isSuccessful
            );
        }

        return response;
    }

    /**
     * Counts only the declared body length; with no body, or when reading it throws, the result is
     * 0.
     */
    private long getSentBytes(Request request) {
        long sentBytes = 0L;
        try {
            // ignore request header size
            if (null != request.body()) {
                long len = request.body().contentLength();
                sentBytes += len;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sentBytes;
    }

    /**
     * Returns 0 when there is no body and passes -1 through, which selects the pending branch
     * above.
     */
    private long getReceivedBytes(Response response) {
        long receivedBytes = 0L;
        try {
            // ignore response header size
            if (null != response.body()) {
                long len = response.body().contentLength();
                receivedBytes += len;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return receivedBytes;
    }

}
