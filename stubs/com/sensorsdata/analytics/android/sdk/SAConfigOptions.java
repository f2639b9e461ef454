// Stand-in for com.sensorsdata.analytics.android.sdk.SAConfigOptions of the Sensors Data Android
// SDK 4.x: the SDK's start settings, here only the address of the server that receives the data.
package com.sensorsdata.analytics.android.sdk;

/**
 * None of the SDK's setters.
 */
public class SAConfigOptions {

    final String serverUrl;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
