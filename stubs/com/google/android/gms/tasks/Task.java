// Stand-in for com.google.android.gms.tasks.Task of Google Play services: a finished task that
// holds either its result or the exception it failed with.
package com.google.android.gms.tasks;

/**
 * No listeners or isSuccessful; the task is done when it is made.
 */
public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /**
     * Throws the failure when it is of the given type; any other failure is thrown wrapped in an
     * IllegalStateException.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            if (exceptionType.isInstance(mException)) {
                throw exceptionType.cast(mException);
            }
            // The library wraps such a failure in RuntimeExecutionException instead.
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
