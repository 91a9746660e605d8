package com.pelveren.lercenker.common.util;

import android.content.Context;
import android.webkit.WebSettings;

import com.pelveren.android.base.logger.Logger;

/**
 * Sets up the system WebView once per process. It runs only after the user has accepted the
 * privacy policy, because loading the WebView provider reads device details.
 */
public class WebViewUtil {

    private static boolean sInitialized;

    private WebViewUtil() {
    }

    /**
     * Loads the WebView provider ahead of time (by asking it for its user agent), so that the FAQ
     * page opens without the pause of the first load. Only the first call does the work.
     */
    public static synchronized void initWebView(Context context) {
        if (sInitialized) {
            return;
        }
        try {
            String userAgent = WebSettings.getDefaultUserAgent(context.getApplicationContext());
            sInitialized = true;
            Logger.d("WebView ready: %s", userAgent);
        } catch (Exception e) {
            // A device without a usable WebView provider: the pages load it on first use instead.
            Logger.e(e, "WebView init failed");
        }
    }
}
