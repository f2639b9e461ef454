package com.minenia.global.android.network.core;

import android.os.Handler;

import com.minenia.global.android.network.HttpRequest;
import com.minenia.global.android.network.HttpResponse;
import com.minenia.global.android.network.error.HttpError;

import java.util.concurrent.Executor;

/**
 * Hands finished responses or errors back to their requests on whatever thread the given executor
 * or handler runs.
 */
public class ExecutorDelivery implements ResponseDelivery {

    /**
     * Used for posting responses, typically to the main thread.
     */
    private final Executor responsePoster;

    /**
     * Creates a new response delivery interface.
     *
     * @param handler {@link Handler} to post responses on
     */
    public ExecutorDelivery(final Handler handler) {
        // Make an Executor that just wraps the handler.
        responsePoster = new Executor() {
            // Every delivery task is posted to the handler's looper, so callbacks run on that
            // thread, not the network thread.
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * Creates a new response delivery interface.
     *
     * @param executor For running delivery tasks
     */
    public ExecutorDelivery(Executor executor) {
        responsePoster = executor;
    }

    @Override
    public void postResponse(HttpRequest<?> request, HttpResponse<?> response) {
        // A null runnable means nothing extra runs after delivery.
        postResponse(request, response, null);
    }

    @Override
    public void postResponse(HttpRequest<?> request, HttpResponse<?> response, Runnable runnable) {
        responsePoster.execute(new ResponseDeliveryRunnable(request, response, runnable));
    }

    @Override
    public void postError(HttpRequest<?> request, HttpError error) {
        // Errors are wrapped in an error response so one runnable handles both outcomes.
        HttpResponse<?> response = HttpResponse.error(error);
        responsePoster.execute(new ResponseDeliveryRunnable(request, response, null));
    }

    /**
     * A Runnable used for delivering network responses or errors to the request.
     */
    @SuppressWarnings("rawtypes")
    private static class ResponseDeliveryRunnable implements Runnable {
        private final HttpRequest mRequest;

        private final HttpResponse mResponse;

        private final Runnable mRunnable;

        public ResponseDeliveryRunnable(HttpRequest request, HttpResponse response, Runnable runnable) {
            mRequest = request;
            mResponse = response;
            mRunnable = runnable;
        }

        /**
         * Order: deliver the result or error first, then finish the request, and only then run the
         * optional follow-up.
         */
        @Override
        public void run() {
            // Deliver a normal response or error, depending.
            if (mResponse.isSuccess()) {
                mRequest.deliverResponse(mResponse.getResult());
            } else {
                mRequest.deliverError(mResponse.getError());
            }

            mRequest.finish();

            if (mRunnable != null) {
                mRunnable.run();
            }

        }
    }
}
