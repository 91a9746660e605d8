/*
 * Stand-in (compiled with the app) for Umeng's analytics class MobclickAgent
 * (com.umeng.umsdk:common). The served aar is built for Android's dex tools: its Java 7 class
 * files carry no stack map frames, so the JVM's verifier rejects them under Robolectric. Analytics
 * is not rebuilt: events are logged and counted in memory only while UMConfigure has been
 * initialised, as the real SDK drops them before consent; nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static final Map<String, Integer> sEventCounts = new HashMap<>();
    private static boolean sCatchUncaughtExceptions;
    private static PageMode sPageMode = PageMode.AUTO;

    public enum PageMode {
        AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL
    }

    /**
     * In the real SDK this wraps the process's uncaught-exception handler to report crashes; here
     * the choice is only kept.
     */
    public static synchronized void setCatchUncaughtExceptions(boolean enabled) {
        sCatchUncaughtExceptions = enabled;
    }

    public static synchronized void setPageCollectionMode(PageMode mode) {
        // The mode is only kept; in the real SDK it decides whether pages are recorded
        // automatically or through onPageStart and onPageEnd.
        sPageMode = mode;
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null);
    }

    public static synchronized void onEvent(Context context, String eventId, String label) {
        if (!UMConfigure.getInitStatus()) {
            return;
        }
        String key = label == null ? eventId : eventId + ":" + label;
        Integer count = sEventCounts.get(key);
        sEventCounts.put(key, count == null ? 1 : count + 1);
        Log.i(TAG, "event " + key + " from " + context.getPackageName());
    }

    /**
     * How often this event (or "event:label") was recorded in this process.
     */
    public static synchronized int getEventCount(String key) {
        Integer count = sEventCounts.get(key);
        return count == null ? 0 : count;
    }

    /**
     * Called just before the app ends its own process; the real SDK saves what it has not sent.
     */
    public static void onKillProcess(Context context) {
        Log.d(TAG, "kill process");
    }
}
