package com.minenia.global.android.network.core;

import com.minenia.global.android.network.HttpNetworkResponse;
import com.minenia.global.android.network.HttpRequest;
import com.minenia.global.android.network.HttpRequestCallback;
import com.minenia.global.android.network.error.HttpError;

/**
 * Blocking and callback-based ways to run a request, plus cancellation by the id the network
 * assigns to each request.
 */
public interface Network {

    /**
     * Performs the specified request.
     *
     * @param request request to perform
     * @return a {@link HttpNetworkResponse} with data and caching metadata; will never be null
     * @throws HttpError on errors
     */
    HttpNetworkResponse performRequest(HttpRequest<?> request) throws HttpError;

    /**
     * Send an async request and call callback when response or error returned.
     *
     * @param request  request to perform
     * @param callback callback when request completed
     */
    void sendRequest(HttpRequest<?> request, HttpRequestCallback callback);

    /**
     * Cancels a request
     *
     * @param requestId the requestId to be cancelled
     */
    void cancelRequest(long requestId);
}
