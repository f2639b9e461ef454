/*
 * Completion interface for async requests, receiving either an HttpError or the raw
 * HttpNetworkResponse.
 */
package com.minenia.global.android.network;

import com.minenia.global.android.network.error.HttpError;

/**
 * Result of an async request, called on the network's thread.
 */
public interface HttpRequestCallback {

    void onError(HttpError error);

    void onResponse(HttpNetworkResponse response);
}
