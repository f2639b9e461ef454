/*
 * Sends HTTP requests through an OkHttpNetwork that the constructor builds once from a Builder's
 * settings. A request can block and return an HttpResponse (performRequest) or run asynchronously,
 * with results handed to an ExecutorDelivery built on a main-looper Handler (sendRequest). Before
 * each request the client attaches its schema-validation callback and traffic forwarder to the
 * request. On failure, unknown-host and certificate errors go to their monitor callbacks before
 * the error is returned or delivered. The nested Builder collects timeouts, cache, interceptors,
 * common headers and params, TLS settings and callbacks, and newBuilder copies a client's
 * configuration back into one.
 */
package com.minenia.global.android.network;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenia.global.android.network.core.ExecutorDelivery;
import com.minenia.global.android.network.core.Network;
import com.minenia.global.android.network.core.OkHttpNetwork;
import com.minenia.global.android.network.core.ResponseDelivery;
import com.minenia.global.android.network.error.CertificateError;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.global.android.network.error.UnknownHostError;
import com.minenia.global.android.network.monitor.HttpCertificateErrorCallback;
import com.minenia.global.android.network.monitor.HttpDnsResolveErrorCallback;
import com.minenia.global.android.network.monitor.HttpRequestTrafficCallback;
import com.minenia.global.android.network.monitor.HttpRequestTrafficCallbackForwarder;
import com.minenia.global.android.network.monitor.HttpRequestTrafficInterceptor;
import com.minenia.global.android.network.monitor.HttpResponseSchemaValidCallback;
import com.minenia.global.commons.android.DeviceUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;

/**
 * Http请求<br>
 */
public class HttpClient {
    //默认Client单例
    private static HttpClient httpClient;

    /**
     * All three timeouts are in milliseconds and come from Builder.checkDuration, so each is
     * between 0 and Integer.MAX_VALUE.
     */
    final long connectTimeout;
    final long readTimeout;
    final long writeTimeout;
    final File cacheFile;
    final long cacheFileSize;
    final List<Interceptor> interceptors;
    final List<Interceptor> networkInterceptors;
    final Map<String, List<String>> commonRequestHeaders;
    final Map<String, String> commonRequestParams;
    final HttpResponseSchemaValidCallback responseSchemaValidCallback;
    final HttpDnsResolveErrorCallback dnsResolveErrorCallback;
    final HttpCertificateErrorCallback certificateErrorCallback;
    final HttpRequestTrafficCallbackForwarder trafficCallbackForwarder;
    final HostnameVerifier hostnameVerifier;
    final SSLSocketFactory sslSocketFactory;
    final X509TrustManager trustManager;
    final boolean enableParamNameUniqueFilter;

    private Network network;
    private ResponseDelivery responseDelivery;

    public HttpClient(Builder builder) {
        this.connectTimeout = builder.connectTimeoutMillis;
        this.readTimeout = builder.readTimeoutMillis;
        this.writeTimeout = builder.writeTimeoutMillis;
        this.cacheFile = builder.cacheFile;
        this.cacheFileSize = builder.cacheFileSize;
        // The builder's lists and maps are taken by reference, not copied. Only newBuilder() makes
        // copies.
        this.interceptors = builder.interceptors;
        this.networkInterceptors = builder.networkInterceptors;
        this.commonRequestHeaders = builder.commonRequestHeaders;
        this.commonRequestParams = builder.commonRequestParams;
        this.responseSchemaValidCallback = builder.responseSchemaValidCallback;
        this.dnsResolveErrorCallback = builder.dnsResolveErrorCallback;
        this.certificateErrorCallback = builder.certificateErrorCallback;
        this.trafficCallbackForwarder = builder.trafficCallbackForwarder;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.trustManager = builder.trustManager;
        this.enableParamNameUniqueFilter = builder.enableParamNameUniqueFilter;

        // All configuration goes into the network here, once. Changing the fields above after
        // construction would not reach requests already routed through this network object.
        network = new OkHttpNetwork(null, interceptors, networkInterceptors,
                connectTimeout, readTimeout, writeTimeout,
                cacheFile, cacheFileSize, commonRequestHeaders, commonRequestParams,
                hostnameVerifier, sslSocketFactory, trustManager, enableParamNameUniqueFilter);
        // Async results and errors handed to responseDelivery pass through a Handler bound to the
        // main looper.
        responseDelivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
    }

