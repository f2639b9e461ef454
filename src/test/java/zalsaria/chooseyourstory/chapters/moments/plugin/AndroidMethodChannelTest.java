/*
 * Calls each AndroidMethodChannel method as Unity does, with a started UnityPlayerActivity and
 * from a worker thread, then checks the effect. Effects include messages to Unity, calls captured
 * by the SensorsData, AppsFlyer and Firebase recorders, and activities started on the application.
 * They also include toasts, system service state, rows read from the Cocos database and values
 * committed to the preference store. setUp clears every recorder after the activity's start-up, so
 * each test sees only its own calls. Work the channel posts to the main looper is run with idle
 * before any assertion that depends on it.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import zalsaria.chooseyourstory.chapters.moments.plugin.cocos.CocosDBOpenHelper;
import zalsaria.chooseyourstory.chapters.moments.plugin.sp.SPKit;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Unity's calls, made as Unity makes them: on the started activity, from a thread that is not the
 * UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMethodChannelTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh channel.
     */
    private final AndroidMethodChannel channel = new AndroidMethodChannel();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The channel acts on the started activity, so one is built and fully set up before any
        // call.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        UnityPlayer.messages().clear();
        SensorsDataAPI.recorded().clear();
        AppsFlyerLib.recorded().clear();
        FirebaseAnalytics.recorded().clear();
        FirebaseCrashlytics.recorded().clear();
    }

    @Test
    public void getCommonParamsTakesTheAdvertisingIdOffTheMainThread() throws Exception {
        // Runs on a worker thread, where the advertising ID can be read. The other fields come
        // from the build and the device.
        JSONObject params = new JSONObject(onUnityThread(channel::getCommonParams));
        assertEquals(app.getPackageName(), params.getString("packageName"));
        assertEquals("2.15.0", params.getString("app_version"));
        assertEquals("organic", params.getString("channel"));
        assertEquals("android", params.getString("device"));
        assertEquals(Build.VERSION.RELEASE, params.getString("system_version"));
        String uuid = params.getString("UUID");
        assertTrue(uuid.length() > 0);
        // Kept once read, so the main thread, where the ID cannot be read, gets it too.
        assertEquals(uuid, new JSONObject(channel.getCommonParams()).getString("UUID"));
    }

    @Test
    public void registerPushNotificationsSendsTheToken() throws Exception {
        // Exactly one message must be sent, to ReceivedDeviceToken, with a non-empty token.
        onUnityThread(() -> { channel.registerPushNotifications(); return null; });
        List<String[]> sent = UnityPlayer.messages();
        assertEquals(1, sent.size());
        assertEquals("ReceivedDeviceToken", sent.get(0)[1]);
        assertTrue(sent.get(0)[2].length() > 0);
    }

    @Test
    public void rewardAdsReportEachSlot() throws Exception {
        // Slot 1 gets a unit ID and slot 2 an empty one. The idle that follows lets the loads
        // posted to the main looper finish before any show.
        onUnityThread(() -> { channel.initRewardAd(1, "unit-1"); channel.initRewardAd(2, ""); return null; });
        idle();
        // A loaded ad is watched to the end; the slot then loads the next one.
        for (int i = 0; i < 2; i++) {
            onUnityThread(() -> { channel.showRewardAd(1); return null; });
            idle();
            assertEquals("{\"type\":1,\"isSuccess\":true,\"isClickClose\":true,\"platform\":1}", lastMessage("OnRewardAdResult"));
        }
        // An empty unit ID never loads; type 3 has no slot.
        for (int type = 2; type <= 3; type++) {
            // The loop variable is copied to an effectively final local so the lambda can use it.
            final int t = type;
            onUnityThread(() -> { channel.showRewardAd(t); return null; });
            idle();
            assertEquals("{\"type\":" + t + ",\"isSuccess\":false,\"isClickClose\":false,\"platform\":1}", lastMessage("OnRewardAdResult"));
        }
    }

    @Test
    public void sensorsDataGetsProfileCommonPropertiesAndEvents() throws Exception {
        onUnityThread(() -> {
            channel.profileSet();
            channel.setSensorsCommonProperties("{\"vip\":true}");
            // Text that is not JSON registers nothing, so four calls leave three recorded entries.
            channel.setSensorsCommonProperties("not json");
            channel.track("chapter_open");
            return null;
        });
        List<String> recorded = SensorsDataAPI.recorded();
        assertEquals(3, recorded.size());
        // profileSet sends the same common parameters that getCommonParams returns.
        assertEquals("profileSet " + channel.getCommonParams(), recorded.get(0));
        assertEquals("registerSuperProperties {\"vip\":true}", recorded.get(1));
        assertEquals("track chapter_open", recorded.get(2));
    }

    @Test
    public void appsFlyerGetsEvents() throws Exception {
        onUnityThread(() -> {
            // The revenue stays a number, and the recorded map shows it as 0.99.
            channel.trackAppsFlyerEvent("{\"eventName\":\"af_purchase\",\"eventValues\":{\"af_revenue\":0.99}}");
            channel.trackAppsFlyerEvent("{\"eventName\":\"af_login\"}");
            channel.trackAppsFlyerEvent("not json");
            return null;
        });
        // Values that do not parse leave the event without values; a name that does not parse
        // tracks nothing.
        assertEquals("[trackEvent af_purchase {af_revenue=0.99}, trackEvent af_login {}]", AppsFlyerLib.recorded().toString());
    }

    @Test
    public void trackFirebaseEventLogsTheValuesAsText() throws Exception {
        onUnityThread(() -> { channel.trackFirebaseEvent("{\"eventName\":\"chapter_finish\",\"eventValues\":{\"chapter\":3}}"); return null; });
        assertEquals("[logEvent chapter_finish {chapter=3}]", FirebaseAnalytics.recorded().toString());
    }

    @Test
    public void reportExceptionRecordsTheMessage() throws Exception {
        onUnityThread(() -> { channel.reportException("NullReferenceException"); return null; });
        // The message is wrapped in a plain java.lang.Exception before recordException is called.
        assertEquals("[recordException java.lang.Exception: NullReferenceException]", FirebaseCrashlytics.recorded().toString());
    }

    @Test
    public void shareOpensAChooserOverSend() throws Exception {
        onUnityThread(() -> { channel.share("{\"title\":\"Moments\",\"text\":\"Read with me\"}"); return null; });
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, with title mapped to subject
        // and text mapped to text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Moments", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launchEmailFillsTheMail() throws Exception {
        onUnityThread(() -> { channel.launchEmail("{\"address\":\"a@example.com\",\"subject\":\"Hi\",\"body\":\"Text\"}"); return null; });
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The URI is a bare mailto:, and the address goes in EXTRA_EMAIL as a one-element array.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showToastShowsOnTheUiThread() throws Exception {
        onUnityThread(() -> { channel.showToast("Saved"); return null; });
        // No toast has shown yet because showToast posts to the main looper. Only the idle below
        // shows it.
        assertEquals(0, ShadowToast.shownToastCount());
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getCocosPlatformDataFiltersTheLegacyRows() throws Exception {
        // With no rows written, the result is an empty JSON object.
        assertEquals("{}", onUnityThread(channel::getCocosPlatformData));
        // CocosDBOpenHelper opens the database, and each row goes into table "data" as a key and
        // value pair.
        SQLiteDatabase db = new CocosDBOpenHelper(app).getWritableDatabase();
        String[][] rows = {{"user_id", "10086"}, {"push_device_token", "t"}, {"meta_novel_12", "{}"},
                {"novel_12_md5", "x"}, {"TicketsPayCheckHistory", "[{\"novelId\":12}]"},
                {"DiamondsPayCheckHistory", "[{\"novelId\":\"seven\"}]"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("key", row[0]);
            values.put("value", row[1]);
            db.insert("data", null, values);
        }
        db.close();
        JSONObject data = new JSONObject(onUnityThread(channel::getCocosPlatformData));
        // Of the six rows, only user_id and the two pay-check histories remain. push_device_token,
        // meta_novel_12 and novel_12_md5 are dropped.
        assertEquals(3, data.length());
        assertEquals("10086", data.getString("user_id"));
        // The numeric novelId 12 comes back as the string "12".
        assertEquals("12", new JSONArray(data.getString("TicketsPayCheckHistory")).getJSONObject(0).get("novelId"));
        // A history whose novelId is not a number is kept as it was.
        assertEquals("[{\"novelId\":\"seven\"}]", data.getString("DiamondsPayCheckHistory"));
    }

    @Test
    public void openWithStoreFallsBackToTheBrowser() throws Exception {
        String url = "https://play.google.com/store/apps/details?id=x";
        // With no store activity registered, the URL opens in a plain ACTION_VIEW with no package
        // set.
        onUnityThread(() -> { channel.openWithStore(url); return null; });
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertNull(browser.getPackage());

        // Registers a store activity that handles https VIEW intents, so the next openWithStore
        // targets that package.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        onUnityThread(() -> { channel.openWithStore(url); return null; });
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
        // openUrl sets no package even now that the store can handle the URL.
        onUnityThread(() -> { channel.openUrl("https://example.com/"); return null; });
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/", view.getDataString());
        assertNull(view.getPackage());
    }

    /**
     * The store is static: it keeps the preference file and editor of the first app that used it
     * (each test has a new app), and commits on one thread for the whole JVM, which another test's
     * commit, cut off when that test ended, can leave waiting for good. A config of its own (the
     * extra instrumented package changes nothing here) gives this test a Robolectric sandbox, so a
     * store, of its own.
     */
    @Test
    @Config(instrumentedPackages = "com.minenia.global.android.cache.sp")
    public void getAllLocalDataGivesTheCommittedValues() throws Exception {
        // A one-element array, so the listener lambda can set the flag.
        boolean[] committed = {false};
        // Only a change to last_novel sets the flag, so commits of other keys do not end the wait.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> committed[0] |= "last_novel".equals(key);
        SharedPreferences file = PreferenceManager.getDefaultSharedPreferences(app);
        file.registerOnSharedPreferenceChangeListener(listener);
        // The write is made from a worker thread, as Unity makes it, and reaches the file only
        // later.
        onUnityThread(() -> { SPKit.setString("last_novel", "12"); return null; });
        // After 5 quiet seconds the store's handler, on the main looper, hands the commit to the
        // store's thread; the file's change listener then comes back on the main looper.
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Six seconds of looper time passes the store's five quiet seconds, so its handler has
        // run.
        main.idleFor(Duration.ofSeconds(6));
        // poll blocks up to 30 seconds for a message from the store's thread. If the looper is
        // still idle after that, the test fails instead of looping forever.
        while (!committed[0]) {
            main.poll(30_000);
            assertFalse("the commit never came", main.isIdle());
            main.idle();
        }
        file.unregisterOnSharedPreferenceChangeListener(listener);
        // getAllLocalData must give the value that has just been committed.
        assertEquals("12", new JSONObject(channel.getAllLocalData()).getString("last_novel"));
    }

    @Test
    public void memoryFiguresComeFromMemoryInfo() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The figures are set on the ActivityManager shadow and must come back unchanged as free
        // memory and total RAM.
        info.availMem = 1_500_000_000L;
        info.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(1_500_000_000L, (long) onUnityThread(channel::getFreeMemory));
        assertEquals(4_000_000_000L, (long) onUnityThread(channel::getDeviceTotalRam));
    }

    @Test
    public void vibrateVibratesForTheGivenTime() throws Exception {
        onUnityThread(() -> { channel.vibrate(200); return null; });
        // The vibrator shadow records the duration of the last vibration.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /**
     * Returns the payload of the latest message to that method, or null if there is none.
     */
    private static String lastMessage(String method) {
        String message = null;
        for (String[] sent : UnityPlayer.messages()) {
            if (sent[1].equals(method)) {
                message = sent[2];
            }
        }
        return message;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unity calls from its own thread, not the UI thread.
     */
    static <T> T onUnityThread(Callable<T> call) throws Exception {
        // Each call gets a new single-thread executor, which is shut down afterwards. get waits up
        // to 10 seconds, throwing TimeoutException after that, or ExecutionException if the call
        // threw.
        ExecutorService unity = Executors.newSingleThreadExecutor();
        try {
            return unity.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            unity.shutdown();
        }
    }
}
