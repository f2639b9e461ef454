// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient of Google Play services:
// the advertising ID, one per install, kept in the app's private storage. Like the real call it
// blocks, so it throws on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Declares none of the SDK's checked exceptions, such as IOException.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        SharedPreferences prefs = context.getSharedPreferences("adid-stand-in", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id);
    }

    /**
     * Lacks the SDK's isLimitAdTrackingEnabled.
     */
    public static final class Info {

        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
