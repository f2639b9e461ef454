/*
 * Builds the form-encoded POST that asks the backend about an in-app purchase, and turns the JSON
 * reply into an InAppServerInfo. The reply must carry errno 0 and a non-empty data field. Every
 * other outcome becomes a ParseError.
 */
package com.minenia.preff.purchase.inapp;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.minenia.global.android.network.HttpPostRequest;
import com.minenia.global.android.network.HttpRequestBody;
import com.minenia.global.android.network.HttpRequestFormBody;
import com.minenia.global.android.network.HttpResponse;
import com.minenia.global.android.network.error.ParseError;
import com.minenia.global.android.network.error.ServerError;
import com.minenia.global.lib.log.DebugLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InAppHttpRequest extends HttpPostRequest<InAppServerInfo> {

    private static final String TAG = "InAppHttpRequest";
    /**
     * Accumulates form fields. Later calls to setPostRequestParams add to it, and a repeated key
     * replaces the earlier value.
     */
    private Map<String, String> mParams =  new HashMap<>();

    public InAppHttpRequest(String url, @Nullable HttpResponse.Listener<InAppServerInfo> listener) {
        super(url, listener);
    }

    /**
     * A null or empty map is ignored, so the body keeps what was merged before.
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
            // Fields are written in HashMap iteration order, so their order in the body is not
            // fixed.
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    @Override
    protected InAppServerInfo parseResponseData(String s) throws ParseError {
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "parseResponseData()...data = " + s);
        }
        try {
            JSONObject jsonObject = new JSONObject(s);
            // optInt gives 0 when errno is missing, so a reply without errno counts as success.
            int errno = jsonObject.optInt("errno");
            String message = jsonObject.optString("errmsg");
            if (errno != 0) {
                throw new ServerError(errno, message);
            }
            // optString returns a nested JSON object as its JSON text, which Gson then maps field
            // by field onto InAppServerInfo. A missing or empty data value is rejected.
            String data = jsonObject.optString("data");
            if (TextUtils.isEmpty(data)) {
                throw new Exception("Server response data is null");
            }
            Gson gson = new Gson();
            return gson.fromJson(data, InAppServerInfo.class);
        } catch (JSONException e) {
            ParseError parseError = new ParseError(e);
            throw parseError;
        } catch (ServerError error) {
            ParseError parseError = new ParseError(error);
            throw parseError;
        } catch (Exception e) {
            ParseError parseError = new ParseError(e);
            throw parseError;
        }
    }

    @Override
    protected boolean shouldParseRawResponseData() {
        return true;
    }
}
