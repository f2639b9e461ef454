/*
 * Sends HTTP requests through a single OkHttpClient that the constructor builds from the supplied
 * interceptors, DNS, timeouts, cache and TLS settings. performRequest blocks the calling thread,
 * while sendRequest enqueues the call and reports back through an HttpRequestCallback. Both first
 * convert the HttpRequest with OkHttpRequestConverter, adding the shared headers and params, and
 * copy the converted request's Long tag into the request as its id. cancelRequest later matches
 * that same tag against the client's queued and running calls. Failures are turned into typed
 * HttpError subclasses by ErrorWrapper, except conversion failures in sendRequest, which become a
 * plain HttpError.
 */
package com.minenia.global.android.network.core;

import com.minenia.global.android.network.HttpLog;
import com.minenia.global.android.network.HttpNetworkResponse;
import com.minenia.global.android.network.HttpRequest;
import com.minenia.global.android.network.HttpRequestCallback;
import com.minenia.global.android.network.dns.HttpDns;
import com.minenia.global.android.network.error.ErrorWrapper;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.global.android.network.utils.OkHttpRequestConverter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpNetwork implements Network {

    /**
     * Built once in the constructor and shared by every call; cancelRequest finds calls through
     * its dispatcher.
     */
    private OkHttpClient okHttpClient;

    private Map<String, List<String>> commonRequestHeaders;
    private Map<String, String> commonRequestParams;
    private boolean enableParamNameUniqueFilter;

    /**
     * Null or empty interceptor lists, a null DNS, a null cache directory, a null verifier, and
     * any TLS pair that is not complete are each skipped, so the OkHttp builder defaults apply to
     * them.
     */
    public OkHttpNetwork(final HttpDns httpDns,
                         List<Interceptor> interceptors,
                         List<Interceptor> networkInterceptors,
                         long connectTimeout,
                         long readTimeout,
                         long writeTimeout,
                         File cacheDir,
                         long cacheSize,
                         Map<String, List<String>> commonRequestHeaders,
                         Map<String, String> commonRequestParams,
                         HostnameVerifier hostnameVerifier,
                         SSLSocketFactory sslSocketFactory,
                         X509TrustManager x509TrustManager, boolean enableParamNameUniqueFilter) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors are added in list order; OkHttp runs them once per call, before
        // the network interceptors added below.
        if (interceptors != null && !interceptors.isEmpty()) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        if (networkInterceptors != null && !networkInterceptors.isEmpty()) {
            for (Interceptor interceptor : networkInterceptors) {
                builder.addNetworkInterceptor(interceptor);
            }
        }
        // Every host lookup made by this client goes through httpDns, and an UnknownHostException
        // it throws is later mapped to UnknownHostError by ErrorWrapper.
        if (httpDns != null) {
            // 设置Dns
            builder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    return httpDns.lookup(hostname);
                }
            });
        }
        // All three timeouts are in milliseconds, so a value of 15000 means 15 seconds.
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        // cacheSize is the maximum number of bytes the response cache may use in cacheDir.
        if (cacheDir != null) {
            builder.cache(new Cache(cacheDir, cacheSize));
        }
        if (hostnameVerifier != null) {
            builder.hostnameVerifier(hostnameVerifier);
        }
        // OkHttp needs the trust manager that matches the socket factory, so a custom factory is
        // only set when both are given.
        if (sslSocketFactory != null && x509TrustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
        }
        okHttpClient = builder.build();
        // The maps are kept by reference and read on each conversion, so later changes by the
        // caller affect later requests.
        this.commonRequestHeaders = commonRequestHeaders;
        this.commonRequestParams = commonRequestParams;
        this.enableParamNameUniqueFilter = enableParamNameUniqueFilter;
    }

    @Override
    public HttpNetworkResponse performRequest(HttpRequest<?> request) throws HttpError {
        try {
            Request okHttpRequest = OkHttpRequestConverter.convert(request, commonRequestHeaders, commonRequestParams, this.enableParamNameUniqueFilter);
            // The converter's tag must be a Long; this id is what cancelRequest compares against
            // each call's tag.
            request.setId((Long) okHttpRequest.tag());
            Response response = okHttpClient.newCall(okHttpRequest).execute();
            return createNetworkResponse(response);
        } catch (Exception e) {
            ErrorWrapper wrapper = new ErrorWrapper(e);
            throw wrapper.wrap();
        }
    }

    @Override
    public void sendRequest(final HttpRequest<?> request, final HttpRequestCallback callback) {
        try {
            Request okHttpRequest = OkHttpRequestConverter.convert(request, commonRequestHeaders, commonRequestParams, this.enableParamNameUniqueFilter);
            request.setId((Long) okHttpRequest.tag());
            // The callback methods run on OkHttp's dispatcher threads, not on the thread that
            // called sendRequest.
            okHttpClient.newCall(okHttpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    HttpLog.e("Send request failure: " + call.request().url(), e);
                    ErrorWrapper wrapper = new ErrorWrapper(e);
                    callback.onError(wrapper.wrap());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    HttpLog.i("Send request success:" + call.request().url());
                    // If building the response or callback.onResponse itself throws, the exception
                    // is wrapped and passed to onError.
                    try {
                        HttpNetworkResponse networkResponse = createNetworkResponse(response);
                        callback.onResponse(networkResponse);
                    } catch (Exception e) {
                        ErrorWrapper wrapper = new ErrorWrapper(e);
                        callback.onError(wrapper.wrap());
                    }
                }
            });
        } catch (Exception e) {
            // Failures before enqueue skip ErrorWrapper, so the error keeps the default HttpError
            // code.
            HttpLog.e("Send request error:" + request.url(), e);
            callback.onError(new HttpError(e));
        }
    }

    @Override
    public void cancelRequest(long requestId) {
        // Negative ids are ignored, but zero is still searched for.
        if (requestId < 0) return;
        // Boxing allows equals against the tag object; tags of other types never match.
        Long requestIdLong = Long.valueOf(requestId);
        List<Call> calls = okHttpClient.dispatcher().queuedCalls();
        for (Call call : calls) {
            if (requestIdLong.equals(call.request().tag())) {
                call.cancel();
            }
        }
        calls = okHttpClient.dispatcher().runningCalls();
        for (Call call : calls) {
            if (requestIdLong.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Copies the status code and headers and hands the body over as an unread stream, so reading
     * and closing it is left to whoever consumes the HttpNetworkResponse.
     */
    private HttpNetworkResponse createNetworkResponse(Response response) throws IOException {
        Map<String, String> resHeaders = new HashMap<String, String>();
        for (String name : response.headers().names()) {
            // response.header returns a single value, so a header sent more than once keeps only
            // one of its values here.
            resHeaders.put(name, response.header(name));
        }
        return new HttpNetworkResponse(response.code(), response.body().byteStream(), resHeaders);
    }
}
