package com.minenia.global.android.network;

import okhttp3.Interceptor;

/**
 * Base of the client's own interceptors; they are added to OkHttp as they are.
 */
public abstract class HttpInterceptor implements Interceptor {
}
