/*
 * Sends a form-encoded POST built from accumulated string parameters and turns the JSON reply into
 * a SubscriptionResponse. Callers add parameters with setPostRequestParams before the request is
 * sent, and requestBody copies them into the form. parseResponseData checks the reply's errno,
 * then reads the data object with its optional extra and sensors sections. Every failure reaches
 * the caller as a ParseError: a server error code, malformed JSON or a missing data object.
 */
package com.minenia.preff.purchase.subscription;

import androidx.annotation.Nullable;

import com.minenia.global.android.network.HttpPostRequest;
import com.minenia.global.android.network.HttpRequestBody;
import com.minenia.global.android.network.HttpRequestFormBody;
import com.minenia.global.android.network.HttpResponse;
import com.minenia.global.android.network.error.ParseError;
import com.minenia.global.android.network.error.ServerError;
import com.minenia.global.lib.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SubscriptionHttpRequest extends HttpPostRequest<SubscriptionResponse> {
    private static final String TAG = "SubscriptionHttpRequest";

    /**
     * Created empty in the constructor and only ever added to, so parameters from several
     * setPostRequestParams calls accumulate.
     */
    private Map<String, String> mParams;

    public SubscriptionHttpRequest(String url, @Nullable HttpResponse.Listener<SubscriptionResponse> listener) {
        super(url, listener);
        mParams = new HashMap<>();
    }

    /**
     * Null or empty maps are ignored, and a key already present is overwritten by the new value.
     */
    public void setPostRequestParams(Map<String, String> params) {
        if (params != null && params.size() > 0) {
            mParams.putAll(params);
        }
    }

    @Override
    public HttpRequestBody requestBody() {
        HttpRequestFormBody.Builder builder = new HttpRequestFormBody.Builder();
        if (mParams != null) {
            if (DebugLog.DEBUG) {
                DebugLog.d(TAG, "requestBody()...mParams = " + mParams.toString());
            }
            // Entries go into the form in HashMap iteration order, which is unspecified.
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    @Override
    protected SubscriptionResponse parseResponseData(String data) throws ParseError {
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "parseResponseData()...data = " + data);
        }
        try {
            JSONObject json = new JSONObject(data);
            int errno = json.optInt("errno");
            String errmsg = json.optString("errmsg");
            // A non-zero errno stops parsing before data is read. A missing errno reads as 0 and
            // counts as success.
            if (errno != 0) {
                throw new ServerError(errno, errmsg);
            }
            JSONObject jData = json.optJSONObject("data");
            if (jData == null) {
                throw new Exception("Server response data is null");
            }
            SubscriptionResponse response = new SubscriptionResponse();
            response.isValid = jData.optBoolean("is_valid");
            response.expireTime = jData.optLong("expire_time");
            JSONObject jExtra = jData.optJSONObject("extra");
            if (jExtra != null) {
                response.paymentState = jExtra.optInt("paymentState");
                response.autoRenewing = jExtra.optBoolean("autoRenewing");
                response.autoResumeTimeMillis = jExtra.optLong("autoResumeTimeMillis");
                response.userCancellationTimeMillis = jExtra.optLong("userCancellationTimeMillis");
            }

            JSONObject jSensors = jData.optJSONObject("sensors");
            if (jSensors != null) {
                response.gpState = jSensors.optInt("gpState");
            }
            return response;
        } catch (JSONException error) {
            throw new ParseError(error);
        } catch (ServerError error) {
            throw new ParseError(error);
        } catch (Exception error) {
            throw new ParseError(error);
        }
    }

    @Override
    protected boolean shouldParseRawResponseData() {
        return true;
    }
}
