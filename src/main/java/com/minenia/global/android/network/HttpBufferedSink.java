/*
 * Wraps an okio BufferedSink so callers can write byte ranges, UTF-8 text or a whole Source
 * without touching okio types. Each write forwards to the wrapped sink and returns a new wrapper
 * around what okio returns. okBufferedSink() is package-private and gives code in this package the
 * underlying sink.
 */
package com.minenia.global.android.network;

import java.io.IOException;

import okio.BufferedSink;
import okio.Source;

public class HttpBufferedSink {
    private BufferedSink okBufferedSink;

    public HttpBufferedSink(BufferedSink okBufferedSink) {
        this.okBufferedSink = okBufferedSink;
    }

    BufferedSink okBufferedSink() {
        return okBufferedSink;
    }

    public HttpBufferedSink write(byte[] source, int offset, int byteCount) throws IOException {
        // okio's write returns the same sink it was called on, so the new wrapper still writes
        // into the same buffer and chained calls all reach one sink.
        return new HttpBufferedSink(okBufferedSink.write(source, offset, byteCount));
    }

    public HttpBufferedSink writeUtf8(String string) throws IOException {
        return new HttpBufferedSink(okBufferedSink.writeUtf8(string));
    }

    public HttpBufferedSink writeUtf8(String string, int beginIndex, int endIndex) throws IOException {
        return new HttpBufferedSink(okBufferedSink.writeUtf8(string, beginIndex, endIndex));
    }

    /**
     * Reads the source until it is exhausted and returns the number of bytes moved.
     */
    public long writeAll(Source source) throws IOException {
        return okBufferedSink.writeAll(source);
    }
}
