/*
 * Immutable holder for one config row's key, module and value, all final and set only by the
 * constructor.
 */
package com.minenia.global.android.cache.db;

public class ConfigItem {

    private final String mKey;
    private final String mModule;
    private final String mValue;

    public ConfigItem(String key, String module, String value) {
        mKey = key;
        mModule = module;
        mValue = value;
    }


    public String getKey() {
        return mKey;
    }

    public String getModule() {
        return mModule;
    }

    public String getValue() {
        return mValue;
    }
}
