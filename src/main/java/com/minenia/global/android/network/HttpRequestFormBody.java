/*
 * Holds a URL-encoded form as two parallel lists of already-encoded names and values and writes
 * them as name=value pairs joined by '&'. The Builder percent-encodes pairs with HttpUrlEncoder,
 * or takes them pre-encoded, and build hands its lists to the body. contentLength computes the
 * byte count from the same lists, so it has to agree with what writeTo emits.
 */
package com.minenia.global.android.network;

import com.minenia.global.android.network.utils.HttpUrlEncoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSink;

/**
 * Http 参数 body
 */
public class HttpRequestFormBody extends HttpRequestBody {
    /**
     * Entries at the same index form one pair; the loops index both lists by the names list's
     * size, so the two lists must be the same length.
     */
    private final List<String> encodedNames;
    private final List<String> encodedValues;

    public HttpRequestFormBody(List<String> encodedNames, List<String> encodedValues) {
        this.encodedNames = encodedNames;
        this.encodedValues = encodedValues;
    }

    @Override
    public long contentLength() throws IOException {
        // Null lists report zero length.
        if (encodedNames == null || encodedValues == null) {
            return 0;
        }
        // The fixed content type names utf-8, so the charset resolves to UTF-8 here.
        Charset charset = Charset.defaultCharset();
        MediaType contentType = contentType();
        if (contentType != null) {
            charset = contentType.charset(Charset.defaultCharset());
        }
        // E.g. names ["a","b"] and values ["1","22"] give "a=1&b=22": 3 bytes for the first pair,
        // then 1 + 4 for the second, 8 in all.
        int length = 0;
        for (int i = 0; i < encodedNames.size(); i++) {
            if (i > 0) {
                length += "&".getBytes(charset).length;
            }

            String name = encodedNames.get(i);
            String value = encodedValues.get(i);
            length += name.getBytes(charset).length + value.getBytes(charset).length;
            length += "=".getBytes(charset).length;
        }
        return length;
    }

    @Override
    protected void writeTo(HttpBufferedSink sink) throws IOException {
        // Writes straight into the sink's own buffer; the returned count is 0 in this mode.
        writeOrCountBytes(sink.okBufferedSink(), false);
    }

    /**
     * With countOnly true the pairs go to a scratch buffer whose size is returned before it is
     * cleared; with false they go to the sink's buffer and 0 is returned.
     */
    private long writeOrCountBytes(BufferedSink bufferedSink, boolean countOnly) {
        long byteCount = 0L;

        Buffer buffer;
        if (countOnly) {
            buffer = new Buffer();
        } else {
            buffer = bufferedSink.buffer();
        }

        for (int i = 0, size = this.encodedNames.size(); i < size; ++i) {
            if (i > 0) {
                // The separator precedes every pair but the first, so there is no trailing '&'.
                buffer.writeByte('&');
            }

            buffer.writeUtf8(this.encodedNames.get(i));
            buffer.writeByte('=');
            buffer.writeUtf8(this.encodedValues.get(i));
        }

        if (countOnly) {
            byteCount = buffer.size();
            buffer.clear();
        }

        return byteCount;
    }

    public int size() {
        return encodedNames.size();
    }

    public String name(int index) {
        return encodedNames.get(index);
    }

    public String value(int index) {
        return encodedValues.get(index);
    }

    /**
     * The new builder shares this body's lists rather than copying them, so adding to it also
     * changes this body.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    protected String contentTypeStr() {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    /**
     * Builds a form request body.
     */
    public static final class Builder {

        private final List<String> names;
        private final List<String> values;

        public Builder() {
            names = new ArrayList<>();
            values = new ArrayList<>();
        }

        Builder(HttpRequestFormBody body) {
            names = body.encodedNames;
            values = body.encodedValues;
        }

        /**
         * Add new key-value pair.
         */
        public Builder add(String name, String value) {
            // Both parts are percent-encoded as UTF-8; if the encoder returns null for either, the
            // pair is dropped and the builder is returned unchanged.
            String encodedName = HttpUrlEncoder.encodeUTF8(name);
            String encodedValue = HttpUrlEncoder.encodeUTF8(value);
            if (encodedName != null && encodedValue != null) {
                return addEncoded(encodedName, encodedValue);
            }
            return this;
        }

        public Builder addEncoded(String name, String value) {
            names.add(name);
            values.add(value);
            return this;
        }

        /**
         * Returns a new body.
         */
        public HttpRequestFormBody build() {
            // The builder's lists are passed without copying, so calling add after build also
            // changes the built body.
            return new HttpRequestFormBody(names, values);
        }
    }
}
