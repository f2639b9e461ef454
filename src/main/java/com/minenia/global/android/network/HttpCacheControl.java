/*
 * Holds a cache policy for a request and turns it into an OkHttp CacheControl. The policy is
 * either one of two fixed policies that force the cache or the network, or a max-age and max-stale
 * pair given in seconds.
 */
package com.minenia.global.android.network;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

public final class HttpCacheControl {
    public static final HttpCacheControl FORCE_CACHE = new HttpCacheControl(true, false);
    public static final HttpCacheControl FORCE_NETWORK = new HttpCacheControl(false, true);

    private int maxAgeSeconds;
    private int maxStaleSeconds;
    boolean forceCache;
    boolean forceNetwork;

    public HttpCacheControl(int maxAgeSeconds, int maxStaleSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
        this.maxStaleSeconds = maxStaleSeconds;
    }

    private HttpCacheControl(boolean forceCache, boolean forceNetwork) {
        this.forceCache = forceCache;
        this.forceNetwork = forceNetwork;
    }

    /**
     * forceCache is checked before forceNetwork. The public constructor leaves both flags false,
     * so such an instance always reaches the builder below with its seconds.
     */
    public CacheControl toCacheControl() {
        if (forceCache) {
            return CacheControl.FORCE_CACHE;
        }
        if (forceNetwork) {
            return CacheControl.FORCE_NETWORK;
        }
        // Example: new HttpCacheControl(60, 300) allows a cached response up to 60 seconds old, or
        // up to 300 seconds past its expiry.
        return new CacheControl.Builder()
                .maxAge(maxAgeSeconds, TimeUnit.SECONDS)
                .maxStale(maxStaleSeconds, TimeUnit.SECONDS)
                .build();
    }
}
