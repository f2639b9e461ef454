/*
 * Listener interface that receives only the request url when host lookup fails.
 */
package com.minenia.global.android.network.monitor;

/**
 * Told of every request whose host could not be resolved. Runs on the thread that got the error
 * (the network thread for async requests).
 */
public interface HttpDnsResolveErrorCallback {

    void onError(String url);
}
