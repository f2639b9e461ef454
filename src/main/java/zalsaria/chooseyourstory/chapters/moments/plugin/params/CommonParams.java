/*
 * Collects the parameters shared by server calls, keyed by ServerRequestParams constants: package
 * name, version name, build channel, a fixed device tag, OS release and the advertising ID.
 * getParams builds a new HashMap on every call, so a caller may change its copy without affecting
 * anyone else. getParamsAsString serializes that same map as JSON. The purchase managers and
 * Sensorsdata read the map at the moment they are called.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.params;

import android.os.Build;

import androidx.annotation.NonNull;

import com.minenia.preff.purchase.ServerRequestParams;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.BuildConfig;
import zalsaria.chooseyourstory.chapters.moments.plugin.adid.AdID;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The params sent with every request to the game's servers, under ServerRequestParams' keys.
 */
public final class CommonParams {

    private static CommonParams instance = null;

    public static CommonParams getInstance() {
        if (instance == null) {
            instance = new CommonParams();
        }
        return instance;
    }

    private CommonParams() {
    }

    /**
     * Built anew on each call. UUID is the advertising ID, which cannot be read on the main thread:
     * there it is "" until a call from another thread has stored it.
     */
    @NonNull
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put(ServerRequestParams.PACKAGE_NAME, App.getInstance().getPackageName());
        params.put(ServerRequestParams.APP_VERSION, BuildConfig.VERSION_NAME);
        params.put(ServerRequestParams.CHANNEL, BuildConfig.CHANNEL);
        // A literal rather than a Build field, so every Android device reports the same platform
        // tag.
        params.put(ServerRequestParams.DEVICE, "android");
        params.put(ServerRequestParams.SYSTEM_VERSION, Build.VERSION.RELEASE);
        params.put(ServerRequestParams.UUID, AdID.get());
        return params;
    }

    /**
     * The params as one JSON object.
     */
    @NonNull
    public String getParamsAsString() {
        return new JSONObject(getParams()).toString();
    }
}
