/*
 * Static calls from Unity to the shared SensorsDataAPI instance. profileSet copies CommonParams
 * onto the user profile, and setCommonProperties registers super properties parsed from JSON.
 * track records a named event with no extra properties.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.sensorsdata;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import zalsaria.chooseyourstory.chapters.moments.plugin.params.CommonParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity's calls to Sensors Data, which App starts.
 */
public final class Sensorsdata {

    private Sensorsdata() {
    }

    /**
     * The user's profile is the app's common params (see CommonParams).
     */
    public static void profileSet() {
        // CommonParams builds a new map per call, so each profileSet sends the advertising ID
        // current at that moment, which may be "".
        SensorsDataAPI.sharedInstance().profileSet(new JSONObject(CommonParams.getInstance().getParams()));
    }

    /**
     * params is a JSON object whose fields are sent with every later event. JSON that does not parse
     * sets nothing.
     */
    public static void setCommonProperties(String params) {
        try {
            SensorsDataAPI.sharedInstance().registerSuperProperties(new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * event is the event's name.
     */
    public static void track(String event) {
        SensorsDataAPI.sharedInstance().track(event);
    }
}
