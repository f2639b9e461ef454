/*
 * Two independent response checks. validateRequiredJsonField parses the raw body as a JSON object
 * and reports through a boolean whether every listed top-level key exists;
 * validateJsonRequiredFields walks an already deserialized model by reflection and reports by
 * throwing JsonParseException when a field marked JsonRequired with deserialize set is null.
 */
package com.minenia.global.android.network.monitor;

import com.minenia.global.android.network.HttpLog;
import com.minenia.global.android.network.JsonRequired;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public class HttpResponseSchemaValidator {

    /**
     * A null list passes, an empty list passes if the text parses, and text that is not a JSON
     * object fails through the catch. For {"code":0} with fields [code, data] the loop stops at
     * data and returns false.
     */
    public static boolean validateRequiredJsonField(String response, List<String> requiredFields) {
        if (null == requiredFields) {
            return true;
        }
        try {
            final JSONObject obj = new JSONObject(response);
            for (String field : requiredFields) {
                if (!obj.has(field)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            HttpLog.e("Schema Valid Error", e);
            return false;
        }
    }

    public static void validateJsonRequiredFields(Object object)
            throws JsonParseException {
        if (object instanceof List) {
            // 对列表型 Model 进行判断
            for (Object sub : (List<Object>) object) {
                validateJsonRequiredFields(sub);
            }
        }
        final Class<?> objectClass = object.getClass();
        // getDeclaredFields covers only this class, so annotated fields inherited from a
        // superclass are not checked.
        final Field[] fields = objectClass.getDeclaredFields();
        for (Field field : fields) {
            JsonRequired annotation = field.getAnnotation(JsonRequired.class);
            if (null != annotation) {
                boolean validateJson = annotation.deserialize();
                if (validateJson) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(object);
                        // 首先判断字段的值是否为空，
                        if (null == value) {
                            throw new JsonParseException(
                                    String.format(
                                            "[JsonRequired Error] %1$s: %2$s field can not be null",
                                            object.getClass().getSimpleName(),
                                            field.getName()
                                    )
                            );
                        }
                        // 如果字段类型是复杂 Java 对象，则递归进行判断
                        validateJsonRequiredFields(value);
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // Reflection failures are rethrown as JsonParseException so callers handle
                        // a single exception type.
                        throw new JsonParseException(e);
                    }
                }
            }
        }
    }

}
