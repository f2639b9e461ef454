/*
 * Names the Java type that the data field is converted to, either a Class or a Gson TypeToken for
 * generic types. Each constructor sets only one of the two, and type() prefers the Class.
 */
package com.minenia.global.android.network;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 请求返回的 data 数据
 */
public class HttpResponseDataType<T> {
    private TypeToken<T> typeToken;
    private Class<T> typeClass;

    public Type type() {
        if (typeClass != null) {
            return typeClass;
        }
        return typeToken.getType();
    }

    public HttpResponseDataType(@NonNull Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    public HttpResponseDataType(@NonNull TypeToken<T> typeToken) {
        this.typeToken = typeToken;
    }
}
