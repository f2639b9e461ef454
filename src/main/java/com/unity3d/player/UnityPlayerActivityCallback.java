/*
 * No-op hooks for the activity's lifecycle events, each given the activity as its first argument;
 * subclasses override only what they need, and unoverridden events do nothing.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivityCallback {

    public void onCreate(UnityPlayerActivity ac, Bundle savedInstanceState) {

    }

    public void onNewIntent(UnityPlayerActivity ac, Intent intent) {

    }

    public void onPause(UnityPlayerActivity ac) {

    }

    public void onResume(UnityPlayerActivity ac) {

    }

    public void onDestroy(UnityPlayerActivity ac) {

    }

    public boolean onKeyUp(UnityPlayerActivity ac, int keyCode, KeyEvent event) {
        // Returning false reports the key as not consumed by the hook.
        return false;
    }

    public void onActivityResult(UnityPlayerActivity ac, int requestCode, int resultCode, Intent data) {

    }

}
