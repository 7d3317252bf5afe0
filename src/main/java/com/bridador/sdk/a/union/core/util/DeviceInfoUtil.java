package com.bridador.sdk.a.union.core.util;

import android.content.Context;
import android.webkit.WebSettings;

public class DeviceInfoUtil {

    /**
     * The WebView's user agent, or the system's http.agent when the WebView cannot tell it.
     */
    public static String getWebViewUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }
}
