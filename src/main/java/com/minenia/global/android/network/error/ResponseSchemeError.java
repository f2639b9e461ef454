/*
 * HttpError for a failed schema check. It is built with no message or cause, and its code never
 * depends on state.
 */
package com.minenia.global.android.network.error;

import com.minenia.global.android.network.HttpErrorCode;

/**
 * The response lacks a field the schema validation requires.
 */
public class ResponseSchemeError extends HttpError {

    public ResponseSchemeError() {
        super();
    }

    @Override
    public int getCode() {
        // Fixed code for schema failures, distinct from the base 10000.
        return HttpErrorCode.RESPONSE_SCHEMA_VALID_ERROR;
    }
}
