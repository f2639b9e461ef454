/*
 * Holds one response's status code, headers and unread body stream. getData drains that stream
 * into a byte array and closes it.
 */
package com.minenia.global.android.network;

import com.minenia.global.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class HttpNetworkResponse {

    private final int statusCode;

    private final InputStream inputStream;

    private final Map<String, String> headers;

    public HttpNetworkResponse(int statusCode, InputStream responseStream, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.inputStream = responseStream;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        // Only 200 through 299 count, so a 304 or any redirect status is reported as not
        // successful.
        return statusCode >= 200 && statusCode < 300;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The stream is closed even when reading fails, so the body can be read only once. A later
     * getData or getInputStream call finds the stream closed.
     */
    public byte[] getData() throws IOException {
        try {
            return toByteArray(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    private byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks until read returns -1, so the whole body is held in memory.
        byte[] buffer = new byte[1024];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        output.flush();
        return output.toByteArray();
    }
}
