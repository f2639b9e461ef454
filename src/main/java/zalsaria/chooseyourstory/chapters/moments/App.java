/*
 * Application entry point that runs in every process. It records the singleton and starts
 * AppsCache for the current process. Only in the main process does it go on to hook the Unity
 * activity callbacks and start the AppsFlyer and Sensors Data SDKs. Attribution data from
 * AppsFlyer is forwarded to Unity through UnityMethodChannel.
 */
package zalsaria.chooseyourstory.chapters.moments;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.lib.utils.ProcessUtils;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.unity3d.player.UnityPlayerActivityCallbackInner;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;

import java.util.Map;

import org.json.JSONObject;

public class App extends Application {

    private static final String TAG = "App";

    // The AppsFlyer dev key and the Sensors Data server address belong to the release build's
    // settings, not to the source.
    private static final String AF_DEV_KEY = "";
    private static final String SA_SERVER_URL = "";

    private static App instance;

    /**
     * Set in onCreate, before any activity or plug-in call.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The same flag tells AppsCache its process role and decides whether the rest of onCreate
        // runs.
        boolean isMainProcess = ProcessUtils.isProcess(this, null);
        AppsCache.get().init(this, isMainProcess);
        if (!isMainProcess) {
            // Only the main process runs the game and its SDKs.
            return;
        }

        UnityPlayerActivityCallbackInner.setCallback(new MyUnityPlayerActivityCallback());

        // conversionListener is a field initialised when the object is constructed, before
        // onCreate, so it is not null here. startTracking then begins tracking with this
        // application as the context.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, this);
        AppsFlyerLib.getInstance().startTracking(this);
        SensorsDataAPI.startWithConfigOptions(this, new SAConfigOptions(SA_SERVER_URL));
    }

    /**
     * Passes the install's attribution to Unity as one JSON object.
     */
    private final AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            // The whole map is serialised in one step, so Unity receives every attribution key the
            // SDK reported.
            UnityMethodChannel.receivedAppsFlyerMsg(new JSONObject(conversionData).toString());
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Log.e(TAG, "onConversionDataFail: " + errorMessage);
        }
    };
}
