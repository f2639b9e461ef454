/*
 * Adapts OkHttp's RequestBody so subclasses write through HttpBufferedSink and name their content
 * type as a plain string. The create factories cover common cases: a string is encoded to bytes in
 * the charset named by the content type, a byte array is written as a slice, and a file is
 * streamed from disk on each write.
 */
package com.minenia.global.android.network;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Http RequestBody 基类
 * 我们这样做的目的是为了屏蔽上层对 okhttp 的使用
 */
public abstract class HttpRequestBody extends RequestBody {

    protected abstract String contentTypeStr();

    @Override
    public MediaType contentType() {
        // The string is parsed into an OkHttp MediaType on each call; an unparseable string gives
        // null.
        return MediaType.parse(contentTypeStr());
    }

    protected abstract void writeTo(HttpBufferedSink sink) throws IOException;

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Wraps OkHttp's sink so subclasses never handle it directly.
        writeTo(new HttpBufferedSink(sink));
    }

    public static HttpRequestBody create(final String contentType, String content) {
        // UTF-8 is used when the content type is null, unparseable or names no charset; e.g.
        // "text/plain; charset=utf-16" encodes with UTF-16.
        Charset charset = Util.UTF_8;
        if (contentType != null) {
            MediaType type = MediaType.parse(contentType);
            if (type != null) {
                charset = type.charset();
                if (charset == null) {
                    charset = Util.UTF_8;
                }
            }
        }

        return create(contentType, content.getBytes(charset));
    }

    public static HttpRequestBody create(String contentType, final byte[] content) {
        return create(contentType, content, 0, content.length);
    }

    public static HttpRequestBody create(final String contentType, final byte[] content, final int offset, final int byteCount) {
        if (content == null) throw new NullPointerException("content == null");
        // Throws ArrayIndexOutOfBoundsException when offset or byteCount fall outside the array.
        Util.checkOffsetAndCount(content.length, offset, byteCount);
        // The array is held by reference, so changes made to it before the body is written are
        // what gets sent.
        return new HttpRequestBody() {
            @Override
            public String contentTypeStr() {
                return contentType;
            }

            @Override
            protected void writeTo(HttpBufferedSink sink) throws IOException {
                sink.write(content, offset, byteCount);
            }

            @Override
            public long contentLength() {
                // Reports the slice length, not the array length.
                return byteCount;
            }
        };
    }

    public static HttpRequestBody create(String contentType, File file) {
        if (file == null) {
            throw new NullPointerException("content == null");
        }
        return new HttpRequestBody() {
            @Override
            public String contentTypeStr() {
                return contentType;
            }

            @Override
            protected void writeTo(HttpBufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // A new source is opened on each write, so the body can be written more than
                    // once; closing in finally releases the file even when writing fails.
                    source = Okio.source(file);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }

            @Override
            public long contentLength() {
                // Read at the time of asking; File.length returns 0 for a file that does not
                // exist.
                return file.length();
            }
        };
    }
}
