package com.dralanix.uniwebview

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

/**
 * Holds one URL; each call loads it into the given container's web view.
 */
private class LoadUrlLambda(private val url: String): Function1<UniWebViewContainer, Unit> {
    override fun invoke(container: UniWebViewContainer) {
        val webView = container.webView
        webView.loadUrl(url)
        // Report the page load to the Sensors Data auto-tracking SDK
        SensorsDataAutoTrackHelper.loadUrl2(webView, url)
    }
}
