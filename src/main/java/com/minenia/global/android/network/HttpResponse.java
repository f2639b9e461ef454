/*
 * Holds either a parsed result or an HttpError, with isSuccess telling them apart by whether the
 * error is null; instances come only from the success and error factories. Listener is the
 * callback base that request code calls with a tag and the outcome.
 */
package com.minenia.global.android.network;

import com.minenia.global.android.network.error.HttpError;

/**
 * 通用的 json 格式：
 * {
 * "errno":0,
 * "errmsg":"success",
 * "data":{}
 * }
 * <p>
 * 若 errno != 0 则表示失败,错误码errno
 * 若 errno = 0 && errmsg 为 'success' 或 'ok' 则表示成功
 *
 * @param <T> 服务端返回 data 字段转换后的类型
 */
public class HttpResponse<T> {

    // 返回结果
    private T result;
    // 错误信息
    private final HttpError error;

    public static abstract class Listener<T> {
        private Object mRequestTag;
        protected Object getRequestTag() {
            return mRequestTag;
        }
        /**
         * Stores the tag before dispatch so getRequestTag works inside onSuccess; handledBefore
         * returning true suppresses the callback.
         */
        public void success(Object tag,T result) {
            this.mRequestTag = tag;
            if (!handledBefore()) {
                onSuccess(result);
            }
        }

        public void fail(Object tag,HttpError error) {
            this.mRequestTag = tag;
            if(!handledBefore()){
                onFail(error);
            }
        }

        /**
         * Default false, so every outcome is dispatched; subclasses override to drop callbacks.
         */
        protected boolean handledBefore(){
            return false;
        }

        protected abstract void onSuccess(T result);

        protected abstract void onFail(HttpError error);
    }

    private HttpResponse(T result) {
        this.result = result;
        error = null;
    }

    private HttpResponse(HttpError error) {
        this.result = null;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public HttpError getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /**
     * A null result still counts as success, since only the error is checked.
     */
    public static <T> HttpResponse<T> success(T result) {
        return new HttpResponse<>(result);
    }

    public static <T> HttpResponse<T> error(HttpError error) {
        return new HttpResponse<>(error);
    }

    /**
     * Only the result can be replaced; the error is final.
     */
    public void setResult(T result) {
        this.result = result;
    }
}