    /**
     * 默认Client，请求参数需要自行添加
     */
    @Deprecated
    public HttpClient() {
        // Uses the no-arg Builder, so the common params map starts empty and nothing is added to
        // requests automatically.
        this(new Builder());
    }

    /**
     * 默认Client，common params会自动添加到request的param中。
     *
     * @param appVersion   App版本名称
     * @param channel      渠道
     * @param referrer     首次安装referrer
     * @param unityPkgName App包名
     * @param uuid         用户唯一标识
     */
    public HttpClient(String appVersion, String channel, String referrer, String unityPkgName, String uuid) {
        // The Builder fills the common params from these arguments plus device and system values.
        this(new Builder(appVersion, channel, referrer, unityPkgName, uuid));
    }


    /**
     * 获取默认的Http Client
     */
    public static HttpClient getDefault() {
        // Created on the first call with the deprecated no-arg constructor, so the shared default
        // client carries no common params.
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    /**
     * 同步请求
     */
    public <T> HttpResponse<T> performRequest(@NonNull HttpRequest<T> request) {
        // Every constructor sets network. This check turns a missing network into an error
        // response rather than an exception.
        if (network == null) {
            return HttpResponse.error(new HttpError("Network must be init before using."));
        }

        // Replaces whatever the request held with this client's callbacks, which may be null when
        // the builder never set them.
        request.schemaValidCallback = responseSchemaValidCallback;
        request.trafficCallbackForwarder  = trafficCallbackForwarder;

        try {
            // Blocks until the network returns, then the request turns the raw response into a
            // typed HttpResponse. Only HttpError is caught below.
            HttpNetworkResponse networkResponse = network.performRequest(request);
            return request.parseNetworkResponse(networkResponse);
        } catch (HttpError error) {
            //错误回调
            if (error instanceof UnknownHostError && dnsResolveErrorCallback != null) {
                dnsResolveErrorCallback.onError(request.url());
            } else if (error instanceof CertificateError && certificateErrorCallback != null) {
                certificateErrorCallback.onError(request.url(), error.getCode());
            }

            // The error is still wrapped and returned after any monitor callback has run.
            return HttpResponse.error(error);
        }
    }

    /**
     * 异步请求
     */
    public <T> void sendRequest(@NonNull final HttpRequest<T> request) {
        if (network == null) {
            // This early error goes straight through the request and not through responseDelivery.
            request.deliverError(new HttpError("Network must be init before using."));
            return;
        }

        request.schemaValidCallback = responseSchemaValidCallback;
        request.trafficCallbackForwarder  = trafficCallbackForwarder;

        // The network calls back exactly one of these methods. Both paths report monitor errors
        // the same way as performRequest, then hand the outcome to responseDelivery.
        network.sendRequest(request, new HttpRequestCallback() {

            @Override
            public void onError(HttpError error) {
                //错误回调
                if (error instanceof UnknownHostError && dnsResolveErrorCallback != null) {
                    dnsResolveErrorCallback.onError(request.url());
                } else if (error instanceof CertificateError && certificateErrorCallback != null) {
                    certificateErrorCallback.onError(request.url(), error.getCode());
                }

                responseDelivery.postError(request, error);
            }

            @Override
            public void onResponse(HttpNetworkResponse response) {
                // Parsing runs on the thread that calls back, before delivery, so only the parsed
                // result is handed to responseDelivery.
                HttpResponse<T> httpResponse = request.parseNetworkResponse(response);
                responseDelivery.postResponse(request, httpResponse);
            }
        });
    }

    /**
     * 发送get类型请求
     *
     * @param url       请求地址
     * @param params    请求参数
     * @param dataType  Response data类型
     * @param listener  回调方法
     */
    public <T> void sendGetRequest(@NonNull String url,
                                   @Nullable Map<String, String> params,
                                   @NonNull Class<T> dataType,
                                   @Nullable HttpResponse.Listener<T> listener) {
        // Wraps a plain Class as the response data type. The TypeToken overload below serves
        // generic types such as a List of some class.
        sendGetRequest(url, params, new HttpResponseDataType<>(dataType), listener);
    }

    /**
     * 发送get类型请求
     *
     * @param url       请求地址
     * @param params    请求参数
     * @param dataType  Response data类型
     * @param listener  回调方法
     */
    public <T> void sendGetRequest(@NonNull String url,
                                   @Nullable Map<String, String> params,
                                   @NonNull TypeToken<T> dataType,
                                   @Nullable HttpResponse.Listener<T> listener) {
        sendGetRequest(url, params, new HttpResponseDataType<>(dataType), listener);
    }

    /**
     * 发送get类型请求
     *
     * @param url              请求地址
     * @param params           请求参数
     * @param responseDataType Response data类型
     * @param listener         回调方法
     */
    public <T> void sendGetRequest(@NonNull String url,
                                   @Nullable final Map<String, String> params,
                                   @NonNull final HttpResponseDataType<T> responseDataType,
                                   @Nullable HttpResponse.Listener<T> listener) {
        // The anonymous request captures params and responseDataType, so they are read when the
        // network asks for them, not copied at this point.
        HttpGetRequest<T> request = new HttpGetRequest<T>(url, listener) {
            @Override
            protected HttpResponseDataType<T> responseDataType() {
                return responseDataType;
            }

            @Override
            public Map<String, String> params() {
                // The caller's entries are put after the base params, so on a clashing key the
                // caller's value wins. For example, a base uuid=a merged with caller uuid=b gives
                // uuid=b.
                Map<String, String> merged = super.params();
                if (params != null) {
                    merged.putAll(params);
                }
                return merged;
            }
        };

        sendRequest(request);
    }

    /**
     * 发送post类型请求
     *
     * @param url       请求地址
     * @param params    请求参数
     * @param dataType  Response data类型
     * @param listener  回调方法
     */
    public <T> void sendPostRequest(@NonNull String url,
                                    @Nullable Map<String, String> params,
                                    @NonNull Class<T> dataType,
                                    @Nullable HttpResponse.Listener<T> listener) {
        sendPostRequest(url, params, new HttpResponseDataType<>(dataType), listener);
    }

    /**
     * 发送post类型请求
     *
     * @param url       请求地址
     * @param params    请求参数
     * @param dataType  Response data类型
     * @param listener  回调方法
     */
    public <T> void sendPostRequest(@NonNull String url,
                                    @Nullable Map<String, String> params,
                                    @NonNull TypeToken<T> dataType,
                                    @Nullable HttpResponse.Listener<T> listener) {
        sendPostRequest(url, params, new HttpResponseDataType<>(dataType), listener);
    }

    /**
     * 发送post类型请求
     *
     * @param url              请求地址
     * @param params           请求参数
     * @param responseDataType Response data类型
     * @param listener         回调方法
     */
    public <T> void sendPostRequest(@NonNull String url,
                                    @Nullable final Map<String, String> params,
                                    @NonNull final HttpResponseDataType<T> responseDataType,
                                    @Nullable HttpResponse.Listener<T> listener) {
        HttpPostRequest<T> request = new HttpPostRequest<T>(url, listener) {
            @Override
            public HttpRequestBody requestBody() {
                // A new form body is built on each call. Entries with a null key or value are
                // skipped, so {a=1, b=null} yields only a=1.
                HttpRequestFormBody.Builder builder = new HttpRequestFormBody.Builder();
                if(params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if(key != null && value != null) {
                            builder.add(key, value);
                        }
                    }
                }

                return builder.build();
            }

            @Override
            protected HttpResponseDataType<T> responseDataType() {
                return responseDataType;
            }
        };

        sendRequest(request);
    }

