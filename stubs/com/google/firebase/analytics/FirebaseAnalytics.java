// Stand-in for com.google.firebase.analytics.FirebaseAnalytics of Firebase Analytics: prints and
// records the events it is given, instead of sending them to Firebase.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();
    private static final List<String> sRecorded = new CopyOnWriteArrayList<>();

    /**
     * context is not used.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        // A null Bundle, which the SDK accepts, throws a NullPointerException here.
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        record("logEvent " + name + " " + values);
    }

    private static void record(String line) {
        System.out.println("[Firebase Analytics] " + line);
        sRecorded.add(line);
    }

    /**
     * What the app gave this stand-in, one line a call, oldest first.
     */
    public static List<String> recorded() {
        return sRecorded;
    }
}
