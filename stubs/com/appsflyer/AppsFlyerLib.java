// Stand-in for com.appsflyer.AppsFlyerLib of the AppsFlyer Android SDK 5.x: prints and records what
// it is given. No attribution server answers here, so every install is organic; the first start
// of an install is told apart from the later ones.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    private static final List<String> sRecorded = new CopyOnWriteArrayList<>();

    private AppsFlyerConversionListener mListener;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        mListener = listener;
        record("init devKey=" + devKey);
        return this;
    }

    /**
     * Sends the conversion data to the listener on the main thread, as the SDK does once started.
     */
    public void startTracking(Application application) {
        record("startTracking");
        SharedPreferences prefs = application.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        final AppsFlyerConversionListener listener = mListener;
        if (listener == null) {
            return;
        }
        final Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", firstLaunch);
        // Only these two keys are sent, unlike the SDK, whose conversion data carries more fields,
        // such as media source and campaign for non-organic installs.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataSuccess(data));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("trackEvent " + eventName + " " + new TreeMap<>(eventValues));
    }

    private static void record(String line) {
        System.out.println("[AppsFlyer] " + line);
        sRecorded.add(line);
    }

    /**
     * What the app gave this stand-in, one line a call, oldest first.
     */
    public static List<String> recorded() {
        return sRecorded;
    }
}