    /**
     * 取消请求
     */
    public void cancelRequest(HttpRequest request) {
        if (network == null) {
            HttpLog.e("Network must be init before using.");
            return;
        }

        // A request without an id cannot be matched to a running call, so the method logs and
        // returns without cancelling.
        Long seq = request.id();
        if (seq == null) {
            HttpLog.e("Request id can not be null.");
            return;
        }

        network.cancelRequest(seq);
    }

    /**
     * 基于当前HttpClient的设置生成一个新的Builder实例
     *
     * @return A {@link HttpClient.Builder} with the same configuration as this client.
     */
    public Builder newBuilder() {
        // The new Builder copies this client's settings, and building it creates a separate
        // network for the new client.
        return new Builder(this);
    }


    /**
     * Collects settings for HttpClient. Setters return this for chaining, and build() checks the
     * cache settings before constructing the client.
     */
    public static final class Builder {
        /**
         * Defaults: each timeout is 10 * 1000 = 10000 ms until a setter replaces it.
         */
        private long connectTimeoutMillis = 10 * 1000L;
        private long readTimeoutMillis = 10 * 1000L;
        private long writeTimeoutMillis = 10 * 1000L;
        private File cacheFile;
        /**
         * Stays 0 unless cacheSize() is called. build() rejects a cache file paired with a size of
         * 0 or less.
         */
        private long cacheFileSize;
        private final List<Interceptor> interceptors = new ArrayList<>();
        private final List<Interceptor> networkInterceptors = new ArrayList<>();

