package com.minenia.global.android.network.monitor;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpResponseSchemaValidCallback {

    private final List<String> schemaRequiredFields = new ArrayList<>();

    /**
     * @param requiredFields 需要验证返回 json 里面必须要存在的字段，
     */
    public HttpResponseSchemaValidCallback(List<String> requiredFields) {
        // A null list means no required fields. Null and empty names are dropped; duplicates are
        // kept.
        if (null != requiredFields) {
            for (String field : requiredFields) {
                if (!TextUtils.isEmpty(field)) {
                    // 确保字段不为空
                    schemaRequiredFields.add(field);
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes affect later validation.
     */
    public List<String> getRequiredFields() {
        return this.schemaRequiredFields;
    }

    /**
     * Validate Schema event callback is executed on the worker thread.
     * NEVER use UI elements in this callback!!!!!
     *
     * @param url            the request url.
     * @param fieldsValid    whether required Fields are valid
     * @param fullModelValid whether full model is valid
     */
    @WorkerThread
    public abstract void onValidated(
            String url,
            @Nullable Boolean fieldsValid,
            @Nullable Boolean fullModelValid
    );
}
