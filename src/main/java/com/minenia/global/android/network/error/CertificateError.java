/*
 * HttpError whose code is mutable. It starts as the generic certificate code and can be
 * overwritten once the cause has been classified.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

/**
 * The server's certificate was rejected or has expired; ErrorWrapper sets which code.
 */
public class CertificateError extends HttpError {
    private int code = HttpErrorCode.CERTIFICATE_ERROR;

    public CertificateError(Throwable cause) {
        super(cause);
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
