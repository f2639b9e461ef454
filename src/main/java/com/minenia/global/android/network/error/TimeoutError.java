/*
 * HttpError for a read or connect timeout that always reports HttpErrorCode.TIMEOUT_ERROR as its
 * code.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

public class TimeoutError extends HttpError {

    public TimeoutError(Throwable cause) {
        super(cause);
    }

    @Override
    public int getCode() {
        return HttpErrorCode.TIMEOUT_ERROR;
    }
}
