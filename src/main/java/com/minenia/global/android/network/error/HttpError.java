/*
 * Base network error that carries an int code, defaulting to HttpErrorCode.NET_ERROR, and an
 * optional explicit message. Subclasses report fixed codes by overriding getCode.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

public class HttpError extends Exception {
    private int code = HttpErrorCode.NET_ERROR;
    private String message = null;

    public HttpError() {
        super();
    }

    public HttpError(int code, String message) {
        super(message);
        this.message = message;
        this.code = code;
    }

    public HttpError(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Leaves the message null, so getMessage returns the cause's message instead.
     */
    public HttpError(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        if (message != null) {
            return message;
        } else if (getCause() != null) {
            return getCause().getMessage();
        } else {
            return "你的网络异常，请查看或重试";
        }
    }

}
