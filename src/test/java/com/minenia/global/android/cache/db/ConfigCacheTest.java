package com.minenia.global.android.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.android.cache.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
