// Stand-in for com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper of the Sensors Data
// Android SDK 4.x: the auto-tracking hook for a web view's page load, recorded with SensorsDataAPI.
package com.sensorsdata.analytics.android.sdk;

import android.view.View;

public class SensorsDataAutoTrackHelper {

    public static void loadUrl2(View webView, String url) {
        // Unlike the SDK's hook, this never loads the URL.
        SensorsDataAPI.record("loadUrl2 " + url);
    }
}
