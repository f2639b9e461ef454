// Stand-in for com.appsflyer.AppsFlyerConversionListener of the AppsFlyer Android SDK 5.x: receives
// the install's attribution (conversion data).
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);
}
