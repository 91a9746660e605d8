/*
 * Holds a one-way, process-wide agreement flag that only initializeOnUserProtocolAgreed sets. The
 * method is synchronized, so two racing first calls log once, and volatile lets a thread that
 * reads the flag without the lock see the change.
 */
package com.pelveren.open.android.core;

import android.util.Log;

/**
 * The part of the SDK that may only start once the user has agreed to the privacy policy and the
 * user agreement. Everything before that runs without it.
 */
public final class ADSECore {

    private static final String TAG = "ADSECore";

    private static volatile boolean sAgreed;

    private ADSECore() {
    }

    /**
     * Records the user's agreement for this process. The first call starts the SDK's consented
     * part; later calls change nothing.
     */
    public static synchronized void initializeOnUserProtocolAgreed() {
        // Repeat calls return here, so the log line appears once per process.
        if (sAgreed) {
            return;
        }
        sAgreed = true;
        Log.i(TAG, "user protocol agreed, core initialized");
    }
}
