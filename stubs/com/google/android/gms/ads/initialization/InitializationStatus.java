// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of the Google Mobile
// Ads SDK 19.x: the state of each mediation adapter after the SDK started.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {

    /**
     * The values are Object, not AdapterStatus.
     */
    Map<String, Object> getAdapterStatusMap();
}
