package com.minenia.global.android.network.monitor;

/**
 * Told of every request that fails on the server's certificate. Runs on the thread that got the
 * error (the network thread for async requests).
 */
public interface HttpCertificateErrorCallback {

    /**
     * @param url  the request url
     * @param code the CertificateError code (10010 rejected, 10011 expired)
     */
    void onError(String url, int code);
}
