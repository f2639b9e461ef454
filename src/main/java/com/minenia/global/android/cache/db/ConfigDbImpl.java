/*
 * Implements IConfig over ConfigProviderHelper, with every key stored under module GlobalConfig.
 * Getters query the provider on the calling thread. setString posts its write to CacheUtils'
 * worker thread, while the other setters write on the calling thread. So setString returns before
 * the row exists, and a getString right after it may still read the old value.
 */
package com.minenia.global.android.cache.db;

import android.content.Context;

import com.minenia.global.android.cache.CacheUtils;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.global.lib.utils.StringParse;

public class ConfigDbImpl implements IConfig {

    private static final String MODULE = "GlobalConfig";

    @Override
    public String getString(final Context context, final String key, String defValue) {
        // queryString returns null both when no row matches and when the stored VALUE is null, so
        // either case yields defValue.
        String retValue = ConfigProviderHelper.queryString(context, MODULE, key);
        return retValue == null ? defValue : retValue;
    }

    @Override
    public void setString(final Context context, final String key, final String value) {
        // Writes run one at a time in call order on the single worker thread, so the last
        // setString for a key is the one stored.
        CacheUtils.executeAsync(new Runnable() {
            @Override
            public void run() {
                ConfigProviderHelper.insertOrUpdate(context, MODULE, key, value);
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case. Any other stored text gives false,
     * not defValue.
     */
    @Override
    public boolean getBoolean(Context context, String key, boolean defValue) {
        String retValue = ConfigProviderHelper.queryString(context, MODULE, key);
        boolean rtn = defValue;
        if (retValue != null) {
            try {
                rtn = Boolean.parseBoolean(retValue);
            } catch (Exception e) {
                DebugLog.e(e);
            }
        }
        return rtn;
    }

    @Override
    public void setBoolean(Context context, String key, boolean value) {
        // Stored as text, e.g. "true", so getString on the same key returns that string.
        ConfigProviderHelper.insertOrUpdate(context, MODULE, key, String.valueOf(value));
    }

    @Override
    public void setInt(Context context, String key, int value) {
        ConfigProviderHelper.insertOrUpdate(context, MODULE, key, String.valueOf(value));
    }

    @Override
    public int getInt(Context context, String key, int defValue) {
        String retValue = ConfigProviderHelper.queryString(context, MODULE, key);
        return StringParse.getInt(retValue, defValue);
    }

    @Override
    public void setFloat(Context context, String key, float value) {
        ConfigProviderHelper.insertOrUpdate(context, MODULE, key, String.valueOf(value));
    }

    @Override
    public float getFloat(Context context, String key, float defValue) {
        String retValue = ConfigProviderHelper.queryString(context, MODULE, key);
        return StringParse.getFloat(retValue, defValue);
    }

    @Override
    public void setLong(Context context, String key, long value) {
        ConfigProviderHelper.insertOrUpdate(context, MODULE, key, String.valueOf(value));
    }

    @Override
    public long getLong(Context context, String key, long defValue) {
        String retValue = ConfigProviderHelper.queryString(context, MODULE, key);
        return StringParse.getLong(retValue, defValue);
    }
}
