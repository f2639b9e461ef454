/*
 * Exercises AppsCache after init as the main process: the sp and db caches must store every value
 * type under a bare key and under a module, the file cache must store strings, and all three must
 * call listeners registered per module and key or per key only. listen and next wait for the main
 * looper and the CacheUtils thread, so asynchronous notifications arrive before each assertion.
 * CacheUtils is also checked to run its tasks one at a time, in submission order, on a thread
 * named CacheUtils-Thread.
 */
package com.minenia.global.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The three caches AppsCache offers, as the app start initialises them (main process).
 */
@RunWith(RobolectricTestRunner.class)
public class AppsCacheTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        AppsCache.get().init(mApp, true);
    }

    @Test
    public void spStoresEveryTypeAndTellsListenerWithoutBroadcast() throws Exception {
        roundTrip(AppsCache.get().sp(), "sp_module");
        listen(AppsCache.get().sp(), "sp_module");
        // In the main process an sp write reaches the store without sending any broadcast intent.
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
    }

    /** The db and file caches share StringCache's typed values: their round trip is here once. */
    @Test
    public void dbStoresEveryTypeAndTellsListener() throws Exception {
        roundTrip(AppsCache.get().db(), "db_module");
        listen(AppsCache.get().db(), "db_module");
    }

    @Test
    public void fileStoresTextAndTellsListener() throws Exception {
        ICache file = AppsCache.get().file();
        file.putString("file_module", "s", "w");
        assertEquals("w", file.getString("file_module", "s", null));
        listen(file, "file_module");
    }

    @Test
    public void cacheUtilsRunsTasksInOrderOnItsThread() throws Exception {
        final BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        // A null task goes in first: the three tasks after it must still run, so a null may
        // neither throw here nor stop the worker thread.
        CacheUtils.executeAsync(null);
        for (final String name : new String[]{"a", "b", "c"}) {
            CacheUtils.executeAsync(new Runnable() {
                @Override
                public void run() {
                    ran.add(name + "@" + Thread.currentThread().getName());
                }
            });
        }
        for (String name : new String[]{"a", "b", "c"}) {
            // poll waits up to 5 s per task; the order a, b, c and the thread name show one
            // dedicated thread running tasks in submission order.
            assertEquals(name + "@CacheUtils-Thread", ran.poll(5, TimeUnit.SECONDS));
        }
    }

    private static void roundTrip(ICache cache, String module) {
        cache.putString("s", "v");
        // The same key "s" with and without a module: the reads below expect "v" and "w", so the
        // two namespaces must not overwrite each other.
        cache.putString(module, "s", "w");
        cache.putBoolean("b", true);
        cache.putBoolean(module, "b", false);
        cache.putInt("i", 3);
        cache.putInt(module, "i", -4);
        cache.putFloat("f", 1.5f);
        cache.putFloat(module, "f", 2.25f);
        // 1L << 40 is 1,099,511,627,776, beyond int range, so a long kept with int width would not
        // read back equal.
        cache.putLong("l", 1L << 40);
        cache.putLong(module, "l", -7L);
        assertEquals("v", cache.getString("s", null));
        assertEquals("w", cache.getString(module, "s", null));
        assertEquals(true, cache.getBoolean("b", false));
        assertEquals(false, cache.getBoolean(module, "b", true));
        assertEquals(3, cache.getInt("i", 0));
        assertEquals(-4, cache.getInt(module, "i", 0));
        assertEquals(1.5f, cache.getFloat("f", 0f), 0f);
        assertEquals(2.25f, cache.getFloat(module, "f", 0f), 0f);
        assertEquals(1L << 40, cache.getLong("l", 0L));
        assertEquals(-7L, cache.getLong(module, "l", 0L));
        // Missing keys return the caller's default, both in the module form and the bare form.
        assertEquals("def", cache.getString(module, "missing", "def"));
        assertEquals(9, cache.getInt("missing", 9));
    }

    /** Each listener hears only its own module and key, with the new value as text. */
    private static void listen(ICache cache, String module) throws Exception {
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        ICache.OnCacheChangeListener listener = new ICache.OnCacheChangeListener() {
            @Override
            public void onCacheChanged(String m, String key, String value) {
                heard.add(m + "/" + key + "=" + value);
            }
        };
        cache.registerOnCacheChangeListener(module, "i", listener);
        // A change to another key of the same module must not reach a listener bound to "i"; if it
        // did, the first heard entry would be module/other=1 instead of module/i=8.
        cache.putInt(module, "other", 1);
        cache.putInt(module, "i", 8);
        assertEquals(module + "/i=8", next(heard));
        cache.unRegisterOnCacheChangeListener(module, "i");
        // Written after unregistering: had the listener still fired, the next poll would return
        // module/i=9 and the endsWith check for i=10 would fail.
        cache.putInt(module, "i", 9);
        cache.registerOnCacheChangeListener("i", listener);
        cache.putInt("i", 10);
        String keyOnly = next(heard);
        // Only the ending is checked, since the module a key-only listener is told about is not
        // pinned down here.
        assertTrue(keyOnly, keyOnly.endsWith("/i=10"));
        cache.unRegisterOnCacheChangeListener("i");
        cache.putInt("i", 11);
        // After both unregistrations nothing may be heard, so poll on the empty queue returns
        // null.
        assertNull(next(heard));
    }

    /**
     * Lets the main looper and the CacheUtils thread (where db listeners are called) finish.
     */
    private static String next(BlockingQueue<String> heard) throws InterruptedException {
        // Main looper first, then a no-op on the CacheUtils thread: that thread runs tasks in
        // order, so once the latch opens every listener call queued there before it has run.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        CacheUtils.executeAsync(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return heard.poll();
    }
}
