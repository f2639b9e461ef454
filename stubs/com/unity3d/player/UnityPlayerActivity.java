// Stand-in for com.unity3d.player.UnityPlayerActivity of the Unity Android player: the game's
// activity, here only passing its lifecycle to UnityPlayerActivityCallbackInner.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivity extends Activity {

    /**
     * No UnityPlayer view is created or shown, unlike the real activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayerActivityCallbackInner.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UnityPlayerActivityCallbackInner.onNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnityPlayerActivityCallbackInner.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnityPlayerActivityCallbackInner.onResume(this);
    }

    @Override
    protected void onDestroy() {
        UnityPlayerActivityCallbackInner.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return UnityPlayerActivityCallbackInner.onKeyUp(this, keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnityPlayerActivityCallbackInner.onActivityResult(this, requestCode, resultCode, data);
    }
}
