package com.minenia.global.android.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.android.cache.CacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {

    /** Each test initialises ConfigCache afresh, so its observer is registered for that test. */
    @Before
    public void setUp() throws Exception {
        field(ConfigCache.class, "sInit").set(null, false);
    }

    @After
    public void tearDown() throws Exception {
        field(CacheUtils.class, "mSingleTheadPool").set(null, null);
    }

    @Test
    public void getAndSetRoundTripThroughProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppsCache.get().init(app, true);
        AppsCache.get().db();
        ConfigCache.init(app);
        ConfigCache.setString("cc_s", "v1");
        ConfigCache.setInt("cc_i", 5);
        ConfigCache.setBoolean("cc_b", true);
        awaitCacheUtils();

        assertEquals("v1", ConfigProviderHelper.queryString(app, "GlobalConfig", "cc_s"));
        assertEquals(5, AppsCache.get().db().getInt("cc_i", 0));
        assertEquals("v1", ConfigCache.getString("cc_s", null));
        assertTrue(ConfigCache.getBoolean("cc_b", false));
        // A row missing from the provider gives the default, which is then kept.
        assertEquals(3, ConfigCache.getInt("cc_missing", 3));
        assertEquals(3, ConfigCache.getInt("cc_missing", 4));

        // A write by another caller reaches the held value through the provider's notification.
        AppsCache.get().db().putString("cc_s", "v2");
        for (int i = 0; i < 100 && !"v2".equals(ConfigCache.getString("cc_s", null)); i++) {
            Thread.sleep(50);
        }
        assertEquals("v2", ConfigCache.getString("cc_s", null));
    }

    @Test
    public void providerChangesReachOnlyTheirOwnRowsWithoutFailing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppsCache.get().init(app, true);
        DbCache db = new DbCache();
        ConfigCache.init(app);
        // Records what the observers' tasks throw on the CacheUtils thread.
        final List<Throwable> failures = new CopyOnWriteArrayList<>();
        field(CacheUtils.class, "mSingleTheadPool").set(null, new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                if (t != null) {
                    failures.add(t);
                }
            }
        });
        db.registerOnCacheChangeListener("lc_theme", "lc_color", (m, k, v) -> { });

        // Another module's row with the same key leaves ConfigCache's value alone.
        ConfigCache.setString("lc_color", "green");
        awaitCacheUtils();
        db.putString("lc_theme", "lc_color", "blue");
        awaitObservers();
        assertEquals("green", ConfigCache.getString("lc_color", null));

        // A delete notifies the table URI, which both observers pass over; it still deletes.
        ContentResolver resolver = app.getContentResolver();
        assertEquals(1, resolver.delete(ConfigContentProvider.sUri, "MODULE='lc_theme'", null));
        awaitObservers();
        assertNull(db.getString("lc_theme", "lc_color", null));

        // Inserting on a row URI inserts nothing and gives null.
        assertNull(resolver.insert(Uri.withAppendedPath(ConfigContentProvider.sUri, "5"), new ContentValues()));
        assertTrue(failures.toString(), failures.isEmpty());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets ConfigCache's observer thread and then the CacheUtils thread finish. */
    private static void awaitObservers() throws Exception {
        shadowOf(((Handler) field(ConfigCache.class, "sObserverHandler").get(null)).getLooper()).idle();
        awaitCacheUtils();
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