        private Map<String, List<String>> commonRequestHeaders = new HashMap<>();
        /**
         * Every constructor assigns this map, so the param setters below never see null here.
         */
        private Map<String, String> commonRequestParams;

        private HttpResponseSchemaValidCallback responseSchemaValidCallback;
        private HttpDnsResolveErrorCallback dnsResolveErrorCallback;
        private HttpCertificateErrorCallback certificateErrorCallback;
        private HttpRequestTrafficCallbackForwarder trafficCallbackForwarder;

        private HostnameVerifier hostnameVerifier;
        private SSLSocketFactory sslSocketFactory;
        private X509TrustManager trustManager;

        /**
         * On by default, and passed unchanged to the network.
         */
        private boolean enableParamNameUniqueFilter = true;

        /**
         * 默认Client，请求参数需要自行添加
         */
        @Deprecated
        public Builder() {
            // An empty, mutable map, so addRequestParam and setRequestParams work on a builder
            // made this way.
            this.commonRequestParams = new HashMap<>();
        }

        Builder(HttpClient httpClient) {
            this.connectTimeoutMillis = httpClient.connectTimeout;
            this.readTimeoutMillis = httpClient.readTimeout;
            this.writeTimeoutMillis = httpClient.writeTimeout;
            this.cacheFile = httpClient.cacheFile;
            this.cacheFileSize = httpClient.cacheFileSize;
            // The interceptors are appended to this builder's own new lists, so adding more later
            // does not change the source client's lists.
            this.interceptors.addAll(httpClient.interceptors);
            this.networkInterceptors.addAll(httpClient.networkInterceptors);
            // The header lists and the params are copied too, so headers or params changed
            // through a builder from newBuilder() do not reach this client.
            for (Map.Entry<String, List<String>> header : httpClient.commonRequestHeaders.entrySet()) {
                this.commonRequestHeaders.put(header.getKey(), new ArrayList<>(header.getValue()));
            }
            this.commonRequestParams = new HashMap<>(httpClient.commonRequestParams);
            this.responseSchemaValidCallback = httpClient.responseSchemaValidCallback;
            this.dnsResolveErrorCallback = httpClient.dnsResolveErrorCallback;
            this.certificateErrorCallback = httpClient.certificateErrorCallback;
            this.trafficCallbackForwarder = httpClient.trafficCallbackForwarder;
            this.hostnameVerifier = httpClient.hostnameVerifier;
            this.sslSocketFactory = httpClient.sslSocketFactory;
            this.trustManager = httpClient.trustManager;
            this.enableParamNameUniqueFilter = httpClient.enableParamNameUniqueFilter;
        }

