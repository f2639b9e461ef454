/*
 * Converts the library's HttpRequest into an okhttp3.Request, choosing GET, POST or HEAD handling
 * by the request's type and throwing UnsupportedOperationException for anything else. All three
 * paths merge default headers with the request's own through convertHeaders and tag the result
 * with a process-wide increasing Long id; HttpRequestTrafficInterceptor reads that tag back as the
 * key for pending traffic callbacks. GET appends default and request query parameters to the URL,
 * POST folds default form parameters into form bodies, and HEAD uses only the URL and headers.
 */
package com.minenia.global.android.network.utils;

import android.text.TextUtils;

import com.minenia.global.android.network.HttpCacheControl;
import com.minenia.global.android.network.HttpGetRequest;
import com.minenia.global.android.network.HttpHeadRequest;
import com.minenia.global.android.network.HttpPostRequest;
import com.minenia.global.android.network.HttpRequest;
import com.minenia.global.android.network.HttpRequestBody;
import com.minenia.global.android.network.HttpRequestFormBody;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

public class OkHttpRequestConverter {

    /**
     * Static and atomic, so every request built in the process gets a distinct id no matter which
     * thread converts it, starting at 0.
     */
    private static final AtomicLong mIdGenerator = new AtomicLong();

    public static Request convert(
            HttpRequest<?> request,
            Map<String, List<String>> defaultHeaders,
            Map<String, String> defaultQueryParams,
            boolean removeDupParamOrValue
    ) throws Exception {
        if (request instanceof HttpGetRequest) {
            return convertGET(
                    (HttpGetRequest<?>) request,
                    defaultHeaders,
                    defaultQueryParams,
                    removeDupParamOrValue
            );
        }
        if (request instanceof HttpPostRequest) {
            return convertPOST(
                    (HttpPostRequest<?>) request,
                    defaultHeaders,
                    defaultQueryParams,
                    removeDupParamOrValue
            );
        }
        if (request instanceof HttpHeadRequest) {
            return convertHEAD(
                    (HttpHeadRequest<?>) request,
                    defaultHeaders
            );
        }
        throw new UnsupportedOperationException(
                "Request type not supported for " + request
        );
    }

    private static Request convertGET(
            HttpGetRequest<?> request,
            Map<String, List<String>> defaultHeaders,
            Map<String, String> defaultParams,
            boolean removeDupParamOrValue
    ) throws Exception {
        Request.Builder builder = new Request.Builder();
        builder.url(request.url());

        // Building once yields the parsed HttpUrl, so new query parameters are appended after any
        // query the URL string already carries.
        Request urlOnlyRequest = builder.build();
        HttpUrl.Builder urlBuilder = urlOnlyRequest.url().newBuilder();

        Map<String, String> urlParams;
        // With dedup on, default params sharing a key with a request param are removed from a
        // copy, so the caller's map keeps them for later requests.
        if (removeDupParamOrValue &&
                null != defaultParams &&
                null != (urlParams = request.params())
                && urlParams.size() >
                0) {
            defaultParams = new HashMap<>(defaultParams);
            for (Map.Entry<String, String> e :
                    urlParams.entrySet()) {
                // Example: defaults {lang=en, v=1} and params {v=2} leave the copy as {lang=en},
                // giving ?lang=en&v=2; with dedup off the query would be ?lang=en&v=1&v=2.
                defaultParams.remove(e.getKey());
            }
        }

        // Defaults are appended before request parameters, so they come first in the query string;
        // order inside each group follows that map's iteration order, which a HashMap copy does
        // not fix.
        if (null != defaultParams &&
                defaultParams.size() > 0) {
            String paramKey, paramValue;
            for (Map.Entry<String, String> entry : defaultParams.entrySet()) {
                if ((paramKey = entry.getKey()) != null &&
                        (paramValue = entry.getValue()) != null) {
                    // Both parts are form-encoded here with the request's charset name (a space
                    // becomes '+') and added as already encoded so OkHttp does not encode them
                    // again; an unknown charset name throws UnsupportedEncodingException out of
                    // convert.
                    urlBuilder.addEncodedQueryParameter(
                            URLEncoder.encode(paramKey, request.paramsEncoding()),
                            URLEncoder.encode(paramValue, request.paramsEncoding())
                    );
                }
            }
        }
        if ((urlParams =
                request.params()) != null &&
                urlParams.size() > 0) {
            String paramKey, paramValue;
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                if ((paramKey = entry.getKey()) != null &&
                        (paramValue = entry.getValue()) != null) {
                    urlBuilder.addEncodedQueryParameter(
                            URLEncoder.encode(paramKey,
                                    request.paramsEncoding()),
                            URLEncoder.encode(paramValue, request.paramsEncoding())
                    );
                }
            }
        }

        // Replaces the earlier URL with the one carrying the query, and takes a fresh id from the
        // shared counter.
        builder.url(urlBuilder.build())
                .headers(
                        convertHeaders(
                                defaultHeaders,
                                request.headers()
                        )
                )
                .tag(mIdGenerator.getAndIncrement());

