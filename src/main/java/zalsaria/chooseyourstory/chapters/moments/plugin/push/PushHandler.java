/*
 * Initializes FirebaseApp and hands the device's push token to Unity through
 * UnityMethodChannel.receivedDeviceToken. init must come first. registerPushNotifications reads
 * the token synchronously on the calling thread, with no listener for later token changes.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;

/**
 * Firebase Cloud Messaging: the device's push token for Unity.
 */
public final class PushHandler {
    private static final String TAG = "PushHandler";

    private static PushHandler instance = null;

    public static PushHandler getInstance() {
        if (instance == null) {
            instance = new PushHandler();
        }
        return instance;
    }

    private PushHandler() {
    }

    /**
     * Must run before registerPushNotifications, which reads the token through FirebaseApp.
     */
    public void init(Context context) {
        FirebaseApp.initializeApp(context);
    }

    /**
     * Sends the token, as it is, to Unity's ReceivedDeviceToken. The token stays the same for the
     * install, so each call sends the same value.
     */
    public void registerPushNotifications() {
        // getToken returns null until a token has been generated, so an early call can hand Unity
        // a null.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "registerPushNotifications: token=" + token);
        UnityMethodChannel.receivedDeviceToken(token);
    }
}
