/*
 * Turns a raw network response into a typed HttpResponse and hands the outcome to a listener.
 * parseNetworkResponse decodes the body with the charset from the headers and reports its length
 * to the traffic forwarder. It rejects non-successful statuses, then either parses the whole
 * string or checks the errno/errmsg envelope and parses only its data field through
 * parseResponseData. Subclasses steer this by overriding responseDataType,
 * shouldParseRawResponseData, headers and cacheControl. The schema callback, when set, turns on
 * required-field checks and receives the validation result in a finally block; finish drops the
 * listener so later deliveries do nothing.
 */
package com.minenia.global.android.network;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.minenia.global.android.network.error.HttpError;
import com.minenia.global.android.network.error.ParseError;
import com.minenia.global.android.network.error.ResponseSchemeError;
import com.minenia.global.android.network.error.ServerError;
import com.minenia.global.android.network.monitor.HttpRequestTrafficCallbackForwarder;
import com.minenia.global.android.network.monitor.HttpResponseSchemaValidCallback;
import com.minenia.global.android.network.monitor.HttpResponseSchemaValidator;
import com.minenia.global.android.network.utils.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Http 请求基类
 *
 * @param <T> 期望传回的类型
 */
public abstract class HttpRequest<T> {
    /**
     * Package-visible so code in this package can attach it; when non-null it turns on envelope
     * and data field checks and is told the outcome of each envelope-mode parse.
     */
    HttpResponseSchemaValidCallback schemaValidCallback;
    /**
     * When set, receives the request id and the decoded response length in characters (not bytes)
     * for traffic accounting.
     */
    HttpRequestTrafficCallbackForwarder trafficCallbackForwarder;
    private int method;
    private String url;
    private HttpResponse.Listener<T> listener;
    private Object tag;
    /**
     * Boxed so it stays null until setId is called; it is passed as-is to the traffic forwarder.
     */
    private Long id;

    /**
     * @param method   请求方法
     * @param url      接口地址
     * @param listener 接口请求回调
     */
    public HttpRequest(int method, String url, @Nullable HttpResponse.Listener<T> listener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
    }

    public int method() {
        return method;
    }

