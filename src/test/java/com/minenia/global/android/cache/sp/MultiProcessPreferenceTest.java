/*
 * Checks the multi-process preference layer: in the main process writes go to
 * MineniaMultiPreferenceCache directly, while in another process the sp cache broadcasts each
 * write to SharePreferenceReceiver and reads back through a content provider. Other tests cover
 * the delayed commit to the XML file (a 5 s quiet period, then a single commit thread), a write
 * made during a commit, listeners that unregister in their own callback, and DPreference's batch
 * update. Tests flip the static AppsCache.sIsMainProcess and reach private statics by reflection,
 * so tearDown sets the flag back for the rest of the JVM.
 */
package com.minenia.global.android.cache.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.android.cache.ICache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessPreferenceTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        AppsCache.get().init(mApp, true);
    }

    @After
    public void tearDown() {
        // Later tests in this JVM run as the main process.
        AppsCache.sIsMainProcess = true;
    }

    @Test
    public void receiverIntentLandsInStore() {
        // The reads below pair each type code with a value kind: 3 with int, 1 boolean, 2 string,
        // 4 long, and 302 with a string that must land in the file cache.
        send(new Intent().putExtra("type", 3).putExtra("key", "r_i").putExtra("value", 42));
        send(new Intent().putExtra("type", 1).putExtra("key", "r_b").putExtra("value", true));
        send(new Intent().putExtra("type", 2).putExtra("key", "r_s").putExtra("value", "text"));
        send(new Intent().putExtra("type", 4).putExtra("key", "r_l").putExtra("value", 1L << 33));
        send(new Intent().putExtra("type", 302).putExtra("key", "r_c").putExtra("value", "in file"));
        // Missing values and a missing type write nothing.
        send(new Intent().putExtra("type", 3).putExtra("key", "r_none"));
        send(new Intent().putExtra("type", 2).putExtra("key", "r_null"));
        send(new Intent().putExtra("key", "r_notype").putExtra("value", 1));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver for all
        // eight intents.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver runs in the main process, which writes without broadcasting again.
        assertEquals(8, shadowOf(mApp).getBroadcastIntents().size());

        assertEquals(42, MineniaMultiPreferenceCache.getInt(mApp, "r_i", 0));
        assertTrue(MineniaMultiPreferenceCache.getBoolean(mApp, "r_b", false));
        assertEquals("text", MineniaMultiPreferenceCache.getString(mApp, "r_s", null));
        assertEquals(1L << 33, MineniaMultiPreferenceCache.getLong(mApp, "r_l", 0L));
        assertEquals("in file", AppsCache.get().file().getString("r_c", null));
        // hasKey, not a default, shows that nothing was written for a missing value, a missing
        // string or a missing type.
        assertFalse(MineniaMultiPreferenceCache.hasKey(mApp, "r_none"));
        assertFalse(MineniaMultiPreferenceCache.hasKey(mApp, "r_null"));
        assertFalse(MineniaMultiPreferenceCache.hasKey(mApp, "r_notype"));
    }

    @Test
    public void otherProcessBroadcastsWritesAndReadsThroughProvider() {
        // The provider lives in the main process, created before this process initialises.
        Robolectric.setupContentProvider(CountingProvider.class, mApp.getPackageName() + ".global.preference");
        // init with false makes this JVM act as another process; the sp cache it hands out from
        // now on broadcasts writes and reads through the provider registered above.
        AppsCache.get().init(mApp, false);
        ICache sp = AppsCache.get().sp();
        sp.putInt("op_i", 5);
        sp.putString("op_s", "five");
        sp.putBoolean("op_b", true);
        sp.putLong("op_l", 55L);

        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // One broadcast per put; the first, from putInt, carries type 3, the key and the int value
        // and is addressed to this package.
        assertEquals(4, sent.size());
        Intent first = sent.get(0);
        assertEquals(SharePreferenceReceiver.ACTION, first.getAction());
        assertEquals(mApp.getPackageName(), first.getPackage());
        assertEquals(3, first.getIntExtra("type", 0));
        assertEquals("op_i", first.getStringExtra("key"));
        assertEquals(5, first.getIntExtra("value", 0));
        // The broadcast alone has not reached the store, because the receiver has not run yet.
        assertFalse(MineniaMultiPreferenceCache.hasKey(mApp, "op_i"));

        // The receiver writes them in the main process.
        AppsCache.sIsMainProcess = true;
        // The receiver must run as the main process so its writes land in the store and are not
        // broadcast again; the flag is then set back so the reads go through the provider.
        shadowOf(Looper.getMainLooper()).idle();
        AppsCache.sIsMainProcess = false;
        // Reset so the final assertion counts only the reads that follow.
        CountingProvider.sQueries = 0;
        assertEquals(5, sp.getInt("op_i", 0));
        assertEquals("five", sp.getString("op_s", null));
        assertTrue(sp.getBoolean("op_b", false));
        assertEquals(55L, sp.getLong("op_l", 0L));
        assertEquals(7, sp.getInt("op_missing", 7));
        // Float and by-name calls, which the receiver cannot carry, stay in this process's store.
        sp.putFloat("op_f", 1.5f);
        sp.putInt("op_file", "op_i", 6);
        // Still four broadcasts: putFloat and the by-name putInt sent none.
        assertEquals(4, shadowOf(mApp).getBroadcastIntents().size());
        assertEquals(1.5f, sp.getFloat("op_f", 0f), 0f);
        assertEquals(6, sp.getInt("op_file", "op_i", 0));
        // Five provider queries for the five reads after the reset; the float and by-name reads
        // added none, so they came from this process's store.
        assertEquals(5, CountingProvider.sQueries);
    }

    @Test
    public void delayedCommitReachesFile() throws Exception {
        File file = new File(mApp.getDataDir(), "shared_prefs/commit_probe.xml");
        MineniaMultiPreferenceCache.putInt(mApp, "commit_probe", "n", 7);
        // 4.9 s is just under the quiet period; the second write at that point restarts it, so
        // after another 4.9 s, 9.8 s in all, the file still does not exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // Each write restarts the 5 s quiet period.
        MineniaMultiPreferenceCache.putInt(mApp, "commit_probe", "n", 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(file.exists());
        // While the commit thread is held, the value stays readable after the timer fires.
        final CountDownLatch held = new CountDownLatch(1);
        // The commit executor is a single thread; blocking it with this task lets the timer fire
        // while the commit itself waits in the queue.
        ExecutorService executor = staticField("sSingleThreadExecutor");
        executor.execute(() -> {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        try {
            // 200 ms more passes 5 s since the last write, so the commit is due but stuck behind
            // the held task, and the read must still give 8 from memory.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(8, MineniaMultiPreferenceCache.getInt(mApp, "commit_probe", "n", 0));
        } finally {
            held.countDown();
        }
        // The single commit thread runs tasks in order: this one ends after the commit.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The file holds n = 8, the value of the later write, not 7.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("name=\"n\" value=\"8\""));
        // A removal is read at once, though the file still holds the value.
        MineniaMultiPreferenceCache.removePreference(mApp, "commit_probe", "n");
        // hasKey and getInt both answer at once from memory, whatever the file still holds.
        assertFalse(MineniaMultiPreferenceCache.hasKey(mApp, "commit_probe", "n"));
        assertEquals(0, MineniaMultiPreferenceCache.getInt(mApp, "commit_probe", "n", 0));
    }

    @Test
    public void valueWrittenWhileCommitRunsStaysReadable() throws Exception {
        // The named file's editor writes to the default file from inside its commit, after the
        // default editor has committed.
        final SharedPreferences.Editor real = mApp.getSharedPreferences("flush_probe", 0).edit();
        // sEditors is keyed by file name; a proxy under flush_probe intercepts that file's commit.
        Map<String, SharedPreferences.Editor> editors = staticField("sEditors");
        editors.put("flush_probe", (SharedPreferences.Editor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.Editor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("commit")) {
                        // This write targets the default file while the flush is under way;
                        // late_key must still read 9 afterwards.
                        MineniaMultiPreferenceCache.putInt(mApp, "late_key", 9);
                    }
                    // Every call, commit included, is then passed on to the real editor, so
                    // flush_probe still ends with k = 1.
                    return method.invoke(real, args);
                }));
        try {
            MineniaMultiPreferenceCache.putInt(mApp, "flush_probe", "k", 1);
            // 5000 ms is the full quiet period, enough for the timer to start the flush.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            // The single commit thread runs tasks in order: this one ends after the flush.
            this.<ExecutorService>staticField("sSingleThreadExecutor").submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals(9, MineniaMultiPreferenceCache.getInt(mApp, "late_key", 0));
            assertEquals(1, mApp.getSharedPreferences("flush_probe", 0).getInt("k", 0));
        } finally {
            // Removed in finally so the proxy does not stay in the static map for later tests.
            editors.remove("flush_probe");
        }
    }

    @Test
    public void listenersMayUnregisterInTheirCallback() {
        final List<String> heard = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Two separate listener objects for once_probe, each unregistering itself through a
            // fresh NotifyElement built from the same name and listener.
            MineniaMultiPreferenceCache.registerNotifyElement(new MineniaMultiPreferenceCache.NotifyElement("once_probe",
                    new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                            heard.add(key);
                            MineniaMultiPreferenceCache.unregisterNotifyElement(new MineniaMultiPreferenceCache.NotifyElement("once_probe", this));
                        }
                    }));
        }
        MineniaMultiPreferenceCache.putInt(mApp, "once_probe", "k", 1);
        MineniaMultiPreferenceCache.putInt(mApp, "once_probe", "k", 2);
        // The first put reaches both listeners, each unregistering during the notification, and
        // the second reaches none: removal inside the callback neither throws nor skips the other
        // listener, and a fresh NotifyElement matches the registered one.
        assertEquals(Arrays.asList("k", "k"), heard);
    }

    @Test
    public void dPreferenceWritesReadsAndRemoves() {
        String f = DPreference.PREF_MULTI_NAME;
        Map<String, Object> batch = new HashMap<>();
        batch.put("u_s", "x");
        batch.put("u_i", 4);
        batch.put("u_f", 2.5f);
        batch.put("u_null", null);
        DPreference.update(mApp, f, batch);

        assertEquals("x", DPreference.getPrefString(mApp, f, "u_s", null));
        assertEquals(4, DPreference.getPrefInt(mApp, f, "u_i", 0));
        // update skips floats and nulls.
        assertEquals(-1f, DPreference.getPrefFloat(mApp, f, "u_f", -1f), 0f);
        assertFalse(MineniaMultiPreferenceCache.hasKey(mApp, f, "u_null"));
        // A value of another type falls back to the default.
        assertEquals(-1, DPreference.getPrefInt(mApp, f, "u_s", -1));

        DPreference.removePreference(mApp, f, "u_s");
        assertEquals("gone", DPreference.getPrefString(mApp, f, "u_s", "gone"));
    }

    /**
     * Counts the reads that reach the provider.
     */
    public static class CountingProvider extends PreferenceProvider {
        /**
         * Static so the test can read the count without a reference to the provider instance; the
         * test resets it before the reads it counts.
         */
        static int sQueries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sQueries++;
            return super.query(uri, projection, selection, args, order);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T staticField(String name) throws Exception {
        Field field = MineniaMultiPreferenceCache.class.getDeclaredField(name);
        field.setAccessible(true);
        // null as the receiver because the fields are static.
        return (T) field.get(null);
    }

    private void send(Intent intent) {
        // Action and package are set as the sp cache sets them on its own broadcasts (see the
        // checks on the first sent intent), so the receiver picks these up.
        mApp.sendBroadcast(intent.setAction(SharePreferenceReceiver.ACTION).setPackage(mApp.getPackageName()));
    }
}
