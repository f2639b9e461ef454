/*
 * Turns broadcasts into saved values: each intent carries an int "type" extra plus "key" and
 * "value" extras. The type chooses which static saver of MineniaMultiProcessPreference stores the
 * value, and type 302 instead hands the string to MineniaMultiCache. -9999 marks a missing extra,
 * so an intent without a type is ignored, and so is an int or long value of exactly -9999.
 */
package com.minenia.global.android.cache.sp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minenia.global.android.cache.file.MineniaMultiCache;

public class SharePreferenceReceiver extends BroadcastReceiver {

    public static final String TYPE = "type";
    private static final int INVALID_INT = -9999;

    public static final String ACTION = "com.minenia.dpreference.SharePreferenceReceiver";

    private static PreferenceProvider sProvider = PreferenceProvider.instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no "type" extra, getIntExtra yields the -9999 default and the intent is dropped
        // before any extra is read.
        int type = intent.getIntExtra(TYPE, INVALID_INT);
        if (type == INVALID_INT) {
            return;
        }
        String key = intent.getStringExtra("key");
        switch (type) {
            case MineniaMultiProcessPreference.TYPE_INT: {
                int value = intent.getIntExtra("value", INVALID_INT);
                if (value == INVALID_INT) {
                    return;
                }
                MineniaMultiProcessPreference.saveIntPreference(context, key, value);
            }
            break;
            case MineniaMultiProcessPreference.TYPE_BOOLEAN:
                // A missing boolean extra is not rejected: it is saved as false.
                boolean value = intent.getBooleanExtra("value", false);
                MineniaMultiProcessPreference.saveBooleanPreference(context, key, value);
                break;
            case MineniaMultiProcessPreference.TYPE_STRING: {
                String stringValue = intent.getStringExtra("value");
                // A null string means the extra was absent, so nothing is written.
                if (stringValue == null) {
                    return;
                }
                MineniaMultiProcessPreference.saveStringPreference(context, key, stringValue);
            }
            break;
            case MineniaMultiProcessPreference.TYPE_LONG: {

                long longValue = intent.getLongExtra("value", INVALID_INT);
                if (longValue == INVALID_INT) {
                    return;
                }
                MineniaMultiProcessPreference.saveLongPreference(context, key, longValue);
            }
            break;
            case 302: {
                // The value goes through unchecked here, so a null reaches
                // MineniaMultiCache.saveString.
                MineniaMultiCache.saveString(key, intent.getStringExtra("value"));
            }
        }
    }
}
