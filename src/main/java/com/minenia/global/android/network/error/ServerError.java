/*
 * HttpError built from the server's errno and message, both passed straight to the base
 * constructor.
 */
package com.minenia.global.android.network.error;

/**
 * The server answered with a non-zero errno (or without "success"/"ok"); the code is that errno.
 */
public class ServerError extends HttpError {

    public ServerError(int errno, String msg) {
        super(errno, msg);
    }
}
