// Stand-in for com.dralanix.uniwebview.UniWebViewContainer of the UniWebView Unity plug-in: the
// holder of one web view that the plug-in's steps (such as LoadUrlLambda) act on.
package com.dralanix.uniwebview;

import android.content.Context;
import android.webkit.WebView;

public class UniWebViewContainer {

    private final WebView webView;

    public UniWebViewContainer(Context context) {
        webView = new WebView(context);
    }

    public WebView getWebView() {
        return webView;
    }
}
