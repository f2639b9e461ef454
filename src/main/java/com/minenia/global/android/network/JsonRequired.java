package com.minenia.global.android.network;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a response model that must not be null after parsing. Checked by
 * HttpResponseSchemaValidator when schema validation is on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonRequired {
    /**
     * False turns the check off for this field.
     */
    boolean deserialize() default true;
}
