package com.minenia.global.android.network.monitor;

/**
 * Receives the timing and body sizes of each request; called on the network thread.
 */
public interface HttpRequestTrafficCallback {

    /**
     * @param url           the request url
     * @param startTime     when the request was sent, in epoch milliseconds
     * @param endTime       when the response arrived, in epoch milliseconds
     * @param sentBytes     request body length in bytes (-1 when unknown)
     * @param receivedBytes response body length in bytes, or the decoded character count when the
     *                      server did not give a length
     * @param success       whether the status was 2xx
     */
    void onRequest(String url, long startTime, long endTime,
                   long sentBytes, long receivedBytes, boolean success);
}
