/*
 * HttpError for a failed host-name lookup that always reports HttpErrorCode.UNKNOWNHOST_ERROR as
 * its code.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

public class UnknownHostError extends HttpError {

    public UnknownHostError(Throwable cause) {
        super(cause);
    }

    @Override
    public int getCode() {
        return HttpErrorCode.UNKNOWNHOST_ERROR;
    }
}
