/*
 * Stand-in (compiled with the app) for Umeng's common SDK class UMConfigure
 * (com.umeng.umsdk:common). The served 9.5.6 aar does not load on a current JVM (its classes fail
 * verification), and analytics is not rebuilt here: this keeps the members the app calls and the
 * state they set, in memory, and sends nothing anywhere.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;

    private static final String TAG = "UMConfigure";

    private static boolean sInit;
    private static boolean sLogEnabled;

    /**
     * Allowed before the user's consent: it only notes the app key and channel (null: from the
     * manifest's meta-data, in the real SDK). It is the first call of every app start, so it also
     * begins from "not initialised": on Robolectric each test starts the app anew in one JVM.
     */
    public static synchronized void preInit(Context context, String appkey, String channel) {
        sInit = false;
        log("preInit");
    }

    /**
     * Starts analytics; only allowed after the user's consent.
     */
    public static synchronized void init(Context context, int deviceType, String pushSecret) {
        sInit = true;
        log("init, device type " + deviceType);
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /**
     * True once init has run in this process.
     */
    public static synchronized boolean getInitStatus() {
        return sInit;
    }

    static void log(String message) {
        if (sLogEnabled) {
            Log.i(TAG, message);
        }
    }
}