        /**
         * 默认Client，common params会自动添加到request的param中。
         *
         * @param appVersion  App版本名称
         * @param channel     渠道
         * @param referrer    首次安装referrer
         * @param packageName App包名
         * @param uuid        用户唯一标识
         */
        public Builder(String appVersion, String channel, String referrer, String packageName, String uuid) {
            this.commonRequestParams = buildCommonRequestParams(appVersion, channel, referrer, packageName, uuid);
        }


        /**
         * Sets the response cache to be used to read and write cached responses.
         */
        public Builder cache(File cacheFile) {
            // The file alone is not enough. build() also needs cacheSize() set above 0 when a file
            // is given.
            this.cacheFile = cacheFile;
            return this;
        }

        public Builder cacheSize(long cacheSize) {
            this.cacheFileSize = cacheSize;
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // The name passed is "timeout" for all three timeouts, so error messages do not say
            // which one failed. Example: connectTimeout(500, TimeUnit.MICROSECONDS) converts to 0
            // ms while the duration is above 0, so it throws "timeout too small."
            connectTimeoutMillis = checkDuration("timeout", timeout, unit);
            return this;
        }

        public Builder connectTimeout(long timeoutMillis) {
            connectTimeoutMillis = checkDuration("timeout", timeoutMillis, TimeUnit.MILLISECONDS);
            return this;
        }

        /**
         * Sets the default read timeout. Values must not be negative and, when converted to
         * milliseconds, must not exceed {@link Integer#MAX_VALUE} or round down to 0.
         */
        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMillis = checkDuration("timeout", timeout, unit);
            return this;
        }

        /**
         * Sets the default read timeout in milliseconds.
         */
        public Builder readTimeout(long timeoutMillis) {
            readTimeoutMillis = checkDuration("timeout", timeoutMillis, TimeUnit.MILLISECONDS);
            return this;
        }

        /**
         * Sets the default write timeout. Values must not be negative and, when converted to
         * milliseconds, must not exceed {@link Integer#MAX_VALUE} or round down to 0.
         */
        public Builder writeTimeout(long timeout, TimeUnit unit) {
            writeTimeoutMillis = checkDuration("timeout", timeout, unit);
            return this;
        }

        /**
         * Sets the default write timeout in milliseconds.
         */
        public Builder writeTimeout(long timeoutMillis) {
            writeTimeoutMillis = checkDuration("timeout", timeoutMillis, TimeUnit.MILLISECONDS);
            return this;
        }

        /**
         * Adds an application interceptor; null is ignored with a warning.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor == null) {
                HttpLog.w("interceptor cannot be null");
            } else {
                interceptors.add(interceptor);
            }

            return this;
        }

        /**
         * Adds a network interceptor ({@link okhttp3.Interceptor}); null is ignored with a warning.
         */
        public Builder addNetworkInterceptor(Interceptor interceptor) {
            if (interceptor == null) {
                HttpLog.w("network interceptor cannot be null");
            } else {
                networkInterceptors.add(interceptor);
            }

            return this;
        }

        /**
         * 添加请求头
         */
        public Builder addRequestHeader(String key, String value) {
            // Values accumulate per key in call order. addRequestHeader("A", "1") then
            // addRequestHeader("A", "2") leaves A mapped to ["1", "2"].
            List<String> headerList = commonRequestHeaders.get(key);
            if (headerList != null) {
                headerList.add(value);
            } else {
                List<String> values = new ArrayList<>();
                values.add(value);
                commonRequestHeaders.put(key, values);
            }
            return this;
        }

        /**
         * 添加单个公共请求参数
         */
        public Builder addRequestParam(String key, String value) {
            // A second call with the same key replaces the earlier value.
            commonRequestParams.put(key, value);
            return this;
        }

        /**
         * 添加公共请求参数
         */
        public Builder addRequestParams(Map<String, String> params) {
            // Entries in params override existing common params with the same key. A null map
            // makes HashMap.putAll throw NullPointerException.
            commonRequestParams.putAll(params);
            return this;
        }

