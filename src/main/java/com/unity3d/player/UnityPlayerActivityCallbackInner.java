/*
 * Static relay from the activity to one registered hook object: setCallback stores it, and each
 * static event method passes its arguments through unchanged, or does nothing while no hook is
 * registered.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivityCallbackInner {

    /**
     * Shared by every relay method; a later setCallback replaces the earlier hook, and passing
     * null turns all forwarding off.
     */
    private static UnityPlayerActivityCallback realCallback;

    public static void setCallback(UnityPlayerActivityCallback callback) {
        realCallback = callback;
    }


    public static void onCreate(UnityPlayerActivity ac, Bundle savedInstanceState) {
        // Events relayed before setCallback are dropped, not queued, so the hook only sees
        // onCreate if it was registered before that call.
        if (realCallback != null) {
            realCallback.onCreate(ac, savedInstanceState);
        }
    }

    public static void onNewIntent(UnityPlayerActivity ac, Intent intent) {
        if (realCallback != null) {
            realCallback.onNewIntent(ac, intent);
        }
    }

    public static void onPause(UnityPlayerActivity ac) {
        if (realCallback != null) {
            realCallback.onPause(ac);
        }
    }

    public static void onResume(UnityPlayerActivity ac) {
        if (realCallback != null) {
            realCallback.onResume(ac);
        }
    }

    public static void onDestroy(UnityPlayerActivity ac) {
        if (realCallback != null) {
            realCallback.onDestroy(ac);
        }
    }


    public static boolean onKeyUp(UnityPlayerActivity ac, int keyCode, KeyEvent event) {
        if (realCallback != null) {
            return realCallback.onKeyUp(ac, keyCode, event);
        }
        // With no hook registered, the key event is reported as not consumed.
        return false;
    }


    public static void onActivityResult(UnityPlayerActivity ac, int requestCode, int resultCode, Intent data) {
        if (realCallback != null) {
            realCallback.onActivityResult(ac, requestCode, resultCode, data);
        }
    }

}
