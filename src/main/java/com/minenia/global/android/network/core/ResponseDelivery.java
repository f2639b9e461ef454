package com.minenia.global.android.network.core;

import com.minenia.global.android.network.HttpRequest;
import com.minenia.global.android.network.HttpResponse;
import com.minenia.global.android.network.error.HttpError;

/**
 * Hands parsed responses and errors back to their requests.
 */
public interface ResponseDelivery {

    /**
     * Delivers a parsed response to its request.
     */
    void postResponse(HttpRequest<?> request, HttpResponse<?> response);

    /**
     * Delivers a parsed response to its request, then runs the given runnable.
     */
    void postResponse(HttpRequest<?> request, HttpResponse<?> response, Runnable runnable);

    /**
     * Delivers an error to its request.
     */
    void postError(HttpRequest<?> request, HttpError error);
}
