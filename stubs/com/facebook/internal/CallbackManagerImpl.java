// Stand-in for com.facebook.internal.CallbackManagerImpl of the Facebook Android SDK: keeps one
// callback per SDK request code and hands it the matching activity result.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        // An unregistered request code gives false here; the SDK would first try its static
        // callbacks.
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }
}
