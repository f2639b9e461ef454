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
        int type = intent.getIntExtra(TYPE, INVALID_INT);
        if (type == INVALID_INT) {
            return;
        }
        String key = intent.getStringExtra("key");
        switch (type) {
            case 3: {
                int value = intent.getIntExtra("value", INVALID_INT);
                if (value == INVALID_INT) {
                    return;
                }
                MineniaMultiProcessPreference.saveIntPreference(context, key, value);
            }
            break;
            case 1:
                boolean value = intent.getBooleanExtra("value", false);
                MineniaMultiProcessPreference.saveBooleanPreference(context, key, value);
                break;
            case 2: {
                String value2 = intent.getStringExtra("value");
                if (value2 == null) {
                    return;
                }
                MineniaMultiProcessPreference.saveStringPreference(context, key, value2);
            }
            break;
            case 4: {

                long value3 = intent.getLongExtra("value", INVALID_INT);
                if (value3 == INVALID_INT) {
                    return;
                }
                MineniaMultiProcessPreference.saveLongPreference(context, key, value3);
            }
            break;
            case 302: {
                MineniaMultiCache.saveString(key, intent.getStringExtra("value"));
            }
        }
    }
}
