/*
 * Checks ConfigCache against the config content provider and the db cache behind it: writes made
 * through ConfigCache show up in the provider's GlobalConfig module and in AppsCache.get().db(),
 * reads fall back to defaults, and values ConfigCache holds follow writes made by other callers
 * through the provider's change notifications. awaitCacheUtils and awaitHeld are the two ways the
 * test waits, one for the CacheUtils queue and one by polling until a held value changes.
 */
package com.minenia.global.android.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.android.cache.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {

    @Test
    public void getAndSetRoundTripThroughProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppsCache.get().init(app, true);
        AppsCache.get().db();
        ConfigCache.init(app);
        ConfigCache.setString("cc_s", "v1");
        ConfigCache.setInt("cc_i", 5);
        ConfigCache.setBoolean("cc_b", true);
        // Waiting for a no-op on the CacheUtils thread lets any work the sets queued there finish
        // before the provider is queried.
        awaitCacheUtils();

        assertEquals("v1", ConfigProviderHelper.queryString(app, "GlobalConfig", "cc_s"));
        assertEquals(5, AppsCache.get().db().getInt("cc_i", 0));
        assertEquals("v1", ConfigCache.getString("cc_s", null));
        assertTrue(ConfigCache.getBoolean("cc_b", false));
        // A row missing from the provider gives the default, which is then kept.
        assertEquals(3, ConfigCache.getInt("cc_missing", 3));
        // The second call's default 4 is ignored: 3 was kept by the first miss.
        assertEquals(3, ConfigCache.getInt("cc_missing", 4));
        // A null default for a missing row gives null. A null write clears the value, held or not.
        assertNull(ConfigCache.getString("cc_none", null));
        AppsCache.get().db().putString("cc_n", "x");
        // cc_n was written straight to the db cache and never read through ConfigCache, while cc_h
        // was set through it first; after a null set both must read back as the default "d".
        ConfigCache.setString("cc_n", null);
        ConfigCache.setString("cc_h", "x");
        ConfigCache.setString("cc_h", null);
        awaitCacheUtils();
        assertEquals("d", ConfigCache.getString("cc_n", "d"));
        assertEquals("d", ConfigCache.getString("cc_h", "d"));

        // A write by another caller reaches the held value through the provider's notification, a
        // null one too; a row of another module with a held key does not. A delete notifies the table URI, which
        // the observers pass over without failing. What the CacheUtils thread throws is recorded.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The observers run off the test thread, where an exception would not fail the test by
        // itself; this handler collects such exceptions for the isEmpty check at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        DbCache db = new DbCache();
        db.registerOnCacheChangeListener("lc_theme", "cc_b", (module, key, value) -> { });
        try {
            // Same key as the held cc_b but module lc_theme: ConfigCache must keep "true" rather
            // than take "blue".
            db.putString("lc_theme", "cc_b", "blue");
            AppsCache.get().db().putString("cc_i", null);
            // Besides changing cc_s, this waits as a barrier: the test relies on the notifications
            // for the two writes above being handled by the time v2 is seen, so the next two
            // asserts are not racing them.
            awaitHeld("cc_s", "v2");
            assertEquals("true", ConfigCache.getString("cc_b", null));
            assertEquals("gone", ConfigCache.getString("cc_i", "gone"));

            // The single lc_theme row is deleted and reported as one row; the second awaitHeld
            // then shows the observers still work after that table-URI notification.
            assertEquals(1, app.getContentResolver().delete(ConfigContentProvider.sUri, "MODULE=?", new String[]{"lc_theme"}));
            awaitHeld("cc_s", "v3");
            assertNull(db.getString("lc_theme", "cc_b", null));
            assertTrue(failures.toString(), failures.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An insert on a row URI inserts nothing and gives null.
        assertNull(app.getContentResolver().insert(Uri.withAppendedPath(ConfigContentProvider.sUri, "5"), new ContentValues()));
    }

    /** Writes the key as another caller and waits until the held value follows. */
    private static void awaitHeld(String key, String value) throws InterruptedException {
        AppsCache.get().db().putString(key, value);
        // Polls up to 100 times at 50 ms, about 5 s, then asserts once more so a timeout fails
        // showing the expected and actual values.
        for (int i = 0; i < 100 && !value.equals(ConfigCache.getString(key, null)); i++) {
            Thread.sleep(50);
        }
        assertEquals(value, ConfigCache.getString(key, null));
    }

    private static void awaitCacheUtils() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        CacheUtils.executeAsync(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
