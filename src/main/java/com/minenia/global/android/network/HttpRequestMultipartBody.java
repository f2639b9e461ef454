/*
 * Wraps an OkHttp MultipartBody so it can be sent as an HttpRequestBody, forwarding type,
 * boundary, parts, content type, length and writing to the wrapped body. The Builder mirrors
 * OkHttp's MultipartBody.Builder but takes media types as strings. HttpRequestBody parts can be
 * passed straight to it because HttpRequestBody extends RequestBody.
 */
package com.minenia.global.android.network;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

/**
 * 多表单
 */
public class HttpRequestMultipartBody extends HttpRequestBody {
    /**
     * The "multipart/mixed" media type.
     */
    public static final String MIXED = "multipart/mixed";
    /**
     * The "multipart/alternative" media type.
     */
    public static final String ALTERNATIVE = "multipart/alternative";
    /**
     * The "multipart/digest" media type.
     */
    public static final String DIGEST = "multipart/digest";
    /**
     * The "multipart/parallel" media type.
     */
    public static final String PARALLEL = "multipart/parallel";
    /**
     * The media-type multipart/form-data
     */
    public static final String FORM = "multipart/form-data";
    /**
     * Package-visible; every accessor below reads from it, so it must be non-null.
     */
    MultipartBody okMultipartBody;

    /**
     * 创建多表单时使用
     */
    public HttpRequestMultipartBody(MultipartBody body) {
        okMultipartBody = body;
    }

    public MediaType type() {
        return okMultipartBody.type();
    }

    public String boundary() {
        return okMultipartBody.boundary();
    }

    public int size() {
        return okMultipartBody.size();
    }

    public List<MultipartBody.Part> parts() {
        return okMultipartBody.parts();
    }

    public MultipartBody.Part part(int index) {
        return okMultipartBody.part(index);
    }

    @Override
    protected String contentTypeStr() {
        // Includes the boundary parameter, e.g. "multipart/form-data; boundary=" followed by the
        // boundary string.
        return okMultipartBody.contentType().toString();
    }

    @Override
    public long contentLength() throws IOException {
        // OkHttp returns -1 here when any part's length is unknown.
        return okMultipartBody.contentLength();
    }

    @Override
    protected void writeTo(HttpBufferedSink sink) throws IOException {
        // Unwraps to the OkHttp sink, since MultipartBody writes to a BufferedSink.
        okMultipartBody.writeTo(sink.okBufferedSink());
    }

    public static final class Builder {

        private MultipartBody.Builder builder;

        public Builder() {
            this(UUID.randomUUID().toString());
            builder = new MultipartBody.Builder();
        }

        public Builder(String boundary) {
            builder = new MultipartBody.Builder(boundary);
        }

        /**
         * OkHttp accepts only media types whose type is multipart, such as FORM or MIXED above; if
         * never set, the type is multipart/mixed.
         */
        public Builder setType(String type) {
            builder.setType(MediaType.parse(type));
            return this;
        }

        public Builder addPart(HttpRequestBody body) {
            builder.addPart(body);
            return this;
        }

        public Builder addPart(@Nullable Headers headers, HttpRequestBody body) {
            builder.addPart(headers, body);
            return this;
        }

        public Builder addFormDataPart(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        /**
         * The filename is added to the part's Content-Disposition header, as used for file
         * uploads.
         */
        public Builder addFormDataPart(String name, @Nullable String filename, HttpRequestBody body) {
            builder.addFormDataPart(name, filename, body);
            return this;
        }

        /**
         * OkHttp's build throws IllegalStateException when no parts were added.
         */
        public HttpRequestMultipartBody build() {
            return new HttpRequestMultipartBody(builder.build());
        }
    }


}
