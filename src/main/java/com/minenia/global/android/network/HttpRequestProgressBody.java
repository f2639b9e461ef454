/*
 * Wraps another HttpRequestBody and reports upload progress as a percentage while it is written.
 * writeTo puts a counting sink between the delegate and the real sink. Each chunk written adds to
 * a running byte count that is divided by contentLength to give 0 to 100 for the listener. Length
 * and content type come from the delegate.
 */
package com.minenia.global.android.network;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 进度统计层
 */
public class HttpRequestProgressBody extends HttpRequestBody {
    private HttpRequestBody delegate;
    private ProgressSink progressSink;
    private ProgressListener progressListener;

    HttpRequestProgressBody(HttpRequestBody delegate, ProgressListener progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    @Override
    public long contentLength() throws IOException {
        // If the delegate's length fails, the base RequestBody returns -1 for unknown; progress
        // then computes negative and is reported as 0.
        try {
            return delegate.contentLength();
        } catch (Exception e) {
            // 出现错误时返回默认长度
            return super.contentLength();
        }
    }

    @Override
    protected String contentTypeStr() {
        return delegate.contentTypeStr();
    }

    @Override
    protected void writeTo(HttpBufferedSink sink) throws IOException {
        // A fresh counting sink per write, so the count restarts at zero if the body is written
        // again.
        this.progressSink = new ProgressSink(sink.okBufferedSink());

        BufferedSink bufferedSink = Okio.buffer(progressSink);
        delegate.writeTo(bufferedSink);
        // Flushing pushes bytes still held in the Okio buffer through the counting sink, so the
        // last chunk is counted and reaches the real sink.
        bufferedSink.flush();
    }

    public static final class Builder {

        private HttpRequestBody delegate;
        private ProgressListener progressListener;

        public Builder body(HttpRequestBody body) {
            this.delegate = body;
            return this;
        }

        public Builder progressListener(ProgressListener callback) {
            this.progressListener = callback;
            return this;
        }

        public HttpRequestProgressBody build() {
            return new HttpRequestProgressBody(delegate, progressListener);
        }
    }

    private class ProgressSink extends ForwardingSink {

        private long bytesWritten = 0L;

        public ProgressSink(Sink delegate) {
            super(delegate);

        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Bytes are forwarded first, so progress is reported only after they have been handed
            // on.
            super.write(source, byteCount);
            if (progressListener == null) {
                return;
            }
            bytesWritten += byteCount;
            // contentLength() is asked on every chunk; e.g. 512 of 2048 bytes written gives 25.
            int progress = (int) ((float) bytesWritten / contentLength() * 100.0F);
            if (progress < 0 || progress > 100) {
                progress = 0;
            }
            // Called on whichever thread is writing the body.
            progressListener.onRequestProgress(progress);
        }
    }

    public interface ProgressListener {
        void onRequestProgress(int progress);
    }
}
