/*
 * Checks one step of the web view plug-in: a LoadUrlLambda built by reflection with a URL and run
 * on a UniWebViewContainer must load that URL in the container's web view and record exactly one
 * analytics entry for it.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * LoadUrlLambda is file-private, so it is reached by reflection, as the UniWebView plug-in reaches
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadUrlLambdaTest {

    @Test
    @SuppressWarnings("unchecked")
    public void loadsTheUrlAndReportsIt() throws Exception {
        Constructor<?> constructor = Class.forName("com.dralanix.uniwebview.LoadUrlLambda").getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Function1<UniWebViewContainer, Unit> step = (Function1<UniWebViewContainer, Unit>) constructor.newInstance("https://example.com/story");
        UniWebViewContainer container = new UniWebViewContainer(RuntimeEnvironment.getApplication());
        // recorded() is cleared just before the step, so the single-entry check at the end counts
        // only what the step records, whatever earlier code left in the list.
        SensorsDataAPI.recorded().clear();

        step.invoke(container);

        assertEquals("https://example.com/story", shadowOf(container.getWebView()).getLastLoadedUrl());
        assertEquals(Collections.singletonList("loadUrl2 https://example.com/story"), SensorsDataAPI.recorded());
    }
}
