/*
 * HttpError for unparseable data. Its getCode looks through to the cause, so a ServerError wrapped
 * during parsing keeps its errno.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

/**
 * The response data could not be parsed.
 */
public class ParseError extends HttpError {

    public ParseError(Throwable cause) {
        super(cause);
    }

    /**
     * A wrapped ServerError keeps its errno as the code, so callers can still tell a server
     * rejection (for example errno 5000) from a parse failure.
     */
    @Override
    public int getCode() {
        if (getCause() instanceof ServerError) {
            return ((ServerError) getCause()).getCode();
        }
        // Any other cause, including a null cause, gives the fixed parse-error code.
        return HttpErrorCode.RESPONSE_PARSE_ERROR;
    }
}
