/*
 * Keeps one process-wide context in a static field set by initialize; a later call replaces the
 * earlier value.
 */
package com.pelveren.open.android.client;

import android.content.Context;

/**
 * Client-side set-up that the link layer needs before its native init.
 */
public final class ADSEClient {

    private static Context appContext;

    private ADSEClient() {
    }

    public static void initialize(Context context) {
        // The application context is preferred so the static field does not hold an Activity
        // alive.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
