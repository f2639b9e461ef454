/*
 * Implements HttpDns by resolving host names with OkHttp's system DNS. The builder collects a user
 * agent and two interceptor lists. The private constructor adds these interceptors to a separate
 * OkHttpClient, together with an interceptor that marks successful responses as cacheable for 600
 * seconds.
 */
package com.minenia.global.android.network.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpDns implements HttpDns {

    private static final String TAG = "OkHttpDns";
    private OkHttpClient mHttpDnsClient;
    private String mUserAgent;

    private OkHttpDns(Builder builder) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Application interceptors are added first, in the order they were given to the builder.
        for (Interceptor interceptor : builder.interceptors) {
            clientBuilder.addInterceptor(interceptor);
        }
        for (Interceptor interceptor : builder.networkInterceptors) {
            clientBuilder.addNetworkInterceptor(interceptor);
        }
        // This interceptor is added after the caller's network interceptors, so it wraps the raw
        // network response.
        clientBuilder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originResponse = chain.proceed(chain.request());
                // Failed responses are returned unchanged, so error replies get no cache header.
                if (!originResponse.isSuccessful()) {
                    return originResponse;
                }
                // Overrides any server Cache-Control with max-age=600, which lets a cache keep the
                // reply for ten minutes.
                return originResponse.newBuilder().header("Cache-Control", "max-age=600").build();
            }

            @Override
            public String toString() {
                return "OkHttpDns$Interceptor@" + Integer.toHexString(hashCode());
            }
        });
        this.mHttpDnsClient = clientBuilder.build();
        this.mUserAgent = builder.userAgent;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        // Resolution uses the platform resolver through Dns.SYSTEM, and its UnknownHostException
        // reaches the caller unchanged.
        return Dns.SYSTEM.lookup(hostname);
    }

    private boolean checkIpAddress(String hostname) {
        if (hostname == null) {
            return false;
        }
        String regex = "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b";
        return hostname.matches(regex);
    }

    /**
     * OkHttpDns构建类
     */
    public static final class Builder {
        private String userAgent;
        /**
         * Both lists start empty, so building with no interceptors added is allowed.
         */
        private List<Interceptor> interceptors = new ArrayList<>();
        private List<Interceptor> networkInterceptors = new ArrayList<>();

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            this.interceptors.add(interceptor);
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor interceptor) {
            this.networkInterceptors.add(interceptor);
            return this;
        }

        public OkHttpDns build() {
            return new OkHttpDns(this);
        }
    }

}
