// Stand-in for com.google.android.gms.common.api.ApiException of Google Play services: a failed
// call with its status code (12501 for a sign-in the user canceled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int mStatusCode;

    /**
     * Takes a code and a message, not the library's Status.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
