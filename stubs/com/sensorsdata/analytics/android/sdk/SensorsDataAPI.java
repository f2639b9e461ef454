// Stand-in for com.sensorsdata.analytics.android.sdk.SensorsDataAPI of the Sensors Data Android SDK
// 4.x: prints and records the profile, the common (super) properties and the events it is given,
// instead of sending them to the Sensors Data server.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SensorsDataAPI {

    private static final SensorsDataAPI sInstance = new SensorsDataAPI();
    private static final List<String> sRecorded = new CopyOnWriteArrayList<>();

    /**
     * context is not used.
     */
    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        record("start serverUrl=" + options.serverUrl);
    }

    public static SensorsDataAPI sharedInstance() {
        return sInstance;
    }

    public void profileSet(JSONObject properties) {
        record("profileSet " + properties);
    }

    public void registerSuperProperties(JSONObject superProperties) {
        record("registerSuperProperties " + superProperties);
    }

    public void track(String eventName) {
        record("track " + eventName);
    }

    static void record(String line) {
        System.out.println("[Sensors Data] " + line);
        sRecorded.add(line);
    }

    /**
     * What the app gave this stand-in (and SensorsDataAutoTrackHelper), one line a call, oldest
     * first.
     */
    public static List<String> recorded() {
        return sRecorded;
    }
}
