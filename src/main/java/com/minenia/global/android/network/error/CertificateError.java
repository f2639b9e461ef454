package com.minenia.global.android.network.error;

/**
 * The server's certificate was rejected or has expired; ErrorWrapper sets which code.
 */
public class CertificateError extends HttpError {
    private int code = 10010;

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
