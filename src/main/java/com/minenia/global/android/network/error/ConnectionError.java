/*
 * HttpError for a failed connection that always reports HttpErrorCode.CONNECTION_ERROR, whatever
 * code the base class holds.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

public class ConnectionError extends HttpError {

    public ConnectionError(Throwable cause) {
        super(cause);
    }

    @Override
    public int getCode() {
        return HttpErrorCode.CONNECTION_ERROR;
    }
}