        /**
         * 设置公共请求参数
         */
        public Builder setRequestParams(Map<String, String> params) {
            // Clearing first means only the given params remain, including any device values the
            // five-argument constructor had added.
            this.commonRequestParams.clear();
            this.commonRequestParams.putAll(params);
            return this;
        }

        /**
         * Passing null turns the feature off again, since HttpClient only uses these callbacks
         * when they are non-null.
         */
        public Builder enableResponseSchemaValidation(HttpResponseSchemaValidCallback callback) {
            responseSchemaValidCallback = callback;
            return this;
        }

        public Builder enableDnsResolveErrorMonitor(HttpDnsResolveErrorCallback callback) {
            dnsResolveErrorCallback = callback;
            return this;
        }

        public Builder enableCertificateErrorMonitor(HttpCertificateErrorCallback callback) {
            certificateErrorCallback = callback;
            return this;
        }

        public Builder enableRequestTraffic(HttpRequestTrafficCallback callback) {
            // Each call makes a new forwarder and adds another interceptor. After two calls there
            // are two interceptors, the first still holding the older forwarder, while the client
            // keeps only the latest.
            trafficCallbackForwarder = new HttpRequestTrafficCallbackForwarder(callback);
            addNetworkInterceptor(new HttpRequestTrafficInterceptor(trafficCallbackForwarder));
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        /**
         * The factory and the trust manager are set together, so one cannot be replaced without
         * the other.
         */
        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            this.sslSocketFactory = sslSocketFactory;
            this.trustManager = trustManager;
            return this;
        }

        public Builder enableParamNameUniqueFilter(boolean enable) {
            this.enableParamNameUniqueFilter = enable;
            return this;
        }

        /*
         * Validates a duration and converts it to an int in milliseconds.
         */
        private static int checkDuration(String name, long duration, TimeUnit unit) {
            // Checks run in order: negative duration, null unit, too large, then too small. A zero
            // duration is allowed and returns 0. Example: 25 days is 2,160,000,000 ms, above
            // 2,147,483,647, so it throws "too large". 3 days is 259,200,000 ms and passes, so the
            // cast back to int loses nothing.
            if (duration < 0) throw new IllegalArgumentException(name + " < 0");
            if (unit == null) throw new NullPointerException("unit == null");
            long millis = unit.toMillis(duration);
            if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
            if (millis == 0 && duration > 0) throw new IllegalArgumentException(name + " too small.");
            return (int) millis;
        }

        /**
         * 构建默认的common request params
         *
         * @param appVersion  App版本名称
         * @param channel     渠道
         * @param referrer    首次安装referrer
         * @param packageName App包名
         * @param uuid        用户唯一标识
         */
        private Map<String, String> buildCommonRequestParams(String appVersion, String channel, String referrer, String packageName, String uuid) {
            // A HashMap accepts null values, so a null referrer, uuid or other argument is still
            // put under its key. zone is the integer from DeviceUtils written as a string.
            Map<String, String> params = new HashMap<>();

            params.put("app_version", appVersion);
            params.put("system_version", Build.VERSION.RELEASE);
            params.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("device", "android");
            params.put("sys_lang", DeviceUtils.getFormattedSystemLanguage());
            params.put("country", DeviceUtils.getCountry());
            params.put("uuid", uuid);
            params.put("model", DeviceUtils.getFormattedModel());
            params.put("referrer", referrer);
            params.put("channel", channel);
            params.put("brand", Build.MANUFACTURER);
            params.put("pkg", packageName);
            params.put("zone", String.valueOf(DeviceUtils.getTimeZoneInt()));

            return params;
        }

        public HttpClient build() {
            // A size without a file is accepted. Only a file without a positive size is rejected.
            if (cacheFile != null && cacheFileSize <= 0) {
                throw new IllegalArgumentException("cacheFileSize too small.");
            }
            return new HttpClient(this);
        }
    }

}
