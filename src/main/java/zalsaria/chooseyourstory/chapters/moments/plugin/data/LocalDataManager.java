/*
 * Reads every entry of the multi-preference store for the application context and serializes the
 * map as one JSON object string. The class is a lazily created singleton with no state of its own.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.data;

import androidx.annotation.NonNull;

import com.minenia.global.android.cache.sp.MineniaMultiPreferenceCache;

import zalsaria.chooseyourstory.chapters.moments.App;

import org.json.JSONObject;

/**
 * The values the app keeps in its preference store, the one SPKit and AppsCache.get().sp() write.
 */
public final class LocalDataManager {

    private static LocalDataManager instance = null;

    public static LocalDataManager getInstance() {
        if (instance == null) {
            instance = new LocalDataManager();
        }
        return instance;
    }

    private LocalDataManager() {
    }

    /**
     * Every stored value under its key, as one JSON object; "{}" when nothing is stored. The store
     * commits writes after 5 quiet seconds, and only committed values are read.
     */
    @NonNull
    public String getAllLocalData() {
        // Field order in the returned text follows the map's iteration, so callers must look
        // values up by key, not by position.
        return new JSONObject(MineniaMultiPreferenceCache.getAll(App.getInstance())).toString();
    }
}