    public String url() {
        return url;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long id() {
        return id;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object tag() {
        return tag;
    }

    /**
     * Returns a fresh empty map on each call, so by default no extra headers are added; subclasses
     * override to supply them.
     */
    public Map<String, List<String>> headers() {
        return new HashMap<>();
    }

    /**
     * 返回当前请求的缓存配置
     */
    public HttpCacheControl cacheControl() {
        return null;
    }

    /**
     * Returning null makes parseResponseData yield null, so a successful response carries a null
     * result.
     */
    protected HttpResponseDataType<T> responseDataType() {
        return null;
    }

    /**
     * 是否要解析原始返回值，默认是否，即按照{ @code {"errno":0,"errmsg":"success","data":"xxx"}} 的格式解析
     * 如果覆盖为 true，那么直接解析原始字符串
     */
    @WorkerThread
    protected boolean shouldParseRawResponseData() {
        return false;
    }

    public void deliverResponse(T data) {
        // Copied into a local so the null check and the call use the same reference even if
        // finish() runs in between.
        HttpResponse.Listener<T> listener = this.listener;
        if (listener != null) {
            listener.success(tag,data);
        }
    }

    public void deliverError(HttpError error) {
        HttpResponse.Listener<T> listener = this.listener;
        if (listener != null) {
            listener.fail(tag,error);
        }
    }

    /**
     * After this, deliverResponse and deliverError do nothing, so a released request stays silent.
     */
    public void finish() {
        listener = null;
    }

    /**
     * 此方法需要在工作线程中执行，所以使用 @WorkerThread 标记
     */
    @WorkerThread
    public HttpResponse<T> parseNetworkResponse(HttpNetworkResponse response) {
        HttpLog.d("请求成功，准备解析数据，url=" + url());
        String responseData; // 返回的字符串
        T resultData = null; // 最终解析出来的数据
        // Boxed so that null means the check never ran; onValidated receives it in that form.
        Boolean isSchemaValid = null; // 是否通过了 Response Scheme 校验
        Boolean isDataValid = null; // 是否通过了 data 的解析校验，只有在经过 Response Scheme 校验之后才有用
        try {
            // 转换为字符串
            byte[] data = response.getData();
            try {
                // Falls back to UTF-8 when the headers name no charset; an unsupported one named
                // there is caught below and also decoded as UTF-8.
                String charset = HttpHeaderParser.parseCharset(response.getHeaders(), "UTF-8");
                responseData = new String(data, charset);
            } catch (UnsupportedEncodingException e) {
                responseData = new String(data, "UTF-8");
            }

            // 统计流量
            if (this.trafficCallbackForwarder != null) {
                this.trafficCallbackForwarder.onParseResponse(this.id, responseData.length());
            }

            // 服务端返回失败
            if (!response.isSuccessful()) {
                // The body text is kept in the error alongside the status code, and no schema or
                // envelope parsing is done.
                return HttpResponse.error(new HttpError(response.getStatusCode(),responseData));
            }


            boolean shouldParseRawResponseData = shouldParseRawResponseData();
            // Raw mode skips both the schema check and the envelope, e.g. a body "hello" with a
            // String data type is returned as "hello".
            if (shouldParseRawResponseData) {
                resultData = parseResponseData(responseData);
                return HttpResponse.success(resultData);
            }

            if (schemaValidCallback != null) {
                // 验证 Response Scheme
                isSchemaValid = HttpResponseSchemaValidator.validateRequiredJsonField(responseData,
                        schemaValidCallback.getRequiredFields());
                if (!isSchemaValid) {
                    HttpLog.e("Response Schema 验证失败, url=" + url());
                    return HttpResponse.error(new ResponseSchemeError());
                }
            }

            // 将其转换成 json 对象
            JSONObject rootJO = new JSONObject(responseData);
            // 获取 errno 和 errmsg 值
            int errno = rootJO.optInt("errno");
            String errmsg = rootJO.optString("errmsg");
            boolean isSuccess = false;
            // Success needs errno 0 and errmsg equal to "success" or "ok" ignoring case; a missing
            // errno reads as 0 but a missing errmsg reads as "", so {"errno":0} alone is treated
            // as a server error.
            if (errno == 0) {
                if ("success".equalsIgnoreCase(errmsg) || "ok".equalsIgnoreCase(errmsg)) {
                    isSuccess = true;
                }
            }
            // 获取到 data 字段里面的字符串
            String dataStr = (rootJO.isNull("data")) ? "" : rootJO.optString("data");
            // Above, a JSON null or absent data field became an empty string, and an object data
            // field arrives as its JSON text.
            if (isSuccess) {
                // 自己处理 data 里面的字符串
                resultData = parseResponseData(dataStr);
                // Logs "Void" when the result is null, such as when no data type is declared.
                HttpLog.i("data 字段解析结果成功：" + (resultData == null ? "Void" : resultData.getClass().getSimpleName()));
                isDataValid = true;
            } else {
                // 服务端错误
                throw new ServerError(errno, errmsg);
            }

            return HttpResponse.success(resultData);
        } catch (ServerError error) {
            HttpLog.e("服务端返回失败：errorCode=" + error.getCode() + "errorMsg=" + error.getMessage());
            return HttpResponse.error(error);
        } catch (ParseError error) {
            HttpLog.e("data 字段解析失败：", error);
            isDataValid = false;
            return HttpResponse.error(error);
        } catch (Exception e) {
            HttpLog.e("处理数据失败：", e);
            return HttpResponse.error(new HttpError(e));
        } finally {
            // Runs on every exit, including errors, but only in envelope mode. After a status
            // failure both flags are null; after a schema failure isSchemaValid is false and
            // isDataValid null.
            if (schemaValidCallback != null && !shouldParseRawResponseData()) {
                schemaValidCallback.onValidated(url(), isSchemaValid, isDataValid);
            }
        }
    }

    @WorkerThread
    protected T parseResponseData(String dataStr) throws ParseError {
        T resultData;
        HttpResponseDataType<T> dataType = responseDataType();
        if (dataType == null) {
            return null;
        }
        if (dataType.type() == String.class) {
            return (T) dataStr;
        }
        try {
            //noinspection unchecked
            resultData = new Gson().fromJson(dataStr, dataType.type());
            // 校验 data 里的必要字段是否存在
            if (schemaValidCallback != null) {
                HttpResponseSchemaValidator.validateJsonRequiredFields(resultData);
            }
        } catch (Exception e) {
            throw new ParseError(e);

        }
        return resultData;
    }

    /**
     * Integer codes for the constructor's method argument.
     */
    public interface Method {
        int GET = 0;
        int POST = 1;
        int HEAD = 2;
    }
}