        // Only GET requests get a cache-control directive.
        HttpCacheControl requestCacheControl = request.cacheControl();
        if (requestCacheControl != null) {
            builder.cacheControl(requestCacheControl.toCacheControl());
        }

        return builder.build();
    }

    private static Request convertPOST(
            HttpPostRequest<?> request,
            Map<String, List<String>> defaultHeaders,
            Map<String, String> defaultFormParams,
            boolean removeDupParam
    ) {
        // Default form parameters are applied only when the body is an HttpRequestFormBody; any
        // other body is posted unchanged.
        HttpRequestBody requestBody = request.requestBody();

        if (requestBody instanceof HttpRequestFormBody) {
            HttpRequestFormBody formBody = (HttpRequestFormBody) requestBody;
            if (removeDupParam && null != defaultFormParams) {
                // Removes the body's names from a copy, reading the size once, so the caller's
                // defaults map keeps them for later requests.
                defaultFormParams = new HashMap<>(defaultFormParams);
                final int bodyParamSize = formBody.size();
                // in case of occur ConcurrentModificationException not use iterator
                for (int i = 0; i < bodyParamSize; i++) {
                    defaultFormParams.remove(formBody.name(i));
                }
            }
            // The body is rebuilt only when at least one default remains after deduplication.
            if (null != defaultFormParams && defaultFormParams.size() > 0) {
                HttpRequestFormBody.Builder builder = formBody.newBuilder();
                String paramKey, paramValue;
                MediaType  mediaType;
                for (Map.Entry<String, String> formParam :
                        defaultFormParams.entrySet()
                ) {
                    paramKey = formParam.getKey();
                    paramValue = formParam.getValue();
                    // An entry is skipped when its key or its value is null.
                    if (paramKey == null || paramValue == null) {
                        continue;
                    }
                    // The content type comes from the original body, since requestBody is
                    // reassigned only after the loop. Only an application/x-www-form-urlencoded
                    // type triggers encoding, using its charset parameter or UTF-8 when it has
                    // none.
                    mediaType = requestBody.contentType();
                    if (mediaType != null
                            &&
                            TextUtils.equals(mediaType.type(), "application")
                            &&
                            TextUtils.equals(
                                    mediaType.subtype(),
                                    "x-www-form-urlencoded"
                            )) {
                        // 需要考虑charset 等参数.
                        Charset charset = mediaType.charset();
                        paramKey = HttpUrlEncoder.encode(paramKey, charset);
                        paramValue = HttpUrlEncoder.encode(paramValue, charset);
                    }

                    // Without encoding, the default name and value are added as given; with dedup
                    // off, a name already in the body appears twice.
                    builder.addEncoded(paramKey, paramValue);

                }
                requestBody = builder.build();
            }
        }
        // POST requests carry no cache control, only URL, body, merged headers and the id tag.
        return new Request.Builder()
                .url(request.url())
                .post(requestBody)
                .headers(
                        convertHeaders(
                                defaultHeaders,
                                request.headers()
                        )
                )
                .tag(mIdGenerator.getAndIncrement())
                .build();
    }

    /**
     * HEAD ignores default query parameters; only the URL and merged headers are used.
     */
    private static Request convertHEAD(
            HttpHeadRequest<?> request,
            Map<String, List<String>> defaultHeaders
    ) throws Exception {
        return new Request.Builder()
                .url(request.url())
                .head()
                .headers(
                        convertHeaders(
                                defaultHeaders,
                                request.headers()
                        )
                )
                .tag(mIdGenerator.getAndIncrement())
                .build();
    }

    /**
     * A request header list replaces the common list under the same key instead of extending it:
     * common {Accept:[a]} with request {Accept:[b, c]} sends Accept: b and Accept: c. Keys are
     * compared case-sensitively, so "accept" and "Accept" are both sent.
     */
    private static Headers convertHeaders(
            Map<String, List<String>> commonHeaders,
            Map<String, List<String>> headers) {
        // 合并在一起去重复
        Map<String, List<String>> result = new HashMap<>();
        if (commonHeaders != null) {
            result.putAll(commonHeaders);
        }
        if (headers != null) {
            result.putAll(headers);
        }

        String key;
        Headers.Builder headerBuilder = new Headers.Builder();
        for (Map.Entry<String, List<String>> header : result.entrySet()) {
            // Entries with a null or empty name or an empty value list are dropped, as are null or
            // empty values inside a list.
            if ((key =
                    header.getKey()) != null
                    &&
                    !key.isEmpty() && header.getValue() != null
                    && !header.getValue().
                    isEmpty()) {
                for (String value :
                        header.getValue()) {
                    if ((value != null) && !value.isEmpty()) {
                        headerBuilder.add(key, value);
                    }
                }
            }
        }

        return headerBuilder.build();
    }

}
