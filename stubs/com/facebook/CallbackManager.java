// Stand-in for com.facebook.CallbackManager of the Facebook Android SDK (facebook-login): hands the
// activity results to the SDK's callbacks.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * True when the request code belongs to a registered callback, which then has the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
