/*
 * Stand-in for Umeng's analytics entry point MobclickAgent (com.umeng.umsdk:common). The served aar
 * is built for Android's dex tools: its Java 7 class files carry no stack map frames, so the JVM's
 * bytecode verifier rejects them when the app runs on Robolectric ("Expecting a stackmap frame").
 * Only the member the app calls: onEvent records a custom event in the log instead of sending it
 * to Umeng's servers.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Umeng's analytics entry point; this stand-in writes each event to the log.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    /**
     * Records one occurrence of the event eventId.
     */
    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId + " from " + context.getPackageName());
    }
}
