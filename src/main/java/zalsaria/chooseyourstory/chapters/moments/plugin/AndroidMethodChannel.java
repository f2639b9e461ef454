/*
 * Entry points the Unity side calls into native services. Each method logs its name, then hands
 * its string or int arguments to a singleton or static helper for purchases, subscriptions, reward
 * ads, analytics, sharing, email, URLs, login, local data or device memory. Getter methods return
 * the helper's value directly. The two event-tracking methods first unpack a JSON envelope with an
 * eventName and a nested eventValues, then forward to AppsFlyer or Firebase Analytics.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.minenia.global.lib.log.DebugLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.plugin.account.AccountManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.ad.RewardAdManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.cocos.CocosDataHandler;
import zalsaria.chooseyourstory.chapters.moments.plugin.crashlytics.Crashlytics;
import zalsaria.chooseyourstory.chapters.moments.plugin.data.LocalDataManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.device.Device;
import zalsaria.chooseyourstory.chapters.moments.plugin.mailer.MailerHandler;
import zalsaria.chooseyourstory.chapters.moments.plugin.params.CommonParams;
import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.InAppPurchaseMgr;
import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.SubscriptionPurchaseMgr;
import zalsaria.chooseyourstory.chapters.moments.plugin.push.PushHandler;
import zalsaria.chooseyourstory.chapters.moments.plugin.sensorsdata.Sensorsdata;
import zalsaria.chooseyourstory.chapters.moments.plugin.share.ShareKit;
import zalsaria.chooseyourstory.chapters.moments.plugin.toast.ToastHelper;
import zalsaria.chooseyourstory.chapters.moments.plugin.urllauncher.UrlLauncher;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidMethodChannel {
    private static String TAG = "AndroidMethodChannel";

    @NonNull
    public String getCommonParams() {
        DebugLog.d(TAG, "getCommonParams");
        return CommonParams.getInstance().getParamsAsString();
    }

    public void registerPushNotifications() {
        DebugLog.d(TAG, "registerPushNotifications");
        PushHandler.getInstance().registerPushNotifications();
    }

    public void pay(String productId) {
        DebugLog.d(TAG, "pay");
        InAppPurchaseMgr.getInstance().buy(productId);
    }

    public void subscriptionBuild(String productId) {
        DebugLog.d(TAG, "subscribe");
        SubscriptionPurchaseMgr.getInstance().subscriptionBuild(productId);
    }

    public void subscribe(String productId) {
        DebugLog.d(TAG, "subscribe");
        SubscriptionPurchaseMgr.getInstance().subscribe(productId);
    }

    public void restoreSubscribe(String orderId) {
        DebugLog.d(TAG, "restoreSubscribe");
        SubscriptionPurchaseMgr.getInstance().restoreSubscribe(orderId);
    }

    public void querySubscriptionState(String orderId) {
        // The order id is passed on to the manager's server-side state query.
        DebugLog.d(TAG, "querySubscriptionStateByServer");
        SubscriptionPurchaseMgr.getInstance().querySubscriptionStateByServer(orderId);
    }

    public void initRewardAd(int adType, String adUnitId) {
        DebugLog.d(TAG, "showRewardAd: adType=" + adType);
        RewardAdManager.getInstance().initRewardAd(adType, adUnitId);
    }

    public void showRewardAd(int type) {
        DebugLog.d(TAG, "showRewardAd: type=" + type);
        RewardAdManager.getInstance().showRewardAd(type);
    }

    public void profileSet() {
        DebugLog.d(TAG, "profileSet");
        Sensorsdata.profileSet();
    }

    public void setSensorsCommonProperties(String params) {
        DebugLog.d(TAG, "setSensorsCommonProperties");
        Sensorsdata.setCommonProperties(params);
    }

    public void track(String event) {
        DebugLog.d(TAG, "track: " + event);
        Sensorsdata.track(event);
    }

    /**
     * Expects params like {"eventName":"buy","eventValues":"{\"price\":1}"}; eventValues is parsed
     * a second time and each of its keys is copied into the map with its JSON type kept, e.g.
     * price stays the number 1.
     */
    public void trackAppsFlyerEvent(String params) {
        DebugLog.d(TAG, "trackAppsFlyerEvent: " + params);
        final HashMap<String, Object> eventValue = new HashMap<String, Object>();
        String eventName = null;

        try {
            JSONObject eventValueJson = new JSONObject(params);
            // optString gives an empty string, not null, when eventName is missing, so eventName
            // stays null only if params itself fails to parse.
            eventName = eventValueJson.optString("eventName");
            // A nested object also works, because optString turns it into JSON text; a missing
            // eventValues gives an empty string, whose parse throws, and the event is then sent
            // with an empty map.
            eventValueJson = new JSONObject(eventValueJson.optString("eventValues"));
            Iterator<String> itKeys = eventValueJson.keys();
            while (itKeys != null && itKeys.hasNext()) {
                String key = itKeys.next();
                Object value = eventValueJson.opt(key);
                eventValue.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also reached after a JSON error, so an event whose values failed to parse is still sent
        // under its name.
        if (eventName != null) {
            AppsFlyerLib.getInstance().trackEvent(App.getInstance(), eventName, eventValue);
        }
    }

    /**
     * Same envelope and error paths as trackAppsFlyerEvent, but every value is stored in the
     * Bundle as its string form, so {"level":3} reaches Firebase as the text "3".
     */
    public void trackFirebaseEvent(String params) {
        DebugLog.d(TAG, "trackFirebaseEvent: " + params);
        final Bundle eventValue = new Bundle();
        String eventName = null;

        try {
            JSONObject jsonObject = new JSONObject(params);
            eventName = jsonObject.optString("eventName");
            jsonObject = new JSONObject(jsonObject.optString("eventValues"));
            Iterator<String> itKeys = jsonObject.keys();
            while (itKeys != null && itKeys.hasNext()) {
                String key = itKeys.next();
                Object value = jsonObject.opt(key);
                // opt on a key taken from keys() returns a non-null value; a JSON null becomes the
                // text "null".
                eventValue.putString(key, value.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (eventName != null) {
            FirebaseAnalytics.getInstance(App.getInstance()).logEvent(eventName, eventValue);
        }
    }

    public void share(String params) {
        DebugLog.d(TAG, "share: " + params);
        ShareKit.INSTANCE.share(params);
    }

    public void launchEmail(String params) {
        DebugLog.d(TAG, "launchEmail");
        // The mailer and URL launcher get the application context rather than an activity.
        MailerHandler.sendEmail(App.getInstance(), params);
    }

    public void showToast(String text) {
        DebugLog.d(TAG, "showToast");
        ToastHelper.show(text);
    }

    public void reportException(String msg) {
        DebugLog.d(TAG, "reportException");
        Crashlytics.getInstance().reportException(msg);
    }

    @NonNull
    public String getCocosPlatformData() {
        DebugLog.d(TAG, "getCocosPlatformData");
        return CocosDataHandler.getInstance().getLegacyData();
    }

    public void openWithStore(String url) {
        DebugLog.d(TAG, "OpenWithStore");
        UrlLauncher.openWithStore(App.getInstance(), url);
    }

    public void openUrl(String url) {
        DebugLog.d(TAG, "OpenUrl");
        UrlLauncher.openUrl(App.getInstance(), url);
    }

    public void login(int accountType) {
        DebugLog.d(TAG, "登录，accountType=" + accountType);
        // Account type codes are interpreted by AccountManager, not here.
        AccountManager.loginWithAccountType(accountType);
    }

    @NonNull
    public String getAllLocalData() {
        DebugLog.d(TAG, "获取本地所有存储的数据");
        // Returns the stored data already serialized as one string by LocalDataManager.
        return LocalDataManager.getInstance().getAllLocalData();
    }

    public long getFreeMemory() {
        return Device.getInstance().getFreeMemory();
    }

    public long getDeviceTotalRam() {
        return Device.getInstance().getDeviceTotalRam();
    }

    public void vibrate(long milliseconds) {
        DebugLog.d(TAG, "vibrate");
        Vibrator v = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is in milliseconds, e.g. 200 for a short buzz.
        v.vibrate(milliseconds);
    }
}
